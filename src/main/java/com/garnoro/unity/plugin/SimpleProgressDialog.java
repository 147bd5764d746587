/*
 * Builds a dialog that shows only a spinning ProgressBar; neither back nor a tap outside closes
 * it, so whoever shows it must dismiss it.
 */
package com.garnoro.unity.plugin;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A loading dialog the user cannot cancel: a spinning ProgressBar and nothing else.
 */
public class SimpleProgressDialog {

    public static Dialog makeDialog(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setContentView(new ProgressBar(activity));
        return dialog;
    }
}
