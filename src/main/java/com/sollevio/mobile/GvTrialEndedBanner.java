/*
 * Builds a banner, hidden at first, that shows a three-part message: prefix text, a tappable
 * action button that runs the supplied callback, and suffix text. It lays its children out in
 * wrapping lines, like a flow layout. onMeasure and onLayout apply the same wrap rule with one
 * shared gap, used between items and between lines, so they must stay in step. The whole sentence
 * is also set as the banner's content description for accessibility.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class GvTrialEndedBanner extends ViewGroup {
	/**
	 * Spacing in pixels (4dp), used both between items on a line and between wrapped lines.
	 */
	private final int gap;

	GvTrialEndedBanner(Context context, Runnable onSubscribe) {
		super(context);
		setTag("gvTrialEndedBanner");
		gap = dp(4);
		setPadding(dp(12), dp(12), dp(12), dp(12));
		GradientDrawable shell = new GradientDrawable();
		shell.setColor(0xfffff1f0);
		shell.setCornerRadius(dp(12));
		setBackground(shell);
		// The message comes as three pieces at indexes 0, 1 and 2, and the middle piece becomes
		// the button label.
		String prefix = SignupWindowCopy.ended(context, 0);
		String action = SignupWindowCopy.ended(context, 1);
		String suffix = SignupWindowCopy.ended(context, 2);
		setContentDescription(prefix + action + suffix);
		TextView first = copy(prefix);
		first.setTag("gvTrialEndedPrefix");
		first.setMinHeight(dp(36));
		addView(first, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		LinearLayout linkRow = new LinearLayout(context);
		linkRow.setGravity(Gravity.CENTER_VERTICAL);
		linkRow.setOrientation(LinearLayout.HORIZONTAL);
		Button link = new Button(context);
		link.setText(action);
		link.setTag("gvTrialEndedSubscribeEntry");
		GvControlStyle.button(link, true);
		GvControlStyle.fontSize(link, 14);
		link.setTypeface(Typeface.create(Typeface.create("sans-serif", Typeface.NORMAL), 600, false));
		link.setMinHeight(dp(36));
		link.setMinimumHeight(dp(36));
		link.setPadding(dp(12), dp(7), dp(12), dp(7));
		link.setContentDescription(action);
		link.setOnClickListener(view -> onSubscribe.run());
		link.setMinWidth(0);
		link.setMinimumWidth(0);
		linkRow.addView(link, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
		// If the suffix starts with an ASCII or fullwidth comma, that comma is moved into the
		// button's row, so a wrap can never leave it alone at the start of the next line. The
		// remaining text then starts after the comma.
		if (suffix.startsWith("，") || suffix.startsWith(",")) {
			linkRow.addView(copy(suffix.substring(0, 1)), new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
			suffix = suffix.substring(1);
		}
		// The fixed 36dp height makes onMeasure give this row an exact height spec.
		addView(linkRow, new LayoutParams(LayoutParams.WRAP_CONTENT, dp(36)));
		TextView remainder = copy(suffix);
		remainder.setTag("gvTrialEndedSubscribeText");
		addView(remainder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// Nothing in this class makes the banner visible again.
		setVisibility(GONE);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private TextView copy(String value) {
		TextView view = new TextView(getContext());
		view.setText(value);
		GvTypography.size(view, 14);
		view.setTextColor(0xffb42318);
		view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		view.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
		view.setLineSpacing(0, 1.3f);
		view.setIncludeFontPadding(false);
		return view;
	}

	@Override
	protected void onMeasure(int widthMeasure, int heightMeasure) {
		int available;
		// With no width limit, the screen width is used as the wrap width. That width is also
		// reported as the banner's measured width.
		if (MeasureSpec.getMode(widthMeasure) == MeasureSpec.UNSPECIFIED) {
			available = getResources().getDisplayMetrics().widthPixels;
		} else {
			available = MeasureSpec.getSize(widthMeasure);
		}
		int inner = Math.max(0, available - getPaddingLeft() - getPaddingRight());
		int currentWidth = 0;
		int currentHeight = 0;
		int contentHeight = 0;
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			LayoutParams params = child.getLayoutParams();
			int childWidth = MeasureSpec.makeMeasureSpec(inner, MeasureSpec.AT_MOST);
			int childHeight = params.height >= 0
					? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			child.measure(childWidth, childHeight);
			int childTotal = child.getMeasuredWidth();
			// Worked wrap with inner 300, gap 4 and children 200, 120 and 80 wide: the second
			// child needs 200+4+120=324, which is over 300, so it starts a new line. The third
			// then fits at 120+4+80=204. A child on an empty line is never wrapped.
			if (currentWidth > 0 && currentWidth + gap + childTotal > inner) {
				contentHeight += currentHeight + gap;
				currentWidth = 0;
				currentHeight = 0;
			}
			currentWidth += (currentWidth > 0 ? gap : 0) + childTotal;
			currentHeight = Math.max(currentHeight, child.getMeasuredHeight());
		}
		// Total height is each finished line plus its gap, then the last line's height and the
		// vertical padding.
		int desiredHeight = contentHeight + currentHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(
				resolveSize(available, widthMeasure),
				resolveSize(desiredHeight, heightMeasure));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// In right-to-left layouts, offsets are measured from the right padding edge, so the first
		// item sits at the right.
		boolean rtl = getLayoutDirection() == LAYOUT_DIRECTION_RTL;
		int inner = getWidth() - getPaddingLeft() - getPaddingRight();
		int currentWidth = 0;
		int currentHeight = 0;
		int lineTop = getPaddingTop();
		for (int index = 0; index < getChildCount(); index++) {
			View child = getChildAt(index);
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			if (currentWidth > 0 && currentWidth + gap + childWidth > inner) {
				lineTop += currentHeight + gap;
				currentWidth = 0;
				currentHeight = 0;
			}
			if (currentWidth > 0) {
				currentWidth += gap;
			}
			int childLeft = rtl
					? getWidth() - getPaddingRight() - currentWidth - childWidth
					: getPaddingLeft() + currentWidth;
			child.layout(childLeft, lineTop, childLeft + childWidth, lineTop + childHeight);
			currentWidth += childWidth;
			currentHeight = Math.max(currentHeight, childHeight);
		}
	}

	@Override
	public void onRtlPropertiesChanged(int layoutDirection) {
		super.onRtlPropertiesChanged(layoutDirection);
		// Child positions depend on layout direction, so a direction change needs a fresh layout.
		requestLayout();
	}
}
