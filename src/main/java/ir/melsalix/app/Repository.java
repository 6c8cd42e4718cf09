/*
 * Keeps detox sessions and schedule groups in shared preferences and rebuilds them into the engine
 * and schedule book at construction. It detects reboots by comparing the stored global boot count
 * and lets the engine recover before anything else runs. It also sorts packages and activities
 * into settings, essential, removal and admin-grant targets for the guard checks. Methods that
 * change state call tick first, change the engine or schedule book, save with a synchronous
 * commit, and then rebuild the single wake-up alarm. Creating sessions or schedule groups first
 * requires the accessibility service, device admin, window tracking and, for schedules, exact
 * alarms.
 */
package ir.melsalix.app;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.telecom.TelecomManager;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the app's persisted state in the "melsalix_native_v2" preferences and owns the engine and
 * schedule book. Methods that change sessions are synchronized on this object, so tick, save and
 * alarm scheduling never interleave.
 */
public final class Repository {
    /**
     * Context used for every package manager query, system service lookup and the preferences
     * file.
     */
    final Context c;
    public final SharedPreferences p;
    public final DetoxEngine engine = new DetoxEngine();
    public final EssentialSettings essentialSettings = new EssentialSettings();
    public final ScheduleBook schedules = new ScheduleBook(engine);
    /**
     * Packages of system settings activities; only ever added to, by refreshEssentialTargets and
     * essentialIntent, and passed to essentialSettings.enter as the trust flag.
     */
    private final Set<String> trustedSettings = new HashSet<>();
    /**
     * Packages that resolve the five general settings actions at construction; they count as both
     * guarded and essential.
     */
    private final Set<String> settingsPackages = new HashSet<>();
    /**
     * Entries are "package/activity" strings for activities that answer delete or uninstall
     * intents aimed at this app, with this app's own activities left out.
     */
    private final Set<String> removalComponents = new HashSet<>();
    private final Set<String> removalPackages = new HashSet<>();
    /**
     * Holds at most one "package/activity" entry, the activity that resolves
     * ACTION_ADD_DEVICE_ADMIN.
     */
    private final Set<String> adminGrantComponents = new HashSet<>();
    /**
     * Elapsed-realtime end of the admin-grant window; 0 or any past value means the window is
     * closed.
     */
    private long adminGrantUntil;
    /**
     * Elapsed time of the last successful save, used by tick to limit saves to one every five
     * seconds while a session is active.
     */
    private long lastSavedElapsed;

