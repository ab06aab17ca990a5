/*
 * Holds a server-issued email verification challenge bound to the normalized address it was
 * requested for. issued validates the server response before building one, normalizedCode reduces
 * user input to six ASCII digits, and confirmation builds the request body only while the address
 * still matches and the challenge has not expired.
 */
package com.sollevio.mobile;

import java.util.Locale;

import org.json.JSONObject;

final class EmailVerificationChallenge {
    private final String email;
    private final String id;
    final String reference;
    /**
     * Absolute expiry in epoch milliseconds, computed as the issue time plus the TTL in seconds
     * times 1000.
     */
    private final long expiresAt;

    private EmailVerificationChallenge(String email, String id, String reference, long expiresAt) {
        this.email = email;
        this.id = id;
        this.reference = reference;
        this.expiresAt = expiresAt;
    }

    static String address(String value) {
        // Null becomes the empty string, so later comparisons never see null.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    static boolean validAddress(String value) {
        return address(value).matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+");
    }

    static EmailVerificationChallenge issued(JSONObject response, String requestedEmail, long now) {
        Object id = response.opt("challenge_id");
        Object ref = response.opt("request_reference");
        Object ttl = response.opt("expires_in");
        // Requires an id of 32 to 256 URL-safe characters, a reference equal to the id's first 8
        // characters and a whole-number TTL from 60 to 600 seconds; a TTL of 300 with now at
        // 1,000,000 gives expiresAt 1,300,000.
        if (!(id instanceof String) || !((String) id).matches("[A-Za-z0-9_-]{32,256}")
                || !(ref instanceof String) || !((String) ref).matches("[A-Za-z0-9_-]{8}")
                || !((String) ref).equals(((String) id).substring(0, 8))
                || !(ttl instanceof Number)
                || ((Number) ttl).doubleValue() != ((Number) ttl).longValue()
                || ((Number) ttl).longValue() < 60
                || ((Number) ttl).longValue() > 600 || !validAddress(requestedEmail) || now < 0L) {
            throw new IllegalArgumentException("Unconfirmed email challenge");
        }
        // addExact and multiplyExact throw ArithmeticException instead of wrapping on overflow.
        return new EmailVerificationChallenge(address(requestedEmail), (String) id, (String) ref,
                Math.addExact(now, Math.multiplyExact(((Number) ttl).longValue(), 1000L)));
    }

    /**
     * Whitespace is skipped and any Unicode decimal digit is converted to its ASCII form, so "12
     * 34 56" becomes "123456".
     */
    static String normalizedCode(String supplied) {
        StringBuilder out = new StringBuilder();
        if (supplied == null) return "";
        for (int cp : supplied.codePoints().toArray()) {
            if (Character.isWhitespace(cp) || Character.isSpaceChar(cp)) continue;
            int digit = Character.digit(cp, 10);
            // A non-digit character or a seventh digit rejects the whole input; fewer than six
            // digits also gives "".
            if (digit < 0 || out.length() == 6) return "";
            out.append((char) ('0' + digit));
        }
        return out.length() == 6 ? out.toString() : "";
    }

    long remainingSeconds(long now) {
        if (now < 0L) return 0L;
        // Rounds up to whole seconds: 1,500 ms left gives 2 and 1 ms gives 1, while a passed
        // expiry gives 0.
        return Math.max(0L, (expiresAt - now + 999L) / 1000L);
    }

    boolean usable(String currentEmail, String supplied, long now) {
        // The expiry is exclusive: at now equal to expiresAt the challenge is no longer usable.
        return email.equals(address(currentEmail)) && now >= 0L && now < expiresAt
                && normalizedCode(supplied).length() == 6;
    }

    JSONObject confirmation(String currentEmail, String supplied, long now) throws Exception {
        if (!usable(currentEmail, supplied, now))
            throw new IllegalArgumentException("Verification no longer matches request");
        // The code is normalized again, so the payload always carries exactly six ASCII digits.
        return new JSONObject().put("email", email).put("challenge_id", id)
                .put("code", normalizedCode(supplied));
    }
}
