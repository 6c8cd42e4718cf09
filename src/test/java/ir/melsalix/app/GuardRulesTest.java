/*
 * Unit checks for the decision helpers behind the shield and removal protection, each called
 * directly with hand-picked package names, class names, flags and times instead of live windows.
 * Several helpers keep state between calls (EssentialSettings, SingleWindow, OverlayGate,
 * ShieldGesture, WindowTracker, WindowFocusIndex). In those tests the assertions run in a fixed
 * order, and each one depends on the calls before it.
 */
package ir.melsalix.app;

import static android.view.accessibility.AccessibilityWindowInfo.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/** The rules the shield and removal protection rest on. */
public class GuardRulesTest {
  /**
   * The Settings package and a Wi-Fi screen class inside it, reused by the stateful enter checks
   * below.
   */
  static final String SETTINGS = "com.android.settings", WIFI = "com.android.settings.Settings$WifiSettingsActivity";

  @Test public void essentialSettingsAdmitDedicatedScreensAndOnlyTheirOwnDialogs() {
    assertTrue(EssentialSettings.sensitive("com.android.settings.Settings$AccessibilitySettingsActivity"));
    assertFalse(EssentialSettings.sensitive(null));
    // Of these three OEM names only the first counts as dedicated: neither a bare Settings class
    // nor a Wi-Fi security activity does.
    assertTrue(EssentialSettings.dedicated("com.oem.settings.WifiHubActivity"));
    assertFalse(EssentialSettings.dedicated("com.oem.Settings"));
    assertFalse(EssentialSettings.dedicated("com.oem.WifiSecurityActivity"));
    assertTrue(EssentialSettings.panelHost("com.android.settings.panel.SettingsPanelActivity"));
    assertFalse(EssentialSettings.panelHost("com.oem.DeveloperPanelActivity"));
    EssentialSettings es = new EssentialSettings();
    // The third argument gates admission: the same Wi-Fi screen is refused with it false and
    // admitted with it true.
    assertFalse(es.enter(SETTINGS, WIFI, false));
    assertTrue(es.enter(SETTINGS, WIFI, true));
    // Once a dedicated screen is in, a generic dialog from the same package is admitted. Moving to
    // SubSettings is refused, and after that the same dialog is refused too.
    assertTrue(es.enter(SETTINGS, "android.app.AlertDialog", true));
    assertFalse(es.enter(SETTINGS, "com.android.settings.SubSettings", true));
    assertFalse(es.enter(SETTINGS, "android.app.AlertDialog", true));
    // Requests are judged like entries: a network-reset activity is refused and the Wi-Fi hub is
    // accepted.
    assertFalse(es.requestScreen("com.oem", "com.oem.ResetNetworkActivity", null));
    assertTrue(es.requestScreen("com.oem", "com.oem.WifiHubActivity", null));
    // A dialog from a different package is refused. The screen is requested again before a dialog
    // from the requesting package is admitted.
    assertFalse(es.enter("com.other", "android.app.Dialog", true));
    assertTrue(es.requestScreen("com.oem", "com.oem.WifiHubActivity", null));
    assertTrue(es.enter("com.oem", "android.app.Dialog", true));
    // A requested panel admits its host activity. Leaving for developer settings ends that, so the
    // host is refused on the next entry.
    es.requestPanel(SETTINGS, "com.android.settings.panel.SettingsPanelActivity", null);
    assertTrue(es.enter(SETTINGS, "com.android.settings.panel.SettingsPanelActivity", true));
    assertFalse(es.enter(SETTINGS, "com.android.settings.DevelopmentSettings", true));
    assertFalse(es.enter(SETTINGS, "com.android.settings.panel.SettingsPanelActivity", true));
  }

  @Test public void removalGuardCoversRemovalWindowsForTheWholeActiveSession() {
    // Only active gets its status set; planned keeps whatever the Session constructor gives it.
    DetoxEngine.Session active = new DetoxEngine.Session(), planned = new DetoxEngine.Session();
    active.status = DetoxEngine.Status.ACTIVE;
    assertTrue(RemovalGuard.removalWindow("com.android.packageinstaller.UninstallerActivity"));
    assertTrue(RemovalGuard.removalWindow("com.oem.DeletePackageActivity"));
    assertFalse(RemovalGuard.removalWindow(null));
    // Neither a null session nor one not marked ACTIVE protects, even for an uninstaller window.
    assertFalse(RemovalGuard.protects(null, "x.UninstallerActivity", true, true, false, true, false));
    assertFalse(RemovalGuard.protects(planned, "x.UninstallerActivity", true, true, false, true, false));
    // With an active session the uninstaller class is protected even though the first two flags
    // are false.
    assertTrue(RemovalGuard.protects(active, "x.UninstallerActivity", false, false, true, false, true, true));
    // For the same plain class, this flag combination is not protected and the next one is.
    assertFalse(RemovalGuard.protects(active, "x.Main", true, true, true, false, true));
    assertTrue(RemovalGuard.protects(active, "x.Main", false, true, true, true, true));
    // This call and the next share every flag and differ only in class name: the
    // accessibility-settings class is protected and the plain one is not.
    assertFalse(RemovalGuard.protects(active, "x.Main", true, false, false, false, false, true));
    assertTrue(RemovalGuard.protects(active, "x.AccessibilitySettings", true, false, false, false, false, true));
    assertFalse(RemovalGuard.protects(active, "x.Main", false, false, false, false, false));
  }

