package com.sollevio.mobile;

import android.app.Activity;

public class MainActivity extends Activity {
    boolean updateReminderAllowed() {
        return true;
    }
}
