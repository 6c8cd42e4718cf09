/*
 * Tests the session shield that FocusService adds over blocked windows, its guard against
 * app-removal routes, and the essential settings that stay reachable during a session. Each test
 * grants the service, starts a session, then feeds window events through deliver with explicit
 * uptime stamps and checks the window manager for an attached shield. Timing matters: pass
 * advances the clock so that settle delays and guard pauses elapse before the next event. Redirect
 * intents are read from the application's started-activity queue in the order they were fired.
 */
package ir.melsalix.app;

import static android.view.accessibility.AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** FocusService's shield, removal protection and the essential settings that stay usable. */
public class ShieldTest extends AppTest {
  /**
   * Returns the first attached TouchShieldLayout that the service's window manager holds, or null;
   * the tests treat null as no shield being shown.
   */
  static TouchShieldLayout shield(FocusService service) {
    ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
    for (View v : windows.getViews()) if (v instanceof TouchShieldLayout && v.isAttachedToWindow()) return (TouchShieldLayout) v;
    return null;
  }
  /**
   * Builds a raw event with down and event times of 0, a fixed y of 40 and the given x, and
   * dispatches it straight to the view, bypassing any window input.
   */
  static void touch(View v, int action, float x) { v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 40, 0)); }

  /**
   * Shows the shield on a blocked app, keeps it through ignored windows and the settle delay, then
   * checks each shield button and screen-off cleanup.
   */
  @Test public void blockedWindowIsShieldedUntilAnAllowedOneSettles() throws Exception {
    launcherApp("com.example.chat", "Chat");
    launcherApp("com.example.notes", "Notes");
    FocusService service = grantAll();
    startSession(30, "com.example.chat");
    long t = SystemClock.uptimeMillis();
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 5, "com.example.chat", "com.example.chat.Main", t);
    TouchShieldLayout shield = shield(service);
    // The shield must be an accessibility overlay, so the test checks the type the service set on
    // its layout params.
    assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, ((WindowManager.LayoutParams) shield.getLayoutParams()).type);
    assertTrue(shows(shield, "My focus"));
    assertTrue(shows(shield, "30:00"));
    assertTrue(shows(shield, "This app can wait."));
    // The keyboard and the app's own windows don't count.
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 9, "com.android.systemui", "android.inputmethodservice.SoftInputWindow", t + 10);
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 10, "ir.melsalix.app", "android.widget.FrameLayout", t + 20);
    assertSame(shield, shield(service));
    // An allowed app's window arriving at t+30 does not drop the shield at once; it goes only
    // after OverlayGate.SETTLE_MS has passed.
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 6, "com.example.notes", "com.example.notes.Main", t + 30);
    assertSame(shield, shield(service));
    pass(OverlayGate.SETTLE_MS + 30);
    assertNull(shield(service));

    deliver(service, TYPE_WINDOW_STATE_CHANGED, 5, "com.example.chat", "com.example.chat.Main", t + 40);
    shield = shield(service);
    find(shield, "Return to Melsalix").performClick();
    Intent open = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    // The default is true, so this passes only when the extra is present and set to false.
    assertFalse(open.getBooleanExtra("essentialSettings", true));
    find(shield, "Phone / emergency").performClick();
    assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
    find(shield, "Essential settings").performClick();
    Intent essential = shadowOf(app).getNextStartedActivity();
    MainActivity a = launch(true);
    shown.newIntent(essential); idle();
    assertTrue(shows(screen(a), "Everyday connections without ending your detox."));
    // A drag that ends on a button doesn't press it; a plain tap does.
    Button home = (Button) find(shield, "Home screen");
    // A press at x=20 that moves to x=300 is a 280-pixel drag, so the following click on Home must
    // not perform the global home action.
    touch(shield, MotionEvent.ACTION_DOWN, 20); touch(shield, MotionEvent.ACTION_MOVE, 300);
    home.performClick();
    assertFalse(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    // A down and an up at the same x count as a plain tap, so this click goes through and removes
    // the shield.
    touch(shield, MotionEvent.ACTION_DOWN, 20); touch(shield, MotionEvent.ACTION_UP, 20);
    home.performClick(); idle();
    assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    assertNull(shield(service));

    // Uses the current uptime, because pass and idle have moved the clock past t.
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 5, "com.example.chat", "com.example.chat.Main", SystemClock.uptimeMillis());
    assertNotNull(shield(service));
    // Clears the stored sessions first, so the check below can only pass if the screen-off
    // handling writes the chat session back.
    repo().p.edit().remove("sessions").commit();
    shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
    app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF)); idle();
    assertNull(shield(service));
    assertTrue(repo().p.getString("sessions", "").contains("com.example.chat"));
  }

  /**
   * Covers the removal guards: the uninstaller and the lock's other screens are shielded and
   * redirected, the lock prompt itself passes, and disabling the admin marks the session.
   */
  @Test public void removalRoutesAreCoveredAndRedirectedButTheAppLockPasses() throws Exception {
    install("com.miui.securitycenter", "Security", true);
    FocusService service = grantAll();
    MelsalixAdminReceiver admin = new MelsalixAdminReceiver();
    Intent disable = new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED);
    // With no session running, a disable request returns this message rather than the
    // active-session one checked further down.
    assertEquals("اکنون می‌توانی محافظ حذف را خاموش کنی.", admin.onDisableRequested(app, disable));
    DetoxEngine.Session s = startSession(30, "com.example.chat");
    MainActivity a = launch(true);
    tap(screen(a), "Settings");
    long t = SystemClock.uptimeMillis();
    // An uninstaller window makes the service shield it, go home, fire a guard redirect and store
    // the route as package/class in lastGuardRoute.
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 7, "com.android.packageinstaller", "com.android.packageinstaller.UninstallerActivity", t);
    assertTrue(shows(shield(service), "Session protection is active."));
    assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    Intent redirect = shadowOf(app).getNextStartedActivity();
    assertTrue(redirect.getBooleanExtra("guardRedirect", false));
    assertEquals("com.android.packageinstaller/com.android.packageinstaller.UninstallerActivity", repo().p.getString("lastGuardRoute", ""));
    shown.newIntent(redirect); idle();
    // The redirect opens the main activity on tab index 2.
    assertEquals(2, a.tab);
    // Regaining focus in the main activity removes the shield.
    a.onWindowFocusChanged(true);
    assertNull(shield(service));

    // Lets 1300 ms pass before the next guarded window.
    pass(1300);
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 8, OemAppLock.PACKAGE, OemAppLock.PROMPT, SystemClock.uptimeMillis());
    assertNull(shield(service));
    assertNull(shadowOf(app).getNextStartedActivity());
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 8, OemAppLock.PACKAGE, "com.miui.securitycenter.MainActivity", SystemClock.uptimeMillis());
    assertNotNull(shield(service));
    assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("guardRedirect", false));

    a.onWindowFocusChanged(true);
    pass(1300);
    // During a session the disable request returns the active-session message; after idle, the
    // shield appears and the route points to the admin-removal screen.
    assertTrue(admin.onDisableRequested(app, disable).toString().startsWith("دیتاکس هنوز فعال است."));
    idle();
    assertTrue(shows(shield(service), "Session protection is active."));
    assertEquals("com.android.settings/com.android.settings.DeviceAdminAdd", repo().p.getString("lastGuardRoute", ""));
    ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(repo().admin());
    // Once the admin is really removed, onDisabled flags the running session as having lost
    // protection.
    admin.onDisabled(app, new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
    assertTrue(s.protectionLost);
  }

  /**
   * Wi-Fi settings open by explicit component and are not shielded, while another settings screen
   * in the same package is shielded and redirected. Bluetooth opens by action, and a control with
   * no matching activity shows an error dialog.
   */
  @Test public void essentialSettingsOpenByComponentAndStayUsableInASession() throws Exception {
    install("com.android.settings", "Settings", true);
    activity("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity", Settings.ACTION_WIFI_SETTINGS);
    activity("com.android.settings", "com.android.settings.Settings$BluetoothSettingsActivity", Settings.ACTION_BLUETOOTH_SETTINGS);
    FocusService service = grantAll();
    startSession(30, "com.example.chat");
    MainActivity a = launch(true);
    tap(screen(a), "Settings");
    tap(screen(a), "Essential phone settings");
    tap(screen(a), "Wi-Fi and networks");
    Intent wifi = shadowOf(app).getNextStartedActivity();
    assertEquals("com.android.settings.Settings$WifiSettingsActivity", wifi.getComponent().getClassName());
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 11, "com.android.settings", "com.android.settings.Settings$WifiSettingsActivity", SystemClock.uptimeMillis());
    assertNull(shield(service));
    deliver(service, TYPE_WINDOW_STATE_CHANGED, 11, "com.android.settings", "com.android.settings.Settings$AccessibilitySettingsActivity", SystemClock.uptimeMillis());
    assertNotNull(shield(service));
    assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("guardRedirect", false));
    a.onWindowFocusChanged(true);
    tap(screen(a), "Bluetooth and headphones");
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    tap(screen(a), "Airplane mode and mobile network");
    // No activity is registered for this control, so nothing starts.
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(shows(dialogView(), "This control could not open"));
  }
}
