/*
 * Drives the main screen through AppTest's host helpers to check the app picker, the duration,
 * Pomodoro, penalty and break controls, and a running session's breaks, early exit, completion and
 * recovery after a process restart. Each test taps views by their shown text, then checks both
 * what the screen shows and what the repository stored. Timers run only when pass moves the main
 * looper's clock, so every wait is explicit.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Choosing apps, starting an instant detox and what happens during it. */
public class DetoxTest extends AppTest {
  /**
   * Rows are identified by each check box's content description, read in layout order over shown
   * views only, so a row hidden by the search drops out of the list.
   */
  static List<String> listed(MainActivity a) {
    return all(screen(a), CheckBox.class).stream().map(b -> b.getContentDescription().toString()).collect(Collectors.toList());
  }

  @Test public void pickerListsLauncherAppsSearchesAndStoresTicks() throws Exception {
    launcherApp("com.example.chat", "Chat");
    launcherApp("com.example.video", "Video");
    // The phone package gets a launcher activity too, yet the expected list holds only Chat and
    // Video, so the picker leaves it out.
    launcherApp("com.android.phone", "Phone");
    MainActivity a = launch(true);
    tap(screen(a), "Choose apps");
    // The list can still be empty right after the tap; this polls up to 100 times, sleeping 20 ms
    // of real time and draining the main looper each round, giving it about two seconds to fill.
    for (int i = 0; i < 100 && listed(a).isEmpty(); i++) { Thread.sleep(20); idle(); }
    assertEquals(List.of("Chat", "Video"), listed(a));
    EditText search = all(screen(a), EditText.class).get(0);
    // The search ignores case: VID matches Video.
    search.setText("VID"); idle();
    assertEquals(List.of("Video"), listed(a));
    tap(screen(a), "Video");
    assertEquals(Set.of("com.example.video"), repo().selected());
    search.setText("zzz"); idle();
    assertTrue(shows(screen(a), "No apps found."));
    search.setText(""); idle();
    // Clearing the search brings both rows back and keeps the tick made while filtered: index 1 is
    // Video, index 0 is Chat.
    assertTrue(all(screen(a), CheckBox.class).get(1).isChecked());
    assertFalse(all(screen(a), CheckBox.class).get(0).isChecked());
  }

  @Test public void controlsShapeTheSessionThatStartsAndTicks() throws Exception {
    grantAll();
    MainActivity a = launch(true);
    tap(screen(a), "Start detox");
    // With nothing selected, the start is refused through a dialog, not a toast.
    assertTrue(shows(dialogView(), "حداقل یک برنامه انتخاب کن."));
    dialog().dismiss();
    // The phone package chosen here is dropped from the started session's apps, as the check on
    // s.apps below shows.
    repo().select(Set.of("com.example.chat", "com.example.video", "com.android.phone"));
    tap(screen(a), "90");
    assertEquals("01:30:00", a.timerText.getText().toString());
    assertTrue(find(screen(a), "90").isSelected());
    SeekBar seek = all(screen(a), SeekBar.class).get(0);
    // setProgressInternal is called with fromUser true so the bar's listener treats it as a user
    // drag; progress 19 becomes 20 minutes.
    ReflectionHelpers.callInstanceMethod(ProgressBar.class, seek, "setProgressInternal", from(int.class, 19), from(boolean.class, true), from(boolean.class, false));
    assertEquals(20, a.draftMinutes);
    assertTrue(shows(screen(a), "20 min"));
    tap(screen(a), "Choose hours and minutes");
    List<NumberPicker> wheels = all(dialogView(), NumberPicker.class);
    // Zero hours and zero minutes fall below the one-minute floor, so only a toast appears and the
    // dialog stays open.
    wheels.get(0).setValue(0); wheels.get(1).setValue(0);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("Choose between 1 minute and 48 hours.", ShadowToast.getTextOfLatestToast());
    assertTrue(dialog().isShowing());
    wheels.get(0).setValue(2); wheels.get(1).setValue(15);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("02:15:00", a.timerText.getText().toString());
    assertTrue(shows(screen(a), "2 h 15 min"));
    // A duration set on the wheels clears the 90 preset's selection.
    assertFalse(find(screen(a), "90").isSelected());
    tap(screen(a), "Pomodoro");
    // Two Pomodoro cycles give 54 minutes, 27 per cycle, and the started session keeps both
    // minutes 54 and cycles 2.
    all(dialogView(), NumberPicker.class).get(0).setValue(2);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(54, a.draftMinutes);
    tap(screen(a), "Custom");
    EditText amount = all(dialogView(), EditText.class).get(0);
    amount.setText("12a");
    press(AlertDialog.BUTTON_POSITIVE);
    assertNotNull(amount.getError());
    // Persian digits with a Persian thousands separator parse to 120,000, while 12a is rejected
    // with an error on the field.
    amount.setText("۱۲۰٬۰۰۰");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(120_000L, repo().p.getLong("penalty", 0));
    assertTrue(shows(screen(a), "120,000 toman"));
    tap(screen(a), "100k");
    assertEquals(100_000L, repo().p.getLong("penalty", 0));
    tap(screen(a), "3");
    assertEquals(3, repo().p.getInt("breakMinutes", 0));
    tap(screen(a), "Start detox");
    DetoxEngine.Session s = repo().active();
    assertEquals(Set.of("com.example.chat", "com.example.video"), s.apps);
    assertEquals(54, s.minutes);
    assertEquals(2, s.cycles);
    assertEquals(100_000L, s.penaltyToman);
    assertEquals(3, s.breakMinutes);
    // Under an hour the timer leaves out the hours field: 54 minutes shows as 54:00, and two
    // seconds later as 53:5x.
    assertEquals("54:00", a.timerText.getText().toString());
    pass(2000);
    assertTrue(a.timerText.getText().toString().startsWith("53:5"));
  }

