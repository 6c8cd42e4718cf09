package ir.melsalix.app;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class MainActivity extends Activity {
    Repository r;
    LinearLayout body;
    String detail = "";
    int scheduleDuration = 45, scheduleBreak = 2, scheduleCycles = 0;
    long schedulePenalty = 80_000L;
    Set<String> scheduleApps = new HashSet<>();
    int draftMinutes = 45, cycles = 0;
    LocalDate scheduleDate = LocalDate.now().plusDays(1), scheduleUntil = LocalDate.now().plusWeeks(12);

    String scheduleMode = "weekly", scheduleName = "", scheduleGroupId = "";
    // Start times are minutes since midnight.
    SortedSet<Integer> scheduleTimes = new TreeSet<>(Arrays.asList(8 * 60));
    boolean scheduleEditing, scheduleConfigInitialized;
    Set<Integer> weekdays = new HashSet<>(Arrays.asList(6, 7, 1, 2, 3));
    Typeface regularFont = Typeface.create("sans-serif", Typeface.NORMAL);
    boolean en;

    void schedule() {
        heading(t("قرارهای تمرکز تو.","Your focus plans."), t("هر برنامه، یک گروه؛ با چند ساعت تمرکز در روز.", "One group per plan, with multiple focus times each day."));
        if (scheduleEditing) scheduleEditor();
        else primary(body, t("＋ ساخت گروه زمان‌بندی", "+ Create a schedule group"), () -> {
            // Defaults are loaded only on the first open after a save, so closing and reopening
            // the form keeps the edits made so far.
            if (!scheduleConfigInitialized) {
                scheduleDuration = draftMinutes;
                scheduleBreak = r.p.getInt("breakMinutes", 2);
                schedulePenalty = r.p.getLong("penalty", 80_000L);
                scheduleApps = new HashSet<>(r.selected());
                scheduleCycles = 0;
                scheduleConfigInitialized = true;
            }
            scheduleEditing = true;
            render(true);
        });
        label(body, t("گروه‌های من","My groups"));
        List<ScheduleBook.Group> groups = new ArrayList<>(r.schedules.groups.values());
        // Lists groups in the reverse of the book's iteration order.
        Collections.reverse(groups);
        int shown = 0;
        for (ScheduleBook.Group group : groups) {
            shown++;
            LinearLayout box = box();
            label(box, group.title);
            boolean active = false;
            int upcoming = 0;
            // Long.MAX_VALUE means no planned session was found; the "Next" line is skipped in
            // that case.
            long next = Long.MAX_VALUE;
            for (DetoxEngine.Session session : r.schedules.sessions(group.id)) {
                if (session.status == DetoxEngine.Status.PLANNED) { upcoming++; next = Math.min(next, session.startWall); }
                if (session.status == DetoxEngine.Status.ACTIVE) active = true;
            }
            // Cancelled outranks a running session, which outranks having upcoming sessions; with
            // none of these the plan counts as finished.
            tag(box, group.cancelled ? t("لغو شده","Cancelled") : active ? t("جلسه در حال اجرا","Session in progress") :
                    upcoming > 0 ? modeLabel(group.mode) : t("پایان برنامه","Plan finished"));
            hint(box, dateLabel(group.from) + (group.from.equals(group.until) ? "" : t(" تا ", " to ") + dateLabel(group.until)));
            if (group.mode.equals("weekly")) hint(box, weekdayLabel(group.weekdays));
            hint(box, t("ساعت‌ها: ", "Times: ") + slotLabel(group.times));
            hint(box, durationLabel(group.minutes) + t(" در هر جلسه • ", " per session • ") + n(upcoming) + t(" نوبت آینده", " upcoming"));
            if (next != Long.MAX_VALUE) {
                // Converts using the zone saved with the group, not the current device zone, so
                // the next start shows the wall time it was planned for.
                ZonedDateTime nextZoned = Instant.ofEpochMilli(next).atZone(ZoneId.of(group.zoneId));
                // Start times are minutes since midnight, e.g. 14:30 gives 14 * 60 + 30 = 870.
                hint(box, t("نوبت بعد: ", "Next: ") + dateLabel(nextZoned.toLocalDate()) + " · " + clockLabel(nextZoned.getHour() * 60 + nextZoned.getMinute()));
            }
            secondary(box, t("باز کردن گروه", "Open group"), () -> {
                scheduleGroupId = group.id;
                detail = "scheduleGroup";
                render(true);
            });
        }
        // Planned sessions that belong to no group.
        Set<String> grouped = r.schedules.groupedIds();
        List<DetoxEngine.Session> legacy = new ArrayList<>();
        // Planned sessions whose ids are in no group are shown together under one entry.
        for (DetoxEngine.Session session : r.sessions()) if (session.status == DetoxEngine.Status.PLANNED && !grouped.contains(session.id)) legacy.add(session);
        if (!legacy.isEmpty()) {
            shown++;
            LinearLayout box = box();
            label(box, t("زمان‌بندی‌های نسخهٔ قبلی", "Earlier schedules"));
            hint(box, n(legacy.size()) + t(" نوبت محفوظ؛ برنامه‌های جدید گروه‌بندی می‌شوند.", " saved sessions; new plans use named groups."));
            secondary(box, t("نمایش نوبت‌های قبلی", "View earlier sessions"), () -> {
                // "legacy" is a fixed id that opens the ungrouped sessions instead of a real
                // group.
                scheduleGroupId = "legacy";
                detail = "scheduleGroup";
                render(true);
            });
        }
        // shown counts the groups plus the ungrouped entry, so this hint appears only when both
        // are absent.
        if (shown == 0) hint(body, t("اولین گروهت را بساز؛ مثلاً «مطالعهٔ کنکور».", "Create your first group, such as “Exam study”."));
    }

    void scheduleEditor() {
        LinearLayout box = box();
        label(box, t("گروه جدید", "New group"));
        EditText name = field(box, t("اسم این گروه چیست؟", "What is this group's name?"), scheduleName, InputType.TYPE_CLASS_TEXT);
        name.setTypeface(regularFont);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(60)});
        name.setHint(t("مثلاً مطالعهٔ صبح", "For example, morning study"));
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) { scheduleName = s.toString(); }
            public void afterTextChanged(Editable s) {}
        });
        choice(box, new String[]{t("هفتگی","Weekly"), t("بازه زمانی","Date range")}, scheduleMode.equals("weekly") ? 0 : 1,
                i -> { scheduleMode = i == 0 ? "weekly" : "range"; render(false); });
        secondary(box, t("تاریخ شروع: ", "Start: ") + dateLabel(scheduleDate), () -> calendarDialog(scheduleDate, date -> { scheduleDate = date; render(false); }));
        if (!scheduleMode.equals("once")) {
            secondary(box, t("تاریخ پایان: ", "End date: ") + dateLabel(scheduleUntil), () -> calendarDialog(scheduleUntil, date -> { scheduleUntil = date; render(false); }));
            if (scheduleMode.equals("weekly")) {
                hint(box, t("روزهای تکرار", "Repeat on"));
                LinearLayout days = row();
                String[] labels = en ? new String[]{"Sa","Su","Mo","Tu","We","Th","Fr"} :
                        new String[]{"ش","ی","د","س","چ","پ","ج"};
                // ISO day numbers (Monday = 1, Sunday = 7), ordered from Saturday to match the
                // labels above.
                int[] dayValues = new int[]{6, 7, 1, 2, 3, 4, 5};
                for (int i = 0; i < dayValues.length; i++) {
                    int day = dayValues[i];
                    TextView d = button(labels[i], () -> {
                        if (weekdays.contains(day)) weekdays.remove(day); else weekdays.add(day);
                        render(false);
                    }, weekdays.contains(day));
                    d.setContentDescription(weekdayLabel(Collections.singleton(day)));
                    d.setPadding(0, dp(5), 0, dp(5));
                    d.setTextSize(14);
                    // Zero width with weight 1 gives all seven day buttons an equal share of the
                    // row.
                    days.addView(d, new LinearLayout.LayoutParams(0, dp(48), 1));
                }
                add(box, days, 12);
            }
        }
        label(box, t("ساعت‌های شروع در هر روز", "Daily start times"));
        // Iterates a sorted copy; each row captures its own start value for the edit and remove
        // callbacks.
        for (int start : new TreeSet<>(scheduleTimes)) {
            LinearLayout line = row();
            line.addView(button(clockLabel(start), () -> new TimePickerDialog(this, (view, hour, minute) -> {
                int replacement = hour * 60 + minute;
                // Choosing the same time again is allowed; only a time already used by another row
                // is rejected.
                if (replacement != start && scheduleTimes.contains(replacement)) {
                    message(t("ساعت تکراری", "Duplicate time"), t("این ساعت قبلاً انتخاب شده.", "This time is already selected."));
                    return;
                }
                // Removes the old time before adding the new one, so picking the same time leaves
                // it in place.
                scheduleTimes.remove(start);
                scheduleTimes.add(replacement);
                render(false);
            }, start / 60, start % 60, true).show(), false), new LinearLayout.LayoutParams(0, dp(50), 1));
            TextView remove = button(t("حذف", "Remove"), () -> {
                // At least one start time must always remain.
                if (scheduleTimes.size() == 1) {
                    message(t("یک ساعت لازم است", "One time required"), t("حداقل یک ساعت شروع نگه دار.", "Keep at least one start time."));
                    return;
                }
                scheduleTimes.remove(start);
                render(false);
            }, false);
            remove.setTextSize(13);
            line.addView(remove, new LinearLayout.LayoutParams(dp(72), dp(50)));
            add(box, line, 8);
        }
        secondary(box, t("＋ افزودن ساعت دیگر", "+ Add another time"), () -> new TimePickerDialog(this, (view, hour, minute) -> action(() -> {
            // Caps the list at 12 times; add returns false for a time already present, which is
            // also reported as an error.
            if (scheduleTimes.size() >= 12) throw new IllegalArgumentException(t("حداکثر ۱۲ ساعت شروع.", "Up to 12 start times."));
            if (!scheduleTimes.add(hour * 60 + minute)) throw new IllegalArgumentException(t("این ساعت تکراری است.", "This time is already selected."));
        }), 14, 0, true).show());
        gap(box, 12); label(box, t("تنظیمات مخصوص این گروه", "Settings for this group"));
        hint(box, t("این انتخاب‌ها مستقل از دیتاکس لحظه‌ای و گروه‌های دیگرند.", "These choices are independent of instant Detox and other groups."));
        label(box, t("مدت هر جلسه", "Session duration"));
        // Choosing any duration resets the Pomodoro cycles to zero, which turns Pomodoro off.
        durationControls(box, scheduleDuration, minutes -> { scheduleDuration = minutes; scheduleCycles = 0; });
        secondary(box, t("پومودورو", "Pomodoro") + (scheduleCycles > 0 ? " · " + n(scheduleCycles) + t(" سیکل", " cycles") : ""), this::groupPomodoro);
        if (scheduleCycles > 0) hint(box, t("برای غیرفعال‌کردن پومودورو، مدت جلسه را دوباره انتخاب کن.", "Choose a session duration to turn off Pomodoro."));
        gap(box, 8); label(box, t("برنامه‌های مزاحم این گروه", "Distracting apps for this group"));
        hint(box, n(scheduleApps.size()) + t(" برنامه انتخاب شده", " apps selected"));
        secondary(box, t("انتخاب برنامه‌های این گروه", "Choose apps for this group"), () -> { detail = "scheduleApps"; render(true); });
        gap(box, 8); label(box, t("تعهد خروج اضطراری", "Emergency exit commitment"));
        commitmentControls(box, schedulePenalty, value -> schedulePenalty = value);
        gap(box, 8); label(box, t("فرصتی برای نفس‌گرفتن", "Room for a breather"));
        breakControls(box, scheduleBreak, value -> scheduleBreak = value);
        hint(box, t("ساعت‌های جدیدی که بعداً اضافه کنی، همین تنظیمات اختصاصی گروه را خواهند داشت.", "Times added later will use these saved group settings."));
        // 1440 minutes is 24 hours; from this length on, sessions can run into the next start.
        if (scheduleDuration >= 1440) hint(box, t("جلسهٔ طولانی نباید با نوبت بعدی هم‌پوشانی داشته باشد؛ برای جلسهٔ ۴۸ساعته، شروع بعدی باید دست‌کم دو روز بعد باشد.", "Long sessions must not overlap the next occurrence. A 48-hour session needs at least two days between starts."));
        primary(box, t("ثبت گروه", "Save group"), () -> {
            // A name of only spaces is rejected, but the untrimmed name is what gets saved.
            if (scheduleName.trim().isEmpty()) {
                name.setError(t("نام گروه را وارد کن", "Enter a group name"));
                name.requestFocus();
                return;
            }
            // Without readiness or exact-alarm permission nothing is saved and the form keeps its
            // state.
            if (!r.ready() || !r.exactGranted()) { permissions(); return; }
            action(() -> {
                ScheduleBook.Group created = new ScheduleBook.Group();
                created.title = scheduleName;
                created.mode = scheduleMode;
                // The group keeps the zone that was current when it was saved.
                created.zoneId = ZoneId.systemDefault().getId();
                created.from = scheduleDate;
                created.until = scheduleUntil;
                // Elements are copied into the group's own sets, so later editor changes do not
                // alter it.
                created.weekdays.addAll(weekdays);
                created.times.addAll(scheduleTimes);
                created.minutes = scheduleDuration;
                created.breakMinutes = scheduleBreak;
                created.penalty = schedulePenalty;
                created.apps.addAll(scheduleApps);
                created.cycles = scheduleCycles;
                // Uses the group returned by createGroup, whose id opens its detail view.
                created = r.createGroup(created);
                scheduleName = "";
                scheduleEditing = false;
                // Clears the flag so the next new group loads fresh defaults; dates, times and
                // weekdays keep their current values.
                scheduleConfigInitialized = false;
                scheduleGroupId = created.id;
                detail = "scheduleGroup";
                Toast.makeText(this, t("گروه ثبت شد", "Group saved"), Toast.LENGTH_SHORT).show();
            });
        });
        secondary(box, t("بستن فرم", "Close form"), () -> { scheduleEditing = false; render(false); });
    }
}
