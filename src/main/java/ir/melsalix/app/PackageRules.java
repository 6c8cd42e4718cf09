/*
 * Holds fixed package-name sets that monitoring code queries by exact string match: guarded
 * packages, a narrower permission-related subset, and system packages treated as essential. No
 * query normalizes its input, so a name that differs in case or suffix misses.
 */
package ir.melsalix.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/** Centralized package safety rules used by monitoring paths. */
public final class PackageRules {

    /**
     * Covers settings, app stores, package installers, permission controllers and several vendors'
     * security, battery and system managers. guarded is true only for these exact entries.
     */
    private static final Set<String> GUARDS = new HashSet<>(Arrays.asList(
            "com.android.settings",
            "com.android.vending",
            "com.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.miui.packageinstaller",
            "com.coloros.packageinstaller",
            "com.oplus.packageinstaller",
            "com.vivo.packageinstaller",
            "com.huawei.appmarket",
            "com.honor.appmarket",
            "com.google.android.packageinstaller",
            "com.android.permissioncontroller",
            "com.google.android.permissioncontroller",
            "com.miui.securitycenter",
            "com.samsung.android.lool",
            "com.samsung.android.sm",
            "com.samsung.android.sm_cn",
            "com.coloros.safecenter",
            "com.oplus.safecenter",
            "com.oplus.battery",
            "com.vivo.permissionmanager",
            "com.iqoo.secure",
            "com.huawei.systemmanager",
            "com.honor.systemmanager",
            "com.asus.mobilemanager"
    ));

    /**
     * Phone, in-call, emergency, safety and system UI packages, queried by essentialSystem.
     */
    private static final Set<String> SYSTEM_ESSENTIALS = new HashSet<>(Arrays.asList(
            "com.android.systemui",
            "com.android.emergency",
            "com.google.android.apps.safetyhub",
            "com.android.incallui",
            "com.samsung.android.incallui",
            "com.android.phone"
    ));

    private static final String SETTINGS = "com.android.settings";
    private static final String PACKAGE_INSTALLER = "com.android.packageinstaller";
    private static final String GOOGLE_PACKAGE_INSTALLER = "com.google.android.packageinstaller";
    private static final String PERMISSION_CONTROLLER = "com.android.permissioncontroller";
    private static final String GOOGLE_PERMISSION_CONTROLLER =
            "com.google.android.permissioncontroller";

    public static boolean guarded(String packageName) {
        return GUARDS.contains(packageName);
    }

    /**
     * Every name accepted here is also in GUARDS, so permissionUi being true implies guarded is
     * true. It calls equals on the argument, so a null name throws NullPointerException. guarded
     * and essentialSystem instead return false for null, as HashSet.contains(null) does.
     */
    public static boolean permissionUi(String packageName) {
        return packageName.equals(SETTINGS)
                || packageName.equals(PACKAGE_INSTALLER)
                || packageName.equals(GOOGLE_PACKAGE_INSTALLER)
                || packageName.equals(PERMISSION_CONTROLLER)
                || packageName.equals(GOOGLE_PERMISSION_CONTROLLER);
    }

    public static boolean essentialSystem(String packageName) {
        return SYSTEM_ESSENTIALS.contains(packageName);
    }

    private PackageRules() {}
}
