/*
 * Receives the positive or negative button click of an authentication dialog, the positive one
 * with the typed credentials.
 */
package net.evravan.live_reporter_plus;

import android.content.DialogInterface;

interface OnAuthenticationButtonClickCallback {
    void onAuthenticationPositiveClickCallback(DialogInterface dialog, int which, String typedUserID, String typedPassword);
    void onAuthenticationNegativeClickCallback(DialogInterface dialog, int which);

}
