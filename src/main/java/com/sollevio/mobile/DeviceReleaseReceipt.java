/*
 * Chooses the request id for a device release and decides whether a release receipt proves that
 * request finished, either as a direct completion or as a reconciled removal. A saved id is reused
 * in query-only mode, and otherwise a new id is produced and flagged for saving. Storage keys are
 * built from SHA-256 hex digests of the normalized user id and the request id.
 */
package com.sollevio.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Supplier;

import org.json.JSONObject;

public final class DeviceReleaseReceipt {
    /**
     * request is the id to send, queryOnly marks a reused id whose result should only be looked
     * up, and needsSave marks a new id that is not yet stored.
     */
    public record Attempt(String request, boolean queryOnly, boolean needsSave) {}

    /**
     * A null saved request throws, a non-empty one is reused, and an empty one means none is
     * stored; if the release already happened with no stored id, this throws instead of inventing
     * a new one.
     */
    public static Attempt attempt(String savedRequest, boolean released,
                                  Supplier<String> newId) {
        if (savedRequest == null) throw new IllegalArgumentException("Missing original request state");
        if (!savedRequest.isEmpty()) {
            // UUID.fromString accepts some non-canonical forms such as short groups, so comparing
            // its round trip case-insensitively admits only the canonical 8-4-4-4-12 layout; text
            // it cannot parse throws IllegalArgumentException.
            if (!UUID.fromString(savedRequest).toString().equalsIgnoreCase(savedRequest))
                throw new IllegalArgumentException("Invalid original request");
            return new Attempt(savedRequest, true, false);
        }
        if (released) throw new IllegalStateException("Original request absent");
        String fresh = newId.get();
        if (fresh == null || !UUID.fromString(fresh).toString().equalsIgnoreCase(fresh))
            throw new IllegalArgumentException("Invalid new request");
        return new Attempt(fresh, false, true);
    }

    /**
     * A null receipt gives false; seat_released must be a JSON boolean true, so the string "true"
     * does not match.
     */
    public static boolean completed(JSONObject receipt, String deviceId, String requestId) {
        return receipt != null && deviceId.equals(receipt.optString("device_id"))
                && requestId.equals(receipt.optString("request_id"))
                && "completed".equals(receipt.optString("status"))
                && Boolean.TRUE.equals(receipt.opt("seat_released"))
                && "completed".equals(receipt.optString("node_revocation"));
    }

    /**
     * Nothing is accepted unless the caller has separately proven the capability existed
     * beforehand and the receipt names this device and request.
     */
    public static boolean reconciledRemoved(JSONObject receipt, String deviceId, String requestId,
                                            boolean preexistingCapabilityProven) {
        if (!preexistingCapabilityProven || receipt == null || !deviceId.equals(receipt.optString("device_id"))
                || !requestId.equals(receipt.optString("request_id"))) return false;
        Object generation = receipt.opt("seat_generation");
        // seat_generation must be a finite whole number of at least 1: 3 passes, while 0, 2.5 and
        // a numeric string all fail.
        if (!(generation instanceof Number) || ((Number) generation).longValue() < 1L
                || !Double.isFinite(((Number) generation).doubleValue())
                || ((Number) generation).doubleValue() != ((Number) generation).longValue()) return false;
        // Each field must hold exactly this value; any missing or different field rejects the
        // receipt.
        return "reconciled_removed".equals(receipt.optString("status"))
                && "unknown".equals(receipt.optString("original_request_status"))
                && "gv-device-release-state-v1".equals(receipt.optString("reconciliation_contract"))
                && "disabled".equals(receipt.optString("device_status"))
                && Boolean.TRUE.equals(receipt.opt("released_by_user"))
                && Boolean.TRUE.equals(receipt.opt("seat_released"))
                && "completed".equals(receipt.optString("node_revocation"));
    }

    public static String key(String userId, String requestId) throws Exception {
        // Every key for one user starts with that user's scope prefix, so a scope can select all
        // of that user's release records.
        return scope(userId) + digest(requestId);
    }

    public static String scope(String userId) throws Exception {
        // Trimming and lowercasing first makes ids that differ only in case or surrounding spaces
        // share one scope.
        return "device-release-" + digest(userId.trim().toLowerCase(Locale.ROOT)) + "-";
    }

    /**
     * Produces 64 lowercase hex characters; masking with 0xff makes a byte of -1 print as "ff"
     * rather than a sign-extended value.
     */
    private static String digest(String value) throws Exception {
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        byte[] bytes = hash.digest(value.getBytes(StandardCharsets.UTF_8));
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }
}
