/*
 * Exercises the scheduling rules with no screen involved: DetoxEngine's session creation, ticking,
 * breaks and recovery, ScheduleBook's expansion of groups into planned sessions, and
 * ScheduleCodec's JSON form. Every call is given a wall-clock time and a separate elapsed-clock
 * time, so each test moves both clocks by hand and can make them disagree. Refusals are checked by
 * their exact message through refused, and a failed save is simulated by a Runnable that throws,
 * so rollback can be checked.
 */
package ir.melsalix.app;

import static org.junit.Assert.*;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONException;
import org.junit.Test;

/** The rules the sessions and schedules rest on: DetoxEngine, ScheduleBook and ScheduleCodec. */
public class EngineRulesTest {
  /**
   * MIN is one minute in ms; NOW is a wall-clock instant at 08:00 UTC and EL is the elapsed-clock
   * reading paired with it.
   */
  static final long MIN = 60_000L, NOW = 1_800_000_000_000L, EL = 10_000_000L;
  static final Set<String> APPS = Set.of("com.example.chat");

  /**
   * Passes only if r throws IllegalArgumentException with exactly this message; fail's
   * AssertionError is not caught, so an accepted request reports the message it should have
   * produced.
   */
  static void refused(String message, Runnable r) {
    try { r.run(); fail("accepted: " + message); } catch (IllegalArgumentException e) { assertEquals(message, e.getMessage()); }
  }

  @Test public void createRefusesBadRequestsAndOverlaps() {
    DetoxEngine e = new DetoxEngine();
    // With the last flag false the request is refused even though every other argument is valid.
    refused("ابتدا دسترسی محدودسازی را فعال کن.", () -> e.create("", APPS, 30, 2, 0, NOW, NOW, EL, false));
    refused("حداقل یک برنامه انتخاب کن.", () -> e.create("", Set.of(), 30, 2, 0, NOW, NOW, EL, true));
    // Zero and 2881 minutes are both refused, just outside 1 to 2880 minutes, which is 48 hours.
    refused("مدت باید بین ۱ دقیقه تا ۴۸ ساعت باشد.", () -> e.create("", APPS, 0, 2, 0, NOW, NOW, EL, true));
    refused("مدت باید بین ۱ دقیقه تا ۴۸ ساعت باشد.", () -> e.create("", APPS, 2881, 2, 0, NOW, NOW, EL, true));
    // A 5-minute break is refused, while 4 is accepted in later tests; a penalty of 100,000,001 is
    // refused next.
    refused("استراحت باید ۱ تا ۴ دقیقه باشد.", () -> e.create("", APPS, 30, 5, 0, NOW, NOW, EL, true));
    refused("مبلغ معتبر وارد کن.", () -> e.create("", APPS, 30, 2, 100_000_001L, NOW, NOW, EL, true));
    // A start 1001 ms in the past is refused while 1000 ms in the past is accepted below and moved
    // to now (startWall equals NOW); 367 days ahead is refused too.
    refused("زمان شروع معتبر نیست.", () -> e.create("", APPS, 30, 2, 0, NOW - 1001, NOW, EL, true));
    refused("زمان شروع معتبر نیست.", () -> e.create("", APPS, 30, 2, 0, NOW + 367 * 1440 * MIN, NOW, EL, true));
    DetoxEngine.Session active = e.create("  ", APPS, 30, 2, 0, NOW - 1000, NOW, EL, true);
    assertEquals(DetoxEngine.Status.ACTIVE, active.status);
    // A title of only spaces is replaced by the default title.
    assertEquals("تمرکز من", active.title);
    assertEquals(NOW, active.startWall);
    // NOW plus 29 minutes overlaps the running 30-minute session, while NOW plus 30, starting
    // exactly at its end, is accepted as PLANNED.
    refused("این زمان با دیتاکس دیگری تداخل دارد.", () -> e.create("", APPS, 30, 2, 0, NOW + 29 * MIN, NOW, EL, true));
    DetoxEngine.Session planned = e.create("", APPS, 30, 2, 0, NOW + 30 * MIN, NOW, EL, true);
    assertEquals(DetoxEngine.Status.PLANNED, planned.status);
    // The planned start is mapped onto the elapsed clock by its offset from now, EL + 30 min; in
    // the next refusal the wall clock has moved 2 hours but the elapsed clock has not, so a start
    // 45 minutes after that wall time lands at EL + 45 min, inside the EL + 30 to 60 slot.
    assertEquals(EL + 30 * MIN, planned.plannedStartElapsed);
    // A planned session keeps its slot on the elapsed clock even when the wall clock jumps.
    refused("این زمان با دیتاکس دیگری تداخل دارد.", () -> e.create("", APPS, 10, 2, 0, NOW + 2 * 3_600_000L + 45 * MIN, NOW + 2 * 3_600_000L, EL, true));
  }

