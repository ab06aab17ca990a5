/*
 * Checks SecureCheckoutActivity, which loads its checkout_url extra in a WebView only when the URL
 * has the expected hand-off form. It also checks the WebViewClient that filters later loads by
 * host. Each test starts one activity through the fields and pulls out its WebView and client.
 * blocked builds a GET request with a user gesture and returns whether the client overrides, that
 * is refuses, the load.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SecureCheckoutActivityTest {
    /**
     * A valid entry: https, the billing path on the portal host, and a gv_handoff fragment of 43
     * characters.
     */
    private static final String ENTRY = "https://billing-portal.example/de/billing/#gv_handoff=" + "h".repeat(43);
    /**
     * The fields run in order, because view and client both read from the activity started just
     * before them.
     */
    private final Activity activity = start(ENTRY);
    private final WebView view = TestViews.first(activity.findViewById(android.R.id.content), WebView.class);
    private final WebViewClient client = shadowOf(view).getWebViewClient();

    private static Activity start(String url) {
        return Robolectric.buildActivity(SecureCheckoutActivity.class, new Intent().putExtra("checkout_url", url)).setup().get();
    }

    private boolean blocked(String url, boolean main) {
        return client.shouldOverrideUrlLoading(view, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return main; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void handOffEntryLoadsAndInvalidEntriesFinish() {
        assertEquals(ENTRY, shadowOf(view).getLastLoadedUrl());
        assertFalse(activity.isFinishing());
        // Each variant breaks one part: http scheme, another path, an explicit port, a longer
        // host, or a 42-character fragment. Each must finish the activity.
        String[] invalid = {ENTRY.replace("https", "http"), ENTRY.replace("/de/", "/account/"),
                ENTRY.replace(".example/", ".example:8443/"),
                ENTRY.replace("billing-portal", "billing-portal.evil"), ENTRY.substring(0, ENTRY.length() - 1)};
        for (String url : invalid) assertTrue(url, start(url).isFinishing());
    }

    @Test
    public void onlyAllowedHostsLoadAndAReturnUrlFinishesOnce() {
        // The checkout page loads as a main frame. The script host is refused as a main frame but
        // allowed in a subframe.
        assertFalse(blocked("https://checkout.stripe.com/c/pay", true));
        assertTrue(blocked("https://js.stripe.com/v3", true));
        assertFalse(blocked("https://js.stripe.com/v3", false));
        // After the entry page finishes, a main-frame return URL on the storefront host is blocked
        // and finishes the activity. A later return URL is still blocked.
        client.onPageFinished(view, ENTRY);
        assertFalse(activity.isFinishing());
        assertTrue(blocked("https://storefront.example/de/billing/success", true));
        assertTrue(activity.isFinishing());
        assertTrue(blocked("https://www.storefront.example/billing/cancel", true));
    }

    @Test
    public void certificateErrorIsCancelled() {
        SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
        // A null SslError is passed; the handler must see cancel and never proceed.
        client.onReceivedSslError(view, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled() && !shadowOf(handler).wasProceedCalled());
    }
}
