/*
 * Validates the server's store catalog and purchase-verification tickets against this app's
 * package and the account binding. catalog turns the response into an immutable Catalog after
 * checking the enabled flags, the package name, a 64-hex-character binding and each product
 * identity. granted and verifiedForAccount later compare a ticket against that binding. tokenHash
 * reduces a purchase token to lowercase SHA-256 hex, so tickets are matched by hash rather than by
 * the raw token.
 */
package com.sollevio.mobile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StorePurchaseContract {
    private StorePurchaseContract() {}

    /**
     * Builds a catalog for display only: four base plans of one product, with no offer ids and
     * purchasing disabled.
     */
    public static Catalog displayOnlyGoogleCatalog() {
        return new Catalog("", List.of(
                new Product("gv_vip", "monthly", ""),
                new Product("gv_vip", "quarterly", ""),
                new Product("gv_vip", "semiannual", ""),
                new Product("gv_vip", "annual", "")
        ), false);
    }

    public static Catalog catalog(JSONObject response) throws Exception {
        // Boolean.TRUE.equals needs an actual JSON boolean, so a string "true" or a missing key
        // counts as disabled.
        if (!Boolean.TRUE.equals(response.opt("enabled"))) throw new IllegalArgumentException("Store unavailable");
        if (!"com.sollevio.mobile".equals(response.optString("package_name"))) {
            throw new IllegalArgumentException("Package mismatch");
        }
        String binding = response.getString("account_binding");
        if (!binding.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Account binding missing");
        JSONArray items = response.getJSONArray("products");
        boolean enabled = Boolean.TRUE.equals(response.opt("purchase_enabled"));
        // && binds tighter than ||, so an empty list fails only when purchasing is enabled, while
        // more than 20 items always fails.
        if (enabled && items.length() == 0 || items.length() > 20) {
            throw new IllegalArgumentException("Invalid catalog size");
        }
        List<Product> products = new ArrayList<>();
        Set<String> keys = new HashSet<>();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.getJSONObject(index);
            String productId = item.getString("product_id");
            String basePlanId = item.getString("base_plan_id");
            String offerId = item.getString("offer_id");
            // matches() tests the whole string, and offerId may be empty. None of the allowed
            // character sets includes '/', which keeps Product.key unambiguous.
            if (!productId.matches("[a-z0-9][a-z0-9_.]{0,199}")
                    || !basePlanId.matches("[a-z0-9][a-z0-9-]{0,62}")
                    || !offerId.matches("[a-z0-9-]{0,63}")) {
                throw new IllegalArgumentException("Invalid product identity");
            }
            Product product = new Product(productId, basePlanId, offerId);
            // Set.add returns false for a repeated productId/basePlanId/offerId triple, so any
            // duplicate rejects the whole catalog.
            if (!keys.add(product.key())) throw new IllegalArgumentException("Duplicate product");
            products.add(product);
        }
        return new Catalog(binding, List.copyOf(products), enabled);
    }

    public static String tokenHash(String token) throws Exception {
        if (token == null || token.isBlank()) throw new IllegalArgumentException("Purchase token absent");
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(token.getBytes(StandardCharsets.UTF_8));
        StringBuilder value = new StringBuilder();
        // Masking with 0xff gives 0..255, so each of the 32 digest bytes becomes exactly two hex
        // digits, 64 characters in all.
        for (byte item : digest) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return value.toString();
    }

    /**
     * Requires a ticket verified for this account and token, plus an explicit boolean
     * entitlement_granted true.
     */
    public static boolean granted(JSONObject ticket, String purchaseToken, String expectedBinding) throws Exception {
        return verifiedForAccount(ticket, purchaseToken, expectedBinding)
                && Boolean.TRUE.equals(ticket.opt("entitlement_granted"));
    }

    public static boolean verifiedForAccount(
            JSONObject ticket,
            String purchaseToken,
            String expectedBinding
    ) throws Exception {
        // && short-circuits in order, so tokenHash runs only after the verified, package and
        // binding checks pass. Only at that point can a blank token throw; a missing ticket field
        // simply fails its comparison.
        return Boolean.TRUE.equals(ticket.opt("verified"))
                && "com.sollevio.mobile".equals(ticket.optString("package_name"))
                && expectedBinding.equals(ticket.optString("account_binding"))
                && tokenHash(purchaseToken).equals(ticket.optString("purchase_token_sha256"));
    }

    public record Product(String productId, String basePlanId, String offerId) {
        public String key() { return productId + "/" + basePlanId + "/" + offerId; }
    }

    public record Catalog(String accountBinding, List<Product> products, boolean purchaseEnabled) {}
}
