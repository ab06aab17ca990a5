/*
 * Maps a trial-request response state and the current entitlement to a string resource id, where 0
 * means no message. It also chooses between that review message and a detailed one.
 */
package com.sollevio.mobile;

import org.json.JSONObject;

final class TrialReview {
    static int message(JSONObject response, GvApi.Entitlement status) {
        if (response == null) return 0;
        String state = response.optString("state");
        // Granted outcomes are split by entitlement: a usable free plan is ready, a usable paid
        // plan shows nothing, and anything else is unavailable.
        if (("granted".equals(state) || "already_received".equals(state))
                && status.usable() && PlanPresentation.free(status.plan)) {
            return R.string.trial_ready;
        }
        if (("granted".equals(state) || "already_received".equals(state)) && status.usable()) {
            return 0;
        }
        if ("granted".equals(state) || "already_received".equals(state)) {
            return R.string.trial_unavailable;
        }
        if ("device_already_received".equals(state)) return R.string.trial_device_used;
        if ("registration_window_ended".equals(state)) return R.string.trial_window_ended;
        if ("existing_access".equals(state)) {
            return 0;
        }
        return R.string.trial_unavailable;
    }

    /**
     * Example: a detailed no_active_plan with a review of trial_ready shows trial_ready, while any
     * other nonzero detailed message wins.
     */
    static int displayMessage(int detailed, int review) {
        return review != 0 && (detailed == 0 || detailed == R.string.no_active_plan)
                ? review : detailed;
    }
}
