/*
 * Turns a deletion status reply into a state for one request id. A null input, a mismatched id or
 * an unrecognized status gives UNKNOWN, and "pending" gives PENDING. "completed" gives COMPLETED
 * only when all three revocation flags are literally true, and PENDING otherwise.
 */
package com.sollevio.mobile;

import org.json.JSONObject;

final class AccountDeletionReceipt {
    enum State { UNKNOWN, PENDING, COMPLETED }

    static State state(JSONObject response, String request) {
        if (response == null || request == null || !request.equals(response.opt("request_id"))) {
            return State.UNKNOWN;
        }
        if ("pending".equals(response.opt("status"))) return State.PENDING;
        if (!"completed".equals(response.opt("status"))) return State.UNKNOWN;
        return Boolean.TRUE.equals(response.opt("login_sessions_revoked"))
                && Boolean.TRUE.equals(response.opt("vpn_access_revoked"))
                && Boolean.TRUE.equals(response.opt("personal_profile_erased"))
                ? State.COMPLETED : State.PENDING;
    }
}
