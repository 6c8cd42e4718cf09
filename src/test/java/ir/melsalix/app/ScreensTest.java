/*
 * Drives the main activity across its tabs and dialogs. Swipes and the back key change tabs. The
 * permissions list opens the matching system screens and locks granted items during a session.
 * Progress totals come from engine sessions, settings toggles are persisted, and the sound player
 * runs as a foreground service with a Stop action.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import java.util.Set;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Navigation, permissions, progress, settings and sounds. */
public class ScreensTest extends AppTest {
  /**
   * Sends a down and then an up to the scroll view, 50 ms apart at y=300, moving horizontally from
   * fromX to toX and vertically by dy.
   */
  static void swipe(MainActivity a, float fromX, float toX, float dy) {
    a.scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 300, 0));
    a.scroll.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, toX, 300 + dy, 0));
    idle();
  }

  @Test public void tabsSwipeHeaderAndBackKey() {
    MainActivity a = launch(true);
    // Each tab label is paired with the header it shows. The loop ends on Detox, which sets up the
    // swipes below.
    String[][] tabs = {{"Settings", "Melsalix, your way."}, {"Planner", "One step closer."},
        {"Schedule", "Your focus plans."}, {"Progress", "Every minute is growth."}, {"Detox", "Take your time back."}};
    for (String[] tab : tabs) { tap(screen(a), tab[0]); assertTrue(tab[0], shows(screen(a), tab[1])); }
    // From Detox a leftward swipe moves to Schedule and a rightward one moves back.
    swipe(a, 400, 100, 0);
    assertTrue(shows(screen(a), "Your focus plans."));
    swipe(a, 100, 400, 0);
    assertTrue(shows(screen(a), "Take your time back."));
    // Mostly vertical: no tab change.
    swipe(a, 400, 100, 200);
    assertEquals(2, a.tab);
    tap(screen(a), "Profile");
    assertTrue(shows(screen(a), "My profile"));
    // Back on the profile returns to Detox. From the identity profile under Settings, the back key
    // returns to Settings, then to Detox, and then finishes the activity.
    tap(screen(a), "Back");
    assertTrue(shows(screen(a), "Take your time back."));
    tap(screen(a), "Settings");
    tap(screen(a), "Identity profile");
    back(a);
    assertTrue(shows(screen(a), "Melsalix, your way."));
    back(a);
    assertTrue(shows(screen(a), "Take your time back."));
    back(a);
    assertTrue(a.isFinishing());
  }

  @Test public void permissionsDialogOpensEachGrantAndLocksWhatIsOn() throws Exception {
    MainActivity a = launch(true);
    tap(screen(a), "Settings");
    tap(screen(a), "Android permissions");
    // Item 0 needs a confirmation before it opens accessibility settings. Item 1 asks for device
    // admin with the app's admin component. Item 2 opens the app's details page by package URI.
    shadowOf((AlertDialog) dialog()).clickOnItem(0); idle();
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("android.settings.ACCESSIBILITY_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
    tap(screen(a), "Android permissions");
    shadowOf((AlertDialog) dialog()).clickOnItem(1); idle();
    Intent admin = shadowOf(app).getNextStartedActivity();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, admin.getAction());
    assertEquals(repo().admin(), admin.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
    tap(screen(a), "Android permissions");
    shadowOf((AlertDialog) dialog()).clickOnItem(2); idle();
    assertEquals("package:ir.melsalix.app", shadowOf(app).getNextStartedActivity().getDataString());

    // With everything granted and a session running, the admin item shows a check and is refused
    // with a message; no activity is started.
    grantAll();
    startSession(30, "com.example.chat");
    tap(screen(a), "Android permissions");
    assertTrue(shows(dialogView(), "✓ Uninstall protection"));
    shadowOf((AlertDialog) dialog()).clickOnItem(1); idle();
    assertTrue(shows(dialogView(), "End the session before changing active permissions."));
    assertNull(shadowOf(app).getNextStartedActivity());
    // Lost mid-session, the admin can be granted again.
    ((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).removeActiveAdmin(repo().admin());
    tap(screen(a), "Android permissions");
    shadowOf((AlertDialog) dialog()).clickOnItem(1); idle();
    assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, shadowOf(app).getNextStartedActivity().getAction());
    // The diagnostics dialog reports the accessibility connection.
    tap(screen(a), "Detox protection and limits");
    assertTrue(shows(dialogView(), "Accessibility connected: true"));
  }

  @Test public void progressCountsFocusAndLevels() {
    DetoxEngine engine = repo().engine;
    long now = System.currentTimeMillis();
    // A 600-minute session run to its deadline counts 10 hours. A 120-minute one ended after 90
    // minutes counts 1.5. Together that makes 11.5 focus hours and one early exit.
    DetoxEngine.Session done = engine.create("a", Set.of("x"), 600, 2, 0, now, now, 1000, true);
    engine.tick(now, 1000 + 600 * 60000L, true);
    DetoxEngine.Session early = engine.create("b", Set.of("x"), 120, 2, 0, now, now, 2000, true);
    engine.end(early.id, 2000 + 90 * 60000L);
    repo().save();
    MainActivity a = launch(true);
    tap(screen(a), "Progress");
    assertEquals(DetoxEngine.Status.COMPLETED, done.status);
    assertTrue(shows(screen(a), "11.5 focus hours"));
    assertTrue(shows(screen(a), "1 completed"));
    assertTrue(shows(screen(a), "1 early exits"));
    assertTrue(shows(screen(a), "Sprout"));
    // Both sessions fall today, so the Day period shows the same total.
    tap(screen(a), "Day");
    assertEquals(1, a.progressPeriod);
    assertTrue(shows(screen(a), "11.5 focus hours"));
    assertEquals(1, all(screen(a), MainActivity.ChartView.class).size());
    // The journey lists seven levels. At 11.5 hours, the 10-hour level is unlocked and the 25-hour
    // level is not.
    tap(screen(a), "Explore your growth journey");
    assertEquals(7, all(screen(a), MainActivity.MascotView.class).size());
    assertTrue(shows(screen(a), "10 focus hours · Unlocked"));
    assertTrue(shows(screen(a), "25 focus hours · On your growth path"));
  }

  @Test public void settingsPlansProfileAndSupport() {
    MainActivity a = launch(true);
    tap(screen(a), "Settings");
    // A fresh install shows all three trial days left.
    assertTrue(shows(screen(a), "3 days left in the local 3-day trial"));
    tap(screen(a), "Light mode");
    assertTrue(repo().p.getBoolean("light", false));
    assertEquals(0xFFEDFCF4, a.bg);
    tap(screen(a), "Reduce motion");
    assertTrue(repo().p.getBoolean("reduceMotion", false));
    // Turning English off stores false and switches the text to Persian; the next tap switches it
    // back.
    tap(screen(a), "English language");
    assertFalse(repo().p.getBoolean("english", true));
    assertTrue(shows(screen(a), "بی‌فونو، به سبک تو."));
    tap(screen(a), "زبان انگلیسی");
    tap(screen(a), "View plans");
    assertTrue(shows(screen(a), "150,000 toman / year"));
    // Choosing 6 months clears the annual preview and hides the yearly price.
    tap(screen(a), "6 months");
    assertFalse(repo().p.getBoolean("annualPreview", true));
    assertFalse(shows(screen(a), "150,000 toman"));
    tap(screen(a), "Purchase status");
    assertTrue(shows(dialogView(), "No payment will be collected."));
    dialog().dismiss();
    tap(screen(a), "Back");
    tap(screen(a), "Profile");
    android.widget.EditText phone = all(screen(a), android.widget.EditText.class).get(1);
    // Persian digits become ASCII digits, and the spaces and the separator are dropped, so the
    // saved phone is 0912345.
    phone.setText(" ۰۹۱۲٬۳۴۵ ");
    tap(screen(a), "Save on this phone");
    assertEquals("0912345", repo().p.getString("phone", ""));
    assertEquals("Saved; not identity-verified.", ShadowToast.getTextOfLatestToast());
    tap(screen(a), "Back");
    tap(screen(a), "Support and connection status");
    assertTrue(shows(dialogView(), "Support number and backend are not configured."));
  }

  @Test public void soundsPlayInTheForegroundAndStop() {
    MainActivity a = launch(true);
    tap(screen(a), "Sounds");
    // The row filter skips any container that also shows Brown noise, so Play is tapped in the
    // Digital rain row alone. That sends mode 1 to SoundService.
    tap(all(screen(a), android.widget.LinearLayout.class).stream().filter(l -> shows(l, "Digital rain") && !shows(l, "Brown noise")).findFirst().get(), "Play");
    Intent play = shadowOf(app).getNextStartedService();
    assertEquals(SoundService.class.getName(), play.getComponent().getClassName());
    assertEquals(1, play.getIntExtra("mode", -1));
    // The running service posts a foreground notification whose first action is Stop. Delivering
    // that action's intent makes the service stop itself.
    SoundService service = Robolectric.buildService(SoundService.class, play).create().startCommand(0, 1).get();
    Notification shown = shadowOf(service).getLastForegroundNotification();
    assertEquals("Stop", shown.actions[0].title.toString());
    Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
    service.onStartCommand(stop, 0, 2);
    assertTrue(shadowOf(service).isStoppedBySelf());
    service.onDestroy();
    // The on-screen Stop button also stops the service through the context.
    tap(screen(a), "Stop sound");
    assertEquals(SoundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
  }
}
