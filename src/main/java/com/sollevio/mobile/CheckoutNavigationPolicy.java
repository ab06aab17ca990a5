/*
 * Decides which URLs checkout navigation may load: the first page, later top-level pages, popups
 * and frames. Every check goes through parse. parse takes strings of up to 16,384 characters that
 * form a hierarchical https URI with a host, no user info, and no port or port 443. The first page
 * must be the billing page on the website host with a handoff fragment. Later pages may be other
 * listed website sections, invoice paths or any path on the listed payment hosts.
 */
package com.sollevio.mobile;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class CheckoutNavigationPolicy {
    /**
     * Allows at most one language segment: /billing/ and /ja/billing/ match BILLING, while
     * /en/billing/ does not.
     */
    private static final String PREFIX =
            "/(?:zh/|zh-hant/|ar/|de/|es/|fa/|fr/|hi/|id/|ja/|ko/|pt/|ru/|th/|tr/|vi/)?";
    private static final Pattern BILLING =
            Pattern.compile("^" + PREFIX + "billing/$");
    /**
     * It is used with find, but ^ anchors it to the path start. The (?:/|$) tails reject
     * look-alikes such as /billingx while allowing deeper paths such as /support/faq.
     */
    private static final Pattern WEBSITE_PAGE =
            Pattern.compile("^" + PREFIX
                    + "(?:billing(?:/|$)|privacy(?:/|$)|terms(?:/|$)"
                    + "|refund-policy(?:/|$)|contact(?:/|$)|support(?:/|$))");
    private static final Pattern TICKET =
            Pattern.compile("^gv_handoff=[A-Za-z0-9_-]{43}$");
    // Invoice paths: an optional account segment followed by a token.
    private static final Pattern INVOICE =
            Pattern.compile("^/i/(?:acct_[A-Za-z0-9]+/)?[A-Za-z0-9_-]+/?$");
    private static final List<String> PAYMENT_HOSTS = Arrays.asList(
            "checkout.stripe.com",
            "hooks.stripe.com",
            "js.stripe.com",
            "payments.stripe.com");
    private static final String WEBSITE = "storefront.example";

    private CheckoutNavigationPolicy() {}

    private static URI parse(String value) {
        if (value == null || value.length() > 16_384) return null;
        try {
            URI uri = new URI(value);
            if (!secure(uri)) return null;
            return uri;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    private static boolean secure(URI uri) {
        return uri != null
                && !uri.isOpaque()
                && "https".equals(uri.getScheme())
                && uri.getRawUserInfo() == null
                && uri.getHost() != null
                && !uri.getHost().isEmpty()
                && (uri.getPort() == -1 || uri.getPort() == 443);
    }

    /**
     * The trailing slash on /billing/ is required. The fragment must be exactly gv_handoff=
     * followed by 43 letters, digits, underscores or hyphens.
     */
    static boolean initialAllowed(String rawUrl) {
        URI uri = parse(rawUrl);
        return uri != null
                && WEBSITE.equals(uri.getHost())
                && uri.getPath() != null
                && BILLING.matcher(uri.getPath()).matches()
                && uri.getFragment() != null
                && TICKET.matcher(uri.getFragment()).matches();
    }

    // Allows listed website pages, Stripe invoice paths and known Stripe payment hosts.
    static boolean topLevelAllowed(String rawUrl) {
        URI uri = parse(rawUrl);
        if (uri == null) return false;
        String host = uri.getHost();
        String path = uri.getPath();
        // getPath returns the decoded path. Rejecting .. keeps a path such as /billing/../x from
        // passing on its allowed start.
        if (WEBSITE.equals(host)) {
            return path != null
                    && !path.contains("..")
                    && WEBSITE_PAGE.matcher(path).find();
        }
        if ("invoice.stripe.com".equals(host)) {
            return path != null && INVOICE.matcher(path).matches();
        }
        return PAYMENT_HOSTS.contains(host);
    }

    static boolean popupAllowed(String rawUrl) {
        // Popups follow the same rules as top-level navigation.
        return topLevelAllowed(rawUrl);
    }

    /**
     * Frames skip the host lists: about:blank or any URL that passes parse is allowed.
     */
    static boolean frameAllowed(String rawUrl) {
        return "about:blank".equals(rawUrl) || parse(rawUrl) != null;
    }
}
