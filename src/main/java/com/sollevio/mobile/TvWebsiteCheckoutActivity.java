/*
 * Displays a validated checkout or official-website link as a scannable QR code beside short
 * instructions, laid out for a TV screen. open() checks the link and launches this activity with
 * the link as an intent extra. onCreate reads the link back, checks it again and builds the whole
 * view tree in code. qrBitmap renders the link into a bitmap with ZXing and repeats the same
 * check. An invalid link or a rendering failure finishes the activity instead of showing a partial
 * screen.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.Map;

/** Shows a checkout or official website link as a QR code on TV. */
public final class TvWebsiteCheckoutActivity extends Activity {
    /**
     * Returns false without launching when the link is neither a checkout link nor a website link,
     * so the caller can take another path.
     */
    static boolean open(Activity source, String link) {
        if (!TvCheckoutLink.valid(link) && !TvCheckoutLink.website(link)) return false;
        try {
            source.startActivity(new Intent(source, TvWebsiteCheckoutActivity.class)
                    .putExtra("public_checkout", link));
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        String link = getIntent().getStringExtra("public_checkout");
        // The extra may be absent or come from any sender, so it is validated again here. This
        // flag picks every label below, and website wording is used otherwise.
        boolean checkout = TvCheckoutLink.valid(link);
        if (!checkout && !TvCheckoutLink.website(link)) { finish(); return; }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(dp(48), dp(24), dp(48), dp(24));
        root.setBackgroundColor(0xfff4f7f5);
        root.setLayoutDirection(AppLanguage.isRtl(this)
                ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR);
        ImageView code = new ImageView(this);
        code.setContentDescription(AppLanguage.text(this, checkout
                ? R.string.tv_checkout_qr : R.string.ui_official_website));
        // If the link cannot be encoded, the screen closes rather than leaving an empty image.
        try { code.setImageBitmap(qrBitmap(link)); }
        catch (Exception ignored) { finish(); return; }
        root.addView(code, new LinearLayout.LayoutParams(dp(240), dp(240)));

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        LinearLayout text = new LinearLayout(this);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPaddingRelative(dp(32), 0, 0, 0);
        TextView title = new TextView(this);
        title.setText(AppLanguage.text(this, checkout
                ? R.string.tv_checkout_title : R.string.ui_official_website));
        title.setTextColor(0xff173f4e);
        GvTypography.size(title, 26f);
        text.addView(title);
        TextView steps = new TextView(this);
        steps.setText(AppLanguage.text(this, checkout
                ? R.string.tv_checkout_steps : R.string.tv_website_steps));
        steps.setTextColor(0xff173f4e);
        GvTypography.size(steps, 18f);
        steps.setPadding(0, dp(16), 0, dp(16));
        text.addView(steps);
        TextView url = new TextView(this);
        url.setText(link);
        // The link is always laid out left-to-right, so its characters stay in order inside an RTL
        // layout.
        url.setTextDirection(View.TEXT_DIRECTION_LTR);
        url.setTextColor(0xff52786f);
        GvTypography.size(url, 16f);
        text.addView(url);
        Button done = new Button(this);
        GvControlStyle.button(done, true);
        done.setText(AppLanguage.text(this, checkout
                ? R.string.tv_checkout_refresh : R.string.ui_back));
        // In checkout mode this button carries the refresh label, but it only finishes this
        // activity.
        done.setOnClickListener(view -> finish());
        text.addView(done, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        Button back = new Button(this);
        GvControlStyle.button(back, false);
        back.setText(AppLanguage.text(this, R.string.ui_back));
        back.setOnClickListener(view -> finish());
        // The separate back button is added only for checkout, because in website mode the primary
        // button already reads back.
        if (checkout) text.addView(back);
        scroll.addView(text);
        root.addView(scroll, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        setContentView(root);
        TvInput.decorate(root);
        // Focus is requested after the view is set and decorated, so a remote's select key lands
        // on the primary button.
        done.requestFocus();
    }

    private int dp(int value) {
        // Converts density-independent units to pixels; for example, 240 at density 2.0 gives 480.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    static Bitmap qrBitmap(String link) throws Exception {
        if (!TvCheckoutLink.valid(link) && !TvCheckoutLink.website(link)) {
            throw new IllegalArgumentException(
                    "Public official website URL required");
        }
        // This is the requested side length, but the bitmap is sized from the matrix's own width
        // and height. Margin 4 sets the quiet zone and level M sets error correction.
        int size = 600;
        BitMatrix matrix = new QRCodeWriter().encode(link,
                BarcodeFormat.QR_CODE, size, size, Map.of(
                        EncodeHintType.MARGIN, 4,
                        EncodeHintType.ERROR_CORRECTION,
                        ErrorCorrectionLevel.M));
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(),
                matrix.getHeight(), Bitmap.Config.ARGB_8888);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Pixels are stored row by row, so with width 600 the module at x 5, y 2 goes to
                // index 2*600+5 = 1205.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y)
                        ? Color.BLACK : Color.WHITE;
            }
        }
        bitmap.setPixels(pixels, 0, matrix.getWidth(), 0, 0,
                matrix.getWidth(), matrix.getHeight());
        return bitmap;
    }
}