  @Test public void sessionsCompleteAtTheDeadlineAndPlannedOnesStartLateOrAreMissed() {
    DetoxEngine e = new DetoxEngine();
    DetoxEngine.Session s = e.create("", APPS, 30, 2, 0, NOW, NOW, EL, true);
    assertTrue(s.blocks("com.example.chat", EL + MIN));
    assertFalse(s.blocks("com.example.other", EL + MIN));
    // tick returns false while nothing changes and true at minute 31, when the 30-minute session
    // completes with 30 focused minutes and 30 points.
    assertFalse(e.tick(NOW + MIN, EL + MIN, true));
    assertTrue(e.tick(NOW + 31 * MIN, EL + 31 * MIN, true));
    assertEquals(DetoxEngine.Status.COMPLETED, s.status);
    assertEquals(30 * MIN, s.focusedMillis);
    assertEquals(30, e.points());

    // Both are planned from NOW: late for minutes 40 to 70, missed for minutes 80 to 90.
    DetoxEngine.Session late = e.create("", APPS, 30, 2, 0, NOW + 40 * MIN, NOW, EL, true);
    DetoxEngine.Session missed = e.create("", APPS, 10, 2, 0, NOW + 80 * MIN, NOW, EL, true);
    e.tick(NOW + 50 * MIN, EL + 50 * MIN, true);
    // A tick at minute 50 starts late ten minutes behind but keeps its planned end, so the
    // deadline is EL + 70 min, not EL + 80.
    assertEquals(DetoxEngine.Status.ACTIVE, late.status);
    assertEquals(EL + 70 * MIN, late.deadlineElapsed);
    // While one runs, the next planned one waits; once its window is gone it is missed.
    e.tick(NOW + 90 * MIN, EL + 90 * MIN, true);
    // At minute 90 late is past its deadline, and missed's whole 80 to 90 window has passed
    // without it starting.
    assertEquals(DetoxEngine.Status.COMPLETED, late.status);
    assertEquals(DetoxEngine.Status.MISSED, missed.status);
    DetoxEngine.Session cancelled = e.create("", APPS, 10, 2, 0, NOW + 200 * MIN, NOW, EL, true);
    // Ending a session that has not started marks it CANCELLED, not ENDED_EARLY.
    e.end(cancelled.id, EL);
    assertEquals(DetoxEngine.Status.CANCELLED, cancelled.status);
  }

  @Test public void breaksAreLimitedAndNeverOutlastTheSessionOrTheNextCycleBreak() {
    DetoxEngine e = new DetoxEngine();
    DetoxEngine.Session s = e.create("", APPS, 30, 4, 0, NOW, NOW, EL, true);
    // The break lasts the session's 4 break minutes, so at minute 2 it is still running and the
    // app is not blocked.
    e.pause(s.id, EL + MIN);
    assertTrue(s.paused(EL + 2 * MIN));
    assertFalse(s.blocks("com.example.chat", EL + 2 * MIN));
    // Breaks start at minutes 1, 10 and 20; a request at minute 2 falls inside the current break,
    // and a fourth at minute 25 exceeds the three free ones.
    refused("استراحت فعلی هنوز تمام نشده است.", () -> e.pause(s.id, EL + 2 * MIN));
    e.pause(s.id, EL + 10 * MIN);
    e.pause(s.id, EL + 20 * MIN);
    refused("سه استراحت رایگان استفاده شده؛ استراحت پولی تا اتصال درگاه غیرفعال است.", () -> e.pause(s.id, EL + 25 * MIN));
    assertEquals(List.of(0L, 10_000L, 20_000L, 50_000L), List.of(DetoxEngine.extraBreakPrice(2), DetoxEngine.extraBreakPrice(3), DetoxEngine.extraBreakPrice(4), DetoxEngine.extraBreakPrice(9)));
    e.tick(NOW + 31 * MIN, EL + 31 * MIN, true);
    // Break time is taken out of focus: 30 − 3 × 4 = 18 minutes.
    assertEquals((30 - 3 * 4) * MIN, s.focusedMillis);
    DetoxEngine.Session shortOne = e.create("", APPS, 10, 4, 0, NOW + 32 * MIN, NOW + 32 * MIN, EL + 32 * MIN, true);
    e.pause(shortOne.id, EL + 40 * MIN);
    // The 10-minute session runs from minute 32 to 42, so a 4-minute break from minute 40 is cut
    // to end at 42 instead of 44.
    assertEquals(EL + 42 * MIN, shortOne.breakUntilElapsed);

    e.end(shortOne.id, EL + 43 * MIN);
    DetoxEngine.Session cycles = e.create("", APPS, 54, 4, 0, NOW + 45 * MIN, NOW + 45 * MIN, EL + 45 * MIN, true);
    cycles.cycles = 2;
    long start = EL + 45 * MIN;
    // With two cycles over 54 minutes, 27 minutes in the session is in an automatic break with 25
    // focused minutes counted, and at 30 it is not.
    assertTrue(cycles.autoBreak(start + 27 * MIN));
    assertFalse(cycles.autoBreak(start + 30 * MIN));
    assertEquals(25 * MIN, cycles.focusAt(start + 27 * MIN));
    // A manual break from minute 23 would run to 27 but stops at 25, where the first cycle's focus
    // stopped counting.
    e.pause(cycles.id, start + 23 * MIN);
    assertEquals(start + 25 * MIN, cycles.breakUntilElapsed);
    // s completed at minute 31, so pausing it is refused as having no active session.
    refused("دیتاکس فعالی وجود ندارد.", () -> e.pause(s.id, EL));
  }

