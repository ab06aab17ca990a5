/*
 * Payment connection with empty lifecycle hooks: it keeps neither activity nor listener, never
 * calls back, and result returns false for every request.
 */
package com.sollevio.mobile;

import android.app.Activity;

/** No-op payment connection; it reports no handled activity results. */
public final class PlayPaymentConnection {
    public interface Listener { void changed(String reason, long delayMs); }
    public PlayPaymentConnection(Activity activity, Listener listener) {}
    public void prepare() {}
    public void resume() {}
    public void pause() {}
    public void stop() {}
    public void close() {}
    public boolean result(int requestCode, int resultCode) { return false; }
}
