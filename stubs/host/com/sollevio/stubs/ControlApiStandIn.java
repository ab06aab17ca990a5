/*
 * Stand-in for the control API (https://api.control.example), which can't be had here: the
 * accounts of control-api-seed.json beside this file, held in memory and changed by the calls the
 * app makes (account, entitlement and orders, recovery-email binding, password reset, account
 * deletion). Errors answer {"detail": "..."} with their status. Mailed codes are written to the
 * console and appended to outbox.txt in StandInServer.dir() (target/stubs), one line each:
 * "to=<address> code=<six digits> reference=<request reference>".
 */
package com.sollevio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ControlApiStandIn implements HttpHandler {
    private static final String SEED = "stubs/host/com/sollevio/stubs/control-api-seed.json";
    private static final String TRIAL_POLICY = "signup-1h-wait12h-v1";
    private static final long CHALLENGE_SECONDS = 600;
    /** How long the erasure of an accepted deletion takes. */
    private static final Duration ERASURE = Duration.ofSeconds(3);

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<Long, Account> accounts = new HashMap<>();
    private final Map<String, Challenge> challenges = new HashMap<>();
    private final Map<String, Deletion> deletions = new HashMap<>();

    private static final class Account {
        long id;
        String password;
        String email;
        String name;
        String code;
        String plan;
        Instant subscriptionStart;
        Instant subscriptionEnd;
        Instant trialStart;
        JSONArray orders;
        boolean erased;
    }

    private record Challenge(Account account, boolean binding, String email, String code, Instant expires) {}

    private record Deletion(String request, Account account, String token, Instant accepted) {}

    private static final class Refused extends Exception {
        final int status;

        Refused(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    /** Starts the stand-in on the shared server under "/api/". */
    public static void start() throws Exception {
        StandInServer.start(new String[] {"/api/"}, new HttpHandler[] {new ControlApiStandIn()});
    }

    public ControlApiStandIn() throws Exception {
        Instant loaded = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        JSONArray seed = new JSONObject(Files.readString(new File(SEED).toPath())).getJSONArray("accounts");
        for (int index = 0; index < seed.length(); index++) {
            JSONObject item = seed.getJSONObject(index);
            Account account = new Account();
            account.id = item.getLong("id");
            account.password = item.getString("password");
            account.email = item.isNull("email") ? null : item.getString("email");
            account.name = item.optString("account_name");
            account.code = item.optString("account_code");
            JSONObject subscription = item.optJSONObject("subscription");
            if (subscription != null) {
                account.plan = subscription.getString("plan");
                account.subscriptionStart = loaded.minus(Duration.ofDays(subscription.getLong("started_days_ago")));
                account.subscriptionEnd = account.subscriptionStart.plus(Duration.ofDays(subscription.getLong("days")));
            }
            if (item.has("free_trial_started_minutes_ago")) {
                account.trialStart = loaded.minus(Duration.ofMinutes(item.getLong("free_trial_started_minutes_ago")));
            }
            account.orders = item.optJSONArray("orders") == null ? new JSONArray() : item.getJSONArray("orders");
            accounts.put(account.id, account);
            sessions.put(item.getString("token"), account);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object answer;
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = authorization != null && authorization.startsWith("Bearer ")
                    ? authorization.substring(7) : "";
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), token, body);
            }
        } catch (Refused refused) {
            status = refused.status;
            answer = "{\"detail\": " + JSONObject.quote(refused.getMessage()) + "}";
        } catch (Exception broken) {
            status = 400;
            answer = "{\"detail\": \"malformed request\"}";
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private Object answer(String method, String path, String token, JSONObject body) throws Exception {
        String call = method + " " + path;
        String deletionPath = "/api/account/deletion/";
        if (call.equals("POST /api/auth/password/reset/code")) return challenge(null, body);
        if (call.equals("POST /api/auth/password/reset")) return reset(body);
        if (method.equals("GET") && path.startsWith(deletionPath)) {
            String request = path.substring(deletionPath.length());
            if (request.endsWith("/withdrawal-status")) {
                return withdrawal(request.substring(0, request.length() - "/withdrawal-status".length()), token);
            }
            Deletion deletion = deletions.get(request);
            if (deletion == null || !deletion.token.equals(token)) {
                signedIn(token);
                throw new Refused(404, "deletion request not found");
            }
            return receipt(deletion);
        }
        Account account = signedIn(token);
        switch (call) {
            case "GET /api/me": return me(account);
            case "GET /api/entitlement": return entitlement(account);
            case "POST /api/account/recovery-email/code": return challenge(account, body);
            case "POST /api/account/recovery-email/confirm": return bind(account, body);
            case "POST /api/account/deletion": return delete(account, token, body);
            default: break;
        }
        if (method.equals("GET") && path.startsWith("/api/billing/orders/")) {
            return order(account, path.substring("/api/billing/orders/".length()));
        }
        throw new Refused(404, "not found");
    }

    private Account signedIn(String token) throws Refused {
        Account account = sessions.get(token);
        if (account == null) throw new Refused(401, "not authenticated");
        return account;
    }

    private static String address(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private JSONObject me(Account account) throws Exception {
        return new JSONObject().put("id", account.id).put("status", "active")
                .put("email", account.email == null ? JSONObject.NULL : account.email)
                .put("account_name", account.name).put("account_code", account.code);
    }

    /** A paid subscription, else the signup free window: one hour, then twelve hours' wait. */
    private JSONObject entitlement(Account account) throws Exception {
        Instant now = Instant.now();
        JSONObject answer = new JSONObject();
        if (account.plan != null) {
            boolean active = now.isBefore(account.subscriptionEnd);
            return answer.put("active", active).put("subscription", new JSONObject()
                    .put("plan", account.plan).put("status", active ? "active" : "expired")
                    .put("starts_at", account.subscriptionStart.toString())
                    .put("expires_at", account.subscriptionEnd.toString())
                    .put("test_purchase", false));
        }
        JSONObject trial = new JSONObject().put("policy", TRIAL_POLICY).put("allowed_node", "SG01")
                .put("allowed_protocol", "xray-reality").put("allowed_transport", "tcp")
                .put("server_now", now.toString());
        answer.put("active", false).put("subscription", JSONObject.NULL).put("free_trial", trial);
        Instant starts = account.trialStart;
        Instant expires = starts == null ? null : starts.plus(Duration.ofHours(1));
        Instant next = expires == null ? null : expires.plus(Duration.ofHours(12));
        if (starts == null || !now.isBefore(next)) return answer.put("free_trial", trial.put("state", "not_claimed"));
        trial.put("starts_at", starts.toString()).put("expires_at", expires.toString())
                .put("next_free_at", next.toString());
        if (!now.isBefore(expires)) return answer.put("free_trial", trial.put("state", "cooldown"));
        return answer.put("active", true).put("free_trial", trial.put("state", "active"))
                .put("subscription", new JSONObject().put("plan", "trial_2h").put("status", "active")
                        .put("starts_at", starts.toString()).put("expires_at", expires.toString()));
    }

    private JSONObject order(Account account, String id) throws Exception {
        for (int index = 0; index < account.orders.length(); index++) {
            JSONObject seed = account.orders.getJSONObject(index);
            if (!seed.getString("order_id").equals(id)) continue;
            boolean fulfilled = seed.optBoolean("fulfilled") && account.plan != null;
            JSONObject fulfillment = new JSONObject().put("order_id", id)
                    .put("fulfillment_state", fulfilled ? "confirmed" : "pending");
            if (fulfilled) {
                fulfillment.put("operation_id", JSONObject.NULL).put("projected_plan_code", account.plan)
                        .put("projected_expires_at", account.subscriptionEnd.toString());
            }
            return new JSONObject().put("order_id", id).put("plan_code", seed.getString("plan_code"))
                    .put("payment_state", seed.getString("payment_state"))
                    .put("created_at", (fulfilled ? account.subscriptionStart : Instant.now()).toString())
                    .put("fulfillment", fulfillment);
        }
        throw new Refused(404, "order not found");
    }

    /**
     * Issues a challenge and mails its code: to the signed-in account's new recovery address, or,
     * signed out, to the account whose recovery email the address is (to none if no account has it,
     * with the same answer).
     */
    private JSONObject challenge(Account signedIn, JSONObject body) throws Exception {
        String email = address(body.optString("email"));
        if (!email.matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) throw new Refused(422, "invalid email address");
        if (signedIn != null && signedIn.email != null) throw new Refused(409, "recovery email already bound");
        Account owner = signedIn;
        if (signedIn == null) {
            for (Account account : accounts.values()) {
                if (!account.erased && account.email != null && address(account.email).equals(email)) owner = account;
            }
        }
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        challenges.put(id, new Challenge(owner, signedIn != null, email, code,
                Instant.now().plusSeconds(CHALLENGE_SECONDS)));
        if (owner != null) mail(email, code, id.substring(0, 8));
        return new JSONObject().put("challenge_id", id).put("request_reference", id.substring(0, 8))
                .put("expires_in", CHALLENGE_SECONDS);
    }

    private void mail(String to, String code, String reference) throws IOException {
        String line = "to=" + to + " code=" + code + " reference=" + reference;
        System.out.println("[control API stand-in outbox] " + line);
        File outbox = new File(StandInServer.dir(), "outbox.txt");
        Files.writeString(outbox.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** The challenge the body names, for this purpose, address and code, used up once it matches. */
    private Challenge redeem(Account signedIn, JSONObject body) throws Refused {
        String id = body.optString("challenge_id");
        Challenge challenge = challenges.get(id);
        if (challenge == null || challenge.account == null || challenge.binding != (signedIn != null)
                || signedIn != null && challenge.account != signedIn || challenge.account.erased
                || !challenge.email.equals(address(body.optString("email")))
                || !Instant.now().isBefore(challenge.expires)) {
            throw new Refused(400, "verification expired or not found");
        }
        if (!challenge.code.equals(body.optString("code"))) throw new Refused(400, "verification code incorrect");
        challenges.remove(id);
        return challenge;
    }

    private JSONObject bind(Account account, JSONObject body) throws Exception {
        if (account.email != null) throw new Refused(409, "recovery email already bound");
        account.email = redeem(account, body).email;
        return new JSONObject().put("ok", true);
    }

    private JSONObject reset(JSONObject body) throws Exception {
        String password = body.optString("password");
        if (password.codePointCount(0, password.length()) < 10) throw new Refused(422, "password too short");
        redeem(null, body).account.password = password;
        return new JSONObject().put("ok", true);
    }

    /** Accepts a deletion: the account's sign-in is revoked at once, the erasure follows. */
    private JSONObject delete(Account account, String token, JSONObject body) throws Exception {
        String request = body.optString("request_id");
        if (!request.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || deletions.containsKey(request)) {
            throw new Refused(422, "invalid request id");
        }
        if (!Boolean.TRUE.equals(body.opt("confirm_permanent_deletion"))) {
            throw new Refused(422, "permanent deletion not confirmed");
        }
        if (!account.password.equals(body.optString("current_password"))) {
            throw new Refused(403, "current password incorrect");
        }
        Deletion deletion = new Deletion(request, account, token, Instant.now());
        deletions.put(request, deletion);
        sessions.values().removeIf(signedIn -> signedIn == account);
        return receipt(deletion);
    }

    private JSONObject receipt(Deletion deletion) throws Exception {
        Account account = deletion.account;
        if (!account.erased && !Instant.now().isBefore(deletion.accepted.plus(ERASURE))) {
            account.erased = true;
            account.email = null;
            account.name = "";
            account.code = "";
            account.plan = null;
            account.trialStart = null;
            account.orders = new JSONArray();
        }
        return new JSONObject().put("request_id", deletion.request)
                .put("status", account.erased ? "completed" : "pending")
                .put("login_sessions_revoked", true).put("vpn_access_revoked", account.erased)
                .put("personal_profile_erased", account.erased);
    }

    /** Whether a deletion request was accepted, and so whether the intent may still be dropped. */
    private JSONObject withdrawal(String request, String token) throws Exception {
        Deletion deletion = deletions.get(request);
        if (deletion == null) signedIn(token);
        else if (!deletion.token.equals(token)) throw new Refused(404, "deletion request not found");
        return new JSONObject().put("request_id", request).put("original_request_accepted", deletion != null)
                .put("may_cancel_this_intent", deletion == null);
    }
}