  @Test public void lostProtectionFreezesTimeAndARecoveryShiftsTheDeadline() {
    DetoxEngine e = new DetoxEngine();
    DetoxEngine.Session s = e.create("", APPS, 30, 2, 0, NOW, NOW, EL, true);
    e.tick(NOW + 10 * MIN, EL + 10 * MIN, true);
    // A tick with the flag false marks protection lost with reason permission; the checkpoint
    // stays at minute 10, so 30 − 10 = 20 minutes remain at any later elapsed time, such as EL +
    // 50 min.
    e.tick(NOW + 11 * MIN, EL + 11 * MIN, false);
    assertTrue(s.protectionLost);
    assertEquals("permission", s.recoveryReason);
    // The minute since the last checkpoint is not taken from the session either.
    assertEquals(20 * MIN, s.remaining(EL + 50 * MIN));
    // Breaks are refused while protection is lost.
    refused("ابتدا دسترسی محافظ را دوباره فعال کن؛ زمان باقی‌مانده محفوظ است.", () -> e.pause(s.id, EL + 12 * MIN));
    // Never completes while protection is lost, however long it waits.
    e.tick(NOW + 60 * MIN, EL + 60 * MIN, false);
    assertEquals(DetoxEngine.Status.ACTIVE, s.status);
    // Restored at minute 61 with 20 minutes left, the deadline moves to EL + 61 + 20 = EL + 81
    // min.
    e.tick(NOW + 61 * MIN, EL + 61 * MIN, true);
    assertFalse(s.protectionLost);
    assertEquals(EL + 81 * MIN, s.deadlineElapsed);
    // A reboot restarts the elapsed clock; the session keeps what was left at its checkpoint.
    assertTrue(e.recover(NOW + 70 * MIN, 5_000, true));
    assertEquals("reboot", s.recoveryReason);
    assertEquals(20 * MIN, s.remaining(5_000));
    assertEquals(2, s.recoveries);
    // Ending an active session gives ENDED_EARLY, with focused time still at the 10 minutes
    // reached before protection was lost.
    e.end(s.id);
    assertEquals(DetoxEngine.Status.ENDED_EARLY, s.status);
    assertEquals(10 * MIN, s.focusedMillis);
    assertEquals(List.of(-1, 0, 2, 6), List.of(DetoxEngine.level(9), DetoxEngine.level(10), DetoxEngine.level(70), DetoxEngine.level(5000)));
  }

  /**
   * Builds a valid group in UTC for ISO weekdays 1 and 3, Monday and Wednesday, with 30-minute
   * sessions and 2-minute breaks over APPS; times are minutes after midnight, so 600 is 10:00.
   */
  static ScheduleBook.Group group(String mode, LocalDate from, LocalDate until, Integer... times) {
    ScheduleBook.Group g = new ScheduleBook.Group();
    g.title = "Study"; g.mode = mode; g.zoneId = "UTC"; g.from = from; g.until = until;
    g.weekdays.addAll(List.of(1, 3)); g.times.addAll(List.of(times));
    g.minutes = 30; g.breakMinutes = 2; g.apps.addAll(APPS);
    return g;
  }
  /**
   * The UTC date of NOW, used to place groups relative to today.
   */
  static final LocalDate TODAY = Instant.ofEpochMilli(NOW).atZone(ZoneId.of("UTC")).toLocalDate();

