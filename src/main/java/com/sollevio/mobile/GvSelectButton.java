/*
 * Shows a two-line, auto-sized bold button on a rounded translucent background, and draws a small
 * downward chevron near its right edge on top of the normal button drawing. setIndicatorVisible
 * turns the chevron on or off and redraws only when the value actually changes.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

final class GvSelectButton extends Button {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean indicatorVisible = true;

	GvSelectButton(Context context) {
		super(context);
		GvControlStyle.button(this, false);
		setSingleLine(false);
		setMaxLines(2);
		setHorizontallyScrolling(false);
		GvTypography.autoSize(this, 10, 14);
		setTypeface(GvTypography.face(700, false));
		TvInput.decorate(this);
		// These calls come after the style helpers, so this 28dp horizontal padding replaces any
		// padding they set. The right padding leaves room for the chevron, which is drawn 22dp in
		// from the edge.
		setPadding(Math.round(dipToPixels(28)), 0, Math.round(dipToPixels(28)), 0);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xcfffffff);
		background.setCornerRadius(dipToPixels(14));
		background.setStroke(Math.max(1, Math.round(dipToPixels(1))), 0xffc7dadb);
		setBackground(background);
	}

	void setIndicatorVisible(boolean visible) {
		if (indicatorVisible == visible) {
			return;
		}
		indicatorVisible = visible;
		invalidate();
	}

	private float dipToPixels(float dips) {
		return dips * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Saving and restoring around the superclass draw discards any canvas state it leaves
		// behind, so the chevron is drawn in the view's plain scrolled coordinates.
		int saved = canvas.save();
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
		if (!indicatorVisible) {
			return;
		}
		paint.setColor(0xff52786f);
		paint.setStrokeWidth(dipToPixels(1.5f));
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeCap(Paint.Cap.ROUND);
		// Scroll offsets are added because the canvas is translated by the scroll position. The
		// chevron is 8dp wide and 4dp tall, running from 2dp above to 2dp below the vertical
		// center.
		float left = getScrollX() + getWidth() - dipToPixels(22);
		float top = getScrollY() + (getHeight() / 2f) - dipToPixels(4);
		Path cue = new Path();
		cue.moveTo(left + dipToPixels(1), top + dipToPixels(2));
		cue.lineTo(left + dipToPixels(5), top + dipToPixels(6));
		cue.lineTo(left + dipToPixels(9), top + dipToPixels(2));
		canvas.drawPath(cue, paint);
	}
}
