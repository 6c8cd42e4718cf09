package ir.melsalix.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Build;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends Activity {
  /**
   * onboard is -1 outside onboarding, and 0 to 4 while onboarding.
   */
  Repository r; LinearLayout root, body; int ink, mint; boolean light; int onboard = -1;
  /**
   * Stored values are clamped into min..max because setValue is given whatever is in preferences.
   * Blocking descendant focus stops the keyboard from editing the number. The text color and size
   * setters need API 29, hence the SDK_INT>28 check.
   */
  NumberPicker wheel(int min, int max, int val){NumberPicker p=new NumberPicker(this);p.setMinValue(min);p.setMaxValue(max);p.setValue(Math.max(min,Math.min(max,val)));p.setWrapSelectorWheel(false);p.setFormatter(MainActivity.this::n);p.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);if(Build.VERSION.SDK_INT>28){p.setTextColor(ink);p.setTextSize(dp(27));}p.setMinimumHeight(dp(170));return p;}
  void onboarding() {
    ScrollView scroller = new ScrollView(this); scroller.setFillViewport(true); body = col(); body.setGravity(Gravity.CENTER_VERTICAL); body.setPadding(dp(28), dp(34), dp(28), dp(32)); scroller.addView(body); root.addView(scroller, new LinearLayout.LayoutParams(-1, -1));
    // Step 0 is a splash screen. It returns before the step counter is added.
    if (onboard == 0) { LinearLayout logoStack = col(); logoStack.setGravity(Gravity.CENTER); logoStack.setContentDescription("Melsalix"); logoStack.addView(brandImage("brand_symbol"), new LinearLayout.LayoutParams(dp(132), dp(132))); logoStack.addView(brandImage("brand_wordmark"), new LinearLayout.LayoutParams(dp(186), dp(62))); add(body, logoStack, 24); ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(true); bar.setIndeterminateTintList(ColorStateList.valueOf(mint)); add(body, bar,12);return;}
    tag(body,t("شروع یک رابطه بهتر با زمان","A better relationship with time")+" · "+n(onboard)+" / "+n(4));
    // Both values are saved before moving on, and step 2 reads them back with the same defaults,
    // 26 and 6.
    if (onboard == 1) { heading(t("از خودت شروع کنیم.","Start with you."),t("چند سالته و روزانه چقدر با گوشی وقت می‌گذرونی؟","How old are you, and how much time do you spend on your phone?")); LinearLayout wheels = row(); NumberPicker age=wheel(10,100,r.p.getInt("age",26)), hours=wheel(1,18,r.p.getInt("phoneHours",6)); LinearLayout ageCol=col(), hourCol=col(); label(ageCol,t("سن","Age")); ageCol.addView(age); label(hourCol,t("ساعت استفاده روزانه","Daily hours")); hourCol.addView(hours); wheels.addView(ageCol, new LinearLayout.LayoutParams(0,-2,1)); wheels.addView(hourCol, new LinearLayout.LayoutParams(0,-2,1)); add(body,wheels,24); primary(body,t("زمان من چقدر ارزش دارد؟","See my time"),()->{r.p.edit().putInt("age",age.getValue()).putInt("phoneHours",hours.getValue()).apply();onboard=2;render(true);}); }
    // Locale.US keeps the decimal separator a dot whatever the device locale. With 6 phone hours,
    // yearly = 6*365/24 = 91.25 days, shown as 91.3.
    if (onboard == 2) { double yearly = r.p.getInt("phoneHours",6) * 365 / 24D; int age=r.p.getInt("age",26); heading(t("این زمان، برنمی‌گردد.","This time won't come back."),t("اگر همین الگو ادامه پیدا کند…","If this pattern continues…")); TextView big=text(n(String.format(Locale.US,"%.1f",yearly))+t(" روز در سال"," days each year"),37,light?0xffb63245:0xffff9b9e,true); add(body,big,22); hint(body,t("فقط برای استفاده از گوشی؛ نه همه\u0654 این زمان الزاماً هدررفته است.","Spent on your phone—not all of it is necessarily wasted.")); if(age<80)hint(body,t("در یک سناریوی فرضی تا ۸۰سالگی: ","In a hypothetical scenario up to age 80: ")+n(String.format(Locale.US,"%.1f",(80-age)*r.p.getInt("phoneHours",6)/24D))+t(" سال. این پیش‌بینی طول عمر نیست."," years. This is not a lifespan prediction.")); primary(body,t("می‌خواهم تغییرش بدهم","I want to change that"),()->{onboard=3;render(true);}); }
    if (onboard == 3) { heading(t("خبر خوب؟ انتخاب با توست.","The good news? You choose."),t("با بی‌فونو برای چیزهایی که دوست داری، جا باز کن.","Make room for the things you love with Melsalix.")); MascotView m=new MascotView(this,0); body.addView(m,new LinearLayout.LayoutParams(-1,dp(240))); TextView outcome=text(t("روزانه ۱ ساعت کمتر\nسالانه ۳۶۵ ساعت برای خودت","One hour less each day\n365 hours a year for you"),28,mint,true); outcome.setGravity(Gravity.CENTER); add(body,outcome,24); primary(body,t("بزن بریم","Let's begin"),()->{onboard=4;render(true);}); }
    // Only the local button ends onboarding. It marks the guest flags and resets onboard to -1.
    if (onboard == 4) { heading(t("به بی‌فونو خوش اومدی","Welcome to Melsalix"),t("ورود با موبایل؛ ایمیل هم می‌تونه انتخابت باشه.","Use your phone number, or choose email.")); field(body,t("شماره موبایل یا ایمیل","Phone number or email"), "", 1); primary(body,t("دریافت کد ورود","Get sign-in code"),()->message(t("اتصال حساب در مرحله بعد","Account connection pending"),t("ارسال کد هنوز به سرویس پیامک و ایمیل متصل نیست. برای تست از ورود محلی استفاده کن؛ این فیلد حساب تأییدشده ایجاد نمی‌کند.","SMS and email verification are not connected. Use local mode to test; this field does not create a verified account."))); secondary(body,t("ادامه نسخه آزمایشی روی همین گوشی","Continue locally for testing"),()->{r.p.edit().putBoolean("onboardingV1",true).putBoolean("guest",true).apply();onboard=-1;render(true);});hint(body,t("۳ روز تست رایگان در نسخه نهایی • بدون برداشت خودکار","3-day trial in the final release • no automatic charge")); }
  }
}
