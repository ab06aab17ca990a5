package com.sollevio.mobile;

import java.time.Instant;
import java.util.List;

/** Finds the start of the single active paid order for a plan, or "" if there is none or more than one. */
final class WebsiteOrderStart {
    private WebsiteOrderStart() {}

    static String current(List<WebsiteOrderRestore.Order> orders, String planCode) {
        if (orders == null || planCode == null || planCode.isBlank()) return "";
        String selected = "";
        for (WebsiteOrderRestore.Order order : orders) {
            if (!planCode.equals(order.planCode())
                    || order.service().state() != OrderServicePeriod.State.ACTIVE
                    || !"paid".equals(order.state())) continue;
            String normalized = order.serviceStartsAt();
            // An unparseable start time makes the whole answer "", not just skips that order.
            try { Instant.parse(normalized); }
            catch (RuntimeException ignored) { return ""; }
            // A second matching order makes the result ambiguous, so nothing is returned.
            if (!selected.isEmpty()) return "";
            selected = normalized;
        }
        return selected;
    }
}
