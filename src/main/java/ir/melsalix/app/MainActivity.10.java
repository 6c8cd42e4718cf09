package ir.melsalix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Locale;

public class MainActivity extends Activity {
    int onboard = -1;
    String detail = "";
    String[] essentialActions = new String[0];
    int essentialActionIndex;
    long essentialAttemptUntil;

    Repository r;
    boolean en;
    boolean light;

    int ink;
    int mint;
    LinearLayout body;

    int progressPeriod = 7;

    void progress() {
        heading(t("هر دقیقه، یک قدم رشد.", "Every minute is growth."), t("گزارش واقعی سشن‌های ذخیره‌شده روی همین گوشی.", "Real statistics from sessions stored on this phone."));
        LinearLayout filters = box();
        // The selected index comes from the period in days: 1 maps to Day, 7 to Week, and any
        // other value shows as Month.
        choice(filters, new String[]{t("روزانه", "Day"), t("هفتگی", "Week"), t("ماهانه", "Month")}, progressPeriod == 1 ? 0 : (progressPeriod == 7 ? 1 : 2), selected -> {
            progressPeriod = selected == 0 ? 1 : (selected == 1 ? 7 : 30);
            render(false);
        });

        // The window includes today, so Day covers only today and Week covers today plus the six
        // days before it.
        LocalDate start = LocalDate.now().minusDays(progressPeriod - 1);
        long focusMillis = 0;
        int completed = 0;
        int early = 0;
        for (DetoxEngine.Session session : r.sessions()) {
            // A session counts toward the day it started in the phone's time zone, even when it
            // runs past midnight.
            LocalDate day = Instant.ofEpochMilli(session.startWall).atZone(ZoneId.systemDefault()).toLocalDate();
            if (day.isBefore(start)) continue;
            // Active sessions count their live focus up to now. All other sessions count their
            // stored focusedMillis.
            focusMillis += session.status == DetoxEngine.Status.ACTIVE ? session.focusAt(SystemClock.elapsedRealtime()) : session.focusedMillis;
            if (session.status == DetoxEngine.Status.COMPLETED) completed++;
            if (session.status == DetoxEngine.Status.ENDED_EARLY) early++;
        }
        // Milliseconds are shown as hours with one decimal, so 5,400,000 ms shows as 1.5.
        add(filters, text(n(String.format(Locale.US, "%.1f", focusMillis / 3_600_000.0)) + t(" ساعت تمرکز", " focus hours"), 32, mint, true), 12);
        ChartView chart = new ChartView(this, progressPeriod);
        filters.addView(chart, new LinearLayout.LayoutParams(-1, dp(175)));
        hint(filters, t("زمان استراحت از تمرکز کم می‌شود؛ هر سشن به تاریخ شروعش تعلق دارد.", "Breaks are excluded. Each session is attributed to its start date."));

        LinearLayout success = row();
        String[] metrics = {n(completed) + t(" دیتاکس موفق", " completed"), n(early) + t(" خروج اضطراری", " early exits")};
        for (String metric : metrics) {
            TextView value = text(metric, 16, ink, true);
            value.setGravity(Gravity.CENTER);
            success.addView(value, new LinearLayout.LayoutParams(0, dp(60), 1));
        }
        add(body, success, 14);

        LinearLayout level = box();
        long lifetime = 0;
        // The lifetime total ignores the selected period and uses only the stored focusedMillis.
        // An active session's live time therefore does not count here.
        for (DetoxEngine.Session session : r.sessions()) lifetime += session.focusedMillis;
        // Whole hours are floored before the level lookup. A negative level is handled below as
        // the sprout stage.
        final int currentLevel = DetoxEngine.level(lifetime / 3_600_000L);
        String[] levels = levelNames();
        MascotView mascot = new MascotView(this, Math.max(0, currentLevel));
        level.addView(mascot, new LinearLayout.LayoutParams(-1, dp(210)));
        label(level, currentLevel < 0
                ? t("در راه جوانه", "Growing a sprout")
                : levels[currentLevel]);
        hint(level, n(String.format(Locale.US, "%.1f", lifetime / 3_600_000.0)) + t(" ساعت تمرکز ثبت‌شده", " recorded focus hours"));
        secondary(level, t("مسیر رشد آواتار", "Explore your growth journey"), () -> { detail = "levels"; render(true); });

        if (r.sessions().isEmpty()) {
            hint(body, t("اولین دیتاکس را شروع کن تا این نمودار زنده شود.", "Start your first detox to bring this chart to life."));
        }
    }

