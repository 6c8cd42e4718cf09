package ir.melsalix.app;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.accessibilityservice.IAccessibilityServiceConnection;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityInteractionClient;
import android.view.accessibility.AccessibilityManager;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Does the host's part (what Android does on a phone) and finds and taps views for the job tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  MelsalixApp app;
  ActivityController<MainActivity> shown;

  /** The tests read the app in English. */
  @Before public void host() {
    app = (MelsalixApp) RuntimeEnvironment.getApplication();
    repo().p.edit().putBoolean("english", true).commit();
  }
  @After public void disconnect() { FocusService.instance = null; }

  Repository repo() { return MelsalixApp.repo(app); }

  /** Starts the launcher activity the way the launcher does. */
  MainActivity launch(boolean onboarded) {
    repo().p.edit().putBoolean("onboardingV1", onboarded).commit();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    shown = Robolectric.buildActivity(MainActivity.class, launch).setup();
    idle();
    return shown.get();
  }

  /** The host kills the app's process (service and activity with it) and starts it again. */
  void restartProcess(FocusService service) {
    FocusService.instance = null;
    if (service != null) service.onDestroy();
    if (shown != null) shown.pause().stop().destroy();
    app.onCreate();
  }

  static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
  static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

  /** The shown views of a type, in layout order. */
  static <T extends View> List<T> all(View root, Class<T> type) {
    List<T> out = new ArrayList<>(); collect(root, type, out); return out;
  }
  private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
    if (!v.isShown()) return;
    if (type.isInstance(v)) out.add(type.cast(v));
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), type, out);
  }
  /** The shown text view with exactly this text, else the first that starts with it, or null. */
  static TextView find(View root, String text) {
    List<TextView> all = all(root, TextView.class);
    for (TextView t : all) if (t.getText().toString().equals(text)) return t;
    for (TextView t : all) if (t.getText().toString().startsWith(text)) return t;
    return null;
  }
  static boolean shows(View root, String text) {
    for (TextView t : all(root, TextView.class)) if (t.getText().toString().contains(text)) return true;
    return false;
  }
  static View screen(Activity a) { return a.getWindow().getDecorView(); }
  static void tap(View root, String text) {
    TextView v = find(root, text); assertNotNull(text, v);
    // A switch's or box's label row takes the tap for it.
    View target = v;
    while (!target.isClickable() && target.getParent() instanceof View) target = (View) target.getParent();
    target.performClick(); idle();
  }
  /** The Back key, as the system delivers it. */
  static void back(Activity a) {
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)); idle();
  }
  static Dialog dialog() { return ShadowDialog.getLatestDialog(); }
  static View dialogView() { return dialog().getWindow().getDecorView(); }
  static void press(int button) { ((AlertDialog) dialog()).getButton(button).performClick(); idle(); }

  /** The host enables the accessibility service with the info parsed from the manifest and connects it. */
  FocusService connect() throws Exception {
    Intent bind = new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName());
    ResolveInfo entry = app.getPackageManager().queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
    AccessibilityServiceInfo info = new AccessibilityServiceInfo(entry, app);
    shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabledAccessibilityServiceList(List.of(info));
    FocusService service = Robolectric.setupService(FocusService.class);
    AccessibilityServiceInfo[] current = {info};
    ReflectionHelpers.setField(service, "mConnectionId", 41);
    AccessibilityInteractionClient.addConnection(41, new IAccessibilityServiceConnection.Default() {
      @Override public AccessibilityServiceInfo getServiceInfo() { return current[0]; }
      @Override public void setServiceInfo(AccessibilityServiceInfo i) { current[0] = i; }
    }, false);
    service.onServiceConnected();
    return service;
  }
  void activateAdmin() { shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(repo().admin()); }
  FocusService grantAll() throws Exception {
    activateAdmin(); ShadowAlarmManager.setCanScheduleExactAlarms(true); return connect();
  }

  /** Starts an instant session over the given apps the way the Detox screen does. */
  DetoxEngine.Session startSession(int minutes, String... apps) {
    repo().select(Set.of(apps));
    repo().create("My focus", minutes, System.currentTimeMillis(), 0);
    return repo().active();
  }

  /** Installs a package; a system one carries FLAG_SYSTEM. */
  void install(String pkg, String label, boolean system) {
    PackageInfo info = new PackageInfo(); info.packageName = pkg;
    info.applicationInfo = new ApplicationInfo(); info.applicationInfo.packageName = pkg;
    info.applicationInfo.nonLocalizedLabel = label;
    if (system) info.applicationInfo.flags |= ApplicationInfo.FLAG_SYSTEM;
    shadowOf(app.getPackageManager()).installPackage(info);
  }
  /** Adds an activity that answers the given actions to an installed package. */
  void activity(String pkg, String name, String... actions) {
    IntentFilter filter = new IntentFilter(); filter.addCategory(Intent.CATEGORY_DEFAULT);
    for (String action : actions) filter.addAction(action);
    activity(pkg, name, filter);
  }
  private void activity(String pkg, String name, IntentFilter filter) {
    shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, name));
    shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, name), filter);
  }
  /** Installs an ordinary app with a launcher activity. */
  void launcherApp(String pkg, String label) {
    install(pkg, label, false);
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN); filter.addCategory(Intent.CATEGORY_LAUNCHER);
    activity(pkg, pkg + ".Main", filter);
  }

  /** Delivers a window event as the accessibility framework does. */
  static void deliver(FocusService service, int type, int window, String pkg, String cls, long time) {
    AccessibilityEvent e = AccessibilityEvent.obtain(type);
    e.setPackageName(pkg); e.setClassName(cls); e.setEventTime(time);
    e.setWindowId(window);
    service.onAccessibilityEvent(e); idle();
  }
}
