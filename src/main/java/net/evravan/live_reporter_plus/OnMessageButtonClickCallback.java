/*
 * Receives the positive button click of a message dialog.
 */
package net.evravan.live_reporter_plus;

import android.content.DialogInterface;

interface OnMessageButtonClickCallback {
    void onMessagePositiveClickCallback(DialogInterface dialog, int which);
}
