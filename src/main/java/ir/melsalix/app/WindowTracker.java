package ir.melsalix.app;

/** Decides which window events may move the foreground; stale, keyboard and shield events never do. */
public final class WindowTracker {
  private long lastAccepted = Long.MIN_VALUE, navigation = Long.MIN_VALUE;
  /**
   * Only a window-state event that is neither the keyboard nor the shield, and no older than the
   * last accepted event or the last explicit navigation, can be accepted.
   */
  public boolean canAccept(boolean windowState, boolean keyboard, boolean ownOverlay, long eventTime) {
    return windowState && !keyboard && !ownOverlay && eventTime >= lastAccepted && eventTime >= navigation;
  }
  public void accept(boolean windowState, boolean keyboard, boolean ownOverlay, long eventTime) {
    if (canAccept(windowState, keyboard, ownOverlay, eventTime)) lastAccepted = eventTime;
  }
  /** Events from before this moment (uptime) are stale. */
  public void explicitNavigation(long uptimeMillis) { navigation = Math.max(navigation, uptimeMillis); }
  /**
   * A restricted window always becomes the foreground, so it is blocked; so do essential and
   * app-lock windows, real activities and the current package. While the shield is shown nothing
   * else does, so a popup over a blocked app cannot unblock it.
   */
  public static boolean destination(boolean overlayShown, boolean sameAsForeground, boolean policyRestricted,
                                    boolean registeredActivity, boolean essentialOrAppLock) {
    return policyRestricted || essentialOrAppLock || registeredActivity || sameAsForeground || !overlayShown;
  }
}
