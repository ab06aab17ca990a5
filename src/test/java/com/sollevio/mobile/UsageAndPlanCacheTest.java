/*
 * Robolectric tests of two clock-driven stores: LocalUsageLedger, which splits connected time
 * across local days, and VerifiedPlanDisplayCache, which keeps a paid plan for one subject until
 * it expires. Time moves through ShadowSystemClock, and the tests also set the default time zone
 * and the boot count in Settings.Global.
 */
package com.sollevio.mobile;

import static org.junit.Assert.*;

import android.content.Context;
import android.provider.Settings;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UsageAndPlanCacheTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void connectedSpanAcrossMidnightIsSplitBetweenDays() {
        TimeZone saved = TimeZone.getDefault();
        // A zone where it is about 00:10 now, so a 20-minute span starts the day before.
        long minute = System.currentTimeMillis() / 60_000 % 1440;
        // The offset puts the local minute-of-day at 10, folded into −720..+719 minutes. At minute
        // 1435 it is floorMod(10 − 1435 + 720, 1440) − 720 = 15 minutes ahead, and 1435 + 15 wraps
        // to 10.
        long offset = Math.floorMod(10 - minute + 720, 1440) - 720;
        ZoneOffset zone = ZoneOffset.ofTotalSeconds((int) offset * 60);
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        try {
            LocalUsageLedger ledger = new LocalUsageLedger(app);
            ledger.observe(false);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(30));
            ledger.observe(true);
            ShadowSystemClock.advanceBy(Duration.ofMinutes(20));
            ledger.observe(false);
            LocalDate today = Instant.now().atZone(zone).toLocalDate();
            long before = LocalUsageLedger.seconds(app, today.minusDays(1));
            long after = LocalUsageLedger.seconds(app, today);
            assertTrue(before + " " + after, before >= 500 && after >= 500 && before + after >= 1199 && before + after <= 1200);
        } finally {
            // The default zone is process-wide, so it is restored even when an assertion fails.
            TimeZone.setDefault(saved);
        }
    }

    private static GvApi.Entitlement paid(String plan) throws Exception {
        long now = System.currentTimeMillis();
        // The paid subscription expires 10 hours after the moment it is built.
        return new GvApi.Entitlement(new GvApi.Reply(new JSONObject("{active:true,subscription:{plan:" + plan
                + ",expires_at:'" + Instant.ofEpochMilli(now + 10 * 3_600_000L) + "'}}"), now));
    }

    @Test
    public void planCacheIsBoundToItsSubjectAndExpires() throws Exception {
        // The boot count is fixed before saving; raising it later is how the test simulates a
        // reboot.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 1);
        VerifiedPlanDisplayCache cache = new VerifiedPlanDisplayCache(app);
        cache.save("user-1", paid("gv_3m"));
        assertNull(cache.load("user-2"));
        ShadowSystemClock.advanceBy(Duration.ofHours(9));
        // After 9 of the 10 hours, one hour remains within 2 seconds; after 2 more hours load
        // gives null.
        assertEquals(3600, cache.load("user-1").seconds(), 2);
        ShadowSystemClock.advanceBy(Duration.ofHours(2));
        assertNull(cache.load("user-1"));

        // After a reboot the age is measured on the wall clock, which has hardly moved.
        cache.save("user-1", paid("gv_3m"));
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.BOOT_COUNT, 2);
        ShadowSystemClock.advanceBy(Duration.ofHours(11));
        assertEquals(10 * 3600, cache.load("user-1").seconds(), 2);

        // Saving a free plan leaves nothing loadable, not even the paid plan saved before it.
        cache.save("user-1", paid("free"));
        assertNull(cache.load("user-1"));
    }
}
