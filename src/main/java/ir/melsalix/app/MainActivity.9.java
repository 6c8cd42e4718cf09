package ir.melsalix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.function.Consumer;

public class MainActivity extends Activity {

    boolean light;
    boolean en;
    int ink, muted, card, mint;
    Repository r;
    String detail = "";
    String scheduleGroupId = "";

    void scheduleGroup() {
        if (scheduleGroupId.equals("legacy")) {
            heading(t("زمان‌بندی‌های قبلی", "Earlier schedules"), t("نوبت‌های قبلی بدون تغییر نگه داشته شده‌اند.", "Existing sessions have been preserved."));
            java.util.Set<String> grouped = r.schedules.groupedIds();
            for (DetoxEngine.Session session : r.sessions()) if (session.status == DetoxEngine.Status.PLANNED && !grouped.contains(session.id)) scheduleOccurrence(session, java.time.ZoneId.systemDefault());
            return;
        }
        ScheduleBook.Group group = r.schedules.groups.get(scheduleGroupId);
        // An unknown group id clears the detail and falls back to the schedule list.
        if (group == null) { detail = ""; schedule(); return; }
        heading(group.title, modeLabel(group.mode) + " · " + dateLabel(group.from) +
                (group.from.equals(group.until) ? "" : t(" تا ", " to ") + dateLabel(group.until)));
        LinearLayout box = box();
        if (group.mode.equals("weekly")) hint(box, weekdayLabel(group.weekdays));
        label(box, t("ساعت‌های هر روز", "Daily times")); add(box, text(slotLabel(group.times), 22, mint, true), 12);
        hint(box, durationLabel(group.minutes) + t(" در هر جلسه", " per session"));
        if (group.cycles > 0) hint(box, t("پومودورو • ", "Pomodoro • ") + n(group.cycles) + t(" سیکل", " cycles"));
        hint(box, n(group.apps.size()) + t(" برنامه • تعهد ", " apps • commitment ") + money(group.penalty) +
                t(" • استراحت ", " • break ") + n(group.breakMinutes) + t(" دقیقه", " min"));
        if (!group.zoneId.equals(java.time.ZoneId.systemDefault().getId()))
            hint(box, t("منطقهٔ زمانی این گروه: ", "Group timezone: ") + group.zoneId);
        // Times can be added only while the group is not cancelled and its last date is not before
        // today in the group's own zone.
        if (!group.cancelled && !group.until.isBefore(java.time.LocalDate.now(java.time.ZoneId.of(group.zoneId))))
            primary(box, t("＋ افزودن ساعت به همین گروه", "+ Add a time to this group"), () -> {
                if (!r.ready() || !r.exactGranted()) { permissions(); return; }
                // Times are minutes since midnight, so 14:30 becomes 870. The picker opens at
                // 14:00 in 24-hour mode.
                new android.app.TimePickerDialog(this, (p, h, m) -> confirm(t("افزودن ساعت ", "Add ") + clockLabel(h * 60 + m),
                        t("این ساعت به روزهای باقی‌ماندهٔ همین گروه اضافه می‌شود. نوبت‌های گذشته و جلسهٔ فعال تغییر نمی‌کنند.",
                                "Add this time to the remaining dates in this group. Past and active sessions stay unchanged."),
                        () -> Toast.makeText(this, n(r.addGroupTime(group.id, h * 60 + m)) + t(" نوبت اضافه شد", " sessions added"),
                                Toast.LENGTH_SHORT).show()), 14, 0, true).show();
            });
        java.util.List<DetoxEngine.Session> generated = r.schedules.sessions(group.id);
        int upcoming = 0, past = 0;
        // Planned sessions count as upcoming, active ones count in neither total, and every other
        // status counts as history.
        for (DetoxEngine.Session session : generated) if (session.status == DetoxEngine.Status.PLANNED) upcoming++;
        else if (session.status != DetoxEngine.Status.ACTIVE) past++;
        if (upcoming > 0)
            secondary(box, t("لغو نوبت‌های آیندهٔ گروه", "Cancel upcoming group sessions"), () -> confirm(
                    t("لغو برنامهٔ این گروه؟", "Cancel this group?"),
                    t("نوبت‌های آینده لغو می‌شوند. جلسهٔ فعال و تاریخچه حفظ می‌شوند.", "Upcoming sessions will be cancelled. Active sessions and history stay intact."),
                    () -> r.cancelGroup(group.id)));
        hint(box, n(upcoming) + t(" نوبت آینده • ", " upcoming • ") + n(past) + t(" نوبت در تاریخچه", " in history"));
        if (group.cancelled) tag(box, t("این گروه لغو شده است", "This group is cancelled"));
        LinearLayout rows = box();
        label(rows, t("نوبت‌های پیش رو", "Upcoming sessions"));
        // This no-op click handler is replaced further down, once the paging state exists.
        TextView toggle = button(t("نمایش نوبت‌ها", "Show sessions") + " · " + n(upcoming), () -> {}, false);
        add(rows, toggle, 0);
        LinearLayout sessions = col(); sessions.setVisibility(View.GONE); rows.addView(sessions);
        // Sessions are rendered lazily, 20 visible ones per page.
        final int[] cursor = { 0 }; final Runnable[] renderMore = { null };
        renderMore[0] = () -> {
            int shown = 0;
            // Only planned and active sessions count toward the 20, but the cursor also moves past
            // hidden ones. A page can therefore end early when the list runs out.
            while (cursor[0] < generated.size() && shown < 20) {
                DetoxEngine.Session session = generated.get(cursor[0]++);
                if (session.status != DetoxEngine.Status.PLANNED && session.status != DetoxEngine.Status.ACTIVE) continue;
                shown++;
                // Session times are shown in the group's zone, not the device zone, so the rows
                // match the group's own clock.
                java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(session.startWall).atZone(java.time.ZoneId.of(group.zoneId));
                hint(sessions, dateLabel(at.toLocalDate()) + " · " +
                        clockLabel(at.getHour() * 60 + at.getMinute()) +
                        (session.status == DetoxEngine.Status.ACTIVE ? t(" • در حال اجرا", " • active") : ""));
                if (session.status == DetoxEngine.Status.PLANNED) {
                    secondary(sessions, t("لغو همین نوبت", "Cancel this occurrence"), () -> confirm(
                            t("لغو این نوبت؟", "Cancel this occurrence?"),
                            t("ساعت‌های دیگر گروه تغییر نمی‌کنند.", "Other group sessions stay unchanged."), () -> r.end(session.id)));
                }
            }
            if (cursor[0] < generated.size()) {
                TextView more = button(t("نمایش بیشتر", "Show more"), () -> {}, false);
                // The listener is set after creation because it must remove this same button.
                // Removing it first keeps "Show more" at the bottom of the next page.
                more.setOnClickListener(v -> { sessions.removeView(more); renderMore[0].run(); });
                add(sessions, more, 6);
            }
        };
        // This copy is needed because the lambda below can only capture an effectively final
        // value.
        final int totalUpcoming = upcoming;
        toggle.setOnClickListener(v -> {
            boolean expand = sessions.getVisibility() != View.VISIBLE;
            // Rows are built only on the first expansion. After that, collapsing and expanding
            // just toggles visibility. With no sessions the cursor stays 0, so this becomes a
            // harmless no-op on every expansion.
            if (expand && cursor[0] == 0) renderMore[0].run();
            sessions.setVisibility(expand ? View.VISIBLE : View.GONE);
            toggle.setText(expand ? t("بستن نوبت‌ها", "Hide sessions") : t("نمایش نوبت‌ها", "Show sessions") + " · " + n(totalUpcoming));
        });
    }