  @Test public void breaksExitCompletionAndRecoveryAfterRestart() throws Exception {
    FocusService service = grantAll();
    repo().p.edit().putInt("breakMinutes", 1).commit();
    MainActivity a = launch(true);
    DetoxEngine.Session s = startSession(30, "com.example.chat");
    pass(1000);
    for (int i = 3; i > 0; i--) {
      tap(screen(a), "Take a break · " + i + " free left");
      assertTrue(shows(screen(a), "Taking a break"));
      // The break screen must be the same root view a second later, so the per-second tick updates
      // it in place instead of rebuilding it.
      Object shown = a.root; pass(1000); assertSame(shown, a.root);
      // With breakMinutes 1, sixty seconds end each break; the label counts free breaks down from
      // 3 to 1.
      pass(60_000);
      assertTrue(shows(screen(a), "Detox is active"));
    }
    tap(screen(a), "Take a break · 0 free left");
    // After three free breaks the fourth request shows a refusal dialog and breaksUsed stays at 3.
    assertTrue(shows(dialogView(), "سه استراحت رایگان استفاده شده"));
    assertEquals(3, s.breaksUsed);
    dialog().dismiss();
    tap(screen(a), "Emergency exit / support");
    assertTrue(shows(dialogView(), "80,000 toman"));
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(DetoxEngine.Status.ENDED_EARLY, s.status);
    assertTrue(shows(screen(a), "Ready for a fresh start"));

    DetoxEngine.Session shortOne = startSession(1, "com.example.chat");
    // A 1-minute session checked 61 seconds later completes with exactly 60,000 ms focused, not
    // the extra second.
    pass(61_000);
    assertEquals(DetoxEngine.Status.COMPLETED, shortOne.status);
    assertEquals(60_000L, shortOne.focusedMillis);

    startSession(30, "com.example.chat");
    // left is read on the elapsed clock just before the restart so it can be compared with the
    // reloaded session.
    long left = repo().active().remaining(SystemClock.elapsedRealtime());
    restartProcess(service);
    DetoxEngine.Session recovered = repo().active();
    // The session reloaded after restartProcess is marked protectionLost with reason process,
    // since the service was destroyed with the process.
    assertTrue(recovered.protectionLost);
    assertEquals("process", recovered.recoveryReason);
    a = launch(true);
    // Thirty seconds without a connected service must not reduce the remaining time at all.
    pass(30_000);
    assertEquals(left, recovered.remaining(SystemClock.elapsedRealtime()));
    assertTrue(shows(screen(a), "Your detox is saved"));
    connect();
    pass(1000);
    assertFalse(recovered.protectionLost);
    assertTrue(shows(screen(a), "Session recovered"));
    // Once connect brings the service back the clock runs again; one second later remaining must
    // still be within 2000 ms of left.
    assertTrue(recovered.remaining(SystemClock.elapsedRealtime()) > left - 2000);
  }
}
