/*
 * Binds an activity, a duration array, a callback, a seek bar and a restore action, and passes all
 * of them, with each chosen minute count, to MainActivity.applyDuration.
 */
package ir.melsalix.app;

import android.widget.SeekBar;

import java.util.function.IntConsumer;

/** Forwards a chosen duration to MainActivity. */
public final class DurationControlsListener implements IntConsumer {
    public final MainActivity activity;
    public final int[] values;
    public final IntConsumer consumer;
    public final SeekBar bar;
    public final Runnable restore;

    public DurationControlsListener(MainActivity activity, int[] values, IntConsumer consumer,
            SeekBar bar, Runnable restore) {
        this.activity = activity;
        this.values = values;
        this.consumer = consumer;
        this.bar = bar;
        this.restore = restore;
    }

    @Override
    public final void accept(int minutes) {
        // Keeps no state of its own, so the result depends entirely on applyDuration and the
        // objects bound at construction.
        activity.applyDuration(values, consumer, bar, restore, minutes);
    }
}
