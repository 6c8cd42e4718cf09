/*
 * Device-admin callbacks: a deactivation request during an active session warns the user and asks
 * the running FocusService to guard removal, and a completed deactivation is reported to the
 * repository as lost protection.
 */
package ir.melsalix.app;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class MelsalixAdminReceiver extends DeviceAdminReceiver {
    /**
     * The returned text is the warning shown before deactivation, and differs depending on whether
     * a session is active.
     */
    @Override public CharSequence onDisableRequested(Context context, Intent intent) {
        boolean active = MelsalixApp.repo(context).active() != null;
        if (active && FocusService.instance != null) FocusService.instance.protectAdminRemoval();
        return active ? "دیتاکس هنوز فعال است. ابتدا از خروج اضطراری داخل بی‌فونو جلسه را تمام کن. لغو این دسترسی، حفاظت در برابر حذف را از بین می‌برد."
                : "اکنون می‌توانی محافظ حذف را خاموش کنی.";
    }
    /**
     * Runs after deactivation regardless of session state.
     */
    @Override public void onDisabled(Context context, Intent intent) { MelsalixApp.repo(context).protectionLost(); }
}
