/*
 * Remembers one pending user connection request, tagged with an owner epoch, a selection and the
 * time it was armed. take consumes the request once and accepts it only if epoch and selection
 * still match, the owner is ready, and no more than MAX_WAIT_MS has passed.
 */
package com.sollevio.mobile;

final class PendingUserConnection {

    static final long MAX_WAIT_MS = 30_000L;

    private boolean armed;
    private int ownerEpoch;
    private String selection = "";
    private long at;

    void arm(int ownerEpoch, String selection, long at) {
        if (selection == null || selection.isEmpty() || at < 0) {
            throw new IllegalArgumentException();
        }
        // Re-arming with the same epoch and selection keeps the first timestamp, so repeated
        // requests cannot extend the wait window.
        if (armed && ownerEpoch == this.ownerEpoch && selection.equals(this.selection)) {
            return;
        }
        armed = true;
        this.ownerEpoch = ownerEpoch;
        this.selection = selection;
        this.at = at;
    }

    void clear() {
        armed = false;
        selection = "";
    }

    /** Clears the armed selection and returns whether it matched within the wait limit. */
    boolean take(int ownerEpoch, String ownerSelection, long now, boolean stablePinnedOwnerReady) {
        // With at = 1000, now = 31000 is accepted (30000 ≤ 30000), but 31001 is rejected, and so
        // is any now before at.
        boolean accepted = armed
                && stablePinnedOwnerReady
                && ownerEpoch == this.ownerEpoch
                && selection.equals(ownerSelection)
                && now >= at && now - at <= MAX_WAIT_MS;
        // Clears whether or not the request matched, so a request is consumed by a single take.
        clear();
        return accepted;
    }
}