    /**
     * Both lists have seven names, in the same order as the thresholds in levels(). Level indexes
     * must stay within 0..6.
     */
    String[] levelNames() {
        return en
                ? new String[]{"Sprout", "Explorer", "Learner", "Guardian", "Sage", "Master", "Legend"}
                : new String[]{"جوانه", "کاوشگر", "جوینده", "نگهبان", "فرزانه", "استاد", "افسانه"};
    }

    void levels() {
        heading(t("با تمرکزت رشد می‌کند.", "Grows with your focus."), t("با فونو آشنا شو؛ همراه کوچکِ هدف‌های بزرگت.", "Meet Fono—your little companion for big goals."));
        long lifetime = 0;
        for (DetoxEngine.Session session : r.sessions()) lifetime += session.focusedMillis;
        int[] thresholds = {10, 25, 60, 150, 300, 500, 1000};
        String[] levels = levelNames();
        for (int i = 0; i < thresholds.length; i++) {
            LinearLayout card = box();
            card.addView(new MascotView(this, i), new LinearLayout.LayoutParams(-1, dp(210)));
            label(card, n(i + 1) + " · " + levels[i]);
            // Thresholds are in hours. The long factor keeps the product from overflowing an int:
            // 1000 × 3,600,000 is 3.6 billion.
            String state = lifetime >= thresholds[i] * 3_600_000L
                    ? t("باز شده", "Unlocked")
                    : t("در مسیر رشد", "On your growth path");
            hint(card, n(thresholds[i]) + t(" ساعت تمرکز", " focus hours") + " · " + state);
        }
        hint(body, t("امتیاز پلنر و پرداخت پول سطح آواتار را بالا نمی‌برند؛ فقط زمان تمرکز ثبت‌شده محاسبه می‌شود.", "Planner points and payments do not increase your avatar level; only recorded focus time counts."));
    }

    void showEssential() { detail = "essential"; render(true); }

    void openEssential(String... actions) {
        // A new call replaces any queue that has not finished.
        essentialActions = actions;
        essentialActionIndex = 0;
        launchNextEssential();
    }

    // Tries each queued settings action in turn until one can be started.
    void launchNextEssential() {
        while (essentialActionIndex < essentialActions.length) {
            // The index advances before the attempt. A later call therefore resumes with the next
            // action instead of retrying this one.
            String action = essentialActions[essentialActionIndex++];
            if (action == null) continue;
            // Essential-settings state is reset before every attempt and again after a failed
            // start.
            r.essentialSettings.reset();
            try {
                Intent intent = r.essentialIntent(action);
                if (intent == null) continue;
                // This gives a three-second window on the elapsed-realtime clock, so wall-clock
                // changes do not affect it.
                essentialAttemptUntil = SystemClock.elapsedRealtime() + 3000L;
                startActivity(intent);
                return;
            } catch (ActivityNotFoundException | SecurityException ignored) {
                r.essentialSettings.reset();
            }
        }
        // This point is reached only when every action was null, had no intent or failed to start.
        // Clearing the queue and the deadline stops stale retries.
        essentialActions = new String[0];
        essentialAttemptUntil = 0L;
        message(
                t("این مسیر روی گوشی باز نشد", "This control could not open"),
                t("مدل گوشی و «آخرین مسیر محافظ» را از بخش محافظ دیتاکس بفرست تا مسیر مخصوص همین گوشی بررسی شود. فعلاً کلیدهای اتصال از نوار بالای گوشی در دسترس‌اند.", "Send the phone model and Last guard route from Detox protection so this device's route can be checked. Connection controls remain available from the phone's top shade."));
    }

