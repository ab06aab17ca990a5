/*
 * Sends JSON requests to the control API and turns replies into parsed data plus the server's
 * clock. When built with a Context, each connection and DNS lookup goes through a network that has
 * internet and is not a VPN, chosen by PhysicalControlNetworkSelection. The no-argument
 * constructor uses default routing. call() opens a connection, registers it so cancel() can
 * disconnect it, sends an optional body, reads a size-capped response and hands the status and
 * text to ApiResponse.parse. cancel() is one-way, so every later call fails. ApiException maps
 * statuses to user text, and Entitlement turns a subscription reply into a deadline measured on
 * the elapsed-time clock.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class GvApi implements ApiTransport {
    public static final String BASE = "https://api.control.example";

    /**
     * data is whatever ApiResponse.parse returned; serverTime is epoch milliseconds from the Date
     * header, or 0 when that header is missing or malformed.
     */
    public static final class Reply {
        public final Object data;
        public final long serverTime;

        Reply(Object data, long serverTime) {
            this.data = data;
            this.serverTime = serverTime;
        }
        /**
         * Casts without checking, so it throws ClassCastException when the reply is not a JSON
         * object.
         */
        public JSONObject object() { return (JSONObject) data; }
    }

    private final ConnectivityManager connectivity;
    private final boolean androidContextProvided;
    /**
     * Volatile because cancel() may run on a different thread from the one blocked in call().
     */
    private volatile boolean cancelled;
    /**
     * A concurrent set lets cancel() iterate while request threads add and remove connections.
     */
    private final Set<HttpURLConnection> running = ConcurrentHashMap.newKeySet();
    private static final Object controlNetworkLock = new Object();
    /**
     * Shared by all instances under controlNetworkLock; the stored object is kept while equal to
     * the new selection and replaced otherwise, and a null selection clears it.
     */
    private static Network retainedControlNetwork;

    public GvApi() {
        connectivity = null;
        androidContextProvided = false;
    }

    public GvApi(Context context) {
        connectivity = (ConnectivityManager)
                context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        androidContextProvided = true;
    }

    private Network reusableControlNetwork(Network current) {
        synchronized (controlNetworkLock) {
            if (retainedControlNetwork == null || !retainedControlNetwork.equals(current)) {
                retainedControlNetwork = current;
            }
            return retainedControlNetwork;
        }
    }

    private Network controlNetwork() throws SocketException {
        if (connectivity == null) throw new SocketException("No underlying network manager");
        // The active network, every known network and the physical-internet test are passed to the
        // selector.
        return reusableControlNetwork(PhysicalControlNetworkSelection.select(
                connectivity.getActiveNetwork(), Arrays.asList(
                        connectivity.getAllNetworks()), this::physicalInternet));
    }

    /**
     * A network qualifies only if its capabilities are known and include both NOT_VPN and
     * INTERNET; a null candidate or manager gives false.
     */
    private boolean physicalInternet(Network candidate) {
        NetworkCapabilities capabilities = candidate == null || connectivity == null
                ? null : connectivity.getNetworkCapabilities(candidate);
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Checks cancellation before and after the lookup, then passes the same network and test to
     * requireCurrent before returning the addresses.
     */
    InetAddress[] resolveControlAddresses(String host) throws Exception {
        if (cancelled) throw new InterruptedException("cancelled");
        Network network = controlNetwork();
        InetAddress[] addresses = network.getAllByName(host);
        if (cancelled) throw new InterruptedException("cancelled");
        PhysicalControlNetworkSelection.requireCurrent(network, this::physicalInternet);
        return addresses;
    }

    private HttpURLConnection openControlConnection(URL url) throws Exception {
        // A Context-less instance uses default routing, but a Context-built one without a manager
        // throws instead of silently routing unbound.
        if (connectivity == null) {
            if (androidContextProvided) throw new SocketException("No underlying network manager");
            return (HttpURLConnection) url.openConnection();
        }
        Network network = controlNetwork();
        return (HttpURLConnection) network.openConnection(url);
    }

    @Override
    public Reply call(String method, String path, JSONObject body, String token) throws Exception {
        // Checked first so a cancelled client opens no connection.
        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if (!path.startsWith("/api/")) throw new IllegalArgumentException("Invalid API path");
        HttpURLConnection connection = openControlConnection(new URL(BASE + path));
        // Registered at once so cancel() can reach it; the finally block below removes it again.
        running.add(connection);
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(8000);
        // Redirects are not followed, so a 3xx status goes to ApiResponse.parse as it is.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        connection.setUseCaches(false);
        if ("GET".equals(method)) {
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
        }
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "SolleVio-Android/5.0.2.331");
        // A null or blank token sends no Authorization header.
        if (token != null && !token.isBlank()) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        try {
            if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (body != null) {
                byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so multi-byte text
                // gets a correct Content-Length.
                connection.setFixedLengthStreamingMode(payload.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(payload); }
            }
            int status = connection.getResponseCode();
            long serverTime = 0L;
            // Parsing a missing header fails and is ignored, leaving serverTime at 0.
            try {
                ZonedDateTime date = ZonedDateTime.parse(
                        connection.getHeaderField("Date"), DateTimeFormatter.RFC_1123_DATE_TIME);
                serverTime = date.toInstant().toEpochMilli();
            } catch (Exception ignored) {}
            // Non-2xx bodies come from the error stream, which can be null; then text stays empty.
            InputStream stream = status >= 200 && status < 300
                    ? connection.getInputStream() : connection.getErrorStream();
            String text = "";
            if (stream != null) {
                try (ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    for (int read; (read = stream.read(buffer)) != -1; ) {
                        // Rechecked per chunk so cancel() or an interrupt stops a long download.
                        if (cancelled || Thread.currentThread().isInterrupted()) throw new InterruptedException();
                        // The cap is 2 MiB (2 × 1024 × 1024); the check runs before writing, so
                        // exactly 2 MiB passes and one more byte fails.
                        if (bytes.size() + read > 2_097_152) throw new IllegalArgumentException("Response too large");
                        bytes.write(buffer, 0, read);
                    }
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally { stream.close(); }
            }
            Object parsed = ApiResponse.parse(status, text);
            return new Reply(parsed, serverTime);
        } finally {
            // Runs on success and on every failure after this point, so finished connections are
            // never left registered.
            running.remove(connection);
            connection.disconnect();
        }
    }

    @Override
    public void cancel() {
        // Never reset, so this instance refuses every later request.
        cancelled = true;
        // Disconnecting from another thread makes a blocked connect or read in call() fail.
        for (HttpURLConnection connection : running) connection.disconnect();
    }

    /**
     * ApiException gets status-specific text; any other exception gets the generic network-failure
     * text.
     */
    public static String friendly(Context context, Exception error) {
        int resource = error instanceof ApiException
                ? ((ApiException) error).friendlyResource()
                : R.string.network_request_failed;
        return AppLanguage.text(context, resource);
    }

    public static final class ApiException extends Exception {
        public final int status;
        public final String detail;
        ApiException(int status, String detail) {
            super("API " + status);
            this.status = status;
            this.detail = detail;
        }
        /**
         * Exact 403 and 409 details are tested before the general fallbacks for those statuses: a
         * 403 whose detail contains "device limit" gets the limit text, any other 403 gets
         * forbidden, and statuses not listed, such as 500, get the incomplete text.
         */
        public int friendlyResource() {
            if (status == 401) return R.string.api_login;
            if (status == 403 && detail.equals("trial device mismatch")) {
                return R.string.trial_original_device;
            }
            if (status == 403 && detail.equals("trial entitlement expired")) {
                return R.string.trial_window_ended;
            }
            if (status == 403 && detail.contains("device limit")) {
                return R.string.api_device_limit;
            }
            if (status == 403 && detail.equals("device disabled")) {
                return R.string.api_device_disabled;
            }
            if (status == 409 && detail.equals("device release node cleanup pending")) {
                return R.string.device_release_pending;
            }
            if (status == 403) return R.string.api_forbidden;
            if (status == 409) return R.string.api_duplicate;
            if (status == 429) return R.string.api_rate_limit;
            if (status == 503) return R.string.api_unavailable;
            return R.string.api_incomplete;
        }
    }

    public static final class Entitlement {
        public final boolean active;
        public final long deadline;
        public final long expiryEpoch;
        public final long startEpoch;
        public final String plan;
        public final boolean historicalTestPurchase;
        public final boolean testPurchase;
        final SignupFreeWindow signupWindow;

        /**
         * The deadline is measured on the elapsed-time clock, so changing the device wall clock
         * cannot extend access.
         */
        public Entitlement(Reply reply) {
            JSONObject root = reply.object();
            JSONObject subscription = root.optJSONObject("subscription");
            long now = SystemClock.elapsedRealtime();
            signupWindow = SignupFreeWindow.parse(root, now);
            // Being active needs both the active flag and a subscription object.
            boolean currentlyActive = root.optBoolean("active") && subscription != null;
            long expiry = 0L;
            long safeDeadline = 0L;
            if (subscription != null && !subscription.isNull("expires_at")) {
                try {
                    expiry = Instant.parse(
                            subscription.getString("expires_at")).toEpochMilli();
                    if (currentlyActive) {
                        // The server's Date header is preferred; the device clock is used only
                        // when none was parsed.
                        long serverNow = reply.serverTime > 0L
                                ? reply.serverTime : System.currentTimeMillis();
                        // With expiry at 10:00 and server time 09:00, the deadline is now plus
                        // 3,600,000 ms; a past expiry gives a deadline of now and marks the reply
                        // inactive.
                        safeDeadline = SystemClock.elapsedRealtime() +
                                Math.max(0L, expiry - serverNow);
                        currentlyActive = expiry > serverNow;
                    }
                } catch (Exception invalid) {
                    // An unparseable expiry makes the reply inactive, with expiry and deadline
                    // left at 0.
                    currentlyActive = false;
                }
            }
            // A present signup window decides the result: a valid, running window replaces expiry
            // and deadline while keeping the active flag, and any other window forces the reply
            // inactive.
            if (signupWindow.present) {
                if (signupWindow.valid && signupWindow.active(now)) {
                    expiry = signupWindow.expiryEpoch;
                    // Measured against the window's own server time rather than the Date header.
                    safeDeadline = now + Math.max(
                            0L, expiry - signupWindow.serverEpoch);
                } else {
                    currentlyActive = false;
                    safeDeadline = 0L;
                }
            }
            long start = 0L;
            // Start stays 0 when absent or malformed.
            if (subscription != null && !subscription.isNull("starts_at")) {
                try {
                    start = Instant.parse(
                            subscription.getString("starts_at")).toEpochMilli();
                } catch (Exception ignored) {
                }
            }
            active = currentlyActive;
            deadline = safeDeadline;
            expiryEpoch = expiry;
            startEpoch = start;
            plan = subscription == null ? "" : subscription.optString("plan");
            historicalTestPurchase = subscription != null
                    && subscription.optBoolean("test_purchase", false);
            // historicalTestPurchase reflects the subscription whatever its state; testPurchase is
            // set only while the reply is active.
            testPurchase = active && historicalTestPurchase;
        }

        /**
         * A deadline of 0 means no time bound was derived, so an active reply stays usable;
         * otherwise it lasts only until the elapsed clock reaches the deadline.
         */
        public boolean usable() {
            return active && (deadline == 0L ||
                    SystemClock.elapsedRealtime() < deadline);
        }
    }
}
