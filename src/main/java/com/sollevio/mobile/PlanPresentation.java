package com.sollevio.mobile;

import java.util.Locale;

final class PlanPresentation {
    private PlanPresentation() {}

    static boolean free(String code) {
        // Matching ignores case and surrounding spaces; null counts as not free.
        String normalized = code == null ? "" : code.trim().toLowerCase(Locale.ROOT);
        return normalized.equals("free") || normalized.startsWith("free_")
                || normalized.equals("trial") || normalized.startsWith("trial_");
    }

    /** Free status is shown only for a current view of an inactive or trial account. */
    static boolean freePresentation(boolean currentView, boolean active, boolean trial,
                                    String serverCode) {
        // A blank or missing server code counts as free here.
        return currentView && (!active || trial)
                && (serverCode == null || serverCode.trim().isEmpty() || free(serverCode));
    }

    /** A user restriction forces TCP; otherwise the certificate's protocol is used. */
    static String effectiveProtocol(boolean userRestricted, String certificateProtocol) {
        return userRestricted ? "tcp" : certificateProtocol;
    }

    /**
     * Account entry action: loading until the state is current and the plan
     * is known, subscribe for inactive or free accounts, renew otherwise.
     */
    enum Entry { LOADING, SUBSCRIBE, RENEW }

    static Entry entry(boolean current, boolean active, String planCode) {
        // Order matters: a stale state always shows loading, and an inactive account subscribes
        // even without a known plan.
        if (!current) return Entry.LOADING;
        if (!active) return Entry.SUBSCRIBE;
        String code = planCode == null ? "" : planCode.trim().toLowerCase(Locale.ROOT);
        // An active account with a blank plan code waits rather than guessing between subscribe
        // and renew.
        if (code.isEmpty()) return Entry.LOADING;
        return free(code) ? Entry.SUBSCRIBE : Entry.RENEW;
    }
}
