package ir.melsalix.app;

import android.app.Activity;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MainActivity extends Activity {
    Repository r; LinearLayout body; RingView ring; TextView timerText;
    int ink, muted;
    String detail = "";
    int draftMinutes = 45, cycles = 0;

    void detox() {
        DetoxEngine.Session session = r.active();
        heading(t("وقتِ خودت را پس بگیر.", "Take your time back."), session == null ? t("امروز برای چه چیزی تمرکز می‌کنی؟", "What deserves your attention today?") : session.title);
        if (!r.windowTrackingGranted()) {
            LinearLayout gate = box(); label(gate, t("فعال‌سازی تشخیص ژست گوشی", "Enable phone gesture detection"));
            hint(gate, t("این نسخه به تشخیص پنجرهٔ فعال نیاز دارد. پس از پایان سشن، دسترسی محدودسازی بی‌فونو را یک بار خاموش و روشن کن؛ نیازی به حذف برنامه نیست.", "This version needs active-window detection. After ending your session, toggle Melsalix accessibility off and on. No reinstall is needed."));
            secondary(gate, t("راهنمای دسترسی", "Access setup"), this::permissions);
        }
        LinearLayout card = box();
        // Lost protection outranks a pause, and a pause outranks the plain active state, so only
        // one status tag is shown.
        tag(card, session == null ? t("آماده یک شروع تازه", "Ready for a fresh start") : session.protectionLost ? t("جلسه محفوظ • محافظ قطع است", "Session saved • protection unavailable") : session.paused(SystemClock.elapsedRealtime()) ? t("در حال استراحت", "Taking a break") : t("دیتاکس فعال", "Detox is active"));
        FrameLayout ringFrame = new FrameLayout(this); ring = new RingView(this); ringFrame.addView(ring, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout timerColumn = col(); timerColumn.setGravity(Gravity.CENTER);
        // With no session the ring previews the draft length, for example 45 × 60,000 = 2,700,000
        // ms.
        timerText = text(time(session == null ? draftMinutes * 60_000L : session.remaining(SystemClock.elapsedRealtime())), 44, ink, true);
        timerText.setGravity(Gravity.CENTER);
        timerText.setSingleLine(true);
        timerText.setHorizontallyScrolling(false);
        timerText.setIncludeFontPadding(false);
        // Force left-to-right so the digits and separators of the time keep their order inside a
        // right-to-left Persian layout.
        timerText.setTextDirection(View.TEXT_DIRECTION_LTR);
        // Shrinks in 1sp steps from 44sp down to 12sp so the time stays on one line inside
        // whatever box the listener assigns.
        timerText.setAutoSizeTextTypeUniformWithConfiguration(12, 44, 1, TypedValue.COMPLEX_UNIT_SP);
        timerColumn.addView(timerText, new LinearLayout.LayoutParams(-1, 0, 2f));
        TextView timerCaption = text(t("زمانِ باقیمانده برای خودت", "Time for yourself"), 12, muted, false);
        timerCaption.setGravity(Gravity.CENTER);
        timerCaption.setIncludeFontPadding(false);
        timerCaption.setMaxLines(2);
        timerCaption.setAutoSizeTextTypeUniformWithConfiguration(8, 12, 1, TypedValue.COMPLEX_UNIT_SP);
        timerColumn.addView(timerCaption, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Starting size only. The layout listener replaces it with the computed content box on the
        // first layout pass.
        ringFrame.addView(timerColumn, new FrameLayout.LayoutParams(dp(144), dp(116), Gravity.CENTER));
        // Resize the timer column to the ring's content box whenever the frame is laid out.
        ringFrame.addOnLayoutChangeListener((v, left, top, rightPx, bottomPx, oldLeft, oldTop, oldRight, oldBottom) -> {
            int[] contentSize = TimerGeometry.contentBox(rightPx - left, bottomPx - top, dp(36));
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) timerColumn.getLayoutParams();
            // Only reassign when the size changed. setLayoutParams requests another layout, which
            // fires this listener again, so an unconditional update would loop.
            if (lp.width != contentSize[0] || lp.height != contentSize[1]) {
                lp.width = contentSize[0];
                lp.height = contentSize[1];
                timerColumn.setLayoutParams(lp);
            }
        });
        LinearLayout.LayoutParams ringParams = new LinearLayout.LayoutParams(-1, dp(235));
        ringParams.bottomMargin = dp(12); card.addView(ringFrame, ringParams);
        // Picking a new length resets cycles to 0 and redraws the idle timer, for example 45
        // minutes becomes 2,700,000 ms.
        if (session == null) durationControls(card, draftMinutes, minutes -> { cycles = 0; draftMinutes = minutes; if (timerText != null) timerText.setText(time(minutes * 60_000L)); });
        if (session == null) hint(card, t("خاموش‌کردن گوشی یا قطع محافظ، جلسه را تمام نمی‌کند؛ زمان باقی‌مانده محفوظ است.", "Powering off or losing protection does not end the session; remaining time is preserved."));

        // If permissions are incomplete, the button opens setup instead of starting. Otherwise the
        // chosen length is stored as the next default before the session is created.
        if (session == null) primary(body, t("شروع دیتاکس", "Start detox"), () -> { if (!r.ready()) permissions(); else action(() -> { r.p.edit().putInt("minutes", draftMinutes).apply(); r.create(t("تمرکز من", "My focus"), draftMinutes, System.currentTimeMillis(), cycles); }); });
        else {
            // Clamped at zero, so five used breaks show 0 free rather than -2.
            primary(body, t("استراحت کوتاه", "Take a break") + " · " + n(Math.max(0, 3 - session.breaksUsed)) + t(" رایگان باقی‌مانده", " free left"), () -> action(() -> r.pause(session.id)));
            secondary(body, t("خروج اضطراری / پشتیبانی", "Emergency exit / support"), () -> confirm(t("پایان زودهنگام دیتاکس؟", "End detox early?"), t("تعهد این سشن ", "This session's commitment: ") + money(session.penaltyToman) + t(" است. این APK آزمایشی است؛ درگاه متصل نیست و هیچ مبلغی برداشت نمی‌شود. خروج، ناتمام ثبت می‌شود. برای تماس ضروری همیشه می‌توانی خارج شوی.", ". This is a test APK. No payment is connected or collected. This session will be marked as ended early. Essential calls remain available."), () -> r.end(session.id)));
        }
        if (session != null && (session.protectionLost || session.recoveries > 0)) {
            LinearLayout recoveryCard = box();
            label(recoveryCard, session.protectionLost ? t("دیتاکس حذف نشده است", "Your detox is saved") : t("جلسه بازیابی شد", "Session recovered"));
            hint(recoveryCard, t("زمان قطع بودن محافظ یا خاموش بودن گوشی از دیتاکس کم نمی‌شود. اپ‌ها، تعهد و تعداد استراحت‌ها حفظ شده‌اند. تعداد بازیابی/وقفه: ", "Time without protection or with the phone off does not reduce the remaining commitment. Apps, fee and breaks are preserved. Recovery/interruption count: ") + n(session.recoveries));
            if (session.protectionLost) secondary(recoveryCard, t("بررسی و فعال‌سازی دسترسی‌ها", "Check and restore permissions"), this::permissions);
        }

        secondary(body, t("تنظیمات ضروری گوشی", "Essential phone settings"), () -> { detail = "essential"; render(true); });

        // Everything below appears only when no session is running. An active session shows just
        // the controls above.
        if (session != null) return;
        LinearLayout tabRow = row();
        String[] items = {t("صداها", "Sounds"), t("پومودورو", "Pomodoro"), t("آواتار من", "My avatar")};
        for (int i = 0; i < items.length; i++) {
            // Per-iteration copy so each click handler keeps its own index.
            int tabIndex = i;
            // Tabs 0 and 2 switch the detail screen and re-render. Tab 1 runs pomodoro() directly.
            TextView button = button(items[i], () -> { if (tabIndex == 0) { detail = "music"; render(true); } else if (tabIndex == 2) { detail = "levels"; render(true); } else pomodoro(); }, false);
            button.setTextSize(14); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(56), 1f); p.setMargins(dp(3),0,dp(3),0); tabRow.addView(button, p);
        }
        add(body, tabRow, 16);

        LinearLayout appsCard = box();
        label(appsCard, t("برنامه‌های مزاحم", "Distracting apps"));
        hint(appsCard, n(r.selected().size()) + t(" برنامه انتخاب شده • فهرست واقعی همین گوشی", " apps selected • from this device"));
        secondary(appsCard, t("انتخاب برنامه‌ها", "Choose apps"), () -> { detail = "apps"; render(true); });
        label(appsCard, t("محافظ حذف در طول جلسه", "Removal protection during sessions"));
        hint(appsCard, t("وای‌فای، بلوتوث و حالت پرواز در تنظیمات ضروری در دسترس‌اند؛ مسیرهای حذف و تغییر دسترسی بی‌فونو هنگام جلسه و استراحت محافظت می‌شوند. برای پایان اختیاری، خروج اضطراری داخل بی‌فونو در دسترس است.", "Wi-Fi, Bluetooth and airplane mode remain available in Essential settings; removal and Melsalix permission screens are protected during sessions and breaks. You can end the session through Melsalix’s emergency exit."));

        LinearLayout emergencyCard = box();
        label(emergencyCard, t("تعهد خروج اضطراری", "Emergency exit commitment"));
        hint(emergencyCard, session == null ? t("مبلغ برای هر سشن هنگام شروع ثابت می‌شود.", "The amount is fixed when each session starts.") : t("تغییرها برای سشن بعدی است.", "Changes apply to the next session."));
        // An unset penalty reads as 80,000.
        commitmentControls(emergencyCard, r.p.getLong("penalty", 80_000), value -> r.p.edit().putLong("penalty", value).apply());

        LinearLayout breakCard = box();
        label(breakCard, t("فرصتی برای نفس‌گرفتن", "Room for a breather"));
        // An unset break length reads as 2 minutes.
        breakControls(breakCard, r.p.getInt("breakMinutes", 2), value -> r.p.edit().putInt("breakMinutes", value).apply());
        if (!r.ready()) secondary(body, t("آماده‌سازی دسترسی‌های اندروید", "Set up Android permissions"), this::permissions);
    }

    String durationLabel(int minutes) {
        // Hours appear from 60 minutes up, and a zero remainder is dropped: 45 gives "45 min", 120
        // gives "2 h", 135 gives "2 h 15 min".
        return minutes < 60 ? n(minutes) + t(" دقیقه", " min") : n(minutes / 60) + t(" ساعت", " h") + (minutes % 60 == 0 ? "" : t(" و ", " ") + n(minutes % 60) + t(" دقیقه", " min"));
    }
}
