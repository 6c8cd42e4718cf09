/*
 * Manages a list of focus sessions that block chosen apps for a fixed span. Every timing decision
 * uses elapsed-clock values passed in by the caller, and wall time serves display and
 * re-anchoring. create validates a request, rejects overlap and may start the session at once.
 * Repeated tick calls activate due sessions, complete expired ones, and freeze the countdown while
 * protection is lost. recover re-anchors sessions after a restart. pause, end and points then read
 * or close the stored sessions, and within one tick at most one planned session is activated.
 */
package ir.melsalix.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public final class DetoxEngine {
    /**
     * The 2880 limit is 48 hours, checked in create.
     */
    public static final int MAX_MINUTES = 2880;

    public enum Status { PLANNED, ACTIVE, COMPLETED, ENDED_EARLY, CANCELLED, MISSED, INTERRUPTED }

    public static final class Session {
        public String id = UUID.randomUUID().toString(), title = "تمرکز من";
        public Set<String> apps = new HashSet<>(); public int minutes, breakMinutes; public long penaltyToman;
        /**
         * Elapsed-clock anchors: activatedElapsed and deadlineElapsed bound the run,
         * breakUntilElapsed ends a manual break, checkpointElapsed is the last instant a tick
         * accepted, and plannedStartElapsed projects startWall onto the elapsed clock.
         */
        public long startWall, endWall, activatedElapsed, deadlineElapsed, breakUntilElapsed, checkpointElapsed, plannedStartElapsed;
        public boolean checkpointValid, plannedAnchorValid;
        public Status status = Status.PLANNED; public int breaksUsed; public long focusedMillis, breakTotalMillis; public int cycles, recoveries;
        public boolean protectionLost, guardSettings = true; public String recoveryReason = "";
        /**
         * While protection is lost, time is read from the checkpoint, so remaining and focus stop
         * advancing until tick clears the flag.
         */
        private long clock(long elapsed) { return protectionLost && checkpointValid ? checkpointElapsed : elapsed; }
        public long remaining(long elapsed) { return Math.max(0, deadlineElapsed - clock(elapsed)); }
        /**
         * Cycles are 29 minutes, 25 focused and 4 on break; at 27 minutes after activation, 27 %
         * 29 = 27 ≥ 25, so the break is on.
         */
        public boolean autoBreak(long elapsed) { return cycles > 0 && status == Status.ACTIVE && remaining(elapsed) > 0 && ((clock(elapsed) - activatedElapsed) % (25 * 60000L + 4 * 60000L)) >= 25 * 60000L; }
        public boolean paused(long elapsed) { return status == Status.ACTIVE && (clock(elapsed) < breakUntilElapsed || autoBreak(elapsed)); }
        /**
         * Focus is run time up to the deadline minus automatic and manual breaks. With cycles, 60
         * minutes run gives two full cycles, minus 8 minutes, with a 2-minute remainder still in
         * focus, so 52 minutes.
         */
        public long focusAt(long elapsed) {
            if (status != Status.ACTIVE) return focusedMillis;
            long now = clock(elapsed);
            long done = Math.max(0, Math.min(now, deadlineElapsed) - activatedElapsed);
            if (cycles > 0) {
                long cycle = 29 * 60000L, r = done % cycle;
                done -= done / cycle * 4 * 60000L + Math.max(0, r - 25 * 60000L);
            }
            // pause adds a whole break to breakTotalMillis up front, so the unexpired part is
            // added back; one minute into a 3-minute break only 1 minute is deducted.
            long manual = Math.max(0, breakUntilElapsed - now);
            return Math.max(0, done - breakTotalMillis + manual);
        }
        /**
         * An app is blocked only while running, not on any break, with time left and listed in
         * apps.
         */
        public boolean blocks(String packageName, long elapsed) { return status == Status.ACTIVE && remaining(elapsed) > 0 && !paused(elapsed) && apps.contains(packageName); }
    }

    public final List<Session> sessions = new ArrayList<>();

    /**
     * Throws IllegalArgumentException with a user message on any invalid input or overlap;
     * otherwise the session is stored and returned, active if its start is now.
     */
    public Session create(String title, Set<String> apps, int minutes, int breakMinutes, long penalty,
                          long startWall, long nowWall, long nowElapsed, boolean settingsGuardReady) {
        if (!settingsGuardReady) throw new IllegalArgumentException("ابتدا دسترسی محدودسازی را فعال کن.");
        if (apps.isEmpty()) throw new IllegalArgumentException("حداقل یک برنامه انتخاب کن.");
        if (minutes < 1 || minutes > MAX_MINUTES) throw new IllegalArgumentException("مدت باید بین ۱ دقیقه تا ۴۸ ساعت باشد.");
        if (breakMinutes < 1 || breakMinutes > 4) throw new IllegalArgumentException("استراحت باید ۱ تا ۴ دقیقه باشد.");
        if (penalty < 0 || penalty > 100000000L) throw new IllegalArgumentException("مبلغ معتبر وارد کن.");
        if (startWall < nowWall - 1000 || startWall > nowWall + 366L * 86400000L) throw new IllegalArgumentException("زمان شروع معتبر نیست.");
        // Starts up to one second in the past pass validation and are clamped to now.
        startWall = Math.max(startWall, nowWall);
        long planned = minutes * 60000L, end = startWall + planned;
        for (Session old : sessions) {
            // Other sessions are projected into current wall time: running ones span now to now
            // plus remaining, and anchored planned ones use their elapsed anchor, so a changed
            // wall clock does not shift them.
            long os = old.status == Status.ACTIVE ? nowWall : old.plannedAnchorValid ? nowWall + old.plannedStartElapsed - nowElapsed : old.startWall;
            long oe = old.status == Status.ACTIVE ? nowWall + old.remaining(nowElapsed) : os + old.minutes * 60000L;
            // Intervals are half-open, so a session may begin exactly when another ends. Finished,
            // cancelled or missed sessions never conflict.
            if ((old.status == Status.ACTIVE || old.status == Status.PLANNED) && startWall < oe && end > os) throw new IllegalArgumentException("این زمان با دیتاکس دیگری تداخل دارد.");
        }
        Session s = new Session(); s.title = title.trim().isEmpty() ? "تمرکز من" : title.trim(); s.apps = new HashSet<>(apps); s.minutes = minutes; s.breakMinutes = breakMinutes;
        s.penaltyToman = penalty; s.startWall = startWall; s.endWall = end; s.plannedStartElapsed = nowElapsed + startWall - nowWall; s.plannedAnchorValid = true;
        if (startWall <= nowWall) activate(s, nowElapsed, planned, settingsGuardReady);
        sessions.add(s); return s;
    }
    /**
     * Starting without permission marks protection lost at once and counts a permission recovery.
     */
    private void activate(Session s, long nowElapsed, long planned, boolean ready) {
        s.status = Status.ACTIVE; s.activatedElapsed = nowElapsed; s.deadlineElapsed = nowElapsed + planned; s.checkpointElapsed = nowElapsed; s.checkpointValid = true;
        s.protectionLost = !ready; if (!ready) { s.recoveries++; s.recoveryReason = "permission"; }
    }
    /**
     * Moves the run forward by the unwatched time. With a checkpoint at 100 s and now at 160 s,
     * activation, deadline and any still-pending break move by 60 s, so remaining time is kept; an
     * already expired break is cleared.
     */
    private void shift(Session s, long elapsed) {
        long reference = s.checkpointValid ? s.checkpointElapsed : s.activatedElapsed, skipped = elapsed - reference;
        s.activatedElapsed += skipped; s.deadlineElapsed += skipped; s.breakUntilElapsed = s.breakUntilElapsed > reference ? s.breakUntilElapsed + skipped : 0; s.checkpointElapsed = elapsed; s.checkpointValid = true;
    }
    /**
     * After a restart, running sessions keep their remaining time but stay unprotected until tick
     * sees permission. Planned sessions are re-anchored from their wall start on boot or when
     * unanchored. Returns whether any session changed.
     */
    public boolean recover(long wall, long elapsed, boolean boot) {
        boolean changed=false;
        for (Session s : sessions) if (s.status == Status.ACTIVE) { shift(s, elapsed); s.protectionLost = true; s.recoveries++; s.recoveryReason = boot ? "reboot" : "process"; s.endWall = wall + s.remaining(elapsed); changed=true; }
        else if (s.status == Status.PLANNED && (boot || !s.plannedAnchorValid)) { s.plannedStartElapsed = elapsed + s.startWall - wall; s.plannedAnchorValid=true; changed=true; }
        return changed;
    }
    public boolean tick(long wall, long elapsed, boolean ready) {
        boolean changed=false, active=false;
        for (Session s : sessions) if (s.status == Status.ACTIVE) {
            if (!s.checkpointValid) { s.checkpointElapsed = s.activatedElapsed; s.checkpointValid = true; }
            // The normal path needs permission, no lost protection, and an elapsed value not
            // behind the checkpoint; anything else shifts the session so the gap is not counted.
            if (ready && !s.protectionLost && elapsed >= s.checkpointElapsed) {}
            else { boolean old=s.protectionLost; shift(s, elapsed); s.protectionLost=!ready; if (!ready && !old) { s.recoveries++; s.recoveryReason="permission"; } changed |= old!=s.protectionLost; }
            // Completion is recorded at the deadline rather than at the late tick, so focus never
            // includes overshoot.
            if (!s.protectionLost && elapsed >= s.deadlineElapsed) { finish(s, s.deadlineElapsed, Status.COMPLETED); changed=true; continue; }
            s.checkpointElapsed = elapsed; s.checkpointValid = true; s.endWall = wall + s.remaining(elapsed); active=true;
        }
        for (Session s : sessions) if (s.status == Status.PLANNED) {
            if (!s.plannedAnchorValid) { s.plannedStartElapsed = elapsed + s.startWall - wall; s.plannedAnchorValid = true; changed=true; }
            long passed=elapsed-s.plannedStartElapsed;
            // A planned session whose whole window has passed is missed. One that started late
            // runs only for the rest of its window: 30 minutes planned and a tick 5 minutes late
            // gives 25 minutes.
            if (passed >= s.minutes * 60000L) { s.status=Status.MISSED; changed=true; }
            else if (passed >= 0 && !active) { activate(s, elapsed, s.minutes*60000L-passed, ready); changed=true; active=true; }
        }
        return changed;
    }
    /**
     * Focus is frozen at the given instant before the status change, since focusAt returns the
     * stored value once not active.
     */
    private void finish(Session s, long elapsed, Status status) { s.focusedMillis = s.focusAt(elapsed); s.status = status; s.protectionLost=false; }
    /**
     * Three free breaks are allowed, each at most breakMinutes and the remaining time. With cycles
     * it is also cut to the rest of the current 25-minute focus part: at 23 minutes into a cycle a
     * 4-minute request becomes 2.
     */
    public void pause(String id, long elapsed) { Session s = find(id); if (s.status != Status.ACTIVE || s.remaining(elapsed)==0) throw new IllegalArgumentException("دیتاکس فعالی وجود ندارد."); if (s.protectionLost) throw new IllegalArgumentException("ابتدا دسترسی محافظ را دوباره فعال کن؛ زمان باقی‌مانده محفوظ است."); if (s.paused(elapsed)) throw new IllegalArgumentException("استراحت فعلی هنوز تمام نشده است."); if (s.breaksUsed >= 3) throw new IllegalArgumentException("سه استراحت رایگان استفاده شده؛ استراحت پولی تا اتصال درگاه غیرفعال است."); long d=Math.min(s.remaining(elapsed), s.breakMinutes*60000L); if (s.cycles>0) d=Math.min(d,(25*60000L)-((elapsed-s.activatedElapsed)%(29*60000L))); s.breaksUsed++; s.breakUntilElapsed=elapsed+d; s.breakTotalMillis+=d; }
    /**
     * Running sessions end early with focus counted; planned ones are cancelled; other states are
     * left unchanged.
     */
    public void end(String id, long elapsed) { Session s=find(id); if (s.status==Status.ACTIVE) finish(s, elapsed, Status.ENDED_EARLY); else if (s.status==Status.PLANNED) s.status=Status.CANCELLED; }
    /**
     * Uses the last checkpoint as the end instant, so time after the last accepted tick is not
     * counted.
     */
    public void end(String id) { end(id, find(id).checkpointElapsed); }
    public Session find(String id) { return sessions.stream().filter(s->s.id.equals(id)).findFirst().orElseThrow(()->new IllegalArgumentException("دیتاکس پیدا نشد.")); }
    /**
     * Within this class focusedMillis is written only by finish, so a running session adds nothing
     * until it ends; the sum is floored to whole minutes.
     */
    public int points() { return (int)(sessions.stream().mapToLong(s->s.focusedMillis).sum()/60000L); }
    /**
     * Price for the next extra break: 0 below 3, 10000 at 3, 20000 at 4, 50000 after.
     */
    public static long extraBreakPrice(int after) { return after<3?0:after==3?10000:after==4?20000:50000; }
    /**
     * Returns the index of the highest threshold reached, -1 below 10; 70 hours gives 2.
     */
    public static int level(long hours) { long[] t={10,25,60,150,300,500,1000}; int l=-1; for (int i=0;i<t.length;i++) if (hours>=t[i]) l=i; return l; }
}
