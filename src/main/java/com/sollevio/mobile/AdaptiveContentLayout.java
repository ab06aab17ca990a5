/*
 * Caps this layout's measured width at maximumDp (720 dp by default) converted to pixels, and
 * leaves the height spec and narrower widths unchanged.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.widget.LinearLayout;

final class AdaptiveContentLayout extends LinearLayout {
  private int maximumDp = 720;

  AdaptiveContentLayout(Context context) {
    super(context);
  }

  void setMaximumDp(int value) {
    maximumDp = value;
    requestLayout();
  }

  @Override protected void onMeasure(int widthSpec, int heightSpec) {
    int mode = MeasureSpec.getMode(widthSpec);
    int width = MeasureSpec.getSize(widthSpec);
    int maximum = Math.round(maximumDp * getResources().getDisplayMetrics().density);
    // At density 2 the cap is 1440 px, so an 1800 px AT_MOST or EXACTLY width becomes 1440 px with
    // the same mode; UNSPECIFIED passes through unchanged.
    if (mode != MeasureSpec.UNSPECIFIED && width > maximum) {
      widthSpec = MeasureSpec.makeMeasureSpec(maximum, mode);
    }
    super.onMeasure(widthSpec, heightSpec);
  }
}
