/*
 * Validates a plan catalogue JSON object and turns it into an immutable, month-sorted list of
 * priced plans plus a website-checkout flag. parse rejects the whole response at the first bad
 * plan. canCheckout then judges a selected code against that parsed result, and allowedCode checks
 * a code against the same fixed table.
 */
package com.sollevio.mobile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Strict parser for the plan catalogue response. */
public final class PlanCatalog {
    /**
     * Allowlist of plan codes with each one's expected length in months; parse compares the
     * declared interval with this number.
     */
    private static final Map<String, Integer> MONTHS = Map.of(
            "gv_1m", 1, "gv_3m", 3, "gv_6m", 6, "gv_12m", 12, "gv_24m_web", 24);
    public static boolean allowedCode(String code) { return code != null && MONTHS.containsKey(code); }
    private PlanCatalog() {}

    /**
     * An empty selectedCode passes as long as checkout is enabled and at least one plan was
     * parsed; a non-empty code must equal a parsed item's code, and null always fails.
     */
    public static boolean canCheckout(Result result, String selectedCode) {
        return result != null && result.checkoutEnabled() && !result.items().isEmpty()
                && selectedCode != null
                && (selectedCode.isEmpty()
                        || result.items().stream().anyMatch(item -> item.code().equals(selectedCode)));
    }

    public static Result parse(JSONObject value) throws Exception {
        if (!"usd".equals(value.optString("currency"))) throw new IllegalArgumentException("Unsupported currency");
        JSONArray plans = value.getJSONArray("plans");
        if (plans.length() > 20) throw new IllegalArgumentException("Too many plans");
        List<Item> items = new ArrayList<>();
        Set<String> codes = new HashSet<>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.getJSONObject(i);
            String code = plan.getString("code");
            Integer months = MONTHS.get(code);
            // An unknown code, or a repeat of one already seen in this response, rejects
            // everything.
            if (months == null || !codes.add(code)) throw new IllegalArgumentException("Unexpected plan");
            Object amountValue = plan.get("amount_cents");
            Object periodValue = plan.get("interval_count");
            // Only integral JSON numbers pass, so 9.99 or "999" is rejected rather than rounded or
            // coerced.
            if (!(amountValue instanceof Integer || amountValue instanceof Long)
                    || !(periodValue instanceof Integer || periodValue instanceof Long)) {
                throw new IllegalArgumentException("Non-integer price or period");
            }
            long cents = ((Number) amountValue).longValue();
            long count = ((Number) periodValue).longValue();
            String interval = plan.getString("interval");
            if (cents <= 0 || cents > 10_000_000 || count <= 0 || count > 24
                    || (!"month".equals(interval) && !"year".equals(interval))) {
                throw new IllegalArgumentException("Invalid offer");
            }
            int monthsPerInterval = "year".equals(interval) ? 12 : 1;
            // Example: gv_12m with interval year and count 1 gives 1*12=12 and passes; gv_3m with
            // year and count 1 gives 12 and fails.
            if (count * monthsPerInterval != months) throw new IllegalArgumentException("Period mismatch");
            items.add(new Item(code, months, cents));
        }
        items.sort(Comparator.comparingInt(Item::months));
        return new Result(List.copyOf(items), value.optBoolean("website_checkout_enabled", false));
    }

    public record Result(List<Item> items, boolean checkoutEnabled) {}

    public record Item(String code, int months, long cents) {}
}
