/*
 * A borderless Button that paints its own round power control in onDraw instead of showing text;
 * any text set on it becomes its content description. showState records the connected and working
 * flags. When connected and not working, three rings pulse outward from the core; when working,
 * two rotating sweep-gradient rings replace the power symbol; otherwise a still power symbol is
 * drawn. The core shifts when pressed. While the button is visible and connected or working, each
 * draw schedules the next frame, so the animation is driven by the uptime clock and not by an
 * animator.
 */
package com.sollevio.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class GvPowerButton extends Button {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean connected;
    private boolean working;

    public GvPowerButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setAllCaps(false);
        setFilterTouchesWhenObscured(true);
        // Zero minimum sizes and zero padding leave the size entirely to the layout, and all
        // drawing scales from that size.
        setMinWidth(0);
        setMinimumWidth(0);
        setMinHeight(0);
        setMinimumHeight(0);
        setPadding(0, 0, 0, 0);
    }

    /**
     * The text is kept only as the spoken description; an empty string is shown so no label
     * overlaps the drawing.
     */
    @Override public void setText(CharSequence value, TextView.BufferType type) {
        setContentDescription(value);
        super.setText("", type);
    }

    @Override protected void drawableStateChanged() {
        super.drawableStateChanged();
        // onDraw reads the pressed and enabled state, so every state change needs a redraw.
        invalidate();
    }

    public void showState(boolean connected, boolean working) {
        // Skips the redraw when neither flag changed.
        if (this.connected == connected && this.working == working) return;
        this.connected = connected;
        this.working = working;
        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        // unit is 1/64 of the shorter side. A 128 x 96 view gives unit 1.5 and a core radius of
        // 0.29 * 96 = 27.84.
        float unit = Math.min(getWidth(), getHeight()) / 64f;
        float center = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float coreRadius = 0.29f * Math.min(getWidth(), getHeight());
        long time = SystemClock.uptimeMillis();
        boolean attached = isShown() && getWindowVisibility() == View.VISIBLE;
        boolean pressed = isPressed() && isEnabled();

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStrokeCap(Paint.Cap.ROUND);
        if (connected && !working) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(0xff299e8a);
            for (int i = 0; i < 3; i++) {
                // Each ring is offset by a third of a 2400 ms cycle. At time % 2400 = 600 the
                // phases are 0.25, 0.583 and 0.917. At phase 0.25, scale is 1 - 0.75^2.2, about
                // 0.47, so the ring sits about halfway between the core and 0.47 of the shorter
                // side.
                float phase = ((time % 2400L) / 2400f + i / 3f) % 1f;
                float remaining = 1f - phase;
                float scale = 1f - (float) Math.pow(remaining, 2.2);
                // Each ring fades in over the first 7 percent of its cycle, then fades out as it
                // grows, while its stroke thins from 1.35 to 0.7 units.
                float alpha = Math.min(1f, phase / 0.07f) * 0.63f *
                        (float) Math.pow(remaining, 1.15);
                paint.setStrokeWidth((1.35f - phase * 0.65f) * unit);
                paint.setAlpha(Math.round(alpha * 255));
                canvas.drawCircle(center, centerY,
                        coreRadius + (0.47f * Math.min(getWidth(), getHeight()) -
                                coreRadius) * scale, paint);
            }
        }

        int layer = canvas.save();
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        float radius = coreRadius - 1.4f * unit;
        // Pressing moves the core 0.3 units down; at rest it sits 0.6 units up, which reads as a
        // push.
        float offset = pressed ? 0.3f * unit : -0.6f * unit;
        paint.setShader(new LinearGradient(0, centerY + offset - radius,
                0, centerY + offset + radius, pressed ? 0xffb5d0bf : 0xffffffff,
                pressed ? 0xffe4f2e9 : connected && !working ? 0xffc3e2d0 : 0xffcee5d7,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(center, centerY + offset, radius, paint);
        // The shader is cleared after each gradient draw, because a paint shader overrides the
        // plain colour set for the next stroke.
        paint.setShader(null);

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.42f * unit);
        paint.setShader(new LinearGradient(0, centerY + offset - radius,
                0, centerY + offset + radius, pressed ? 0xff7ea48c : 0xffffffff,
                pressed ? 0xfff6fff9 : working ? 0xff60aa93 : 0xffa144ae,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(center, centerY + offset, radius - 0.4f * unit, paint);
        paint.setShader(null);

        paint.setStrokeWidth(0.78f * unit);
        paint.setColor(connected && !working ? 0xff168d7d : 0xff3a9180);
        if (working) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.70f * unit);
            // The rings make a full turn every 1800 ms. The two rings are 180 degrees apart, with
            // radii 5 and 12 units inside the core edge.
            float angle = ((time % 1800L) / 1800f) * 360f;
            for (int i = 0; i < 2; i++) {
                SweepGradient sweep = new SweepGradient(center, centerY + offset,
                        new int[]{0x553a9180, 0xff198a78, 0x773a9180, 0x553a9180}, null);
                Matrix matrix = new Matrix();
                matrix.setRotate(angle + i * 180f, center, centerY + offset);
                sweep.setLocalMatrix(matrix);
                paint.setShader(sweep);
                canvas.drawCircle(center, centerY + offset,
                        radius - (5 + i * 7) * unit, paint);
                paint.setShader(null);
            }
            paint.setAlpha(255);
        } else {
            // An arc of 5.5 units centred one unit below the core centre sweeps 277.494 degrees
            // from -48.747. That leaves an 82.506 degree gap centred on -90, the top, where the
            // vertical bar runs from 6 units above the centre down to the centre.
            float arm = 5.5f * unit;
            canvas.drawArc(new RectF(center - arm, centerY + offset + unit - arm,
                    center + arm, centerY + offset + unit + arm),
                    -48.747f, 277.494f, false, paint);
            canvas.drawLine(center, centerY + offset - 6f * unit,
                    center, centerY + offset, paint);
        }
        canvas.restoreToCount(layer);
        // Repainting continues only while the button is shown in a visible window and in an
        // animated state; otherwise the frame loop stops until the next invalidate.
        if (attached && (connected || working)) {
            postInvalidateOnAnimation();
        }
    }
}
