/*
 * An accessibility service that follows which app window is in front during a detox session and
 * covers the screen with a full-screen shield when that app is blocked or a protected removal
 * screen appears. Accessibility events, a one-second tick, a faster window poll and screen
 * broadcasts all lead to check. Check reads the session from the repository, resolves the focused
 * window, and then shows the shield, keeps it briefly, or hides it. The foreground fields are
 * shared state: event handling, the navigation helpers and refreshFocusedWindow write them, and
 * check reads them. If the shield cannot be removed, the service reports lost protection and
 * disables itself.
 */
package ir.melsalix.app;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import ir.melsalix.app.DetoxEngine.Session;

import java.util.List;
import java.util.Locale;

public class FocusService extends AccessibilityService {
    /**
     * Set on connection; cleared on disconnect or self-disable only while it still refers to this
     * instance.
     */
    public static volatile FocusService instance;
    private final Handler h = new Handler(Looper.getMainLooper());
    private String foreground = "", foregroundClass = "";
    /**
     * Starts at -5000 so the first redirect passes the 1200 ms limit, because elapsedRealtime
     * minus -5000 is at least 5000.
     */
    private long lastRedirect = -5000;
    private final WindowTracker windows = new WindowTracker();
    private final OverlayGate visibility = new OverlayGate();
    private boolean stopping;
    private String keyboardPackage = "";
    /**
     * Starts at -10000 so the first event refreshes the keyboard package, because now minus -10000
     * exceeds 5000.
     */
    private long keyboardChecked = -10000;
    private boolean metadataCheckQueued;
    /**
     * Maps "pkg/cls" to whether that activity exists and is enabled; both true and false results
     * are cached.
     */
    private final java.util.Map<String, Boolean> activities = new java.util.HashMap<String, Boolean>();
    /**
     * Clears the flag before checking so later events can queue another check; it does not advance
     * the session.
     */
    private final Runnable metadataCheck = () -> { metadataCheckQueued = false; check(false); };
    /**
     * refreshFocusedWindow skips the window lookup unless the service is running and has both
     * window-content capability and the interactive-windows flag.
     */
    public boolean windowTrackingReady() {
        AccessibilityServiceInfo i = getServiceInfo();
        return !stopping && i != null && (i.getCapabilities() & AccessibilityServiceInfo
                .CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0
                && (i.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) != 0;
    }
    private void queueMetadataCheck() {
        // Coalesce metadata-driven checks into one delayed check.
        if (!metadataCheckQueued) { metadataCheckQueued = true; h.postDelayed(metadataCheck, 32); }
    }
    /**
     * Snapshots the id, type, focus and active state of each live window, asks focusIndex which
     * one is focused and what package and class it shows, then updates the foreground unless the
     * change must be ignored.
     */
    private void refreshFocusedWindow() {
        if (!windowTrackingReady()) return;
        List<AccessibilityWindowInfo> windows;
        // If the window list cannot be read, the previous foreground is kept.
        try { windows = getWindows(); } catch (RuntimeException ignored) { return; }
        java.util.List<WindowFocusIndex.Window> snapshot = new java.util.ArrayList<WindowFocusIndex.Window>();
        // The needed fields are copied first, and every window is recycled in finally even if
        // building the snapshot throws.
        try { for (AccessibilityWindowInfo w : windows) snapshot.add(new WindowFocusIndex.Window(
                w.getId(), w.getType(), w.isFocused(), w.isActive())); }
        finally { for (AccessibilityWindowInfo w : windows) w.recycle(); }
        WindowFocusIndex.Focus focus = focusIndex.focused(snapshot);
        // With no focused window the current foreground stays as it is.
        if (focus == null) return;
        // Stored before the departing test so a later navigationStarted marks this window as the
        // one leaving.
        focusedWindowId = focus.id;
        // Ignore only the window already leaving during a navigation.
        if (focus.id == departingWindowId && android.os.SystemClock.uptimeMillis() < navigationUntil) return;
        // Any other window, or the same one after the deadline, ends the departing mark.
        departingWindowId = -1;
        // A focused window whose package and class are unknown clears the foreground and its
        // essential flag.
        if (focus.entry == null) {
            foreground = ""; foregroundClass = ""; foregroundEssential = false; return;
        }
        Repository repo = MelsalixApp.repo(this);
        String pkg = focus.entry.pkg, cls = focus.entry.cls;
        // The keyboard never becomes the foreground window.
        if (pkg.equals(keyboardPackage)) return;
        // For the same package and class, foregroundEssential keeps whatever value the path that
        // set it chose.
        if (pkg.equals(foreground) && cls.equals(foregroundClass)) return;
        foreground = pkg; foregroundClass = cls;
        // Melsalix's own windows are never treated as essential.
        foregroundEssential = !pkg.equals(getPackageName()) && repo.essentialWindow(pkg, cls);
    }
    /**
     * Asks the package manager whether the component exists and both it and its app are enabled;
     * missing or inaccessible components count as false.
     */
    private boolean registeredActivity(String pkg, String cls) {
        String key = pkg + '/' + cls;
        Boolean cached = activities.get(key);
        if (cached != null) return cached;
        boolean ok = false;
        try { ActivityInfo a = getPackageManager().getActivityInfo(
                new ComponentName(pkg, cls), 0); ok = a.enabled && a.applicationInfo.enabled; }
        catch (PackageManager.NameNotFoundException | SecurityException ignored) { }
        // The whole cache is cleared rather than trimmed, so it never holds more than 257 entries.
        if (activities.size() > 256) activities.clear();
        activities.put(key, ok);
        return ok;
    }
    /**
     * Remembers which package and class each window id showed, and picks the focused entry from a
     * snapshot.
     */
    private final WindowFocusIndex focusIndex = new WindowFocusIndex();
    /**
     * -1 means no window.
     */
    private int focusedWindowId = -1, departingWindowId = -1;
    /**
     * Uptime deadline; until then refreshFocusedWindow ignores the window that was focused when
     * navigation began.
     */
    private long navigationUntil;
    private boolean guard;
    private boolean foregroundEssential;
    /**
     * For example, navigation at uptime 10000 with window 7 focused makes window 7 ignored until
     * 10300, so the app being left does not briefly count as the foreground again.
     */
    private void navigationStarted() {
        departingWindowId = focusedWindowId;
        navigationUntil = android.os.SystemClock.uptimeMillis() + 300;
    }
    /**
     * The shield root and the text views that check and show update; hide nulls all four together
     * once the cover is cleared.
     */
    private TouchShieldLayout overlay;
    private TextView timer, overlayTitle, overlayMessage;
    /**
     * Adds the shield as an opaque, full-screen accessibility overlay that never takes focus, and
     * removes it immediately, ignoring a view that is not attached.
     */
    private final SingleWindow<TouchShieldLayout> cover =
            new SingleWindow<TouchShieldLayout>(new SingleWindow.Port<TouchShieldLayout>() {
                @Override public void add(TouchShieldLayout v) {
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.OPAQUE);
                    lp.setTitle("Melsalix focus shield");
                    ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(v, lp);
                }
                @Override public void remove(TouchShieldLayout v) {
                    try { ((WindowManager) getSystemService(WINDOW_SERVICE)).removeViewImmediate(v); }
                    catch (IllegalArgumentException ignored) { }
                }
            });
    /**
     * Posted when OverlayGate keeps the shield up after blocking ends; it reruns a
     * session-advancing check.
     */
    private final Runnable settle = this::check;
    /**
     * Screen off hides the shield, then advances and saves the repository; screen on and user
     * present only re-check.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                hide();
                MelsalixApp.repo(context).tick();
                MelsalixApp.repo(context).save();
            } else check();
        }
    };
    /**
     * Advances the session once per second through check and stops rescheduling once the service
     * is stopping.
     */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            if (stopping) return;
            check();
            if (!stopping) h.postDelayed(this, 1000);
        }
    };
    /**
     * Re-evaluates focus without advancing the session, so foreground changes that produced no
     * event are caught between ticks.
     */
    private final Runnable windowPoll = new Runnable() {
        @Override public void run() {
            if (stopping) return;
            Repository r = MelsalixApp.repo(FocusService.this);
            if (r.active() != null) check(false);
            // Poll faster while a session is active.
            h.postDelayed(this, r.active() == null ? 1000 : 250);
        }
    };
    /**
     * Limits events to focus, window-state, content and window-list changes, delivered with no
     * delay, and requests interactive windows; then resets window state, publishes the instance,
     * registers the screen receiver, refreshes repository targets and starts both loops.
     */
    @Override public void onServiceConnected() {
        stopping = false;
        AccessibilityServiceInfo i = getServiceInfo();
        i.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED
                | AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        i.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        i.notificationTimeout = 0;
        i.flags = AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        setServiceInfo(i);
        focusIndex.clear();
        instance = this;
        // Unregistering first keeps a reconnect from registering the receiver twice; the error
        // when it was not registered is ignored.
        try { unregisterReceiver(screenReceiver); }
        catch (IllegalArgumentException ignored) { }
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_SCREEN_OFF);
        f.addAction(Intent.ACTION_SCREEN_ON);
        f.addAction(Intent.ACTION_USER_PRESENT);
        // From Android 13 the receiver is registered as not exported.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            registerReceiver(screenReceiver, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(screenReceiver, f);
        Repository repo = MelsalixApp.repo(this);
        repo.refreshRemovalTargets();
        repo.refreshEssentialTargets();
        repo.tick(); repo.scheduleAlarm();
        // Removing before posting leaves a single chain of each runnable after repeated
        // connections.
        h.removeCallbacks(tick); h.post(tick);
        h.removeCallbacks(windowPoll); h.post(windowPoll);
    }
    @Override public void onAccessibilityEvent(AccessibilityEvent e) {
        if (stopping) return;
        Repository r = MelsalixApp.repo(this);
        // Without a session nothing is tracked and old window mappings are discarded.
        if (r.active() == null) {
            focusIndex.clear();
            return;
        }
        int type = e.getEventType();
        long eventTime = e.getEventTime();
        if (type == AccessibilityEvent.TYPE_WINDOWS_CHANGED) {
            // Window-removal flags exist only from Android 9, so removed windows are dropped from
            // the index only there.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
                    && (e.getWindowChanges() & AccessibilityEvent.WINDOWS_CHANGE_REMOVED) != 0)
                focusIndex.removed(e.getWindowId(), eventTime);
            // Check now and again once pending updates have settled.
            check(false);
            queueMetadataCheck();
            return;
        }
        // Once the window-list case is handled, events with no package cannot be attributed and
        // are ignored.
        if (e.getPackageName() == null) return;
        String pkg = e.getPackageName().toString();
        boolean windowState = type == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
        // Melsalix's own events matter only for window state changes.
        if (pkg.equals(getPackageName()) && !windowState) return;
        // Refresh the default keyboard package at most every five seconds.
        long now = android.os.SystemClock.uptimeMillis();
        if (now - keyboardChecked > 5000) {
            String inputMethod = Settings.Secure.getString(
                    getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
            ComponentName keyboard = inputMethod == null ? null : ComponentName.unflattenFromString(inputMethod);
            keyboardPackage = keyboard == null ? "" : keyboard.getPackageName();
            keyboardChecked = now;
        }
        String cls = e.getClassName() == null ? "" : e.getClassName().toString();
        // Window-state events may resolve to an app-lock window class.
        if (windowState)
            cls = OemAppLock.windowClass(foreground, foregroundClass, pkg, cls,
                    r.trustedAppLockPackage(pkg), registeredActivity(pkg, cls));
        // Records the package and class shown in the event's window, noting whether the event was
        // a state change.
        focusIndex.note(e.getWindowId(), pkg, cls, eventTime, windowState);
        // Content and focus events only update the index and queue a delayed check; they never set
        // the foreground directly.
        if (!windowState) {
            queueMetadataCheck();
            return;
        }
        // The system UI, or the default keyboard with an input-method-like or plain widget class,
        // counts as a keyboard unless the class is a removal window.
        boolean keyboard = (pkg.equals("com.android.systemui")
                || (pkg.equals(keyboardPackage)
                    && (cls.contains("InputMethod") || cls.contains("SoftInput")
                        || cls.startsWith("android.widget."))))
                && !RemovalGuard.removalWindow(cls);
        // A Melsalix window that is not a registered activity is taken as the shield itself while
        // one is held.
        boolean ownOverlay = overlay != null && pkg.equals(getPackageName()) && !registeredActivity(pkg, cls);
        // WindowTracker decides whether this event may change the foreground; a rejected event
        // from another window still triggers checks.
        if (!windows.canAccept(windowState, keyboard, ownOverlay, eventTime)) { if (!ownOverlay) { check(false); queueMetadataCheck(); } return; }
        DetoxEngine.Session session = r.active();
        boolean appLock = r.appLockAuthentication(pkg, cls);
        boolean essential = !pkg.equals(getPackageName()) && r.essentialWindow(pkg, cls);
        // Restricted means a removal-protected screen, or a non-essential app that the session
        // currently blocks and that is not on the essential list.
        boolean policyRestricted = r.protectsRemoval(pkg, cls, essential)
                || session != null && !essential
                && session.blocks(pkg, android.os.SystemClock.elapsedRealtime())
                && !r.essential(pkg);
        // The foreground is replaced only when WindowTracker accepts the window as a destination;
        // essential and app-lock windows are passed as one flag.
        if (WindowTracker.destination(overlay != null, pkg.equals(foreground), policyRestricted,
                registeredActivity(pkg, cls), essential || appLock)) {
            windows.accept(windowState, false, false, eventTime);
            foregroundClass = cls;
            foregroundEssential = essential;
            foreground = pkg;
        }
        // Events from the shield itself do not start checks, so the shield's own window changes
        // cannot drive further checks.
        if (!ownOverlay) { check(false); queueMetadataCheck(); }
    }
    public void check(){check(true);}
    /**
     * Only the tick, settle, the receiver and the public callers advance the session; event and
     * poll checks pass false.
     */
    private void check(boolean advanceSession){
        if(stopping)return;
        Repository r=MelsalixApp.repo(this);
        if(advanceSession)r.tick();
        Session s=r.active();
        long now = android.os.SystemClock.elapsedRealtime();
        PowerManager power=(PowerManager)getSystemService(POWER_SERVICE);
        KeyguardManager km=(KeyguardManager)getSystemService(KEYGUARD_SERVICE);
        // With no session, the screen off or the keyguard locked, the shield hides; window
        // mappings are dropped only when no session exists.
        if(s==null||!power.isInteractive()||km.isKeyguardLocked()){
            if(s==null){focusIndex.clear();focusedWindowId=-1;}
            hide();return;
        }
        refreshFocusedWindow();
        // A removal-protected screen blocks whatever the session's app list says, and it also
        // triggers a redirect home.
        boolean system=r.protectsRemoval(foreground,foregroundClass,foregroundEssential);
        boolean block = system
                || !foregroundEssential && s.blocks(foreground, now) && !r.essential(foreground);
        if(block){h.removeCallbacks(settle);visibility.keepVisible(true,overlay!=null,now);show(s,system);if(system)redirectRemoval();}
        else if(visibility.keepVisible(false,overlay!=null,now)){h.removeCallbacks(settle);
                h.postDelayed(settle,OverlayGate.SETTLE_MS);}
        else hide();
        // Rounds remaining milliseconds up, e.g. 3600001 ms gives 3601 s and "01:00:01", and 59001
        // ms gives 60 s and "01:00"; digits are localized unless English is set.
        if(timer!=null&&overlay!=null){long sec=(s.remaining(now)+999)/1000;
            String t=sec>=3600?String.format(Locale.US,"%02d:%02d:%02d",sec/3600,(sec/60)%60,sec%60)
                    :String.format(Locale.US,"%02d:%02d",sec/60,sec%60);
            timer.setText(MainActivity.digits(t,!MelsalixApp.repo(this).p.getBoolean("english",false)));}
    }
    /**
     * Runs when Melsalix's own UI shows. It counts as a navigation to Melsalix, so the shield goes
     * away and the essential settings and admin grant are reset.
     */
    public void onMelsalixVisible(){navigationStarted();windows.explicitNavigation(
            android.os.SystemClock.uptimeMillis());foreground=getPackageName();foregroundClass="";foregroundEssential=false;
        MelsalixApp.repo(this).essentialSettings.reset();
        MelsalixApp.repo(this).endAdminGrant();hide();}
    /**
     * Counts as navigation to Melsalix first, so the shield is gone before the panel opens;
     * returns whether the global action ran.
     */
    public boolean openQuickSettings(){ onMelsalixVisible(); return performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS); }
    /**
     * Without a session this does nothing; otherwise it forces the foreground to the device-admin
     * add screen and checks at once instead of waiting for an event.
     */
    public void protectAdminRemoval() {
        if (MelsalixApp.repo(this).active() == null) return;
        foreground = "com.android.settings";
        foregroundClass = "com.android.settings.DeviceAdminAdd";
        foregroundEssential = false;
        MelsalixApp.repo(this).essentialSettings.reset();
        check();
    }
    /**
     * At most one redirect per 1200 ms. A failure to start Melsalix is ignored because the home
     * action has already run.
     */
    private void redirectRemoval(){long now=android.os.SystemClock.elapsedRealtime();if(now-lastRedirect<1200)return;lastRedirect=now;
        // The guard is recorded and home is performed before Melsalix is started with the
        // guardRedirect extra.
        MelsalixApp.repo(this).recordGuard(foreground,foregroundClass);performGlobalAction(GLOBAL_ACTION_HOME);
        try{startActivity(new Intent(this,MainActivity.class).putExtra("guardRedirect",true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP));}catch(RuntimeException ignored){}}
    /**
     * Converts dp to pixels and truncates, e.g. 28 dp at density 2.75 gives 77 px.
     */
    private int dp(int v){return (int)(v*getResources().getDisplayMetrics().density);}
    /**
     * With a shield already installed it only updates the title and, when the protection mode
     * changes, the message; otherwise it builds the views and installs them.
     */
    private void show(Session s,boolean sys){
        if(overlay!=null){overlayTitle.setText(s.title);if(guard!=sys){guard=sys;updateMessage();}return;}
        guard=sys;
        boolean en=MelsalixApp.repo(this).p.getBoolean("english",false);
        overlay=new TouchShieldLayout(this);
        overlay.setOrientation(LinearLayout.VERTICAL);
        overlay.setBackgroundColor(Color.rgb(11,23,20));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        overlay.addView(scroll, new LinearLayout.LayoutParams(-1,-1));
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        scroll.addView(panel, new FrameLayout.LayoutParams(-1,-2));
        panel.setPadding(dp(28),dp(30),dp(28),dp(30));
        panel.setBackgroundColor(Color.rgb(11,23,20));
        // Right-to-left layout unless English is set.
        panel.setLayoutDirection(en?View.LAYOUT_DIRECTION_LTR:View.LAYOUT_DIRECTION_RTL);
        text(panel,"melsalix",24,0xFF9DDCBE);
        text(panel,en?"This moment is yours":"این لحظه برای توست",29,0xFFEDFCF4);
        overlayTitle=text(panel,s.title,18,0xFFACC5BA);
        timer=text(panel,"",44,0xFFB9EAD3);
        // The timer stays on one line and shrinks from 44 sp down to 20 sp to fit.
        timer.setSingleLine(true);timer.setHorizontallyScrolling(false);timer.setAutoSizeTextTypeUniformWithConfiguration(20,44,1,TypedValue.COMPLEX_UNIT_SP);overlayMessage=text(panel,guard?(en?"Session protection is active. Manage the session in Melsalix.":"محافظ سشن فعال است. برای مدیریت یا خروج ضروری به بی‌فونو برگرد."):(en?"This app can wait. Calls and messages remain available.":"این برنامه می‌تواند منتظر بماند. تماس و پیامک در دسترس‌اند."),17,0xFFACC5BA);
        button(panel,en?"Return to Melsalix":"بازگشت به بی‌فونو",()->openMelsalix(false));button(panel,en?"Phone / emergency":"تلفن / تماس ضروری",()->{try{startActivity(new Intent(Intent.ACTION_DIAL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));}catch(RuntimeException ignored){goHome();}});button(panel,en?"Essential settings":"تنظیمات ضروری",()->openMelsalix(true));button(panel,en?"Home screen":"صفحه اصلی گوشی",this::goHome);
        // If installing is refused, the shield is cleared and the device goes home, so the blocked
        // app is left anyway.
        try{cover.install(overlay);}catch(RuntimeException denied){hide();performGlobalAction(GLOBAL_ACTION_HOME);}
    }
    private void openMelsalix(boolean essentialSettings){
        try{startActivity(new Intent(this,MainActivity.class).putExtra("essentialSettings",essentialSettings).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP));}
        // Fall back to the home screen if Melsalix cannot be started.
        catch(RuntimeException ignored){goHome();}
    }
    /**
     * Counts as navigation only when the home action succeeds; then the foreground is cleared and
     * the shield hidden.
     */
    private void goHome(){if(performGlobalAction(GLOBAL_ACTION_HOME)){navigationStarted();windows.explicitNavigation(
            android.os.SystemClock.uptimeMillis());foreground="";
        foregroundClass="";foregroundEssential=false;hide();}}
    /**
     * Adds a full-width, centered text view with 12 dp vertical padding and returns it so its text
     * can be updated later.
     */
    private TextView text(LinearLayout p,String s,int sp,int c){TextView t=new TextView(this);t.setText(s);t.setTextSize(sp);t.setTextColor(c);t.setGravity(Gravity.CENTER);t.setPadding(0,dp(12),0,dp(12));p.addView(t,new LinearLayout.LayoutParams(-1,-2));return t;}
    private void button(LinearLayout p,String s,Runnable a){Button b=new Button(this);b.setText(s);b.setAllCaps(false);b.setMinHeight(dp(52));b.setOnClickListener(v->{
        // Act only on clicks from the currently installed shield.
        TouchShieldLayout current = overlay;
        // A click acts only if the shield is the installed one, permits clicks, and this panel is
        // still attached in that same window.
        if (current != null && cover.owns(current) && current.permitsClick()
                && p.getParent() != null && p.getRootView() == current.getRootView()) a.run(); });p.addView(b,new LinearLayout.LayoutParams(-1,-2));}
    /**
     * Uses the same protection and app-blocked texts as show, chosen by guard and the English
     * setting.
     */
    private void updateMessage(){boolean en=MelsalixApp.repo(this).p.getBoolean("english",false);overlayMessage.setText(guard?(en?"Session protection is active. Manage the session in Melsalix.":"محافظ سشن فعال است. برای مدیریت یا خروج ضروری به بی‌فونو برگرد."):(en?"This app can wait. Calls and messages remain available.":"این برنامه می‌تواند منتظر بماند. تماس و پیامک در دسترس‌اند."));}
    /**
     * Cancels settle and resets the gate; when the cover is cleared the views are dropped, and
     * otherwise the fallback below runs.
     */
    private void hide(){
        h.removeCallbacks(settle);
        visibility.reset();
        if (cover.clear()) {
            overlay = null; timer = null; overlayTitle = null; overlayMessage = null;
            return;
        }
        // When removal failed, the shield is made invisible and untouchable as far as the window
        // manager allows.
        if(overlay!=null){
            overlay.setVisibility(View.GONE);
            try{
                WindowManager.LayoutParams lp=(WindowManager.LayoutParams)overlay.getLayoutParams();
                lp.flags|=WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE|WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                ((WindowManager)getSystemService(WINDOW_SERVICE)).updateViewLayout(overlay,lp);
            }catch(RuntimeException ignored){}
        }
        // The shield could not be removed: stop, report lost protection and disable the service.
        stopping = true;
        h.removeCallbacksAndMessages(null);
        if (instance == this) instance = null;
        MelsalixApp.repo(this).protectionLost();
        disableSelf();
    }
    /**
     * An interruption is handled as a full, session-advancing check.
     */
    @Override public void onInterrupt(){check();}
    /**
     * Shared by unbind and destroy; stopping is set first so no loop reschedules, and lost
     * protection is reported only by a call that still finds this instance published.
     */
    private void disconnected() {
        stopping = true;
        focusIndex.clear();
        h.removeCallbacksAndMessages(null);
        hide();
        if (instance == this) { instance = null; MelsalixApp.repo(this).protectionLost(); }
    }
    @Override public boolean onUnbind(Intent intent){ disconnected(); return super.onUnbind(intent); }
    /**
     * Also unregisters the screen receiver, ignoring the error if it was never registered.
     */
    @Override public void onDestroy(){disconnected();try{unregisterReceiver(screenReceiver);}catch(IllegalArgumentException ignored){}super.onDestroy();}}
