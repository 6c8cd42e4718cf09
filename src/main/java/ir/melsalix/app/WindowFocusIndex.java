package ir.melsalix.app;

import android.view.accessibility.AccessibilityWindowInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Remembers which package and class each window id showed, and finds the focused window among them. */
public final class WindowFocusIndex {
  /** Copied snapshot of one AccessibilityWindowInfo. */
  public static final class Window {
    public final int id, type; public final boolean focused, active;
    public Window(int id, int type, boolean focused, boolean active) { this.id = id; this.type = type; this.focused = focused; this.active = active; }
  }
  public static final class Entry {
    public final String pkg, cls; final long time;
    Entry(String pkg, String cls, long time) { this.pkg = pkg; this.cls = cls; this.time = time; }
  }
  /** entry is null when nothing was noted for the window. */
  public static final class Focus {
    public final int id; public final Entry entry;
    Focus(int id, Entry entry) { this.id = id; this.entry = entry; }
  }
  /**
   * A removed window keeps an entry with a null package, so older notes cannot bring it back.
   */
  private final Map<Integer, Entry> entries = new HashMap<>();

  /** Only a window-state note sets the class; other notes keep the class of the same package. */
  public void note(int windowId, String pkg, String cls, long eventTime, boolean windowState) {
    Entry old = entries.get(windowId);
    if (old != null && eventTime < old.time) return;
    String kept = old != null && pkg.equals(old.pkg) ? old.cls : "";
    entries.put(windowId, new Entry(pkg, windowState ? cls : kept, eventTime));
  }
  public void removed(int windowId, long eventTime) {
    Entry old = entries.get(windowId);
    if (old == null || eventTime >= old.time) entries.put(windowId, new Entry(null, "", eventTime));
  }
  public void clear() { entries.clear(); }
  /**
   * The focused window, else the active one, leaving out the keyboard and accessibility overlays;
   * null when there is none.
   */
  public Focus focused(List<Window> windows) {
    Window pick = null;
    for (Window w : windows) {
      if (w.type == AccessibilityWindowInfo.TYPE_INPUT_METHOD || w.type == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY) continue;
      if (w.focused) { pick = w; break; }
      if (w.active && pick == null) pick = w;
    }
    if (pick == null) return null;
    Entry entry = entries.get(pick.id);
    return new Focus(pick.id, entry == null || entry.pkg == null ? null : entry);
  }
}