  @Test public void appLockAndPackageRules() {
    // With the lock's own package and prompt class, the result follows the last flag.
    assertTrue(OemAppLock.authentication(OemAppLock.PACKAGE, OemAppLock.PROMPT, true));
    assertFalse(OemAppLock.authentication(OemAppLock.PACKAGE, OemAppLock.PROMPT, false));
    String frame = "android.widget.FrameLayout";
    // A generic FrameLayout event from the lock package maps to the prompt class only while the
    // last flag is false. A set last flag, a custom class or another first package leaves the
    // class as given.
    assertEquals(OemAppLock.PROMPT, OemAppLock.windowClass(OemAppLock.PACKAGE, OemAppLock.PROMPT, OemAppLock.PACKAGE, frame, true, false));
    assertEquals(frame, OemAppLock.windowClass(OemAppLock.PACKAGE, OemAppLock.PROMPT, OemAppLock.PACKAGE, frame, true, true));
    assertEquals("x.Custom", OemAppLock.windowClass(OemAppLock.PACKAGE, OemAppLock.PROMPT, OemAppLock.PACKAGE, "x.Custom", true, false));
    assertEquals(frame, OemAppLock.windowClass("com.example.chat", OemAppLock.PROMPT, OemAppLock.PACKAGE, frame, true, false));
    // guarded covers the store package but neither an ordinary app nor null. permissionUi accepts
    // the platform permission controller but not an OEM installer. essentialSystem includes the
    // system UI but not Settings.
    assertTrue(PackageRules.guarded("com.android.vending"));
    assertFalse(PackageRules.guarded(null));
    assertFalse(PackageRules.guarded("com.example.chat"));
    assertTrue(PackageRules.permissionUi("com.google.android.permissioncontroller"));
    assertFalse(PackageRules.permissionUi("com.miui.packageinstaller"));
    assertTrue(PackageRules.essentialSystem("com.android.systemui"));
    assertFalse(PackageRules.essentialSystem(SETTINGS));
  }

  @Test public void singleWindowHoldsOneAndReleasesItOnlyOnceRemoved() {
    List<String> calls = new ArrayList<>();
    boolean[] failing = {false};
    // One-element arrays let the anonymous Port reach the window that is built after it, and let
    // the test switch failure on and off and read the nested result.
    @SuppressWarnings("unchecked") SingleWindow<String>[] window = new SingleWindow[1];
    boolean[] inner = {true};
    window[0] = new SingleWindow<>(new SingleWindow.Port<String>() {
      @Override public void add(String w) { calls.add("add " + w); }
      // remove can be made to throw. On success it calls clear() on the same window from inside
      // the removal and records what that nested call returns.
      @Override public void remove(String w) { if (failing[0]) throw new IllegalStateException(); inner[0] = window[0].clear(); calls.add("remove " + w); }
    });
    SingleWindow<String> w = window[0];
    assertTrue(w.install("a"));
    // A second install is refused while a window is held. null is rejected with an exception, not
    // with a false.
    assertFalse(w.install("b"));
    try { w.install(null); fail(); } catch (IllegalArgumentException expected) { }
    // While removal fails, clear reports false and the window stays owned, so ownership is
    // released only after a successful removal.
    failing[0] = true;
    assertFalse(w.clear());
    assertTrue(w.owns("a"));
    failing[0] = false;
    // clearIfOwned returns false for a window it does not hold, and no remove call is recorded.
    assertFalse(w.clearIfOwned("b"));
    assertTrue(w.clearIfOwned("a"));
    // The nested clear during removal returned false. The log holds one add and one remove: the
    // failed attempt threw before it was logged, and the nested clear caused no second removal.
    assertFalse(inner[0]);
    assertNull(w.current());
    assertEquals(List.of("add a", "remove a"), calls);
  }

  @Test public void overlayGateWaitsForTheAllowedStateToSettle() {
    OverlayGate gate = new OverlayGate();
    // A true first flag keeps the overlay. After the flag turns false at 1000, the overlay stays
    // for under 120 ms: 1119 is kept and 1120 is not.
    assertTrue(gate.keepVisible(true, true, 0));
    assertTrue(gate.keepVisible(false, true, 1000));
    assertTrue(gate.keepVisible(false, true, 1119));
    assertFalse(gate.keepVisible(false, true, 1120));
    // A true first flag at 1200 restarts the wait, so a false one at 1300 is kept again. A false
    // second flag hides the overlay at once, at 1301.
    assertTrue(gate.keepVisible(true, true, 1200));
    assertTrue(gate.keepVisible(false, true, 1300));
    assertFalse(gate.keepVisible(false, false, 1301));
    assertTrue(gate.keepVisible(false, true, 1400));
  }

