package ir.melsalix.app;

/** Small delay before showing the block overlay on app transitions. */
public final class OverlayGate {

    public static final long SETTLE_MS = 120L;

    private long allowedSince = -1L;

    /** Returns true until the allowed state has held for SETTLE_MS. */
    public boolean keepVisible(boolean exempt, boolean likelyAllowed, long nowMs) {
        // Clearing the start here makes settling begin again once exemption ends.
        if (exempt) {
            allowedSince = -1L;
            return true;
        }
        if (!likelyAllowed) {
            reset();
            return false;
        }
        if (allowedSince < 0L) {
            allowedSince = nowMs;
        }
        // Example: if the allowed state is first seen at 1000 ms, this returns true until 1120 ms.
        return nowMs - allowedSince < SETTLE_MS;
    }

    public void reset() {
        allowedSince = -1L;
    }
}
