package ir.melsalix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public class MainActivity extends Activity {

    boolean light;
    int mint;
    int muted;
    int bg;
    RingView ring;

    int scheduleDuration = 45;
    int scheduleCycles;

    void durationControls(LinearLayout parent, int currentMinutes, IntConsumer onSelect) {
        int[] presets = {30, 45, 60, 90, 120};
        TextView[] chips = new TextView[presets.length];
        hint(parent, t("زمان‌های آماده • دقیقه", "Presets • minutes"));
        LinearLayout presetRow = row();
        add(parent, presetRow, 14);
        // Single-element arrays let the lambdas below update the value they share.
        int[] selected = {currentMinutes};
        TextView value = text(durationLabel(currentMinutes), 18, mint, true);
        add(parent, value, 6);
        SeekBar seek = new SeekBar(this);
        // Progress 0..2879 maps to 1..2880 minutes
        seek.setMax(2879);
        seek.setProgress(currentMinutes - 1);
        seek.setProgressTintList(ColorStateList.valueOf(mint));
        seek.setThumbTintList(ColorStateList.valueOf(mint));
        seek.setContentDescription(t("مدت جلسه تا ۴۸ ساعت", "Session duration up to 48 hours"));
        Runnable sync = () -> {
            value.setText(durationLabel(selected[0]));
            for (int i = 0; i < chips.length; i++) {
                boolean active = presets[i] == selected[0];
                chips[i].setSelected(active);
                chips[i].setTextColor(active ? (light ? 0xffffffff : 0xff143d2c) : muted);
                chips[i].setBackground(shape(active ? mint : bg, 14));
                chips[i].setContentDescription(n(presets[i]) + t(" دقیقه", " minutes")
                        + (active ? t("، انتخاب‌شده", ", selected") : ""));
            }
        };
        // selected is updated before sync runs so the highlighted chip and label match the new
        // value. Both the chips and the seek bar route through here.
        IntConsumer apply = minutes -> {
            selected[0] = minutes;
            onSelect.accept(minutes);
            seek.setProgress(minutes - 1);
            sync.run();
            // ring can be null here, so the redraw is skipped in that case.
            if (ring != null) ring.invalidate();
        };
        for (int i = 0; i < presets.length; i++) {
            final int preset = presets[i];
            TextView chip = text(n(preset), 14, muted, true);
            chips[i] = chip;
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(dp(46));
            chip.setPadding(dp(4), dp(7), dp(4), dp(7));
            chip.setFocusable(true);
            chip.setOnClickListener(v -> apply.accept(preset));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            presetRow.addView(chip, params);
        }
        sync.run();
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int progress, boolean user) {
                // Only user drags are applied. The setProgress call inside apply also fires this
                // listener with user false, and skipping it keeps apply from running again.
                if (user) apply.accept(progress + 1);
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        add(parent, seek, 14);
        secondary(parent, t("انتخاب دقیق ساعت و دقیقه", "Choose hours and minutes"),
                () -> durationDialog(selected[0], apply));
        hint(parent, t("از ۱ دقیقه تا ۴۸ ساعت", "From 1 minute to 48 hours"));
    }

    void durationDialog(int current, IntConsumer onSelect) {
        LinearLayout pickers = col(); pickers.setPadding(dp(20), dp(8), dp(20), dp(8));
        LinearLayout row = row(); LinearLayout hours = col(); LinearLayout mins = col();
        label(hours, t("ساعت", "Hours")); label(mins, t("دقیقه", "Minutes"));
        int currentHours = current / 60;
        // A current value of 2880 opens at 48 hours with the minute wheel capped at 0. For
        // example, 135 opens as 2 hours and 15 minutes.
        NumberPicker hourPicker = wheel(0, 48, currentHours), minPicker = wheel(0, currentHours == 48 ? 0 : 59, current % 60);
        hours.addView(hourPicker); mins.addView(minPicker);
        row.addView(hours, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(mins, new LinearLayout.LayoutParams(0, -2, 1));
        add(pickers, row, 8);
        // At 48 hours the minute wheel is forced to 0 and locked, so the wheels can never total
        // more than 2880 minutes.
        hourPicker.setOnValueChangedListener((p, o, n) -> { if (n == 48) minPicker.setValue(0); minPicker.setMaxValue(n == 48 ? 0 : 59); minPicker.setEnabled(n != 48); });
        minPicker.setEnabled(currentHours != 48);

        AlertDialog dialog = new AlertDialog.Builder(this, light ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(t("مدت جلسه", "Session duration")).setView(pickers)
                .setPositiveButton(t("ثبت زمان", "Set duration"), null)
                .setNegativeButton(t("لغو", "Cancel"), null).create();
        // The positive button's listener is replaced after the dialog is shown, so an out-of-range
        // total keeps the dialog open with a toast. A listener passed to the builder would always
        // dismiss it.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            int minutes = hourPicker.getValue() * 60 + minPicker.getValue();
            // 0 hours and 0 minutes is still reachable and is rejected here, as is anything above
            // 48 hours.
            if (minutes < 1 || minutes > 2880) {
                Toast.makeText(this, t("مدت باید بین ۱ دقیقه و ۴۸ ساعت باشد.", "Choose between 1 minute and 48 hours."), Toast.LENGTH_SHORT).show();
                return;
            }
            onSelect.accept(minutes);
            dialog.dismiss();
        }));
        dialog.show();
    }

    void commitmentControls(LinearLayout parent, long initial, LongConsumer onSelect) {
        long[] selected = {initial};
        LinearLayout choices = col(); add(parent, choices, 0);
        TextView value = text(money(initial), 14, muted, false);
        add(parent, value, 10);
        // The array lets the lambda re-run itself after a pick. Each run clears and rebuilds the
        // choice row for the current amount.
        Runnable[] sync = new Runnable[1];
        long[] values = {80_000, 100_000, 200_000};
        sync[0] = () -> {
            choices.removeAllViews();
            long current = selected[0];
            // Any amount other than the three presets, including 0, highlights the fourth option,
            // "Custom".
            choice(choices, new String[]{n(80)+t(" هزار", "k"), n(100)+t(" هزار", "k"),
                            n(200)+t(" هزار", "k"), t("دلخواه", "Custom")},
                    current == 80_000 ? 0 : current == 100_000 ? 1 : current == 200_000 ? 2 : 3,
                    i -> {
                        LongConsumer apply = v -> {
                            onSelect.accept(v);
                            selected[0] = v;
                            value.setText(money(v));
                            sync[0].run();
                        };
                        // Preset indexes map straight into values. The last option opens a
                        // free-entry dialog limited to 0..100,000,000.
                        if (i < values.length) apply.accept(values[i]);
                        else numberDialog(t("مبلغ دلخواه • تومان", "Custom amount • toman"),
                                selected[0], 0L, 100_000_000L, apply);
                    });
        };
        sync[0].run();
    }

    void breakControls(LinearLayout parent, int initial, IntConsumer onSelect) {
        // Out-of-range input is clamped: 0 becomes 1 and 7 becomes 4.
        int[] selected = {Math.max(1, Math.min(4, initial))};
        TextView[] chips = new TextView[4];
        LinearLayout row = row();
        Runnable sync = () -> {
            for (int i = 0; i < chips.length; i++) {
                int minutes = 1 + i;
                boolean active = selected[0] == minutes;
                chips[i].setSelected(active);
                chips[i].setTextColor(active ? (light ? 0xffffffff : 0xff143d2c) : muted);
                chips[i].setBackground(shape(active ? mint : bg, 14));
                chips[i].setContentDescription(n(minutes) + t(" دقیقه", " minutes")
                        + (active ? t("، انتخاب‌شده", ", selected") : ""));
            }
        };
        for (int i = 0; i < chips.length; i++) {
            final int minutes = 1 + i;
            TextView chip = text(n(minutes), 14, muted, true);
            chips[i] = chip;
            chip.setGravity(Gravity.CENTER);
            chip.setMinHeight(dp(46));
            chip.setPadding(dp(4), dp(7), dp(4), dp(7));
            chip.setFocusable(true);
            chip.setOnClickListener(v -> {
                // Tapping the chip that is already selected does nothing and does not notify
                // onSelect.
                if (selected[0] == minutes) return;
                onSelect.accept(minutes);
                selected[0] = minutes;
                sync.run();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            row.addView(chip, params);
        }
        sync.run();
        add(parent, row, 14);
        hint(parent, t("دقیقه • حداکثر ۳ استراحت دستی رایگان. زمان اصلی متوقف نمی‌شود.", "Minutes • up to 3 free manual breaks. The session clock keeps running."));
        hint(parent, t("تعرفه استراحت اضافه: ۱۰، ۲۰ و سپس ۵۰ هزار تومان. در این نسخه آزمایشی خرید فعال نیست.", "Extra breaks: 10k, 20k, then 50k toman. Purchases are not enabled in this test build."));
    }

    void groupPomodoro() {
        LinearLayout form = col(); form.setPadding(dp(20), dp(8), dp(20), dp(8));
        // Defaults to 4 cycles when none has been set yet.
        NumberPicker cycles = wheel(1, 12, scheduleCycles > 0 ? scheduleCycles : 4);
        form.addView(cycles);
        hint(form, t("هر سیکل: ۲۵ دقیقه تمرکز و ۴ دقیقه استراحت؛ پس از آخرین سیکل استراحتی نیست.", "Each cycle: 25 minutes focus and 4 minutes break; no break after the final cycle."));
        new AlertDialog.Builder(this, light ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(t("پومودورو برای این گروه", "Pomodoro for this group"))
                .setView(form)
                .setPositiveButton(t("ثبت", "Set"), (d,w)->{
                    scheduleCycles=cycles.getValue();
                    // Breaks fall only between cycles. For example, 4 cycles give 4×25 + 3×4 = 112
                    // minutes, and 1 cycle gives 25.
                    scheduleDuration=scheduleCycles*25+(scheduleCycles-1)*4;
                    render(false);
                })
                .setNegativeButton(t("لغو", "Cancel"), null)
                .show();
    }

    void numberDialog(String title, long initial, long min, long max, LongConsumer apply) {
        EditText edit = new EditText(this);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        edit.setText(String.valueOf(initial));
        AlertDialog dialog = new AlertDialog.Builder(this, light ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert)
                .setTitle(title).setView(edit)
                .setPositiveButton(t("ذخیره", "Save"), null)
                .setNegativeButton(t("لغو", "Cancel"), null).create();
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // Empty text, text that does not parse as a long, and values outside min..max all end
            // up in the catch. The field shows an error and the dialog stays open.
            try { long value=Long.parseLong(normalize(edit.getText().toString())); if(value<min||value>max) throw new Exception(); apply.accept(value); dialog.dismiss(); }
            catch(Exception e){ edit.setError(t("مقدار معتبر وارد کن","Enter a valid amount")); }
        }));
        dialog.show();
    }
}
