/*
 * Shows a billing checkout page in an in-app WebView with its own data directory, and closes
 * itself once the page reaches a return URL. open and onCreate both admit only URLs that pass
 * validEntry. The WebViewClient then cancels main-frame navigation to hosts outside allowedTop and
 * finishes the activity through finishOnCheckoutReturn when a return URL appears. It turns
 * main-frame load failures and any TLS error into a visible unavailable message. onDestroy tears
 * the WebView down and clears the cookies.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

public final class SecureCheckoutActivity extends Activity {
  private static final String EXTRA_URL = "checkout_url";
  /**
   * Static, so it is shared across the process. The WebView data directory suffix can be set only
   * once per process and before any WebView is created, so only the first attach sets it.
   */
  private static boolean checkoutProfileInitialized;

  private WebView checkout;
  private ProgressBar progress;
  private TextView status;
  private FoldWindow foldWindow;
  /**
   * Guards finish(), because navigation and page-finished callbacks can both report the same
   * return URL.
   */
  private boolean returningToApp;
  /**
   * Once set, onPageFinished leaves the error message visible.
   */
  private boolean unavailable;

  /**
   * Returns true for any URL that CheckoutReturnRoute classifies as other than NONE, even when
   * already finishing, so callers stop handling that URL.
   */
  private boolean finishOnCheckoutReturn(String url) {
    if (CheckoutReturnRoute.classify(url) == CheckoutReturnRoute.Kind.NONE) return false;
    if (!returningToApp) {
      returningToApp = true;
      finish();
    }
    return true;
  }

  /**
   * Returns false for an invalid URL or when startActivity throws. Otherwise it returns true once
   * the launch is requested.
   */
  static boolean open(Activity source, String url) {
    if (!validEntry(url)) return false;
    try {
      source.startActivity(new Intent(source, SecureCheckoutActivity.class)
          .putExtra(EXTRA_URL, url));
      return true;
    } catch (RuntimeException error) {
      return false;
    }
  }

  // Only the billing page with a handoff token in the fragment may open the checkout.
  static boolean validEntry(String value) {
    try {
      Uri uri = Uri.parse(value);
      String host = uri.getHost();
      String path = uri.getPath();
      String fragment = uri.getFragment();
      return safeHttps(uri)
          && ("billing-portal.example".equalsIgnoreCase(host)
              || "www.billing-portal.example".equalsIgnoreCase(host))
          && path != null
          && path.matches("^/(?:[A-Za-z]{2}(?:-[A-Za-z]{2,4})?/)?billing/?$")
          && fragment != null
          && fragment.matches("(?:^|.*&)gv_handoff=[A-Za-z0-9_-]{43}(?:&.*|$)");
    } catch (RuntimeException error) {
      return false;
    }
  }

  /**
   * Rejects non-https schemes, a missing host, embedded user info, and any explicit port other
   * than 443.
   */
  private static boolean safeHttps(Uri uri) {
    return "https".equalsIgnoreCase(uri.getScheme())
        && uri.getHost() != null
        && uri.getUserInfo() == null
        && (uri.getPort() == -1 || uri.getPort() == 443);
  }

  /**
   * Compares the whole lowercased host, so subdomains of listed hosts are rejected.
   */
  private static boolean allowedTop(Uri uri) {
    if (!safeHttps(uri)) return false;
    String host = uri.getHost().toLowerCase(Locale.ROOT);
    return host.equals("billing-portal.example")
        || host.equals("www.billing-portal.example")
        || host.equals("checkout.stripe.com")
        || host.equals("hooks.stripe.com")
        || host.equals("invoice.stripe.com")
        || host.equals("payments.stripe.com");
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    if (!checkoutProfileInitialized) {
      WebView.setDataDirectorySuffix("gv_checkout");
      checkoutProfileInitialized = true;
    }
  }

  @Override
  public void onCreate(Bundle saved) {
    super.onCreate(saved);
    String url = getIntent().getStringExtra(EXTRA_URL);
    // The extra is checked again here, since onCreate does not depend on open having validated it.
    if (!validEntry(url)) {
      finish();
      return;
    }

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(246, 250, 249));
    foldWindow = new FoldWindow(this);
    foldWindow.attach(root);

    LinearLayout header = new LinearLayout(this);
    header.setPadding(12, 10, 12, 10);
    header.setGravity(Gravity.CENTER_VERTICAL);
    Button back = new Button(this);
    back.setText("‹ " + AppLanguage.text(this, R.string.ui_back));
    back.setOnClickListener(view -> finish());
    header.addView(back);
    TextView heading = new TextView(this);
    heading.setText(AppLanguage.text(this, R.string.ui_subscribe));
    heading.setTextColor(Color.rgb(5, 54, 67));
    heading.setTextSize(18);
    heading.setPadding(16, 0, 0, 0);
    header.addView(heading);
    root.addView(header);

    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    progress.setMax(100);
    root.addView(progress, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 3));

    status = new TextView(this);
    status.setText(AppLanguage.text(this, R.string.billing_opening));
    status.setPadding(16, 8, 16, 8);
    root.addView(status);

    checkout = new WebView(this);
    WebSettings settings = checkout.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    // With file and content access off and mixed content refused, an https page cannot pull in
    // local files or http subresources.
    settings.setAllowFileAccess(false);
    settings.setAllowContentAccess(false);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    settings.setJavaScriptCanOpenWindowsAutomatically(false);
    settings.setSupportMultipleWindows(true);
    checkout.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Return URLs are checked before the host list, so a return URL on any host finishes the
        // activity. Returning true cancels the load: main-frame URLs outside allowedTop are
        // dropped silently, while subframe navigations are not filtered.
        if (request.isForMainFrame() && finishOnCheckoutReturn(request.getUrl().toString())) {
          return true;
        }
        return request.isForMainFrame() && !allowedTop(request.getUrl());
      }

      @Override
      public void onPageFinished(WebView view, String finished) {
        // Also catches a return URL that never passed through shouldOverrideUrlLoading, such as
        // one loaded by loadUrl.
        if (finishOnCheckoutReturn(finished)) return;
        progress.setVisibility(android.view.View.GONE);
        if (!unavailable) status.setVisibility(android.view.View.GONE);
      }

      @Override
      public void onReceivedError(
          WebView view, WebResourceRequest request, WebResourceError error) {
        // Subresource failures are ignored; only a failed main-frame load shows the unavailable
        // message.
        if (request.isForMainFrame()) {
          progress.setVisibility(android.view.View.GONE);
          status.setText(AppLanguage.text(
              SecureCheckoutActivity.this, R.string.billing_unavailable));
          status.setVisibility(android.view.View.VISIBLE);
          unavailable = true;
        }
      }

      @Override
      public void onReceivedSslError(
          WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the request, whatever frame it came from, and marks
        // checkout as unavailable.
        handler.cancel();
        progress.setVisibility(android.view.View.GONE);
        status.setText(AppLanguage.text(
            SecureCheckoutActivity.this, R.string.billing_unavailable));
        status.setVisibility(android.view.View.VISIBLE);
        unavailable = true;
      }
    });
    checkout.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int value) {
        progress.setProgress(value);
      }
    });
    root.addView(checkout, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // Loaded only after the clients and views are attached, so the first navigation's callbacks
    // reach them.
    checkout.loadUrl(url);
  }

  @Override
  public void onBackPressed() {
    // Back walks the WebView history first and leaves the activity only when no earlier page
    // remains.
    if (checkout != null && checkout.canGoBack()) {
      checkout.goBack();
      return;
    }
    super.onBackPressed();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // foldWindow is null when onCreate finished early for an invalid URL, hence the null checks
    // here and in onPause.
    if (foldWindow != null) foldWindow.start();
  }

  @Override
  protected void onPause() {
    if (foldWindow != null) foldWindow.stop();
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    // The WebView is detached, stopped, blanked and destroyed, and the field is cleared so
    // onBackPressed sees null. removeAllCookies then ends the checkout session stored in this
    // profile.
    if (checkout != null) {
      ((ViewGroup) checkout.getParent()).removeView(checkout);
      checkout.stopLoading();
      checkout.loadUrl("about:blank");
      checkout.clearHistory();
      checkout.destroy();
      checkout = null;
      CookieManager.getInstance().removeAllCookies(null);
    }
    super.onDestroy();
  }
}