    void scheduleOccurrence(DetoxEngine.Session session, java.time.ZoneId zone) {
        LinearLayout box = box(); label(box, session.title);
        java.time.ZonedDateTime at = java.time.Instant.ofEpochMilli(session.startWall).atZone(zone);
        hint(box, dateLabel(at.toLocalDate()) + " · " + clockLabel(at.getHour() * 60 + at.getMinute()));
        hint(box, n(session.minutes) + t(" دقیقه", " minutes"));
        secondary(box, t("لغو این نوبت", "Cancel this occurrence"), () -> confirm(
                t("لغو این نوبت؟", "Cancel this occurrence?"),
                t("فقط همین نوبت لغو می‌شود.", "Only this occurrence will be cancelled."), () -> r.end(session.id)));
    }

    // Returns {year, month (1-based), day} in the Persian calendar; noon avoids DST edge cases.
    int[] persian(java.time.LocalDate date) {
        android.icu.util.Calendar c = android.icu.util.Calendar.getInstance(
                new android.icu.util.ULocale("fa_IR@calendar=persian"));
        c.setTimeInMillis(date.atTime(12, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
        return new int[]{c.get(android.icu.util.Calendar.YEAR), c.get(android.icu.util.Calendar.MONTH) + 1,
                c.get(android.icu.util.Calendar.DAY_OF_MONTH)};
    }

    String dateLabel(java.time.LocalDate date) {
        int[] p = persian(date);
        String[] months = new String[]{"فروردین", "اردیبهشت", "خرداد", "تیر", "مرداد", "شهریور", "مهر", "آبان",
                "آذر", "دی", "بهمن", "اسفند"};
        return en ? p[0] + "/" + p[1] + "/" + p[2] + " (Persian)"
                : n(p[2]) + " " + months[p[1] - 1] + " " + n(p[0]);
    }

    void calendarDialog(java.time.LocalDate current, Consumer<java.time.LocalDate> picked) {
        // Subtracting (Persian day - 1) moves the date back to day 1 of its Persian month. For
        // example, Persian day 15 goes back 14 days.
        java.time.LocalDate[] month = { current.minusDays(persian(current)[2] - 1) };
        LinearLayout box = col();
        box.setPadding(dp(16), dp(16), dp(16), dp(16));
        AlertDialog dialog = new AlertDialog.Builder(this,
                light ? android.R.style.Theme_Material_Light_Dialog_Alert
                        : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(t("انتخاب تاریخ شمسی", "Choose a Persian date")).setView(box)
                .setNegativeButton(t("بازگشت", "Back"), null).create();
        // The single-element array lets the lambda call itself to redraw after navigating.
        final Runnable[] draw = { null };
        draw[0] = () -> {
            box.removeAllViews();
            LinearLayout nav = row();
            TextView previous = button("‹", () -> {
                // Stepping back one day lands in the previous month, and the next line snaps to
                // that month's first day.
                month[0] = month[0].minusDays(1);
                month[0] = month[0].minusDays(persian(month[0])[2] - 1);
                draw[0].run();
            }, false);
            TextView label = text(dateLabel(month[0]), 15, ink, true);
            TextView next = button("›", () -> {
                // Persian months have 29 to 31 days, so 32 days from day 1 always lands inside the
                // next month and never beyond it.
                month[0] = month[0].plusDays(32);
                month[0] = month[0].minusDays(persian(month[0])[2] - 1);
                draw[0].run();
            }, false);
            nav.addView(previous, new LinearLayout.LayoutParams(dp(42), dp(46)));
            label.setGravity(Gravity.CENTER);
            nav.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            nav.addView(next, new LinearLayout.LayoutParams(dp(42), dp(46)));
            add(box, nav, 10);
            String[] weekdays = en ? new String[]{"Sa", "Su", "Mo", "Tu", "We", "Th", "Fr"}
                    : new String[]{"ش", "ی", "د", "س", "چ", "پ", "ج"};
            LinearLayout names = row();
            for (String day : weekdays) {
                TextView cell = text(day, 13, muted, false); cell.setGravity(Gravity.CENTER);
                names.addView(cell, new LinearLayout.LayoutParams(0, dp(36), 1));
            }
            box.addView(names);
            // Column index of the first day, with weeks starting on Saturday.
            int offset = (month[0].getDayOfWeek().getValue() + 1) % 7;
            int monthNumber = persian(month[0])[1];
            // Six rows of seven cells fit the worst case of 31 days plus an offset of 6, which is
            // 37 cells. Rows with no day are dropped.
            for (int row = 0; row < 6; row++) {
                LinearLayout line = row();
                boolean used = false;
                for (int column = 0; column < 7; column++) {
                    int day = row * 7 + column - offset;
                    java.time.LocalDate actual = month[0].plusDays(day);
                    // Cells before day 1 or past the month's end stay as empty views so the seven
                    // columns keep equal widths.
                    if (day < 0 || persian(actual)[1] != monthNumber) {
                        line.addView(new View(this), new LinearLayout.LayoutParams(0, dp(43), 1));
                        continue;
                    }
                    used = true;
                    TextView cell = text(n(persian(actual)[2]), 16,
                            actual.equals(current) ? (light ? 0xffffffff : 0xff143d2c) : ink, false);
                    cell.setGravity(Gravity.CENTER);
                    cell.setBackground(shape(actual.equals(current) ? mint : card, 12));
                    cell.setOnClickListener(v -> { picked.accept(actual); dialog.dismiss(); });
                    line.addView(cell, new LinearLayout.LayoutParams(0, dp(43), 1));
                }
                if (used) box.addView(line);
            }
        };
        draw[0].run();
        dialog.show();
    }
}