  @Test public void shieldGestureAndTimerGeometry() {
    ShieldGesture g = new ShieldGesture();
    g.begin(100, 100);
    // Starting from (100,100), 5 px of travel with these arguments is not a drag and 10 px is.
    // Returning to the start point keeps dragging.
    assertFalse(g.move(105, 100, 1, 8));
    assertTrue(g.move(110, 100, 1, 8));
    assertTrue(g.move(100, 100, 1, 8));
    // begin resets the drag state. With the third argument 2, a move with no travel still counts.
    g.begin(0, 0);
    assertFalse(g.dragging());
    assertTrue(g.move(0, 0, 2, 8));
    // After cancel, dragging() reports true.
    g.begin(0, 0);
    g.cancel();
    assertTrue(g.dragging());
    // A 1080×1920 screen with 80 gives a 740×600 box; a 100×50 screen with 60 gives a zero-sized
    // box.
    assertArrayEquals(new int[]{740, 600}, TimerGeometry.contentBox(1080, 1920, 80));
    assertArrayEquals(new int[]{0, 0}, TimerGeometry.contentBox(100, 50, 60));
  }

  @Test public void windowTrackerRefusesStaleKeyboardAndShieldEvents() {
    WindowTracker t = new WindowTracker();
    // Each of these three combinations is refused even though nothing has been accepted yet.
    assertFalse(t.canAccept(false, false, false, 10));
    assertFalse(t.canAccept(true, true, false, 10));
    assertFalse(t.canAccept(true, false, true, 10));
    // After an accept at 100, an earlier time is refused and the same time is accepted, so the
    // cutoff is inclusive.
    t.accept(true, false, false, 100);
    assertFalse(t.canAccept(true, false, false, 99));
    assertTrue(t.canAccept(true, false, false, 100));
    // An explicit navigation at 200 raises the cutoff, so 150 is refused.
    t.explicitNavigation(200);
    assertFalse(t.canAccept(true, false, false, 150));
    // An accept at 500 with the second flag set does not raise the cutoff, so 300 still passes.
    t.accept(true, true, false, 500);
    assertTrue(t.canAccept(true, false, false, 300));
    // destination(overlayShown, sameAsForeground, policyRestricted, registeredActivity, essentialOrAppLock)
    assertTrue(WindowTracker.destination(true, false, true, false, false));
    assertTrue(WindowTracker.destination(true, false, false, false, true));
    assertTrue(WindowTracker.destination(true, false, false, true, false));
    assertTrue(WindowTracker.destination(true, true, false, false, false));
    // With the overlay shown, any one of the four other flags makes the window a destination and
    // none of them does not. With no overlay and every flag false, it is a destination.
    assertFalse(WindowTracker.destination(true, false, false, false, false));
    assertTrue(WindowTracker.destination(false, false, false, false, false));
  }

  @Test public void windowFocusIndexRemembersEachWindowsLatestApp() {
    WindowFocusIndex index = new WindowFocusIndex();
    // Notes map a window id to its latest app and class. The window-1 note at 110 with the last
    // flag off still leaves com.a.Main as the class. The window-2 note at 90 is older than 120 and
    // does not replace com.b.
    index.note(1, "com.a", "com.a.Main", 100, true);
    index.note(1, "com.a", "android.widget.FrameLayout", 110, false);
    index.note(2, "com.b", "com.b.Main", 120, true);
    index.note(2, "com.c", "com.c.Main", 90, true);
    WindowFocusIndex.Window first = new WindowFocusIndex.Window(1, TYPE_APPLICATION, false, true);
    WindowFocusIndex.Window second = new WindowFocusIndex.Window(2, TYPE_APPLICATION, true, false);
    WindowFocusIndex.Window keyboard = new WindowFocusIndex.Window(3, TYPE_INPUT_METHOD, true, true);
    // The keyboard window is passed over and window 2 is chosen over window 1. With only the
    // keyboard and window 1 left, window 1 is chosen.
    WindowFocusIndex.Focus focus = index.focused(List.of(keyboard, first, second));
    assertEquals(2, focus.id);
    assertEquals("com.b.Main", focus.entry.cls);
    focus = index.focused(List.of(keyboard, first));
    assertEquals(List.of("com.a", "com.a.Main"), List.of(focus.entry.pkg, focus.entry.cls));
    // A later window-1 note from another package, with the flag off, leaves an empty class.
    index.note(1, "com.d", "com.d.Main", 130, false);
    assertEquals("", index.focused(List.of(first)).entry.cls);
    // A removal at 115 is older than the note at 120, so the entry stays. After a removal at 125,
    // a note at 124 is too old to bring the entry back.
    index.removed(2, 115);
    assertNotNull(index.focused(List.of(second)).entry);
    index.removed(2, 125);
    index.note(2, "com.b", "com.b.Main", 124, true);
    assertNull(index.focused(List.of(second)).entry);
    // An accessibility-overlay window yields no focus at all, and clear() forgets every noted
    // window.
    assertNull(index.focused(List.of(new WindowFocusIndex.Window(4, TYPE_ACCESSIBILITY_OVERLAY, true, true))));
    index.clear();
    assertNull(index.focused(List.of(first)).entry);
  }
}
