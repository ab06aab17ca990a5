package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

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
        assertTrue(((BitmapDrawable) code.getDrawable()).getBitmap().getWidth() >= 600);
        assertTrue(TestViews.texts(root).contains(activity.getString(R.string.tv_checkout_title)));
    }
}
