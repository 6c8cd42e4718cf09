/*
 * Decides which Settings windows may stay in the foreground during a session. Class names are
 * matched against a list of known screens, a keyword blocklist and keyword allowlists. Callers
 * register screen or panel targets before launching them; requestScreen and requestPanel also open
 * a five-second window in which a plain dialog from that package is accepted. enter is called for
 * each window change. Accepting a known screen records its package as safe, so later dialogs from
 * that package pass. Any rejection resets that state.
 */
package ir.melsalix.app;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class EssentialSettings {
    /**
     * Exact class names accepted without keyword checks, other than the sensitive check that enter
     * runs first.
     */
    private static final Set<String> SCREENS = new HashSet<>(Arrays.asList(
            "com.android.settings.Settings$WifiSettingsActivity",
            "com.android.settings.Settings$AdvancedWifiSettingsActivity",
            "com.android.settings.Settings$WifiDetailsSettingsActivity",
            "com.android.settings.Settings$BluetoothSettingsActivity",
            "com.android.settings.Settings$BluetoothDeviceDetailActivity",
            "com.android.settings.Settings$WirelessSettingsActivity",
            "com.android.settings.Settings$NetworkDashboardActivity",
            "com.android.settings.Settings$AirplaneModeSettingsActivity",
            "com.android.settings.Settings$SoundSettingsActivity",
            "com.android.settings.Settings$DisplaySettingsActivity",
            "com.android.settings.Settings$MobileNetworkActivity",
            "com.android.settings.network.telephony.MobileNetworkActivity",
            "com.android.settings.bluetooth.BluetoothPairingDialog"));
    /**
     * package/class pairs accepted by register; reset never clears this set, so they persist for
     * the object's life.
     */
    private final Set<String> resolved = new HashSet<>();
    /**
     * package/class pairs from the last requestPanel, cleared by every reset.
     */
    private final Set<String> panels = new HashSet<>();
    /**
     * Package of the last accepted screen, whose dialogs enter then allows.
     */
    private String safePackage = "";
    private String requestedPackage = "";
    /**
     * System.nanoTime instant after which a pending request no longer admits dialogs.
     */
    private long requestDeadline;

    /**
     * Case-insensitive substring match, so any class name containing a listed word, such as
     * "battery" in a power screen, is rejected; null becomes an empty name and passes.
     */
    public static boolean sensitive(String name) {
        String normalized = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String[] blocked = {"uninstall", "deletepackage", "deviceadmin", "removeadmin",
                "deactivateadmin", "accessibility", "permission", "installedapp",
                "applicationdetail", "appinfo", "manageapplication", "development",
                "developer", "battery", "powerusage", "security", "reset",
                "userdashboard"};
        for (String item : blocked) if (normalized.contains(item)) return true;
        return false;
    }

    /**
     * Accepts names that are not sensitive, do not end in a generic container suffix, and mention
     * a connectivity, sound or display keyword. "...Settings$WifiSettingsActivity" passes, while
     * "com.android.settings.Settings" fails on its suffix.
     */
    public static boolean dedicated(String name) {
        if (name == null || sensitive(name)) return false;
        String normalized = name.toLowerCase(Locale.ROOT);
        // Generic settings containers are never accepted, only dedicated subscreens.
        return !normalized.endsWith(".settings")
                && !normalized.endsWith(".subsettings")
                && !normalized.endsWith(".settingsactivity")
                && !normalized.endsWith(".settingshomepageactivity")
                && (normalized.contains("wifi")
                || normalized.contains("bluetooth") || normalized.contains("airplanemode")
                || normalized.contains("wireless") || normalized.contains("networkdashboard")
                || normalized.contains("mobilenetwork") || normalized.contains("soundsettings")
                || normalized.contains("displaysettings"));
    }

    /**
     * Both names must pass before either is stored, so a bad second name leaves nothing
     * registered; an empty or null second name is skipped.
     */
    public boolean register(String pkg, String first, String second) {
        if (!dedicated(first) || (second != null && !second.isEmpty() && !dedicated(second))) return false;
        resolved.add(pkg + "/" + first);
        if (second != null && !second.isEmpty()) resolved.add(pkg + "/" + second);
        return true;
    }

    /**
     * 5_000_000_000 ns gives five seconds for the launched screen's dialogs to appear.
     */
    public boolean requestScreen(String pkg, String first, String second) {
        if (!register(pkg, first, second)) return false;
        requestedPackage = pkg;
        requestDeadline = System.nanoTime() + 5_000_000_000L;
        return true;
    }

    /**
     * Resets first, so a new panel request drops the previous safe package and panels. If either
     * name is not a panel host, nothing is stored and no request window opens.
     */
    public void requestPanel(String pkg, String first, String second) {
        reset();
        if (!panelHost(first) || (second != null && !second.isEmpty() && !panelHost(second))) return;
        panels.add(pkg + "/" + first);
        if (second != null && !second.isEmpty()) panels.add(pkg + "/" + second);
        requestedPackage = pkg;
        requestDeadline = System.nanoTime() + 5_000_000_000L;
    }

    /**
     * Accepts by name suffix only, after the sensitive check.
     */
    public static boolean panelHost(String name) {
        if (name == null || sensitive(name)) return false;
        String normalized = name.toLowerCase(Locale.ROOT);
        return normalized.endsWith("panelactivity")
                || normalized.endsWith("paneldialog")
                || normalized.endsWith("wifidialogactivity")
                || normalized.endsWith("internetdialogactivity");
    }

    public void reset() { safePackage = ""; requestedPackage = ""; requestDeadline = 0; panels.clear(); }

    private static boolean dialog(String name) {
        return "android.app.Dialog".equals(name) || "android.app.AlertDialog".equals(name)
                || "androidx.appcompat.app.AlertDialog".equals(name)
                || "com.android.settings.wifi.WifiDialog".equals(name)
                || "com.android.settings.wifi.WifiDialogActivity".equals(name);
    }

    /**
     * Returns whether the window may stay. Checks run in order: sensitive or non-settings targets,
     * known or dedicated or registered screens, registered panels, dialogs within a pending
     * request window, then dialogs from the safe package.
     */
    public boolean enter(String pkg, String className, boolean settingsTarget) {
        String name = className == null ? "" : className;
        if (!settingsTarget || sensitive(name)) { reset(); return false; }
        if (SCREENS.contains(name) || dedicated(name) || resolved.contains(pkg + "/" + name)) {
            safePackage = pkg; requestedPackage = ""; return true;
        }
        if (panels.contains(pkg + "/" + name)) {
            // A registered panel host counts as a verified safe screen.
            safePackage = pkg; requestedPackage = ""; return true;
        }
        // The deadline uses nanoTime, so wall-clock changes do not stretch or shorten the window.
        if (pkg.equals(requestedPackage) && System.nanoTime() < requestDeadline && dialog(name)) {
            safePackage = pkg; requestedPackage = ""; return true;
        }
        // Dialogs are allowed only from the package of the last verified safe screen.
        if (pkg.equals(safePackage) && dialog(name)) return true;
        // Any unmatched window also clears the safe package, so later dialogs need a new verified
        // screen first.
        reset();
        return false;
    }
}
