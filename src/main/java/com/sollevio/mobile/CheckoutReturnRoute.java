/*
 * Classifies a URL as the billing success return, the cancel return or neither. It accepts https
 * on the website host or its www form, with no user info, no port or port 443, and no fragment.
 * Null input and parse errors are caught and give NONE.
 */
package com.sollevio.mobile;

import java.net.URI;
import java.util.Set;

final class CheckoutReturnRoute {
    enum Kind { NONE, SUCCESS, CANCEL }

    private static final Set<String> LOCALES = Set.of(
            "zh", "zh-hant", "ar", "de", "es", "fa", "fr", "hi",
            "id", "ja", "ko", "pt", "ru", "th", "tr", "vi");

    private CheckoutReturnRoute() {}

    static Kind classify(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme())
                    || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || uri.getRawFragment() != null) {
                return Kind.NONE;
            }
            String host = uri.getHost();
            if (host == null || (!host.equalsIgnoreCase("storefront.example")
                    && !host.equalsIgnoreCase("www.storefront.example"))) {
                return Kind.NONE;
            }
            String path = uri.getPath();
            if (path == null) return Kind.NONE;
            // A limit of -1 keeps trailing empty parts. /billing/success splits into three parts
            // (offset 1) and /de/billing/success into four with a locale (offset 2).
            // /billing/success/ splits into four parts without a locale, so it fails.
            String[] parts = path.split("/", -1);
            int offset = parts.length == 4 && LOCALES.contains(parts[1]) ? 2 : 1;
            if (parts.length != offset + 2 || !"billing".equals(parts[offset])) {
                return Kind.NONE;
            }
            return switch (parts[offset + 1]) {
                case "success" -> Kind.SUCCESS;
                case "cancel" -> Kind.CANCEL;
                default -> Kind.NONE;
            };
        } catch (Exception ignored) {
            return Kind.NONE;
        }
    }
}
