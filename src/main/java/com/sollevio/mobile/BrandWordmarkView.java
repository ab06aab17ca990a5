/*
 * Draws one decoded bitmap resource, cropped to a fixed source rectangle, scaled uniformly to fit
 * the view and centred. The bitmap is decoded once in the constructor, and the view is exposed as
 * one labelled accessibility element.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

final class BrandWordmarkView extends View {
    private final Bitmap artwork;
    private final Paint sampling = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    // Crops the transparent margin around the wordmark in the source bitmap.
    private final Rect source = new Rect(171, 160, 2011, 578);

    BrandWordmarkView(Context context) {
        super(context);
        artwork = BitmapFactory.decodeResource(getResources(), R.drawable.gv_wordmark_original);
        setContentDescription("GV VPN");
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing to draw if the bitmap failed to decode.
        if (artwork == null) return;
        // The tighter axis sets the scale. The crop is 1840x418, so a 920x400 view gives min(0.5,
        // 0.957) = 0.5, drawing 920x209 with 95.5 px above and below.
        float scale = Math.min(getWidth() / (float) source.width(), getHeight() / (float) source.height());
        float width = source.width() * scale;
        float height = source.height() * scale;
        RectF destination = new RectF(
                (getWidth() - width) / 2f,
                (getHeight() - height) / 2f,
                (getWidth() + width) / 2f,
                (getHeight() + height) / 2f);
        canvas.drawBitmap(artwork, source, destination, sampling);
    }
}
