/*
 * Reads a server-issued flow selector from a quote and later matches it against a feed entry to
 * recover the order and upgrade operation it targets. target() accepts an entry only if it carries
 * the same selector, is unexpired at the given server time, is in an allowed state and has
 * well-formed identifiers.
 */
package com.sollevio.mobile;

import org.json.JSONObject;

/** Server-issued upgrade flow selector and the order it targets. */
public final class UpgradeFlowReference {
    public final String id;

    private UpgradeFlowReference(String id) { this.id = id; }

    public static UpgradeFlowReference issued(JSONObject quote) {
        // An absent key means there is no flow and yields null. A present but malformed value,
        // including JSON null, throws.
        if (!quote.has("flow_id")) return null;
        Object value = quote.opt("flow_id");
        if (!(value instanceof String id) || !id.matches("[A-Za-z0-9_-]{43}")) {
            throw new IllegalArgumentException("Invalid server flow selector");
        }
        return new UpgradeFlowReference(id);
    }

    public Target target(JSONObject feed, long serverEpoch) {
        if (serverEpoch <= 0 || !id.equals(feed.opt("flow_id"))) return null;
        Object expiry = feed.opt("expires_at_epoch");
        // Only integral JSON numbers are accepted, and the cast runs only after the type checks.
        // The expiry must be strictly later than serverEpoch.
        if (!(expiry instanceof Integer) && !(expiry instanceof Long)
                || ((Number) expiry).longValue() <= serverEpoch) return null;
        Object state = feed.opt("state");
        if (!"quoted".equals(state) && !"confirmation_recorded".equals(state)) return null;
        Object operation = feed.opt("operation_id"), source = feed.opt("order_id");
        if (operation instanceof String op && op.matches("upgrade_[a-f0-9]{32}")
                && source instanceof String order && order.matches("order_[a-f0-9]{32}")) {
            return new Target(order, op);
        }
        return null;
    }

    public static final class Target {
        public final String order, operation;

        private Target(String order, String operation) {
            this.order = order;
            this.operation = operation;
        }
    }
}
