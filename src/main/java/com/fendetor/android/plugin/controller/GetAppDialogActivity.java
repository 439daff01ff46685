/*
 * Shows a two-button dialog as soon as the activity is created. The positive button opens the
 * parent app's store page. Every dismissal finishes the activity, so it never stays open without
 * its dialog.
 */
package com.fendetor.android.plugin.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Holds checkForParent's dialog: the SDK keeps only the application context, and a dialog needs
 * an activity's window.
 */
public class GetAppDialogActivity extends Activity
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AlertDialog.Builder(this)
                .setMessage("This game needs the Fendetor app. Get it from the store?")
                .setPositiveButton("Get the app", this)
                .setNegativeButton("Close", this)
                .setOnDismissListener(this)
                .show();
    }

    /**
     * Only the positive button acts; the negative one just dismisses the dialog, which leads to
     * onDismiss.
     */
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + FendetorSdk.PARENT_APP_PACKAGE)));
        }
    }

    public void onDismiss(DialogInterface dialog) {
        finish();
    }
}
