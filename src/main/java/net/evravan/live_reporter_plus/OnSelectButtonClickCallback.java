/*
 * Receives the index of the item clicked in a selection dialog.
 */
package net.evravan.live_reporter_plus;

import android.content.DialogInterface;

interface OnSelectButtonClickCallback {
    void onSelectClickCallback(DialogInterface dialog, int which);
}
