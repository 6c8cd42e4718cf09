/*
 * Keeps schedule groups by id and turns each into sessions in the shared DetoxEngine. Changes are
 * built on a group copy: occurrences validates it and expands dates and minutes-of-day into epoch
 * milliseconds, prepare creates sessions on a throwaway engine, and commit or cancel applies the
 * result, then runs the durable callback. If that callback throws, the group map and engine go
 * back to their earlier state and the exception is rethrown.
 */
package ir.melsalix.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.UUID;

/** Plans repeating schedule groups and records their sessions in the DetoxEngine, rolling back when persisting fails. */
public final class ScheduleBook {
  /**
   * times holds minutes after midnight and weekdays holds ISO day numbers, 1 for Monday to 7 for
   * Sunday; both TreeSets keep them sorted.
   */
  public static final class Group {
    public String id = UUID.randomUUID().toString(), title, mode, zoneId;
    public LocalDate from, until;
    public final SortedSet<Integer> weekdays = new TreeSet<>(), times = new TreeSet<>();
    public final Set<String> apps = new HashSet<>();
    public final List<String> sessionIds = new ArrayList<>();
    public int minutes, breakMinutes, cycles;
    public long penalty;
    public boolean cancelled;

    public Group copy() {
      Group g = new Group(); g.id = id; g.title = title; g.mode = mode; g.zoneId = zoneId; g.from = from; g.until = until;
      g.weekdays.addAll(weekdays); g.times.addAll(times); g.apps.addAll(apps); g.sessionIds.addAll(sessionIds);
      g.minutes = minutes; g.breakMinutes = breakMinutes; g.cycles = cycles; g.penalty = penalty; g.cancelled = cancelled; return g;
    }
  }

  private final DetoxEngine engine;
  public final LinkedHashMap<String, Group> groups = new LinkedHashMap<>();
  public ScheduleBook(DetoxEngine engine) { this.engine = engine; }

  public Group find(String id) { Group g = groups.get(id); if (g == null) throw new IllegalArgumentException("گروه پیدا نشد."); return g; }
  /**
   * Returns start instants in date order, then minute order. With futureOnly false every start
   * must be after now and from must lie between today and a year ahead; with futureOnly true the
   * walk begins today and past starts are skipped.
   */
  public static List<Long> occurrences(Group g, Collection<Integer> times, long now, boolean futureOnly) {
    if (g.title == null || g.title.trim().isEmpty() || g.title.trim().length() > 60) throw new IllegalArgumentException("نام گروه را وارد کن؛ حداکثر ۶۰ حرف.");
    if (!Arrays.asList("once", "weekly", "range").contains(g.mode)) throw new IllegalArgumentException("نوع زمان‌بندی معتبر نیست.");
    ZoneId zone = ZoneId.of(g.zoneId); LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
    if (g.from == null || g.until == null || g.until.isBefore(g.from) || g.until.isAfter(today.plusDays(365)) || (!futureOnly && g.from.isBefore(today)) || (!futureOnly && g.from.isAfter(today.plusDays(365)))) throw new IllegalArgumentException("بازه باید معتبر و در یک سال آینده باشد.");
    if (g.mode.equals("once") && !g.from.equals(g.until)) throw new IllegalArgumentException("برنامهٔ یک‌روزه فقط یک تاریخ دارد.");
    if (g.mode.equals("weekly") && (g.weekdays.isEmpty() || g.weekdays.first() < 1 || g.weekdays.last() > 7)) throw new IllegalArgumentException("حداقل یک روز هفته را انتخاب کن.");
    if (times.isEmpty() || times.size() > 12) throw new IllegalArgumentException("بین ۱ تا ۱۲ ساعت شروع انتخاب کن.");
    // times may be any collection, so repeats and values outside 0 to 1439 are caught here.
    Set<Integer> seen = new HashSet<>(); for (int m : times) if (m < 0 || m >= 1440 || !seen.add(m)) throw new IllegalArgumentException("ساعت تکراری یا نامعتبر است.");
    List<Long> out = new ArrayList<>(); LocalDate date = futureOnly && g.from.isBefore(today) ? today : g.from;
    for (; !date.isAfter(g.until); date = date.plusDays(1)) { if (g.mode.equals("weekly") && !g.weekdays.contains(date.getDayOfWeek().getValue())) continue;
      for (int minute : new TreeSet<>(times)) { LocalDateTime start = date.atTime(minute / 60, minute % 60);
        // No valid offset means the local time falls in a daylight-saving gap, so that start would
        // not exist.
        if (zone.getRules().getValidOffsets(start).isEmpty()) throw new IllegalArgumentException("این ساعت به علت تغییر ساعت رسمی وجود ندارد؛ ساعت دیگری انتخاب کن.");
        long startMillis = start.atZone(zone).toInstant().toEpochMilli(); if (startMillis <= now) { if (futureOnly) continue; throw new IllegalArgumentException("همهٔ ساعت‌های شروع باید در آینده باشند."); } out.add(startMillis); } }
    if (out.isEmpty()) throw new IllegalArgumentException("در این بازه نوبت آینده‌ای وجود ندارد.");
    return out;
  }

