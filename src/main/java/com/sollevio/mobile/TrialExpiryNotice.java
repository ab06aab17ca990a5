/*
 * Latches a one-time notice when a free-plan trial is seen to expire between two observations of
 * the same account, and holds it until shown() clears it.
 */
package com.sollevio.mobile;

final class TrialExpiryNotice {
    private Object previous;
    private boolean wasUsable;
    private boolean pending;

    boolean observe(
            Object accountKey,
            boolean trialActive,
            boolean entitlementUsable,
            String plan,
            long expiresAt,
            long now
    ) {
        // Account keys are compared by reference, and switching accounts drops any pending notice.
        if (accountKey != previous) pending = false;
        // Needs an earlier usable observation of the same non-null key, so the first call for an
        // account never fires.
        boolean expired = accountKey != null && accountKey == previous
                && wasUsable
                && !entitlementUsable
                && trialActive
                && expiresAt > 0L
                && now >= expiresAt
                && PlanPresentation.free(plan);
        previous = accountKey;
        wasUsable = entitlementUsable;
        pending |= expired;
        return pending;
    }

    void shown() {
        pending = false;
    }
}
