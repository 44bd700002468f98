/*
 * Shows a modal message from a string resource with a single OK button that just dismisses it.
 */
package com.pelrerix.android.tv;

import android.app.Activity;
import android.app.AlertDialog;

public class Utils {

    public static void showErrorDialog(Activity activity, int messageId) {
        new AlertDialog.Builder(activity)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
