/*
 * Robolectric test of WebsiteOrderRestore.verify with a context from ControlStandIn.start. The
 * paid order is confirmed with an active gv_1m entitlement, while the pending order is not
 * confirmed although the entitlement stays active. A token for another user gets status 404 for
 * the same order, and an empty token throws IllegalArgumentException.
 */
package com.sollevio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebsiteOrderVerifyTest {
    @Test
    public void verifyConfirmsOnlyTheFulfilledOrder() throws Exception {
        Context context = ControlStandIn.start();
        String token = ControlStandIn.token("Ada");
        WebsiteOrderRestore.Result paid = WebsiteOrderRestore.verify(
                new WebsiteOrderRestore.Order("web-1001-paid", "paid", ""), new GvApi(context), token);
        assertTrue(paid.confirmed());
        assertTrue(paid.entitlement().active);
        assertEquals("gv_1m", paid.entitlement().plan);
        WebsiteOrderRestore.Result open = WebsiteOrderRestore.verify(
                new WebsiteOrderRestore.Order("web-1001-open", "pending", ""), new GvApi(context), token);
        assertFalse(open.confirmed());
        assertTrue(open.entitlement().active);
        GvApi.ApiException notOwned = assertThrows(GvApi.ApiException.class, () -> WebsiteOrderRestore.verify(
                new WebsiteOrderRestore.Order("web-1001-paid", "paid", ""), new GvApi(context),
                ControlStandIn.token("Cy")));
        assertEquals(404, notOwned.status);
        assertThrows(IllegalArgumentException.class, () -> WebsiteOrderRestore.verify(
                new WebsiteOrderRestore.Order("web-1001-paid", "paid", ""), new GvApi(context), ""));
    }
}