  /**
   * The mirror holds the current sessions so create sees them, while the live engine stays
   * untouched; the part of the mirror's list past its old size is returned. New ids go into
   * g.sessionIds, so callers pass a group copy.
   */
  private List<DetoxEngine.Session> prepare(Group g, Collection<Integer> times, long now, long anchor, boolean minimum, boolean futureOnly) {
    List<Long> starts = occurrences(g, times, now, futureOnly);
    // With cycles set, minutes must be that many 25-minute blocks plus 4 minutes between each
    // pair; cycles 2 needs 2×25 + 1×4 = 54 minutes, and cycles 0 skips the check.
    if (g.cycles < 0 || g.cycles > 12 || (g.cycles > 0 && g.minutes != g.cycles * 25 + (g.cycles - 1) * 4))
      throw new IllegalArgumentException("تنظیم پومودورو با مدت جلسه هم‌خوانی ندارد.");
    DetoxEngine mirror = new DetoxEngine(); mirror.sessions.addAll(engine.sessions); int before = mirror.sessions.size();
    for (long start : starts) { DetoxEngine.Session s = mirror.create(g.title, g.apps, g.minutes, g.breakMinutes, g.penalty, start, now, anchor, minimum); s.cycles = g.cycles; s.guardSettings = true; g.sessionIds.add(s.id); }
    return new ArrayList<>(mirror.sessions.subList(before, mirror.sessions.size()));
  }

  /**
   * Rollback trims the engine's list back to its old size, so it relies on the new sessions being
   * appended at the end; it then restores the old group or removes the new key.
   */
  private void commit(Group g, List<DetoxEngine.Session> created, Runnable durable) {
    Group oldGroup = groups.put(g.id, g); int before = engine.sessions.size(); engine.sessions.addAll(created);
    try { durable.run(); } catch (RuntimeException e) { while (engine.sessions.size() > before) engine.sessions.remove(engine.sessions.size() - 1); if (oldGroup == null) groups.remove(g.id); else groups.put(g.id, oldGroup); throw e; }
  }

  /**
   * A copy with a fresh id, no session ids and cancelled cleared is stored, and every start must
   * be in the future.
   */
  public Group create(Group input, long now, long anchor, boolean minimum, Runnable durable) {
    Group g = input.copy(); g.id = UUID.randomUUID().toString(); g.sessionIds.clear(); g.cancelled = false;
    g.title = g.title == null ? "" : g.title.trim();
    commit(g, prepare(g, g.times, now, anchor, minimum, false), durable); return g;
  }
  /**
   * Adds one start minute to an active group with fewer than 12, creating sessions only from today
   * on; returns how many were made.
   */
  public int addTime(String id, int minute, long now, long anchor, boolean minimum, Runnable durable) {
    Group old = find(id), g = old.copy(); if (g.cancelled) throw new IllegalArgumentException("این گروه لغو شده است.");
    Set<Integer> asked = Collections.singleton(minute); if (g.times.contains(minute)) throw new IllegalArgumentException("این ساعت از قبل در گروه وجود دارد."); if (g.times.size() >= 12) throw new IllegalArgumentException("هر گروه حداکثر ۱۲ ساعت شروع دارد.");
    List<DetoxEngine.Session> created = prepare(g, asked, now, anchor, minimum, true); g.times.add(minute); commit(g, created, durable); return created.size();
  }
  /**
   * Only the group's PLANNED sessions become CANCELLED; the changed list lets a failed durable
   * call put exactly those back.
   */
  public void cancel(String id, Runnable durable) {
    Group old = find(id), g = old.copy(); g.cancelled = true; Set<String> owned = new HashSet<>(old.sessionIds); List<DetoxEngine.Session> changed = new ArrayList<>();
    for (DetoxEngine.Session s : engine.sessions) if (owned.contains(s.id) && s.status == DetoxEngine.Status.PLANNED) { changed.add(s); s.status = DetoxEngine.Status.CANCELLED; }
    groups.put(id, g); try { durable.run(); } catch (RuntimeException e) { groups.put(id, old); for (DetoxEngine.Session s : changed) s.status = DetoxEngine.Status.PLANNED; throw e; }
  }
  /**
   * Ids the engine no longer holds are dropped; the result is sorted by startWall.
   */
  public List<DetoxEngine.Session> sessions(String id) { Group g = find(id); Set<String> ids = new HashSet<>(g.sessionIds); List<DetoxEngine.Session> out = new ArrayList<>(); for (DetoxEngine.Session s : engine.sessions) if (ids.contains(s.id)) out.add(s); out.sort(Comparator.comparingLong(s -> s.startWall)); return out; }
  public Set<String> groupedIds() { Set<String> out = new HashSet<>(); for (Group g : groups.values()) out.addAll(g.sessionIds); return out; }
}
