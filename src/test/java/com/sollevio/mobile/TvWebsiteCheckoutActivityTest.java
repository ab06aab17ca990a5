/*
 * Robolectric tests of the TV checkout screen. start passes a link as the public_checkout extra
 * and runs the activity through setup. Each test then reads the resulting view tree with TestViews
 * to check the QR image and its description, the title, the buttons, and whether the activity
 * finishes.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TvWebsiteCheckoutActivityTest {
    private static ActivityController<TvWebsiteCheckoutActivity> start(String link) {
        Intent intent = new Intent().putExtra("public_checkout", link);
        return Robolectric.buildActivity(TvWebsiteCheckoutActivity.class, intent).setup();
    }

    @Test
    public void checkoutLinkShowsQrCodeAndTitle() {
        TvWebsiteCheckoutActivity activity =
                start("https://checkout-site.example/billing/?plan=gv_3m").get();
        android.view.View root = activity.findViewById(android.R.id.content);
        ImageView code = TestViews.first(root, ImageView.class);
        assertNotNull(code);
        assertEquals(activity.getString(R.string.tv_checkout_qr), code.getContentDescription());
        // The drawable must be a BitmapDrawable, or the cast throws before the width is checked.
        assertTrue(((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() >= 600);
        assertTrue(TestViews.texts(root).contains(activity.getString(R.string.tv_checkout_title)));
    }

    @Test
    public void checkoutButtonsFinishAndWebsiteLinkHasBackOnly() {
        // A billing link with a pt-BR path gets a refresh button and a gv_24m_web plan link gets
        // back; either click finishes. A site-root link shows the official-website image instead
        // of the checkout QR and offers back.
        TvWebsiteCheckoutActivity checkout = start("https://checkout-site.example/pt-BR/billing/").get();
        TestViews.withText(checkout.findViewById(android.R.id.content), checkout.getString(R.string.tv_checkout_refresh)).performClick();
        assertTrue(checkout.isFinishing());
        checkout = start("https://checkout-site.example/billing/?plan=gv_24m_web").get();
        TestViews.withText(checkout.findViewById(android.R.id.content), checkout.getString(R.string.ui_back)).performClick();
        assertTrue(checkout.isFinishing());
        TvWebsiteCheckoutActivity website = start("https://checkout-site.example/en/").get();
        android.view.View root = website.findViewById(android.R.id.content);
        assertEquals(website.getString(R.string.ui_official_website), TestViews.first(root, ImageView.class).getContentDescription());
        TestViews.withText(root, website.getString(R.string.ui_back)).performClick();
        assertTrue(website.isFinishing());
    }

    @Test
    public void invalidLinksFinish() {
        // The rejected links are plain http, the gv_2m plan, an extra query parameter and a
        // fragment; each one finishes the activity straight after setup.
        String[] invalid = {"http://checkout-site.example/billing/", "https://checkout-site.example/billing/?plan=gv_2m",
                "https://checkout-site.example/billing/?plan=gv_3m&x=1", "https://checkout-site.example/billing/#top"};
        for (String link : invalid) assertTrue(link, start(link).get().isFinishing());
    }
}