  @Test public void occurrencesFollowTheGroupsRules() {
    ScheduleBook.Group g = group("weekly", TODAY.plusDays(1), TODAY.plusDays(14), 600, 540);
    List<Long> starts = ScheduleBook.occurrences(g, g.times, NOW, false);
    // TODAY+1 to TODAY+14 is fourteen consecutive days holding exactly two Mondays and two
    // Wednesdays; two times on each of those four days give 8 starts, returned in ascending order
    // although 600 is listed before 540.
    assertEquals(8, starts.size());
    for (long start : starts) assertTrue(List.of(1, 3).contains(Instant.ofEpochMilli(start).atZone(ZoneId.of("UTC")).getDayOfWeek().getValue()));
    assertTrue(starts.get(0) < starts.get(1) && starts.get(1) < starts.get(2));
    // Each entry maps the exact refusal message to a change that breaks one rule on a copy of the
    // valid group; the LinkedHashMap keeps the cases in the order written.
    Map<String, Runnable> bad = new LinkedHashMap<>();
    bad.put("نام گروه را وارد کن؛ حداکثر ۶۰ حرف.", () -> { ScheduleBook.Group x = g.copy(); x.title = "a".repeat(61); ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("نوع زمان‌بندی معتبر نیست.", () -> { ScheduleBook.Group x = g.copy(); x.mode = "daily"; ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("بازه باید معتبر و در یک سال آینده باشد.", () -> { ScheduleBook.Group x = g.copy(); x.from = TODAY.minusDays(1); ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("برنامهٔ یک‌روزه فقط یک تاریخ دارد.", () -> { ScheduleBook.Group x = g.copy(); x.mode = "once"; ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("حداقل یک روز هفته را انتخاب کن.", () -> { ScheduleBook.Group x = g.copy(); x.weekdays.add(8); ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("ساعت تکراری یا نامعتبر است.", () -> ScheduleBook.occurrences(g, List.of(600, 600), NOW, false));
    bad.put("بین ۱ تا ۱۲ ساعت شروع انتخاب کن.", () -> ScheduleBook.occurrences(g, List.of(), NOW, false));
    // A range on TODAY at minute 0 lies before NOW's 08:00 UTC, so its only start has already
    // passed.
    bad.put("همهٔ ساعت‌های شروع باید در آینده باشند.", () -> { ScheduleBook.Group x = group("range", TODAY, TODAY, 0); ScheduleBook.occurrences(x, x.times, NOW, false); });
    bad.put("این ساعت به علت تغییر ساعت رسمی وجود ندارد؛ ساعت دیگری انتخاب کن.", () -> {
      // 150 minutes is 02:30 local time on the date Berlin moves its clocks forward, a time that
      // does not exist in that zone that day.
      ScheduleBook.Group x = group("range", LocalDate.of(2027, 3, 28), LocalDate.of(2027, 3, 28), 150); x.zoneId = "Europe/Berlin";
      ScheduleBook.occurrences(x, x.times, NOW, false); });
    for (Map.Entry<String, Runnable> entry : bad.entrySet()) refused(entry.getKey(), entry.getValue());
    // A group that has started can still take a time for its remaining days.
    ScheduleBook.Group started = group("range", TODAY.minusDays(3), TODAY.plusDays(2), 1439);
    // With the last argument true, a group whose span began three days ago is accepted; range mode
    // uses each day of its span, and of the six days only today and the next two are still ahead
    // at 23:59, giving 3.
    assertEquals(3, ScheduleBook.occurrences(started, started.times, NOW, true).size());
  }

  @Test public void createAddTimeAndCancelRollBackWhenSavingFails() {
    DetoxEngine e = new DetoxEngine();
    ScheduleBook book = new ScheduleBook(e);
    Runnable broken = () -> { throw new IllegalStateException("disk full"); };
    ScheduleBook.Group input = group("range", TODAY.plusDays(1), TODAY.plusDays(3), 480);
    // A save that throws must leave neither the group nor any of its sessions behind.
    try { book.create(input, NOW, EL, true, broken); fail(); } catch (IllegalStateException expected) { }
    assertTrue(book.groups.isEmpty() && e.sessions.isEmpty());
    input.cycles = 2;
    // Two Pomodoro cycles do not fit a 30-minute session and are refused.
    refused("تنظیم پومودورو با مدت جلسه هم‌خوانی ندارد.", () -> book.create(input, NOW, EL, true, () -> { }));
    input.cycles = 0;
    ScheduleBook.Group g = book.create(input, NOW, EL, true, () -> { });
    // create stores the group under a fresh id instead of the input's id.
    assertNotEquals(input.id, g.id);
    // Range TODAY+1 to TODAY+3 at 08:00 gives one session per day, 3 in all.
    assertEquals(3, book.sessions(g.id).size());
    refused("این ساعت از قبل در گروه وجود دارد.", () -> book.addTime(g.id, 480, NOW, EL, true, () -> { }));
    try { book.addTime(g.id, 600, NOW, EL, true, broken); fail(); } catch (IllegalStateException expected) { }
    // The failed addTime leaves the times at 480 alone and the engine at 3 sessions.
    assertEquals(Set.of(480), book.find(g.id).times);
    assertEquals(3, e.sessions.size());
    // addTime returns how many sessions it added, one per day, so 3, bringing the group to 6.
    assertEquals(3, book.addTime(g.id, 600, NOW, EL, true, () -> { }));
    assertEquals(6, book.sessions(g.id).size());
    // 08:10 falls inside the 08:00 to 08:30 sessions and is refused as an overlap.
    refused("این زمان با دیتاکس دیگری تداخل دارد.", () -> book.addTime(g.id, 490, NOW, EL, true, () -> { }));
    ScheduleBook.Group current = book.find(g.id), full = current.copy();
    // The copy is filled to 12 times (480, 600, then 700 upward in 40-minute steps) and swapped in
    // to test the limit, then the real group is put back.
    for (int m = 700; full.times.size() < 12; m += 40) full.times.add(m);
    book.groups.put(full.id, full);
    refused("هر گروه حداکثر ۱۲ ساعت شروع دارد.", () -> book.addTime(g.id, 1400, NOW, EL, true, () -> { }));
    book.groups.put(g.id, current);
    DetoxEngine.Session first = book.sessions(g.id).get(0);
    // A tick at the first session's own start makes it ACTIVE, so the cancellation below must
    // leave it running.
    e.tick(first.startWall, first.plannedStartElapsed, true);
    assertEquals(DetoxEngine.Status.ACTIVE, first.status);
    // The failed cancel leaves the flag unset and the other 5 sessions PLANNED.
    try { book.cancel(g.id, broken); fail(); } catch (IllegalStateException expected) { }
    assertFalse(book.find(g.id).cancelled);
    assertEquals(5, e.sessions.stream().filter(s -> s.status == DetoxEngine.Status.PLANNED).count());
    book.cancel(g.id, () -> { });
    assertTrue(book.find(g.id).cancelled);
    assertEquals(5, e.sessions.stream().filter(s -> s.status == DetoxEngine.Status.CANCELLED).count());
    assertEquals(DetoxEngine.Status.ACTIVE, first.status);
    refused("این گروه لغو شده است.", () -> book.addTime(g.id, 900, NOW, EL, true, () -> { }));
    // groupedIds still holds 6 entries after the cancel, cancelled and running sessions alike.
    assertEquals(6, book.groupedIds().size());
  }

  @Test public void codecRoundTripsAndRefusesUnknownVersionsAndDuplicates() throws Exception {
    ScheduleBook book = new ScheduleBook(new DetoxEngine());
    ScheduleBook.Group g = book.create(group("weekly", TODAY.plusDays(1), TODAY.plusDays(20), 480, 1200), NOW, EL, true, () -> { });
    // cycles and penalty are changed after create, so the round trip checks the values as stored,
    // not as create set them.
    g.cycles = 3; g.penalty = 120_000;
    String text = ScheduleCodec.encode(List.of(g));
    // decode returns the groups keyed by id.
    ScheduleBook.Group back = ScheduleCodec.decode(text).get(g.id);
    assertEquals(List.of(g.title, g.mode, g.zoneId, g.from, g.until, g.weekdays, g.times, g.apps, g.sessionIds, g.minutes, g.cycles, g.penalty, g.cancelled),
        List.of(back.title, back.mode, back.zoneId, back.from, back.until, back.weekdays, back.times, back.apps, back.sessionIds, back.minutes, back.cycles, back.penalty, back.cancelled));
    assertTrue(ScheduleCodec.decode(null).isEmpty());
    List<ScheduleBook.Group> twice = new ArrayList<>(List.of(g, g));
    // Two texts must fail: the encoded one with its version changed from 1 to 2, which relies on
    // encode writing "version":1 with no space, and a list holding the same group twice, whose ids
    // collide.
    for (String broken : new String[]{text.replace("\"version\":1", "\"version\":2"), ScheduleCodec.encode(twice)}) {
      try { ScheduleCodec.decode(broken); fail(broken); } catch (JSONException expected) { }
    }
  }
}
