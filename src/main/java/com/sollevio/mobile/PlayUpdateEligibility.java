/*
 * Reports eligibility only when both the package name and the installer package equal fixed
 * strings.
 */
package com.sollevio.mobile;

final class PlayUpdateEligibility {

  static boolean qualified(String packageName, String installer) {
    return "com.sollevio.mobile".equals(packageName) && "com.android.vending".equals(installer);
  }

  private PlayUpdateEligibility() {
  }
}
