/*
 * Handles the status result of a PackageInstaller session started for an app update. A pending
 * user action forwards the installer's confirmation screen, success closes quietly, and any other
 * outcome shows a dialog that closes the activity when dismissed.
 */
package com.sollevio.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.os.Bundle;

public final class WebsiteUpdateResultActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing status extra falls back to STATUS_FAILURE, so it ends in the dialog below.
        int status = getIntent().getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // The installer needs the user to confirm; forward its confirmation screen.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // API 33 added the typed getParcelableExtra; older releases need the untyped call.
            Intent confirmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? getIntent().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
                    : getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmIntent != null) {
                // If the intent is missing or starting it throws, control falls through to the
                // dialog rather than ending silently.
                try {
                    startActivity(confirmIntent);
                    finish();
                    return;
                } catch (RuntimeException ignored) {
                }
            }
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            finish();
            return;
        }
        // Reached for failures, aborts and any other status code; both the button and cancelling
        // finish the activity.
        new GvDialogBuilder(this)
                .setTitle(AppLanguage.text(this, R.string.ui_check_updates))
                .setMessage(AppLanguage.text(this, R.string.ui_update_unknown))
                .setPositiveButton(AppLanguage.text(this, R.string.close), (dialog, which) -> finish())
                .setOnCancelListener(dialog -> finish())
                .show();
    }
}