    /**
     * Sessions are read before recover runs, so the engine recovers the archived sessions and not
     * an empty list.
     */
    Repository(Context context) {
        this.c = context;
        p = context.getSharedPreferences("melsalix_native_v2", Context.MODE_PRIVATE);
        read();
        try {
            // If decoding throws, putAll never runs, so the book stays empty and the raw archive
            // is copied to scheduleGroupsRecovery.
            schedules.groups.putAll(ScheduleCodec.decode(p.getString("scheduleGroups", "")));
        } catch (Exception invalidArchive) {
            p.edit().putString("scheduleGroupsRecovery",
                    p.getString("scheduleGroups", "")).commit();
        }
        long elapsed = SystemClock.elapsedRealtime();
        // Falls back to -1 when the global boot count cannot be read.
        int bootCount = Settings.Global.getInt(context.getContentResolver(),
                Settings.Global.BOOT_COUNT, -1);
        // On first launch nothing is stored, so the default equals the current count and rebooted
        // is false; with -1 on both sides it also stays false.
        boolean rebooted = p.getInt("bootCount", bootCount) != bootCount;
        // recover returns true when it changed sessions, and only then is the result saved.
        if (engine.recover(System.currentTimeMillis(), elapsed, rebooted)) save();
        // Committed synchronously so the next construction compares against this boot's count.
        p.edit().putInt("bootCount", bootCount).commit();
        // The trial start is written once, on the first construction that finds no value.
        if (!p.contains("trialStart")) p.edit()
                .putLong("trialStart", System.currentTimeMillis()).apply();
        for (String action : new String[]{Settings.ACTION_SETTINGS,
                Settings.ACTION_APPLICATION_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                Settings.ACTION_SECURITY_SETTINGS,
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS}) {
            // Actions that resolve to no activity are skipped, so settingsPackages may hold fewer
            // than five packages.
            ResolveInfo route = context.getPackageManager().resolveActivity(new Intent(action),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (route != null) settingsPackages.add(route.activityInfo.packageName);
        }
        refreshRemovalTargets();
        refreshEssentialTargets();
    }

    /**
     * Clears and rebuilds both removal sets and the admin-grant set from current package manager
     * answers.
     */
    public void refreshRemovalTargets() {
        PackageManager packages = c.getPackageManager();
        removalComponents.clear(); removalPackages.clear();
        ResolveInfo home = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        // An empty string when no home activity resolves, so the launcher check below never
        // matches.
        String homePackage = home == null ? "" : home.activityInfo.packageName;
        for (String action : new String[]{Intent.ACTION_DELETE, Intent.ACTION_UNINSTALL_PACKAGE}) {
            // The probe names this app's own package, so it finds the screens that would uninstall
            // this app.
            Intent probe = new Intent(action, Uri.parse("package:" + c.getPackageName()));
            for (ResolveInfo route : packages.queryIntentActivities(probe,
                    PackageManager.MATCH_DEFAULT_ONLY)) {
                String pkg = route.activityInfo.packageName;
                String act = route.activityInfo.name;
                // This app's own activities are never treated as removal routes.
                if (pkg.equals(c.getPackageName())) continue;
                removalComponents.add(pkg + "/" + act);
                // The launcher, essential system packages and the framework are not removal packages.
                if (!pkg.equals(homePackage) && !PackageRules.essentialSystem(pkg)
                        && !pkg.equals("android")) removalPackages.add(pkg);
            }
        }
        adminGrantComponents.clear();
        ResolveInfo admin = packages.resolveActivity(new Intent(
                android.app.admin.DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN),
                PackageManager.MATCH_DEFAULT_ONLY);
        // The admin-add activity is stored as "package/class" so protectsRemoval can match it
        // against a window's pair.
        if (admin != null) adminGrantComponents.add(admin.activityInfo.packageName
                + "/" + admin.activityInfo.name);
    }

    /**
     * Closes the grant window once admin is active, then classifies the window: an admin route is
     * the resolved admin-add component or any class ending in ".DeviceAdminAdd", and a structural
     * target is a guarded or removal package unless the window is an app-lock authentication
     * screen. RemovalGuard.protects makes the final decision from these flags, the active session,
     * whether the 60-second grant window is still open and the settingsGuard argument.
     */
    public boolean protectsRemoval(String packageName, String className, boolean settingsGuard) {
        boolean admin = adminGranted();
        if (admin) adminGrantUntil = 0;
        boolean adminRoute = adminGrantComponents.contains(packageName + "/" + className)
                || className.endsWith(".DeviceAdminAdd");
        boolean structuralTarget = (guarded(packageName) || removalPackages.contains(packageName))
                && !appLockAuthentication(packageName, className);
        return RemovalGuard.protects(active(), className, structuralTarget,
                removalComponents.contains(packageName + "/" + className), adminRoute, admin,
                SystemClock.elapsedRealtime() < adminGrantUntil, settingsGuard);
    }

    /**
     * True only for one fixed package name, and only when it is installed as a system or updated
     * system app; a missing package or a refused lookup gives false.
     */
    public boolean trustedAppLockPackage(String packageName) {
        if (!"com.miui.securitycenter".equals(packageName)) return false;
        try {
            return (c.getPackageManager().getApplicationInfo(packageName, 0).flags
                    & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                    | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException | SecurityException missing) { return false; }
    }

    /**
     * Passes the trust result for the package on to OemAppLock.authentication.
     */
    public boolean appLockAuthentication(String packageName, String className) {
        return OemAppLock.authentication(packageName, className,
                trustedAppLockPackage(packageName));
    }

    /**
     * A null route gives false; otherwise the resolving app must carry the system or
     * updated-system flag.
     */
    private boolean systemActivity(ResolveInfo route) {
        return route != null && (route.activityInfo.applicationInfo.flags
                & (android.content.pm.ApplicationInfo.FLAG_SYSTEM |
                android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    /**
     * Adds to trustedSettings without clearing it, so packages trusted earlier stay trusted.
     */
    public void refreshEssentialTargets() {
        for (String packageName : settingsPackages) {
            try {
                if ((c.getPackageManager().getApplicationInfo(packageName, 0).flags
                        & (android.content.pm.ApplicationInfo.FLAG_SYSTEM |
                        android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0) {
                    trustedSettings.add(packageName);
                }
            } catch (PackageManager.NameNotFoundException ignored) {}
        }
        // Each quick-settings screen that resolves to a system activity is trusted and registered
        // with essentialSettings, including its target activity when it is an alias.
        String[] quickActions = {Settings.ACTION_WIFI_SETTINGS,
                Settings.ACTION_BLUETOOTH_SETTINGS, Settings.ACTION_AIRPLANE_MODE_SETTINGS,
                Settings.ACTION_WIRELESS_SETTINGS, Settings.ACTION_SOUND_SETTINGS,
                Settings.ACTION_DISPLAY_SETTINGS};
        for (String action : quickActions) {
            ResolveInfo route = c.getPackageManager().resolveActivity(new Intent(action),
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (systemActivity(route)) {
                    trustedSettings.add(route.activityInfo.packageName);
                    essentialSettings.register(route.activityInfo.packageName,
                            route.activityInfo.name, route.activityInfo.targetActivity);
            }
        }
    }

    public boolean essentialWindow(String packageName, String className) {
        return essentialSettings.enter(packageName, className, trustedSettings.contains(packageName));
    }

    /**
     * Returns an explicit intent only for the three panel actions on API 29 and later or the six
     * quick-settings actions, and only when they resolve to a system activity; every other case
     * returns null.
     */
    public Intent essentialIntent(String action) {
        boolean panelAction = Build.VERSION.SDK_INT >= 29
                && (action.equals(Settings.Panel.ACTION_WIFI)
                || action.equals(Settings.Panel.ACTION_INTERNET_CONNECTIVITY)
                || action.equals(Settings.Panel.ACTION_VOLUME));
        boolean quickAction = action.equals(Settings.ACTION_WIFI_SETTINGS)
                || action.equals(Settings.ACTION_BLUETOOTH_SETTINGS)
                || action.equals(Settings.ACTION_AIRPLANE_MODE_SETTINGS)
                || action.equals(Settings.ACTION_WIRELESS_SETTINGS)
                || action.equals(Settings.ACTION_SOUND_SETTINGS)
                || action.equals(Settings.ACTION_DISPLAY_SETTINGS);
        if (!panelAction && !quickAction) return null;
        ResolveInfo route = c.getPackageManager().resolveActivity(new Intent(action),
                PackageManager.MATCH_DEFAULT_ONLY);
        if (!systemActivity(route)) return null;
        String packageName = route.activityInfo.packageName;
        String className = route.activityInfo.name;
        String target = route.activityInfo.targetActivity;
        // The package is trusted before the panel or screen checks, so it stays trusted even when
        // null is returned below.
        trustedSettings.add(packageName);
        boolean consumed;
        if (panelAction) {
            // A panel is accepted only when the resolved class, and its target when one is set,
            // are panel hosts known to EssentialSettings.
            consumed = EssentialSettings.panelHost(className)
                    && (target == null || target.isEmpty() || EssentialSettings.panelHost(target));
            if (!consumed) return null;
            essentialSettings.requestPanel(packageName, className, target);
        } else {
            consumed = essentialSettings.requestScreen(packageName, className, target)
                    || active() == null;
            if (!consumed) return null;
        }
        // The explicit component makes the resolved system activity open rather than letting
        // another app answer the action.
        return new Intent(action).setComponent(new ComponentName(packageName, className));
    }

    /**
     * Opens a 60-second window, for example from 100,000 to 160,000 ms elapsed, but only while
     * admin is not yet active.
     */
    public void beginAdminGrant() {
        if (!adminGranted()) {
            adminGrantUntil = SystemClock.elapsedRealtime() + 60_000L;
        }
    }
    public void endAdminGrant() { adminGrantUntil = 0; }

    /**
     * Writes the last guarded route only when it differs from the stored one, which avoids
     * repeated preference writes for the same window.
     */
    public void recordGuard(String packageName, String className) {
        String route = packageName + "/" + className;
        if (!route.equals(p.getString("lastGuardRoute", "")))
            p.edit().putString("lastGuardRoute", route).apply();
    }

    /**
     * Required keys use get methods and throw when absent, while optional keys have defaults. On
     * any exception the remaining items are skipped, sessions already added stay in the engine,
     * and the raw archive is copied to sessionRecovery.
     */
    private void read() {
        try {
            JSONArray array = new JSONArray(p.getString("sessions", "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                DetoxEngine.Session session = new DetoxEngine.Session();
                session.id = item.getString("id");
                session.title = item.optString("title", "تمرکز من");
                session.startWall = item.getLong("start");
                session.endWall = item.getLong("end");
                session.minutes = item.getInt("minutes");
                session.breakMinutes = item.getInt("breakMinutes");
                session.penaltyToman = item.getLong("penalty");
                session.breaksUsed = item.optInt("breaks");
                session.breakUntilElapsed = item.optLong("breakUntil");
                session.activatedElapsed = item.optLong("activated");
                session.deadlineElapsed = item.optLong("deadline");
                session.status = DetoxEngine.Status.valueOf(item.getString("status"));
                // A missing checkpoint falls back to the activation time, and checkpointValid
                // records that it was absent so save leaves it absent again.
                session.checkpointElapsed = item.optLong("checkpoint",
                        session.activatedElapsed);
                session.checkpointValid = item.has("checkpoint");
                session.plannedStartElapsed = item.optLong("plannedStartElapsed");
                session.plannedAnchorValid = item.has("plannedStartElapsed");
                session.protectionLost = item.optBoolean("protectionLost");
                session.recoveries = item.optInt("recoveries");
                session.recoveryReason = item.optString("recoveryReason");
                session.cycles = item.optInt("cycles");
                session.guardSettings = item.optBoolean("guardSettings", true);
                // Without a stored total, break time is estimated: 3 breaks of 2 minutes give 3 ×
                // 2 × 60,000 = 360,000 ms.
                session.breakTotalMillis = item.optLong("breakTotal",
                        session.breaksUsed * session.breakMinutes * 60_000L);
                // Without a stored value, a completed 50-minute session with 360,000 ms of breaks
                // gets 3,000,000 − 360,000 = 2,640,000 ms focused, clamped at zero; other sessions
                // get zero.
                session.focusedMillis = item.optLong("focused",
                        session.status == DetoxEngine.Status.COMPLETED
                        ? Math.max(0L, session.minutes * 60_000L - session.breakTotalMillis)
                        : 0L);
                JSONArray apps = item.getJSONArray("apps");
                for (int a = 0; a < apps.length(); a++) session.apps.add(apps.getString(a));
                engine.sessions.add(session);
            }
        } catch (Exception invalidArchive) {
            p.edit().putString("sessionRecovery", p.getString("sessions", "[]")).apply();
        }
    }

    /**
     * A session whose JSON building throws is left out of the array. Sessions and schedule groups
     * are written in one commit; a failed commit throws IllegalStateException and leaves
     * lastSavedElapsed unchanged.
     */
    synchronized void save() {
        JSONArray array = new JSONArray();
        for (DetoxEngine.Session session : engine.sessions) try {
            array.put(new JSONObject().put("id", session.id).put("title", session.title)
                    .put("start", session.startWall).put("end", session.endWall)
                    .put("minutes", session.minutes)
                    .put("breakMinutes", session.breakMinutes)
                    .put("penalty", session.penaltyToman).put("breaks", session.breaksUsed)
                    .put("breakUntil", session.breakUntilElapsed)
                    .put("activated", session.activatedElapsed)
                    .put("deadline", session.deadlineElapsed)
                    .put("status", session.status.name())
                    .put("apps", new JSONArray(session.apps))
                    .put("cycles", session.cycles)
                    .put("guardSettings", session.guardSettings)
                    .put("breakTotal", session.breakTotalMillis)
                    .put("focused", session.focusedMillis)
                    .putOpt("checkpoint", session.checkpointValid ? session.checkpointElapsed : null)
                    .putOpt("plannedStartElapsed", session.plannedAnchorValid ? session.plannedStartElapsed : null)
                    .put("protectionLost", session.protectionLost)
                    .put("recoveries", session.recoveries)
                    .put("recoveryReason", session.recoveryReason));
        } catch (JSONException ignored) {}
        boolean committed = p.edit().putString("sessions", array.toString())
                .putString("scheduleGroups", ScheduleCodec.encode(schedules.groups.values()))
                .commit();
        if (!committed) throw new IllegalStateException(
                "ذخیره جلسه ناموفق بود؛ فضای خالی گوشی را بررسی کن.");
        lastSavedElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Returns a new list holding the same Session objects, so callers can iterate it while the
     * engine list changes.
     */
    public synchronized List<DetoxEngine.Session> sessions() {
        return new ArrayList<>(engine.sessions);
    }

    /**
     * Returns the first ACTIVE session in list order, or null when none is active.
     */
    public synchronized DetoxEngine.Session active() {
        for (DetoxEngine.Session session : engine.sessions)
            if (session.status == DetoxEngine.Status.ACTIVE) return session;
        return null;
    }

    public synchronized void tick() {
        long elapsed = SystemClock.elapsedRealtime();
        // The lifeline counts as verified only when every permission is granted and the service
        // instance exists.
        boolean lifelineVerified = ready() && FocusService.instance != null;
        boolean transition = engine.tick(System.currentTimeMillis(), elapsed, lifelineVerified);
        // Saves on any transition, or while a session is active once five seconds have passed:
        // with the last save at 10,000 ms, a tick at 14,999 ms skips saving and one at 15,000 ms
        // saves. A clock reading earlier than the last save also triggers a save.
        if (transition || active() != null && (elapsed - lastSavedElapsed >= 5_000L
                || elapsed < lastSavedElapsed)) save();
        // The alarm is rebuilt only after a transition, since ordinary ticks do not move any
        // start, deadline or break end.
        if (transition) {
            scheduleAlarm();
        }
    }

    /**
     * Returns a copy because the set from getStringSet must not be changed by callers.
     */
    public Set<String> selected() { return new HashSet<>(
            p.getStringSet("selected", Collections.emptySet())); }
    public void select(Set<String> packages) { p.edit().putStringSet("selected",
            new HashSet<>(packages)).apply(); }

    /**
     * Ticks first so the engine state is current, then requires the service to be connected and
     * admin to be active, throwing IllegalArgumentException otherwise.
     */
    public synchronized void create(String title, int minutes, long startWall, int cycles) {
        tick();
        if (FocusService.instance == null) throw new IllegalArgumentException(
                "سرویس محدودسازی هنوز متصل نیست.");
        if (!adminGranted()) throw new IllegalArgumentException(
                "ابتدا محافظ حذف را فعال کن.");
        Set<String> blocked = selected();
        // Essential packages are never blocked, even when they were selected. Break minutes
        // default to 2 and the penalty to 80,000.
        blocked.removeIf(this::essential);
        DetoxEngine.Session created = engine.create(title, blocked, minutes,
                p.getInt("breakMinutes", 2), p.getLong("penalty", 80_000L), startWall,
                System.currentTimeMillis(), SystemClock.elapsedRealtime(), ready());
        // Cycles and guardSettings are set after engine.create and before save, so the first
        // stored copy already carries them.
        created.cycles = cycles;
        created.guardSettings = true;
        save();
        scheduleAlarm();
    }

    /**
     * Shared check for schedule changes: ticks, then requires full readiness, a connected service
     * and exact-alarm access, throwing IllegalArgumentException for each missing one.
     */
    private void scheduleReady() {
        tick();
        if (!ready() || FocusService.instance == null) throw new IllegalArgumentException(
                "ابتدا دسترسی‌های محافظ را فعال کن.");
        if (!exactGranted()) throw new IllegalArgumentException(
                "ابتدا دسترسی زمان‌بندی دقیق را فعال کن.");
    }

    public synchronized ScheduleBook.Group createGroup(ScheduleBook.Group group) {
        scheduleReady();
        // Works on a copy so the caller's group keeps its essential apps while the stored group
        // drops them.
        ScheduleBook.Group safe = group.copy();
        safe.apps.removeIf(this::essential);
        ScheduleBook.Group created = schedules.create(safe, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), true, this::save);
        scheduleAlarm();
        return created;
    }

    /**
     * Returns the value schedules.addTime reports, after the same readiness checks as group
     * creation.
     */
    public synchronized int addGroupTime(String groupId, int minutes) {
        scheduleReady();
        int added = schedules.addTime(groupId, minutes, System.currentTimeMillis(),
                SystemClock.elapsedRealtime(), true, this::save);
        scheduleAlarm();
        return added;
    }

    /**
     * Cancelling needs no readiness check, so a group can be cancelled after permissions were
     * revoked.
     */
    public synchronized void cancelGroup(String id) {
        tick();
        schedules.cancel(id, this::save);
        scheduleAlarm();
    }

    /**
     * Pause and end share one order: tick, change the engine, save, then rebuild the alarm.
     */
    public synchronized void pause(String id) {
        tick(); engine.pause(id, SystemClock.elapsedRealtime()); save(); scheduleAlarm();
    }
    public synchronized void end(String id) {
        tick(); engine.end(id, SystemClock.elapsedRealtime()); save(); scheduleAlarm();
        // After ending, the service is asked to check again when it is connected.
        if (FocusService.instance != null) FocusService.instance.check();
    }

    /**
     * Forces a tick that reports the lifeline as unverified whatever the permissions are, then
     * saves and rebuilds the alarm unconditionally.
     */
    public synchronized void protectionLost() {
        engine.tick(System.currentTimeMillis(), SystemClock.elapsedRealtime(), false);
        save();
        scheduleAlarm();
    }

    /**
     * True when the enabled accessibility services include this package's FocusService class.
     */
    public boolean permissionGranted() {
        AccessibilityManager manager = (AccessibilityManager) c
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo service : manager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (service.getResolveInfo().serviceInfo.packageName.equals(c.getPackageName())
                    && service.getResolveInfo().serviceInfo.name.equals(
                    FocusService.class.getName())) return true;
        }
        return false;
    }

    public ComponentName admin() {
        return new ComponentName(c, MelsalixAdminReceiver.class);
    }
    public boolean adminGranted() {
        return ((DevicePolicyManager) c.getSystemService(Context.DEVICE_POLICY_SERVICE))
                .isAdminActive(admin());
    }
    /**
     * Returns on the first entry for this app's FocusService, which must have both the
     * window-content capability and the interactive-windows flag.
     */
    public boolean windowTrackingGranted() {
        AccessibilityManager manager = (AccessibilityManager) c
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        for (AccessibilityServiceInfo info : manager
                .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
            if (!info.getResolveInfo().serviceInfo.packageName.equals(c.getPackageName()))
                continue;
            if (!info.getResolveInfo().serviceInfo.name.equals(FocusService.class.getName()))
                continue;
            return (info.getCapabilities()
                    & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT) != 0
                    && (info.flags & AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS) != 0;
        }
        return false;
    }
    /**
     * All three checks must pass; admin alone is not enough.
     */
    public boolean ready() { return permissionGranted() && adminGranted()
            && windowTrackingGranted(); }
    public Intent requestAdmin() {
        return new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin())
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                        "\u0645\u062d\u0627\u0641\u0638 \u062f\u0627\u0648\u0637\u0644\u0628\u0627\u0646\u0647\u0654 \u0633\u0634\u0646\u061b \u0628\u062f\u0648\u0646 \u067e\u0627\u06a9\u200c\u06a9\u0631\u062f\u0646 \u062f\u0627\u062f\u0647 \u06cc\u0627 \u062a\u063a\u06cc\u06cc\u0631 \u0631\u0645\u0632 \u06af\u0648\u0634\u06cc.");
    }

    /**
     * A package is guarded if PackageRules says so or it resolved one of the general settings
     * actions.
     */
    public boolean guarded(String packageName) {
        return PackageRules.guarded(packageName) || settingsPackages.contains(packageName);
    }
    /**
     * Checks cheap rules first, then the default dialer, the current home app and the default SMS
     * app, which are looked up again on each call. A null default SMS package never equals the
     * name, so the result is false.
     */
    public boolean essential(String packageName) {
        if (packageName.equals(c.getPackageName())
                || settingsPackages.contains(packageName)
                || PackageRules.permissionUi(packageName)
                || PackageRules.essentialSystem(packageName)) return true;
        TelecomManager telecom = (TelecomManager) c.getSystemService(Context.TELECOM_SERVICE);
        if (telecom != null && packageName.equals(telecom.getDefaultDialerPackage())) return true;
        ResolveInfo home = c.getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        if (home != null && packageName.equals(home.activityInfo.packageName)) return true;
        String defaultSms = Telephony.Sms.getDefaultSmsPackage(c);
        return packageName.equals(defaultSms);
    }

    /**
     * Keeps the first launcher activity of each non-essential package and sorts by label; the
     * label is loaded again on each comparison.
     */
    public List<ResolveInfo> apps() {
        List<ResolveInfo> result = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (ResolveInfo app : c.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            String packageName = app.activityInfo.packageName;
            if (!essential(packageName) && seen.add(packageName)) result.add(app);
        }
        result.sort(Comparator.comparing(app -> app.loadLabel(c.getPackageManager()).toString()));
        return result;
    }

    /**
     * Below API 31 exact alarms need no permission, so this is always true there.
     */
    public boolean exactGranted() {
        return Build.VERSION.SDK_INT < 31 || ((AlarmManager) c.getSystemService(
                Context.ALARM_SERVICE)).canScheduleExactAlarms();
    }

    /**
     * Uses one PendingIntent with request code 44 and cancels it first, so at most one alarm is
     * pending. The next time is the earliest future planned start, deadline of an active session
     * without lost protection, or future break end.
     */
    public synchronized void scheduleAlarm() {
        AlarmManager alarms = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = PendingIntent.getBroadcast(c, 44,
                new Intent(c, ScheduleReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarms.cancel(alarm);
        long next = Long.MAX_VALUE;
        long now = SystemClock.elapsedRealtime();
        for (DetoxEngine.Session session : engine.sessions) {
            if (session.status == DetoxEngine.Status.PLANNED && session.plannedStartElapsed > now)
                next = Math.min(next, session.plannedStartElapsed);
            if (session.status == DetoxEngine.Status.ACTIVE && !session.protectionLost) {
                next = Math.min(next, session.deadlineElapsed);
                if (session.breakUntilElapsed > now)
                    next = Math.min(next, session.breakUntilElapsed);
            }
        }
        // With nothing to wait for, the alarm stays cancelled.
        if (next == Long.MAX_VALUE) return;
        // A past time is pushed forward: a deadline at now − 2,000 ms gives now + 500 ms.
        long target = Math.max(next, now + 500L);
        try {
            if (exactGranted()) alarms.setExactAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, target, alarm);
            else alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, target, alarm);
        } catch (SecurityException notGranted) {
            alarms.setAndAllowWhileIdle(
                    AlarmManager.ELAPSED_REALTIME_WAKEUP, target, alarm);
        }
    }

    /**
     * A missing or unreadable task list is returned as an empty array.
     */
    public JSONArray tasks() {
        try { return new JSONArray(p.getString("plannerTasks", "[]")); }
        catch (Exception invalidArchive) { return new JSONArray(); }
    }
    /**
     * Committed synchronously, so the list is on disk when this returns.
     */
    public void tasks(JSONArray items) {
        p.edit().putString("plannerTasks", items.toString()).commit();
    }
}
