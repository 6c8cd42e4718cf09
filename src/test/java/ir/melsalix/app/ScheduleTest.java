/*
 * Tests schedule groups three ways: through the creation form on screen, through a group's own
 * page, and through the alarm receiver that moves their sessions along. Groups built by the group
 * helper go through createGroup, and their planned sessions can be read right after. The alarm
 * test steps the shadow elapsed clock to each scheduled trigger and fires the receiver by hand.
 * Each firing sees the state the previous one left.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

/** Schedule groups: the form, a group's page, and the alarm that runs their sessions. */
public class ScheduleTest extends AppTest {
  /**
   * Sets the open time-picker dialog and confirms it.
   */
  static void time(int hour, int minute) {
    ((TimePickerDialog) dialog()).updateTime(hour, minute);
    press(AlertDialog.BUTTON_POSITIVE);
  }
  /**
   * Builds a group covering every weekday, with 30-minute sessions, 2-minute breaks, an 80,000
   * penalty and one blocked app, and saves it through Repository.
   */
  ScheduleBook.Group group(String title, String mode, LocalDate from, LocalDate until, Integer... times) {
    ScheduleBook.Group g = new ScheduleBook.Group();
    g.title = title; g.mode = mode; g.zoneId = ZoneId.systemDefault().getId(); g.from = from; g.until = until;
    g.weekdays.addAll(List.of(1, 2, 3, 4, 5, 6, 7)); g.times.addAll(List.of(times));
    g.minutes = 30; g.breakMinutes = 2; g.penalty = 80_000; g.apps.add("com.example.chat");
    return repo().createGroup(g);
  }

