/*
 * On each broadcast, advances the repository with tick, saves only on device shutdown, re-arms the
 * alarm, then asks a running FocusService to re-check.
 */
package ir.melsalix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ScheduleReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    Repository repo = MelsalixApp.repo(context); repo.tick();
    if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) repo.save();
    repo.scheduleAlarm(); if (FocusService.instance != null) FocusService.instance.check();
  }
}
