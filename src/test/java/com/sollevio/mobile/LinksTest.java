/*
 * Checks the URL rules around checkout: which page may open first, where the checkout may
 * navigate, frame and pop up, how a return URL is classed, which TV checkout and website links
 * pass, and when in-app updates qualify. Each rule is a static check on a string, so the tests are
 * plain JVM assertions of accepted and refused URLs.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinksTest {
    /**
     * The ticket after the prefix is 43 characters, 8 times five plus three, of letters, digits,
     * underscore and hyphen; one more character is refused.
     */
    private static final String TICKET = "gv_handoff=" + "Ab0_-".repeat(8) + "xyz";
    private static final String SITE = "https://storefront.example";

    @Test
    public void checkoutOpensOnBillingAndReturnsWithItsResult() {
        // A locale prefix such as de may come before billing.
        assertTrue(CheckoutNavigationPolicy.initialAllowed(SITE + "/de/billing/#" + TICKET));
        assertTrue(CheckoutNavigationPolicy.topLevelAllowed("https://checkout.stripe.com/c/pay/cs_1"));
        assertEquals(CheckoutReturnRoute.Kind.SUCCESS,
                CheckoutReturnRoute.classify(SITE + "/billing/success?session=1"));
        assertTrue(TvCheckoutLink.valid("https://checkout-site.example/billing/?plan=gv_3m"));
        assertTrue(PlayUpdateEligibility.qualified("com.sollevio.mobile", "com.android.vending"));
    }

    @Test
    public void initialPageNeedsSecureBillingPageAndExactTicket() {
        // Refused in turn: a longer ticket, no ticket, the en prefix, no slash after billing,
        // plain http, a port, and user info.
        assertFalse(CheckoutNavigationPolicy.initialAllowed(SITE + "/billing/#" + TICKET + "A"));
        assertFalse(CheckoutNavigationPolicy.initialAllowed(SITE + "/billing/"));
        assertFalse(CheckoutNavigationPolicy.initialAllowed(SITE + "/en/billing/#" + TICKET));
        assertFalse(CheckoutNavigationPolicy.initialAllowed(SITE + "/billing#" + TICKET));
        assertFalse(CheckoutNavigationPolicy.initialAllowed("http://storefront.example/billing/#" + TICKET));
        assertFalse(CheckoutNavigationPolicy.initialAllowed(SITE + ":8443/billing/#" + TICKET));
        assertFalse(CheckoutNavigationPolicy.initialAllowed("https://a@storefront.example/billing/#" + TICKET));
    }

    @Test
    public void navigationAllowsOnlyListedPagesAndHosts() {
        assertTrue(CheckoutNavigationPolicy.topLevelAllowed(SITE + "/fa/privacy"));
        // Here an explicit 443 port passes, while the initial page refused 8443.
        assertTrue(CheckoutNavigationPolicy.topLevelAllowed(SITE + ":443/support/tickets"));
        // Paths match whole segments, and a dot-dot path is refused rather than resolved.
        assertFalse(CheckoutNavigationPolicy.topLevelAllowed(SITE + "/privacyx"));
        assertFalse(CheckoutNavigationPolicy.topLevelAllowed(SITE + "/billing/../admin"));
        // Invoice paths pass with /i/, two segments and a trailing slash; three segments without
        // one do not.
        assertTrue(CheckoutNavigationPolicy.topLevelAllowed("https://invoice.stripe.com/i/acct_1Ab/inv_2/"));
        assertFalse(CheckoutNavigationPolicy.topLevelAllowed("https://invoice.stripe.com/i/a/b/c"));
        assertFalse(CheckoutNavigationPolicy.popupAllowed("https://stripe.com/"));
        assertFalse(CheckoutNavigationPolicy.topLevelAllowed("http://checkout.stripe.com/"));
        // A 16,384-character query makes the URL too long to pass.
        assertFalse(CheckoutNavigationPolicy.topLevelAllowed(SITE + "/billing/?" + "a".repeat(16_384)));
        // Frames also allow about:blank and the listed payment frame host.
        assertTrue(CheckoutNavigationPolicy.frameAllowed("about:blank"));
        assertTrue(CheckoutNavigationPolicy.frameAllowed("https://m.stripe.network/inner.html"));
    }

    @Test
    public void returnRouteNeedsStorefrontBillingResult() {
        assertEquals(CheckoutReturnRoute.Kind.CANCEL,
                CheckoutReturnRoute.classify("HTTPS://WWW.Storefront.Example/zh-hant/billing/cancel"));
        // Each of these, down to an unparsable string and null, classes as NONE; the URL itself is
        // the failure message.
        for (String url : new String[] {SITE + "/billing/success/", SITE + "/xx/billing/success",
                SITE + "/billing/done", SITE + "/billing/success#x", "http://storefront.example/billing/success",
                SITE + ":8443/billing/success", "https://u@storefront.example/billing/success",
                "https://storefront.example.evil/billing/success", "not a url", null}) {
            assertEquals(url, CheckoutReturnRoute.Kind.NONE, CheckoutReturnRoute.classify(url));
        }
    }

    @Test
    public void tvLinksNeedTheCheckoutSiteAndKnownPlan() {
        assertTrue(TvCheckoutLink.valid("https://checkout-site.example/pt-BR/billing/"));
        // Only a plan query is allowed and only with a known plan; unlike topLevelAllowed, an
        // explicit 443 is refused.
        assertFalse(TvCheckoutLink.valid("https://checkout-site.example/billing/?plan=gv_3m&x=1"));
        assertFalse(TvCheckoutLink.valid("https://checkout-site.example/billing/?plan=gv_2m"));
        assertFalse(TvCheckoutLink.valid("https://checkout-site.example:443/billing/"));
        assertFalse(TvCheckoutLink.valid("https://checkout-site.example/billing/#plan"));
        assertFalse(TvCheckoutLink.valid("https://checkout-site.example/"));
        // website() accepts the site root or a locale root, without a query and never a billing
        // page.
        assertTrue(TvCheckoutLink.website("https://checkout-site.example/"));
        assertTrue(TvCheckoutLink.website("https://checkout-site.example/ja/"));
        assertFalse(TvCheckoutLink.website("https://checkout-site.example/?ref=tv"));
        assertFalse(TvCheckoutLink.website("https://checkout-site.example/billing/"));
        // Update eligibility needs both this exact package name and the com.android.vending
        // installer.
        assertFalse(PlayUpdateEligibility.qualified("com.sollevio.mobile", "com.example.store"));
        assertFalse(PlayUpdateEligibility.qualified("com.sollevio.mobile.debug", "com.android.vending"));
    }
}
