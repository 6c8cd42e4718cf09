package ir.melsalix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

public class MainActivity extends Activity {
    Repository r;
    Bitmap mascot;
    LinearLayout body;
    int muted, mint, border;
    void plans() {
      heading(t("مسیر مناسب تو کدام است؟", "Choose your path."), t("۳ روز فرصت تجربه؛ بعد انتخاب اشتراک.", "Three days to explore, then choose a subscription."));
      boolean y = r.p.getBoolean("annualPreview", true);
      // Index 0 is annual. The choice is stored and the screen rebuilt so the prices follow it.
      choice(body, new String[]{t("سالانه", "Annual"), t("شش‌ماهه", "6 months")}, y ? 0 : 1, i -> { r.p.edit().putBoolean("annualPreview", i == 0).apply(); render(false); });
      String[] names = {t("تمرکز", "Focus"), t("مسیر", "Path"), t("همراه", "Companion")};
      String[] desc = {t("دیتاکس، زمان‌بندی و گزارش تمرکز", "Detox, scheduling and focus reports"), t("همه امکانات تمرکز + پلنر مطالعه", "Everything in Focus + study planner"), t("دیتاکس + پلنر + ارتباط با مشاور", "Detox + planner + advisor connection")};
      // Only the annual view prices the first two plans. Every purchase button only shows a
      // message.
      for(int i=0;i<3;i++){LinearLayout c=box(); if(i==1)tag(c,t("برای هدف‌های جدی‌تر","For bigger goals")); label(c,names[i]); add(c,text(y&&i<2?money(i==0?150_000L:200_000L)+t(" / سال"," / year"):t("قیمت در حال تعیین","Price to be confirmed"),24,mint,true),12); hint(c,desc[i]); secondary(c,t("وضعیت خرید","Purchase status"),()->message(t("فروش هنوز فعال نشده","Purchases are not enabled"),t("درگاه، قیمت شش‌ماهه و قیمت پلن همراه هنوز نهایی نیستند. مبلغی دریافت نمی‌شود.","Payment setup, 6-month pricing and Companion pricing are not finalized. No payment will be collected.")));}
      hint(body,t("هزینه مشاوره و نحوه ارائه آن باید قبل از فروش پلن همراه مشخص شود. تمدید یا برداشت خودکار در این نسخه وجود ندارد.","Advisor service scope and costs must be defined before Companion is sold. There is no automatic renewal or charge in this build."));
    }

