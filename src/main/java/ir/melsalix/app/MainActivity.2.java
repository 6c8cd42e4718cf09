package ir.melsalix.app;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

public class MainActivity extends Activity {
    Repository r; LinearLayout root, body; ScrollView scroll;
    int bg, card, ink, muted, mint;
    int tab=2; boolean en; boolean light; int onboard=-1; String detail=""; String lastActive="";
    TextView timerText; RingView ring; 


    void switchRow(LinearLayout p, String title, String subtitle, boolean checked, java.util.function.Consumer<Boolean> on) {
        LinearLayout row=row(); row.setMinimumHeight(dp(64));
        LinearLayout labels=col();
        add(labels,text(title,16,ink,true),3); if(!subtitle.isEmpty()) add(labels,text(subtitle,13,muted,false),0);
        LinearLayout.LayoutParams textParams=new LinearLayout.LayoutParams(0,-2,1f); textParams.setMarginEnd(dp(12)); row.addView(labels,textParams);
        LinearLayout controls=row();
        // Hidden from accessibility because the switch already announces the value.
        TextView state=text("",13,muted,true); state.setGravity(Gravity.CENTER); state.setMinWidth(dp(52)); state.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); controls.addView(state,new LinearLayout.LayoutParams(-2,-2));
        Switch sw=new Switch(this); sw.setShowText(false); sw.setTextOn(""); sw.setTextOff(""); sw.setSwitchMinWidth(dp(56)); sw.setMinHeight(dp(48)); sw.setMinWidth(dp(56)); sw.setPadding(0,dp(8),0,dp(8)); sw.setSplitTrack(false);
        int offColor=light?0xffdfe9e3:0xff24392f, thumbOff=light?0xff62766b:0xff789487;
        GradientDrawable checkedTrack=shape(mint,16f); checkedTrack.setSize(dp(56),dp(32));
        GradientDrawable off=shape(offColor,16f); off.setSize(dp(56),dp(32)); off.setStroke(dp(1),thumbOff);
        // StateListDrawable picks the first matching state set, so the checked entry must precede
        // the empty catch-all; reversed, the track would always draw as off.
        StateListDrawable track=new StateListDrawable(); track.addState(new int[]{android.R.attr.state_checked},checkedTrack); track.addState(new int[]{},off); sw.setTrackDrawable(track);
        GradientDrawable thumb=new GradientDrawable(); thumb.setShape(GradientDrawable.OVAL); thumb.setColor(0xffffffff); thumb.setSize(dp(24),dp(24));
        // A 24dp thumb inset by 4dp on each side is 32dp tall, matching the 32dp track.
        sw.setThumbDrawable(new InsetDrawable(thumb,dp(4)));
        // A null track tint keeps the shape colors above untinted.
        sw.setThumbTintList(toggleColors(light?0xffffffff:0xff123d2b,light?0xff62766b:0xffa6b7ad)); sw.setTrackTintList(null); sw.setChecked(checked); sw.setContentDescription(title);
        // From API 30 the on/off word goes into the state description; older versions append it to
        // the content description after the title.
        java.util.function.Consumer<Boolean> update=enabled->{String value=t(enabled?"روشن":"خاموش",enabled?"On":"Off");state.setText(value);state.setTextColor(enabled?mint:muted);if(android.os.Build.VERSION.SDK_INT>=30)sw.setStateDescription(value);else sw.setContentDescription(title+"، "+value);};
        update.accept(checked);
        // The label updates before the caller's callback runs. With reduceMotion on, jumping the
        // drawables skips the thumb's slide animation.
        sw.setOnCheckedChangeListener((button,on2)->{update.accept(on2);sw.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);on.accept(on2);if(r.p.getBoolean("reduceMotion",false))sw.jumpDrawablesToCurrentState();});
        controls.addView(sw,new LinearLayout.LayoutParams(dp(56),dp(48))); row.addView(controls,new LinearLayout.LayoutParams(-2,-2));
        // Tapping anywhere on the row toggles the switch, which fires the same change listener.
        row.setBackground(new RippleDrawable(ColorStateList.valueOf(light?0x18246b51:0x22b9ead3),null,shape(0xffffffff,12f))); row.setOnClickListener(v->sw.toggle());
        add(p,row,16);
    }


    /**
     * The old offset is read before the ScrollView is replaced. timerText and ring are cleared so
     * views from the previous layout are not updated. Onboarding returns before the header, body
     * and nav are built.
     */
    void render(boolean preserveScroll){int oldY=scroll==null?0:scroll.getScrollY();theme(); timerText=null; ring=null; root=col(); root.setLayoutDirection(en?LinearLayout.LAYOUT_DIRECTION_LTR:LinearLayout.LAYOUT_DIRECTION_RTL); root.setBackgroundColor(bg);root.setPadding(0,dp(6),0,0); if(Build.VERSION.SDK_INT>=30)getWindow().setDecorFitsSystemWindows(false);root.setOnApplyWindowInsetsListener((v,insets)->{v.setPadding(0,insets.getSystemWindowInsetTop()+dp(6),0,insets.getSystemWindowInsetBottom());return insets;});setContentView(root);if(onboard>=0){onboarding();return;}
        // The header stays left-to-right in both languages.
        LinearLayout top=row(); top.setLayoutDirection(LinearLayout.LAYOUT_DIRECTION_LTR); top.setPadding(dp(16),dp(8),dp(16),dp(10));
        // This 72dp spacer balances the 72dp button so the wordmark stays centered.
        View toplab=new View(this); top.addView(toplab,new LinearLayout.LayoutParams(dp(72),dp(48)));
        LinearLayout wordmark=row(); wordmark.setGravity(Gravity.CENTER); wordmark.setContentDescription("Melsalix");
        wordmark.addView(brandImage("brand_symbol"),new LinearLayout.LayoutParams(dp(36),dp(36)));
        wordmark.addView(brandImage("brand_wordmark"),new LinearLayout.LayoutParams(dp(78),dp(42)));
        top.addView(wordmark,new LinearLayout.LayoutParams(0,-2,1));
        TextView brand=button(detail.isEmpty()?t("حساب من","Profile"):t("بازگشت","Back"),()->{detail=detail.isEmpty()?"profile":"";render(true);},false);
        brand.setMinHeight(dp(48));brand.setPadding(dp(6),dp(5),dp(6),dp(5));brand.setSingleLine(true);brand.setTextSize(13);brand.setAutoSizeTextTypeUniformWithConfiguration(10,13,1,2);brand.setBackground(outlined(card,14f));top.addView(brand,new LinearLayout.LayoutParams(dp(72),dp(48))); root.addView(top); scroll=new ScrollView(this);scroll.setFillViewport(true);scroll.setClipToPadding(false);body=col();body.setPadding(dp(22),dp(8),dp(22),dp(24));scroll.addView(body);root.addView(scroll,new LinearLayout.LayoutParams(-1,0,1));
        // A non-empty detail takes precedence over the tab; an unmatched detail falls through to
        // the tab content.
        if(detail.equals("scheduleGroup")) scheduleGroup(); else if(detail.equals("essential")) essentialSettings();
        else if(detail.equals("apps")||detail.equals("scheduleApps")) apps(); else if(detail.equals("plans")) plans(); else if(detail.equals("profile")) profile(); else if(detail.equals("music")) music(); else if(detail.equals("levels")) levels(); else {
            if(tab==0)settings();else if(tab==1)planner();else if(tab==2)detox();else if(tab==3)schedule();else if(tab==4)progress();
        }
        nav();
        // The old offset is re-applied only when preserveScroll is false; otherwise the new
        // ScrollView starts at the top.
        if(!preserveScroll)restoreScrollBeforeDraw(scroll,oldY);
        DetoxEngine.Session active=r.active();
        // Fingerprint "id:protectionLost:recoveries", or empty when no session is active.
        lastActive=active==null?"":active.id+":"+active.protectionLost+":"+active.recoveries;
    }


    // Skips the first draw so the restored scroll position is applied before anything is shown.
    void restoreScrollBeforeDraw(final ScrollView target,final int y){
        target.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener(){
            boolean secondPass;
            @Override public boolean onPreDraw(){
                target.scrollTo(0,y);
                // The first pass scrolls, cancels this frame and invalidates to ask for another.
                // The second pass lets that frame draw and removes the listener, so it runs for
                // two frames only.
                if(!secondPass){secondPass=true;target.invalidate();return false;}
                // Removing a listener from an observer that is no longer alive throws, so the
                // removal is guarded.
                if(target.getViewTreeObserver().isAlive())target.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
    }

    void nav(){
        LinearLayout nav=row(); nav.setPadding(dp(8),dp(8),dp(8),dp(8)); nav.setBackground(outlined(card,24f));
        String[] labels=en?new String[]{"Settings","Planner","Detox","Schedule","Progress"}:new String[]{"تنظیمات","پلنر","دیتاکس","زمان\u200cبندی","پیشرفت"};
        for(int i=0;i<5;i++){
            // The highlight shows only for the selected tab with no detail screen open; 0 gives a
            // transparent fill.
            LinearLayout item=col(); item.setGravity(Gravity.CENTER); item.setPadding(0,dp(7),0,dp(5)); item.setBackground(shape(tab==i&&detail.isEmpty()?(light?0xffdef5e9:0xff294b3c):0,18f));
            item.addView(new IconView(this,i,tab==i?mint:muted),new LinearLayout.LayoutParams(dp(24),dp(24)));
            TextView l=text(labels[i],12,tab==i?mint:muted,tab==i); l.setGravity(Gravity.CENTER); item.addView(l);
            item.setContentDescription(labels[i]); item.setFocusable(true); int idx=i; item.setOnClickListener(v->{tab=idx;detail="";render(true);});
            nav.addView(item,new LinearLayout.LayoutParams(0,dp(66),1));
        }
        // Added after the weighted ScrollView, so the nav stays at the bottom.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2);lp.setMargins(dp(12),0,dp(12),dp(7)); root.addView(nav,lp);
        // Horizontal swipes on the content switch between tabs.
        final float[] dx=new float[2]; scroll.setOnTouchListener((v,e)->{if(e.getAction()==MotionEvent.ACTION_DOWN){dx[0]=e.getX();dx[1]=e.getY();}if(e.getAction()==MotionEvent.ACTION_UP&&Math.abs(e.getX()-dx[0])>dp(110)&&Math.abs(e.getY()-dx[1])<dp(60)&&detail.isEmpty()){int step=(e.getX()>dx[0])==!en?1:-1;tab=Math.max(0,Math.min(4,tab+step));render(true);return true;}return false;});
    }

    // The dark theme uses the "_inverse" variant of each brand drawable.
    ImageView brandImage(String name){ImageView v=new ImageView(this);v.setImageResource(getResources().getIdentifier(light?name:name+"_inverse","drawable",getPackageName()));v.setScaleType(ImageView.ScaleType.FIT_CENTER);v.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);return v;}
}