  @Test public void formCreatesAGroupOfPlannedSessions() throws Exception {
    launcherApp("com.example.chat", "Chat");
    launcherApp("com.example.video", "Video");
    grantAll();
    MainActivity a = launch(true);
    tap(screen(a), "Schedule");
    tap(screen(a), "+ Create a schedule group");
    tap(screen(a), "Start: ");
    // Steps the date picker to the next month and picks day 1, so the chosen date's
    // Persian-calendar day is 1.
    tap(dialogView(), "›");
    tap(dialogView(), "1");
    assertEquals(1, a.persian(a.scheduleDate)[2]);
    assertTrue(a.scheduleDate.isAfter(LocalDate.now()));
    // Tapping Fr turns a weekday off. The saved set below lacks 4, and no session lands on ISO day
    // 4.
    tap(screen(a), "Fr");
    // Confirming the picker unchanged adds a time. Doing it again is refused as a duplicate.
    tap(screen(a), "+ Add another time");
    press(AlertDialog.BUTTON_POSITIVE);
    tap(screen(a), "+ Add another time");
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(shows(dialogView(), "This time is already selected."));
    dialog().dismiss();
    // 08:00 becomes 09:30 (570) and a 20:00 row is added; the third Remove then drops that row.
    // What remains is 570 and the 840 (14:00) from the first add.
    tap(screen(a), "08:00");
    time(9, 30);
    tap(screen(a), "+ Add another time");
    time(20, 0);
    all(screen(a), TextView.class).stream().filter(v -> v.getText().toString().equals("Remove")).skip(2).findFirst().get().performClick();
    idle();
    assertEquals(Set.of(570, 840), a.scheduleTimes);
    // 60 minutes shows as 1 h. The Pomodoro dialog with 2 cycles then makes the duration 54.
    tap(screen(a), "60");
    assertEquals(60, a.scheduleDuration);
    assertTrue(shows(screen(a), "1 h"));
    tap(screen(a), "Pomodoro");
    all(dialogView(), android.widget.NumberPicker.class).get(0).setValue(2);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(54, a.scheduleDuration);
    tap(screen(a), "Choose apps for this group");
    // The app list loads off the main thread, so the test polls up to 100 times, 20 ms apart, for
    // its checkboxes.
    for (int i = 0; i < 100 && all(screen(a), CheckBox.class).isEmpty(); i++) { Thread.sleep(20); idle(); }
    tap(screen(a), "Chat");
    tap(screen(a), "Video");
    // Picking apps for the group leaves the global app selection untouched.
    assertTrue(repo().selected().isEmpty());
    back(a);
    tap(screen(a), "200k");
    tap(screen(a), "4");
    // Saving without a name sets an error on the name field and creates no group.
    tap(screen(a), "Save group");
    EditText name = all(screen(a), EditText.class).get(0);
    assertNotNull(name.getError());
    assertTrue(repo().schedules.groups.isEmpty());
    name.setText("Exam study");
    tap(screen(a), "Save group");
    assertEquals("Group saved", ShadowToast.getTextOfLatestToast());
    ScheduleBook.Group g = repo().schedules.groups.values().iterator().next();
    assertEquals(Set.of("com.example.chat", "com.example.video"), g.apps);
    // The weekdays are 1 to 7 minus the one turned off. The form's cycles, break length and 200k
    // penalty are all kept.
    assertEquals(Set.of(6, 7, 1, 2, 3, 5), g.weekdays);
    assertEquals(List.of(54, 2, 4), List.of(g.minutes, g.cycles, g.breakMinutes));
    assertEquals(200_000L, g.penalty);
    List<DetoxEngine.Session> sessions = repo().schedules.sessions(g.id);
    assertFalse(sessions.isEmpty());
    // Each planned session lands on a chosen time, avoids the removed weekday and starts no
    // earlier than the chosen date.
    for (DetoxEngine.Session s : sessions) {
      ZonedDateTime at = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(s.startWall), ZoneId.systemDefault());
      assertEquals(DetoxEngine.Status.PLANNED, s.status);
      assertNotEquals(4, at.getDayOfWeek().getValue());
      assertTrue(at.getHour() * 60 + at.getMinute() == 570 || at.getHour() * 60 + at.getMinute() == 840);
      assertFalse(at.toLocalDate().isBefore(a.scheduleDate));
    }
    assertTrue(shows(screen(a), "Exam study"));
    assertTrue(shows(screen(a), "09:30  ·  14:00"));
  }

  @Test public void groupPageAddsTimesAndCancelsAndTheListShowsStatus() throws Exception {
    grantAll();
    LocalDate tomorrow = LocalDate.now().plusDays(1);
    // One week at 08:00 gives seven upcoming sessions. The legacy session belongs to no group and
    // counts as a saved session.
    ScheduleBook.Group g = group("Exam", "weekly", tomorrow, tomorrow.plusDays(6), 480);
    long now = System.currentTimeMillis();
    long evening = tomorrow.atTime(20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    DetoxEngine.Session legacy = repo().engine.create("Old", Set.of("com.example.chat"), 30, 2, 0, evening, now, SystemClock.elapsedRealtime(), true);
    repo().save();
    MainActivity a = launch(true);
    tap(screen(a), "Schedule");
    assertTrue(shows(screen(a), "7 upcoming"));
    assertTrue(shows(screen(a), "Next: "));
    assertTrue(shows(screen(a), "1 saved sessions"));
    tap(screen(a), "Open group");
    // Adding 08:00 again is refused with a message. 18:00 adds seven more, one per day, for
    // fourteen in all.
    tap(screen(a), "+ Add a time to this group");
    time(8, 0);
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(shows(dialogView(), "این ساعت از قبل در گروه وجود دارد."));
    dialog().dismiss();
    tap(screen(a), "+ Add a time to this group");
    time(18, 0);
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals("7 sessions added", ShadowToast.getTextOfLatestToast());
    g = repo().schedules.find(g.id);
    assertEquals(Set.of(480, 1080), g.times);
    tap(screen(a), "Show sessions · 14");
    // Cancelling the first occurrence leaves thirteen planned. Cancelling the group marks the
    // group and every one of its sessions cancelled.
    tap(screen(a), "Cancel this occurrence");
    press(AlertDialog.BUTTON_POSITIVE);
    List<DetoxEngine.Status> statuses = repo().schedules.sessions(g.id).stream().map(s -> s.status).collect(Collectors.toList());
    assertEquals(DetoxEngine.Status.CANCELLED, statuses.get(0));
    assertEquals(13, statuses.stream().filter(s -> s == DetoxEngine.Status.PLANNED).count());
    tap(screen(a), "Cancel upcoming group sessions");
    press(AlertDialog.BUTTON_POSITIVE);
    assertTrue(repo().schedules.find(g.id).cancelled);
    assertTrue(repo().schedules.sessions(g.id).stream().allMatch(s -> s.status == DetoxEngine.Status.CANCELLED));
    assertTrue(shows(screen(a), "This group is cancelled"));
    back(a);
    assertTrue(shows(screen(a), "Cancelled"));
    // The earlier-sessions list shows the ungrouped session. Cancelling it there changes the same
    // object that create returned.
    tap(screen(a), "View earlier sessions");
    tap(screen(a), "Cancel this occurrence");
    press(AlertDialog.BUTTON_POSITIVE);
    assertEquals(DetoxEngine.Status.CANCELLED, legacy.status);
  }

  /** The host fires the alarm: Android creates the receiver it names and hands it the intent. */
  void fire(ShadowAlarmManager.ScheduledAlarm alarm, Intent override) throws Exception {
    // An override intent replaces the payload, but the receiver class comes from the alarm's own
    // saved intent. A fresh receiver is built for each firing.
    Intent intent = override != null ? override : shadowOf(alarm.operation).getSavedIntent();
    ((BroadcastReceiver) Class.forName(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())
        .getDeclaredConstructor().newInstance()).onReceive(app, intent);
  }
  /**
   * Moves the shadow elapsed clock to the given time by advancing it by the difference.
   */
  static void clockTo(long elapsed) { ShadowSystemClock.advanceBy(Duration.ofMillis(elapsed - SystemClock.elapsedRealtime())); }

  @Test public void alarmStartsCompletesAndMissesPlannedSessionsAndShutdownSaves() throws Exception {
    grantAll();
    LocalDate tomorrow = LocalDate.now().plusDays(1);
    // A one-day range with 08:00 and 10:00 yields two planned sessions, and the first start is
    // armed as the next alarm.
    ScheduleBook.Group g = group("Morning", "range", tomorrow, tomorrow, 480, 600);
    List<DetoxEngine.Session> planned = repo().schedules.sessions(g.id);
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
    assertEquals(planned.get(0).plannedStartElapsed, alarm.triggerAtTime);
    clockTo(alarm.triggerAtTime);
    // Firing at the start makes the first session active and arms its deadline. Firing at the
    // deadline completes it and arms the second start.
    fire(alarm, null);
    assertEquals(DetoxEngine.Status.ACTIVE, planned.get(0).status);
    alarm = alarms.peekNextScheduledAlarm();
    assertEquals(planned.get(0).deadlineElapsed, alarm.triggerAtTime);
    clockTo(alarm.triggerAtTime);
    fire(alarm, null);
    assertEquals(DetoxEngine.Status.COMPLETED, planned.get(0).status);
    alarm = alarms.peekNextScheduledAlarm();
    assertEquals(planned.get(1).plannedStartElapsed, alarm.triggerAtTime);
    // Firing 30 minutes after the second start, the full session length, marks that session missed
    // and leaves no alarm armed.
    clockTo(alarm.triggerAtTime + 30 * 60_000L);
    fire(alarm, null);
    assertEquals(DetoxEngine.Status.MISSED, planned.get(1).status);
    assertNull(alarms.peekNextScheduledAlarm());
    // With the stored sessions removed, a shutdown broadcast to the same receiver writes them
    // again, the missed one included.
    repo().p.edit().remove("sessions").commit();
    fire(alarm, new Intent(Intent.ACTION_SHUTDOWN));
    assertTrue(repo().p.getString("sessions", "").contains("MISSED"));
  }
}