    void essentialSettings() {
        heading(t("تنظیمات ضروری", "Essential settings"), t("اتصال‌های روزمره، بدون پایان دادن به دیتاکس.", "Everyday connections without ending your detox."));
        LinearLayout connection = box();
        label(connection, t("اتصال", "Connections"));
        // Full Wi-Fi settings are tried first. The panel actions are fallbacks and become null
        // before Android Q, so the queue skips them.
        primary(connection, t("وای‌فای و انتخاب شبکه", "Wi-Fi and networks"), () -> openEssential(
            Settings.ACTION_WIFI_SETTINGS,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_WIFI : null,
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? Settings.Panel.ACTION_INTERNET_CONNECTIVITY : null
        ));
        secondary(connection, t("بلوتوث و اتصال هدفون", "Bluetooth and headphones"), () -> openEssential(Settings.ACTION_BLUETOOTH_SETTINGS));
        secondary(connection, t("حالت پرواز و شبکهٔ موبایل", "Airplane mode and mobile network"), () -> openEssential(Settings.ACTION_AIRPLANE_MODE_SETTINGS, Settings.ACTION_WIRELESS_SETTINGS));
        hint(body, t("قطع اینترنت یا روشن‌کردن حالت پرواز، دیتاکس را متوقف نمی‌کند.", "Going offline or enabling airplane mode does not stop detox."));
    }

    void settings() {
        heading(t("بی‌فونو، به سبک تو.", "Melsalix, your way."), t("حساب، ظاهر و تنظیمات تمرکز.", "Your account, appearance and focus settings."));
        secondary(body, t("تنظیمات ضروری گوشی", "Essential phone settings"), this::showEssential);
        LinearLayout account = box();
        tag(account, t("نسخه آزمایشی توسعه", "Development test build"));
        // Whole days left of the local three-day trial.
        long remaining = Math.max(0, 3 - ((System.currentTimeMillis() - r.p.getLong("trialStart", System.currentTimeMillis())) / 86_400_000L));
        label(account, t("اشتراک من", "My subscription"));
        hint(account, n(remaining) + t(" روز از تست محلی سه‌روزه باقی مانده.", " days left in the local 3-day trial preview."));
        hint(account, t("تا اتصال درگاه، امکانات آزمایشی قطع نمی‌شوند و خریدی انجام نمی‌شود.", "Until payment is connected, test features remain available and no purchases are made."));
        primary(account, t("مشاهده پلن‌ها", "View plans"), () -> { detail = "plans"; render(true); });
        LinearLayout preferences = box();
        switchRow(preferences, t("حالت روشن", "Light mode"), t("پیش‌فرض: تم سبز تاریک", "Default: dark forest theme"), light, value -> {
            light = value;
            // The choice is saved before the screen is rendered again, so the new render reads the
            // updated theme and language.
            r.p.edit().putBoolean("light", value).apply();
            render(false);
        });
        switchRow(preferences, t("زبان انگلیسی", "English language"), "فارسی / English", en, value -> {
            en = value;
            r.p.edit().putBoolean("english", value).apply();
            render(false);
        });
        // Reduce motion is only saved here and does not render the screen again.
        switchRow(preferences, t("کاهش حرکت", "Reduce motion"), t("جلوه‌های حرکتی کمتر", "Fewer motion effects"), r.p.getBoolean("reduceMotion", false), value -> r.p.edit().putBoolean("reduceMotion", value).apply());
        secondary(body, t("پروفایل هویتی", "Identity profile"), () -> { detail = "profile"; render(true); });
        secondary(body, t("دسترسی‌های اندروید", "Android permissions"), this::permissions);
        secondary(body, t("محافظ دیتاکس و محدودیت‌ها", "Detox protection and limits"), this::protectionInfo);
        secondary(body, t("مرور دوباره شروع برنامه", "Replay onboarding"), () -> { onboard = 1; render(true); });
        secondary(body, t("پشتیبانی و وضعیت اتصال", "Support and connection status"), () -> message(
            t("اتصال آنلاین هنوز فعال نیست", "Online connection is not active"),
            t("شماره پشتیبانی و سرور هنوز تنظیم نشده‌اند. قطع دیتاکس و بازگرداندن اعتبار از راه دور در این نسخه ممکن نیست. خروج ضروری محلی همیشه در صفحه دیتاکس در دسترس است.", "Support number and backend are not configured. Remote unlock and credit refunds are not available in this build. Local emergency exit is always available from Detox.")
        ));
        hint(body, "Melsalix 0.11.4 • Native Android • " + t("داده‌ها فقط روی گوشی", "Data stays on this phone"));
    }
}
