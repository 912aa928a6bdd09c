/*
 * Receives the positive or negative button click of a confirmation dialog.
 */
package net.evravan.live_reporter_plus;

import android.content.DialogInterface;

interface OnConfirmationButtonClickCallback {
    void onConfirmationPositiveClickCallback(DialogInterface dialog, int which);
    void onConfirmationNegativeClickCallback(DialogInterface dialog, int which);
}
