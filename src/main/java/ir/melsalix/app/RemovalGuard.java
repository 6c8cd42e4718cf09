/*
 * Decides whether a removal or deactivation window is protected during an active session.
 * removalWindow matches lowercase substrings of a class or activity name. protects applies a fixed
 * precedence of checks on top of it, and its seven-argument form delegates with escalation off.
 */
package ir.melsalix.app;

import java.util.Locale;

/** Protects deactivation and app-removal windows across vendor UI variants. */
public final class RemovalGuard {

    public static boolean removalWindow(String classOrActivity) {
        // A null name becomes empty and matches nothing. Locale.ROOT keeps lowercasing independent
        // of device locale, so "UninstallerActivity" contains "uninstall".
        String s = classOrActivity == null ? "" : classOrActivity.toLowerCase(Locale.ROOT);
        return s.contains("uninstall")
                || s.contains("deletepackage")
                || s.contains("removeadmin")
                || s.contains("deactivateadmin");
    }

    public static boolean protects(DetoxEngine.Session session,
                                   String classOrActivity,
                                   boolean protectAllRemovalWindows,
                                   boolean appProtectedByDefault,
                                   boolean appAllowedInSession,
                                   boolean devicePolicyProtection,
                                   boolean removedAppManagedByMelsalix) {
        return protects(
                session,
                classOrActivity,
                protectAllRemovalWindows,
                appProtectedByDefault,
                appAllowedInSession,
                devicePolicyProtection,
                removedAppManagedByMelsalix,
                false);
    }

    public static boolean protects(DetoxEngine.Session session,
                                   String classOrActivity,
                                   boolean protectAllRemovalWindows,
                                   boolean appProtectedByDefault,
                                   boolean appAllowedInSession,
                                   boolean devicePolicyProtection,
                                   boolean removedAppManagedByMelsalix,
                                   boolean eligibleForAccessibilityEscalation) {
        // Order matters. A missing or non-ACTIVE session disables all protection. A matching
        // removal window is then protected even for apps allowed in the session. An allowed,
        // managed app escapes only when device-policy protection is off. Example: with escalation
        // eligible, a non-sensitive name and appProtectedByDefault false, the result is false
        // whatever protectAllRemovalWindows says.
        if (session == null || session.status != DetoxEngine.Status.ACTIVE) return false;
        if (removalWindow(classOrActivity)) return true;
        if (!devicePolicyProtection && removedAppManagedByMelsalix && appAllowedInSession) return false;
        if (appProtectedByDefault) return true;
        if (eligibleForAccessibilityEscalation && !EssentialSettings.sensitive(classOrActivity)) {
            return false;
        }
        return protectAllRemovalWindows;
    }

    private RemovalGuard() {}
}
