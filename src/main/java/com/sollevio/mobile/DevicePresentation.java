/*
 * Static checks that classify the device as a television and decide whether the layout should show
 * columns.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

final class DevicePresentation {
    private DevicePresentation() {}

    static boolean television(Context context) {
        if ((context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true;
        }
        // A non-television UI mode can still count as television through the leanback feature, the
        // television type feature or either of two vendor feature strings; a null package manager
        // gives false.
        PackageManager packages = context.getPackageManager();
        return packages != null && (packages.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                || packages.hasSystemFeature("android.hardware.type.television")
                || packages.hasSystemFeature("amazon.hardware.fire_tv")
                || packages.hasSystemFeature("com.hardware.amazon.fire_tv"));
    }

    static boolean columns(int smallestWidthDp, float aspectRatio, boolean television) {
        // Televisions always get columns; other devices need a smallest width of at least 840 dp
        // and an aspect ratio of at most 1.6, so 900 dp at 1.5 qualifies but 900 dp at 1.8 does
        // not.
        return television || smallestWidthDp >= 840 && aspectRatio <= 1.6f;
    }
}
