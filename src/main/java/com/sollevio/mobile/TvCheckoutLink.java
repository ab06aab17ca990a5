/*
 * Accepts only HTTPS links to one fixed checkout host, with no user info, explicit port or
 * fragment. A link must point either to the site root or to its billing page.
 */
package com.sollevio.mobile;

import java.net.URI;

final class TvCheckoutLink {
    private TvCheckoutLink() {}

    static boolean website(String value) {
        try {
            URI uri = new URI(value);
            // The path is "/" or a locale segment such as "/en/" or "/pt-BR/", and any query is
            // rejected.
            if ("https".equals(uri.getScheme()) && "checkout-site.example".equals(uri.getHost())
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getRawFragment() == null
                    && uri.getRawQuery() == null && uri.getPath() != null
                    && uri.getPath().matches("^/(?:[a-z]{2}(?:-[A-Za-z]{2,4})?/)?$")) return true;
        } catch (Exception ignored) {}
        return false;
    }

    static boolean valid(String value) {
        // new URI throws on a malformed or null value, which is caught and reported as invalid.
        try {
            URI uri = new URI(value);
            if ("https".equals(uri.getScheme()) && "checkout-site.example".equals(uri.getHost())
                    && uri.getRawUserInfo() == null && uri.getPort() == -1
                    && uri.getRawFragment() == null
                    && uri.getPath() != null
                    && uri.getPath().matches("^/(?:[a-z]{2}(?:-[A-Za-z]{2,4})?/)?billing/$")) {
                // matches() covers the whole query, so "plan=gv_3m" passes but any extra parameter
                // fails.
                return uri.getRawQuery() == null
                        || uri.getRawQuery().matches("plan=gv_(?:1m|3m|6m|12m|24m_web)");
            }
        } catch (Exception ignored) {
            return false;
        }
        return false;
    }
}