    void profile() {
      heading(t("پروفایل من","My profile"), t("اطلاعات این صفحه محلی و تأییدنشده است.","This profile is local and unverified."));
      LinearLayout c=box(); EditText n=field(c,t("نام و نام خانوادگی","Full name"),r.p.getString("name",""),InputType.TYPE_CLASS_TEXT),m=field(c,t("شماره موبایل","Phone number"),r.p.getString("phone",""),InputType.TYPE_CLASS_PHONE),e=field(c,t("ایمیل","Email"),r.p.getString("email",""),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
      // The phone number is trimmed and normalized before it is stored. Nothing leaves the device.
      primary(c,t("ذخیره روی همین گوشی","Save on this phone"),()->{r.p.edit().putString("name",n.getText().toString().trim()).putString("phone",normalize(m.getText().toString().trim())).putString("email",e.getText().toString().trim()).apply(); Toast.makeText(this,t("ذخیره شد؛ هنوز احراز هویت نشده.","Saved; not identity-verified."),Toast.LENGTH_SHORT).show();});
      hint(body,t("هیچ رمز یا کد ورود جعلی استفاده نمی‌شود. فعال‌شدن حساب آنلاین به سرور و ارسال کد تأیید نیاز دارد.","No fake password or verification code is used. An online account requires a backend and real verification."));
    }

    void music() {
      heading(t("صدای تمرکز تو.","Your focus sound."), t("صداهای محیطی تولیدشده داخل گوشی؛ بدون نیاز به اینترنت.","Ambient sounds synthesized on your phone, no internet needed."));
      String[] names={t("صدای قهوه‌ای","Brown noise"),t("باران دیجیتال","Digital rain"),t("موج آرام","Gentle waves")};
      // The notification permission request is not awaited, so the sound starts even before the
      // user answers. m copies the loop index so the lambda captures a fixed value.
      for(int i=0;i<3;i++){LinearLayout c=box(); label(c,names[i]); int m=i; secondary(c,t("پخش","Play"),()->{if(Build.VERSION.SDK_INT>=33&&checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)!=0)requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS},12); startForegroundService(new Intent(this,SoundService.class).putExtra("mode",m)); Toast.makeText(this,t("در حال پخش؛ حجم صدا را پایین نگه دار.","Playing; keep volume comfortable."),Toast.LENGTH_SHORT).show();});}
      // There is a single service, so stopping it stops whichever mode is playing.
      secondary(body,t("توقف همه صداها","Stop sound"),()->stopService(new Intent(this,SoundService.class)));
      hint(body,t("این‌ها موسیقی ضبط‌شده نیستند. کتابخانه موسیقی با مجوز انتشار در مرحله بعد اضافه می‌شود.","These are not recorded music tracks. A licensed music library is a later integration."));
    }

    class RingView extends View {
      Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
      RingView(Context c){super(c);setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);}
      /**
       * With no active session the ring shows a fixed 78% arc. Otherwise it shows the fraction of
       * the session left, capped at a full circle and drawn clockwise from twelve o'clock. For
       * example, 10 of 25 minutes left gives 600000/1500000 = 0.4, a 144° sweep. The side is
       * reduced by 24dp so the 9dp stroke stays inside the view.
       */
      @Override protected void onDraw(Canvas c){float s=Math.min(getWidth(),getHeight())-dp(24),left=(getWidth()-s)/2,top=(getHeight()-s)/2;RectF rc=new RectF(left,top,left+s,top+s);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(dp(9));p.setStrokeCap(Paint.Cap.ROUND);p.setColor(border);c.drawArc(rc,0,360,false,p);DetoxEngine.Session s2=r.active();float ratio=s2==null?0.78f:s2.remaining(SystemClock.elapsedRealtime())/(s2.minutes*60000f);p.setColor(mint);c.drawArc(rc,-90,Math.min(1,ratio)*360,false,p);p.setStyle(Paint.Style.FILL);} }

    class IconView extends View {
      Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); int kind,color;
      IconView(Context c,int k,int col){super(c);kind=k;color=col;setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);} 
      /**
       * The canvas is scaled so every glyph is drawn on a 24×24 grid. The matching restore is at
       * the end.
       */
      @Override protected void onDraw(Canvas c){c.save();c.scale(getWidth()/24f,getHeight()/24f);p.setColor(color);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(1.6f);p.setStrokeCap(Paint.Cap.ROUND);
        // Kinds 1 to 4 have their own glyphs. Any other value draws two circles with eight ticks.
        if(kind==1){c.drawRoundRect(4,3,20,22,2,2,p);c.drawLine(8,9,16,9,p);c.drawLine(8,14,16,14,p);c.drawLine(8,18,12,18,p);}
        else if(kind==2){c.drawRoundRect(6,2,18,22,3,3,p);c.drawLine(10,18,14,18,p);}
        else if(kind==3){c.drawRoundRect(3,5,21,21,3,3,p);c.drawLine(3,10,21,10,p);c.drawLine(8,2,8,7,p);c.drawLine(16,2,16,7,p);c.drawCircle(9,15,1,p);} 
        else if(kind==4){c.drawLine(4,21,4,11,p);c.drawLine(12,21,12,4,p);c.drawLine(20,21,20,8,p);} 
        else {c.drawCircle(12,12,4,p);c.drawCircle(12,12,9,p);for(int i=0;i<8;i++){double a=i*Math.PI/4;c.drawLine(12+(float)Math.cos(a)*9,12+(float)Math.sin(a)*9,12+(float)Math.cos(a)*11,12+(float)Math.sin(a)*11,p);}}
        c.restore();}}

    class MascotView extends View {
      Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); int level;
      /**
       * level indexes both levelNames() and the cut table, where level+1 is also read, so it must
       * be 0 to 6.
       */
      MascotView(Context c,int level){super(c);this.level=level;setContentDescription(levelNames()[level]);}
      // The mascot bitmap is a strip of level figures; cuts are the horizontal boundaries of each one.
      @Override protected void onDraw(Canvas c){if(mascot==null)return;float[] cuts={0,.12f,.245f,.385f,.535f,.69f,.85f,1f};Rect src=new Rect((int)(mascot.getWidth()*cuts[level]),(int)(mascot.getHeight()*.12),(int)(mascot.getWidth()*cuts[level+1]),(int)(mascot.getHeight()*.84));float scale=Math.min(getWidth()/(float)src.width(),getHeight()/(float)src.height());float w=src.width()*scale,h=src.height()*scale;c.drawBitmap(mascot,src,new RectF((getWidth()-w)/2,(getHeight()-h)/2,(getWidth()+w)/2,(getHeight()+h)/2),p);}
    }

    /**
     * Sessions still running are counted up to now; finished ones use their recorded focus time.
     * Sessions outside the window are dropped. For example, with days=7 a session from two days
     * ago lands in bucket 4.
     */
    class ChartView extends View {
      Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); int days;
      ChartView(Context c,int d){super(c);days=d;setContentDescription(t("نمودار زمان تمرکز", "Focus duration chart"));}
      // For a single day the chart shows six 4-hour buckets of today; otherwise one bar per day.
      @Override protected void onDraw(Canvas canvas){int buckets=days==1?6:days;double[] hours=new double[buckets];LocalDate today=LocalDate.now();for(DetoxEngine.Session s:r.sessions()){ZonedDateTime time=Instant.ofEpochMilli(s.startWall).atZone(ZoneId.systemDefault());long diff=ChronoUnit.DAYS.between(time.toLocalDate(),today);int bucket=days==1?(diff==0?time.getHour()/4:-1):(int)(days-1-diff);if(bucket>=0&&bucket<buckets)hours[bucket]+=(s.status==DetoxEngine.Status.ACTIVE?s.focusAt(SystemClock.elapsedRealtime()):s.focusedMillis)/3_600_000d;}
        // The scale starts at one hour, so a half-hour total fills half the bar height rather than
        // all of it. Every bar is at least 3dp tall, so empty buckets still show a stub. With more
        // than seven days, only every fifth bar gets a label. Single-day labels are the bucket's
        // starting hour (0, 4, … 20).
        double max=1; for(double v:hours)max=Math.max(max,v); float bottom=getHeight()-dp(30),wUnit=getWidth()/(float)buckets;p.setColor(border);p.setStrokeWidth(dp(1));for(int i=0;i<4;i++){float y=bottom*i/3;canvas.drawLine(0,y,getWidth(),y,p);} for(int i=0;i<buckets;i++){float bh=(float)(hours[i]/max*(bottom-dp(8)));p.setColor(mint);canvas.drawRoundRect(i*wUnit+dp(3),bottom-Math.max(dp(3),bh),(i+1)*wUnit-dp(3),bottom,dp(5),dp(5),p);if(days>7&&i%5!=0)continue;p.setColor(muted);p.setTextSize(dp(11));p.setTextAlign(Paint.Align.CENTER);String label=days==1?n(i*4):n(persian(today.minusDays(days-1-i))[2]);canvas.drawText(label,i*wUnit+wUnit/2,bottom+dp(21),p);} }
    }
}
