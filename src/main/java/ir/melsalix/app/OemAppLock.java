/*
 * Recognizes the listed vendor app-lock confirmation prompt and lets its activity class stand in
 * for a generic layout class as a window's class name. windowClass relies on authentication and
 * adds three further conditions: the window is not exempt, its package matches the target package,
 * and the layout class is generic.
 */
package ir.melsalix.app;

/** Recognizes vendor app-lock windows as trusted authentication. */
public final class OemAppLock {

    public static final String PACKAGE = "com.miui.securitycenter";
    public static final String PROMPT = "com.miui.applicationlock.ConfirmAccessControl";

    public static boolean authentication(String pkg, String cls, boolean ownWindow) {
        return ownWindow && PACKAGE.equals(pkg) && PROMPT.equals(cls);
    }

    /**
     * For example, matching packages, targetCls PROMPT, ownWindow true, overlayExempt false and
     * android.widget.FrameLayout return PROMPT. Any other layout class, or overlayExempt true,
     * returns layoutClass unchanged.
     */
    public static String windowClass(String targetPkg, String targetCls,
                                     String windowPkg, String layoutClass,
                                     boolean ownWindow, boolean overlayExempt) {
        if (!overlayExempt && windowPkg.equals(targetPkg)
                && authentication(windowPkg, targetCls, ownWindow)
                && ("android.widget.FrameLayout".equals(layoutClass)
                || "android.widget.LinearLayout".equals(layoutClass)
                || "android.view.ViewGroup".equals(layoutClass)
                || "android.app.Dialog".equals(layoutClass)
                || "android.app.AlertDialog".equals(layoutClass))) {
            return targetCls;
        }
        return layoutClass;
    }

    private OemAppLock() {}
}
