package ir.melsalix.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MainActivity extends Activity {
    Repository r; LinearLayout body; boolean light; String detail = ""; int ink, muted, card, mint;
    /**
     * cycles stays 0 until a Pomodoro is set; draftMinutes starts at 45.
     */
    Set<String> scheduleApps = new HashSet<>(); int draftMinutes = 45, cycles = 0;

    /**
     * Appends device, Android version, admin state, whether the accessibility service instance
     * exists, and the last guarded route ("—" if none saved).
     */
    void protectionInfo() { message(t("محافظ دیتاکس چگونه کار می‌کند؟", "How detox protection works"), t("ری‌استارت یا بسته‌شدن برنامه، دیتاکس را تمام نمی‌کند؛ جلسه از آخرین ذخیره ادامه می‌یابد. زمان بدون محافظ حساب نمی‌شود و ممکن است پایان عقب بیفتد. هر ۵ ثانیه ذخیره می‌شود؛ قطع ناگهانی ممکن است چند ثانیه را برگرداند. تنظیمات ضروری از دکمهٔ مخصوص در دسترس‌اند؛ مسیرهای حذف و تغییر دسترسی همراه جلسه محافظت می‌شوند. Device Admin معمولی به‌تنهایی حق لغو حذف را ندارد؛ اگر گوشی اجازهٔ عبور بدهد، حفاظت مطلق نیست. در نسخه عادی اندروید، Force stop واقعی، Safe Mode، پاک‌کردن داده و پروفایل دیگر قابل جلوگیری قطعی نیستند. پس از Force stop بی‌فونو را باز کن و در صورت نیاز دسترسی را دوباره فعال کن. برای محدودکردن نسخه وب یک اپ، مرورگر را هم انتخاب کن. تماس و خروج اضطراری همیشه در دسترس‌اند.", "Restarting or closing Melsalix does not end a detox. It resumes from the last saved checkpoint. Unprotected time is excluded, so the finish may move later. Checkpoints save every 5 seconds; an abrupt stop may roll back a few seconds. Essential controls remain available through their shortcut; removal and permission screens stay protected. Ordinary Device Admin cannot veto removal; this is not absolute protection if the system allows the user to proceed. A normal Android app cannot guarantee protection against force-stop, Safe Mode, data clearing or another profile. After force-stop, open Melsalix and restore permissions if needed. Select browsers too to restrict web versions of distracting apps. Calls and emergency exit remain available.") + "\n\n" + Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE + "\nDevice Admin: " + r.adminGranted() + "\nAccessibility connected: " + (FocusService.instance != null) + "\n" + t("آخرین مسیر محافظ: ", "Last guarded route: ") + r.p.getString("lastGuardRoute", "—")); }

    /**
     * Item order 0, 1, 2 must match the index checks in the click handler below. A leading check
     * mark shows that the permission is currently granted.
     */
    void permissions() { new AlertDialog.Builder(this, light ? android.R.style.Theme_Material_Light_Dialog_Alert : android.R.style.Theme_Material_Dialog_Alert).setTitle(t("مجوزهای بی‌فونو", "Melsalix permissions")).setItems(new String[]{(r.windowTrackingGranted() ? "✓ " : "") + t("محدودسازی برنامه‌ها و تشخیص ژست", "App blocking and gesture detection"), (r.adminGranted() ? "✓ " : "") + t("محافظ حذف", "Uninstall protection"), (!r.exactGranted() ? "" : "✓ ") + t("یادآور دقیق", "Exact scheduling")}, (d, w) -> {
        // While a session runs, only permissions that are already on are locked: accessibility and
        // admin once granted, exact scheduling always. Items not yet granted can still be turned
        // on mid-session.
        if (r.active()!=null && (w==0&&r.permissionGranted() || w==1&&r.adminGranted() || w==2)) { message(t("محافظ جلسه فعال است", "Session protection is active"), t("برای تغییر دسترسی‌های فعال ابتدا جلسه را تمام کن. خروج اضطراری در صفحهٔ دیتاکس در دسترس است.", "End the session before changing active permissions. Emergency exit is available on the Detox screen.")); return; }
        // The user confirms first; only then do Android's accessibility settings open.
        if (w==0) confirm(t("اجازه محدودسازی", "Enable app blocking"), t("برای تشخیص بازگشت از سوایپ، بی‌فونو شناسه، نوع و فوکوس پنجره و نام برنامه را بررسی می‌کند. اندروید این قابلیت را «دسترسی به محتوای پنجره» می‌نامد؛ کد بی‌فونو متن صفحه، رمز و پیام‌ها را نمی‌خواند یا ذخیره نمی‌کند. پس از آپدیت، اگر این قابلیت فعال نبود، دسترسی بی‌فونو را در تنظیمات رسمی اندروید یک بار خاموش و روشن کن. ابتدا سشن فعلی را پایان بده.", "Melsalix uses package names plus window identifiers, type and focus to detect returns from Home gestures. Android calls this window-content access, but Melsalix does not read or store text, passwords or messages. If needed after updating, end your session and toggle Melsalix accessibility off and on in Android Settings."), () -> startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS")));
        else if (w==1) { r.beginAdminGrant(); startActivity(r.requestAdmin()); }
        else if (Build.VERSION.SDK_INT >= 31) startActivity(new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + getPackageName())));
    }).setNegativeButton(t("بازگشت", "Back"), null).show(); }

    /**
     * Pomodoro settings are refused while a detox is active, so a running session's length cannot
     * change.
     */
    void pomodoro() { if (r.active()!=null) { message(t("دیتاکس فعال است", "Detox is active"), t("پومودورو را برای سشن بعدی تنظیم کن.", "Configure Pomodoro after the current session.")); return; }
        LinearLayout root = col(); root.setPadding(dp(24),dp(12),dp(24),dp(12));
        // The hint's 25 and 4 minute figures must stay in step with the formula in the Set button
        // handler.
        NumberPicker p = wheel(1,12,4); root.addView(p); hint(root,t("هر سیکل: ۲۵ دقیقه تمرکز + ۴ دقیقه استراحت؛ بعد از آخرین سیکل استراحتی نیست. استراحت‌های خودکار جدا از سه فرصت دستی هستند.","Each cycle: 25 min focus + 4 min break; no break after the final cycle. Automatic breaks are separate from the three manual breaks."));
        // Total minutes are cycles × 25 of focus plus (cycles − 1) × 4 of break, with no break
        // after the last cycle. For example, 4 cycles give 100 + 12 = 112 minutes.
        new AlertDialog.Builder(this,light?android.R.style.Theme_Material_Light_Dialog_Alert:android.R.style.Theme_Material_Dialog_Alert).setTitle(t("چند سیکل؟","How many cycles?")).setView(root).setPositiveButton(t("تنظیم پومودورو","Set Pomodoro"),(d,w)->{cycles=p.getValue();draftMinutes=cycles*25+(cycles-1)*4;render(false);}).setNegativeButton(t("لغو","Cancel"),null).show(); }

    void apps() { heading(t("حواس‌پرتی‌ها را انتخاب کن","Choose your distractions"), t("فقط نام و آیکن اپ‌ها؛ بدون آدرس و شناسه فنی.","Just app names and icons—no technical package labels.")); EditText search = field(body,t("جست‌وجو","Search"),"",1); LinearLayout list = col(); body.addView(list); list.addView(text(t("در حال خواندن برنامه‌های گوشی…","Loading apps from your phone…"),16,muted,false));
        // Loads the app list off the UI thread. Back on the UI thread it returns early if the user
        // has left both app-picker screens meanwhile, so a late load never draws into a stale
        // body. Each keystroke rebuilds the whole list, using a lowercase substring match on the
        // label; an empty query shows every app. The checkbox listener reads detail when tapped,
        // not when built. In schedule mode it swaps in a fresh copy of scheduleApps; otherwise the
        // edited set is written back through r.select. Tapping a row flips its box, which fires
        // the same listener.
        new Thread(()->{List<ResolveInfo> apps=r.apps(); runOnUiThread(()->{ if(!detail.equals("apps")&&!detail.equals("scheduleApps"))return; Runnable refresh=()->{list.removeAllViews();String q=search.getText().toString().toLowerCase();int shown=0;for(ResolveInfo ri:apps){String name=ri.loadLabel(getPackageManager()).toString();String pkg=ri.activityInfo.packageName;if(!name.toLowerCase().contains(q))continue;shown++;LinearLayout row=row();row.setPadding(dp(12),dp(10),dp(12),dp(10));row.setBackground(outlined(card,18));ImageView icon=new ImageView(this);icon.setImageDrawable(ri.loadIcon(getPackageManager()));row.addView(icon,new LinearLayout.LayoutParams(dp(42),dp(42)));TextView label=text(name,16,ink,false);label.setPadding(dp(12),0,dp(12),0);row.addView(label,new LinearLayout.LayoutParams(0,-2,1));CheckBox box=new CheckBox(this);box.setButtonTintList(ColorStateList.valueOf(mint));box.setChecked((detail.equals("scheduleApps")?scheduleApps:r.selected()).contains(pkg));box.setContentDescription(name);box.setOnCheckedChangeListener((b,c)->{Set<String> s=detail.equals("scheduleApps")?new HashSet<>(scheduleApps):r.selected();if(c)s.add(pkg);else s.remove(pkg);if(detail.equals("scheduleApps"))scheduleApps=s;else r.select(s);});row.addView(box);row.setOnClickListener(v->box.setChecked(!box.isChecked()));add(list,row,9);}if(shown==0)hint(list,t("برنامه‌ای پیدا نشد.","No apps found."));};refresh.run();search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence a,int b,int c,int d){}public void afterTextChanged(Editable a){}public void onTextChanged(CharSequence a,int b,int c,int d){refresh.run();}});});}).start(); }

}
