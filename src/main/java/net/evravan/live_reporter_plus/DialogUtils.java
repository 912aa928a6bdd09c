/*
 * Builds and shows Android AlertDialogs of four kinds for one Activity: a plain message, an
 * OK/Cancel confirmation, a username/password entry and a pick-one list. A caller sets the
 * activity, the title, the message or list items, the dialog type and the matching button
 * callback. It then calls open(), which posts the build to the UI thread; close() dismisses
 * whatever dialog is showing. All settings live in fields and are read only when the posted
 * runnable runs, so the values set at that moment win. Each open* builder method checks its own
 * required fields and shows nothing if one is missing.
 */
package net.evravan.live_reporter_plus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class DialogUtils {

    /**
     * Values for setDialogType; open() switches on them to pick the builder method.
     */
    public static final int MESSAGE_DIALOG = 0;
    public static final int AUTHENTICATION_DIALOG = 1;
    public static final int CONFIRMATION_DIALOG = 2;
    public static final int SELECT_BUTTON_DIALOG = 3;
    /**
     * One past the last type above; open() has no case for it, so a type of 4 or higher shows
     * nothing.
     */
    public static final int MAX_DIALOG = 4;

    /**
     * Defaults to a message dialog when setDialogType is never called.
     */
    private int mDialogType = MESSAGE_DIALOG;
    private Activity mActivity;
    private String mTitle;
    private String mMessage;
    private String[] mSelectButtonItems;
    /**
     * Builder for the dialog being built; a new one is made on each open and close() clears it.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Holds the dialog returned by show(). It stays null when the chosen builder declined to show
     * anything, so close() then has nothing to dismiss.
     */
    private AlertDialog mDialog = null;

    /**
     * Only the callback matching the current type is used; when it is null, the dialog's buttons
     * just dismiss it.
     */
    private OnAuthenticationButtonClickCallback mOnAuthenticationButtonClickCallback;
    private OnMessageButtonClickCallback mOnMessageButtonClickCallback;
    private OnConfirmationButtonClickCallback mOnConfirmationButtonClickCallback;
    private OnSelectButtonClickCallback mOnSelectButtonClickCallback;

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public void setOnAuthenticationButtonClickCallback(OnAuthenticationButtonClickCallback callback) {
        mOnAuthenticationButtonClickCallback = callback;
    }

    public void setOnMessageButtonClickCallback(OnMessageButtonClickCallback callback) {
        mOnMessageButtonClickCallback = callback;
    }

    public void setOnConfirmationButtonClickCallback(OnConfirmationButtonClickCallback callback) {
        mOnConfirmationButtonClickCallback = callback;
    }

    public void setOnSelectButtonClickCallback(OnSelectButtonClickCallback callback) {
        mOnSelectButtonClickCallback = callback;
    }

    public void setDialogType(int dialogType) {
        this.mDialogType = dialogType;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    /**
     * Returns false only when no activity is set. True means the build was handed to the UI
     * thread, not that a dialog appeared: a missing title, message or list, or an unknown type,
     * still yields true.
     */
    public boolean open() {
        boolean result = true;

        if (mActivity == null) {
            result = false;
        }
        else {

            // Cleared before posting so mDialog refers only to a dialog shown by this call.
            // runOnUiThread runs the runnable at once when already on the UI thread, and otherwise
            // later.
            this.mDialog = null;

            this.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The type is read when the runnable runs, not when open() was called, so a
                    // setDialogType in between changes which dialog appears.
                    switch (DialogUtils.this.mDialogType) {
                        case DialogUtils.MESSAGE_DIALOG:
                            openMessageDialog();
                            break;
                        case DialogUtils.AUTHENTICATION_DIALOG:
                            openAuthenticationDialog();
                            break;
                        case DialogUtils.CONFIRMATION_DIALOG:
                            openConfirmationDialog();
                            break;
                        case DialogUtils.SELECT_BUTTON_DIALOG:
                            openSelectDialog();
                            break;
                    }
                }
            });

        }

        return result;
    }

    /**
     * Does nothing if no dialog is showing. The stored title, message, items and callbacks are
     * kept, so a later open() rebuilds from them.
     */
    public void close() {

        if (this.mDialog != null) {
            this.mDialog.dismiss();
            this.mDialog = null;
        }

        if (this.mBuilder != null) {
            this.mBuilder = null;
        }
    }

    /**
     * Needs only mTitle; mMessage is not shown in this dialog. Both fields share one filter array
     * holding an AlphabetFilter, and each field hides the soft keyboard when it loses focus.
     */
    private void openAuthenticationDialog() {

        InputFilter[] filter =
                new InputFilter[]{
                        new AlphabetFilter()
                };

        if (mTitle != null) {

            LayoutInflater inflater = (LayoutInflater) this.mActivity.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            // Kept final so the OK listener below can look the fields up again when it is clicked.
            final View layout = inflater.inflate(
                    R.layout.authentication_dialog,
                    (ViewGroup) mActivity.findViewById(R.id.authentication_root));

            this.mBuilder = new AlertDialog.Builder(mActivity);
            this.mBuilder.setTitle(this.mTitle);
            this.mBuilder.setView(layout);

            EditText userNameField = (EditText) layout.findViewById(R.id.authentication_username);
            userNameField.setFilters(filter);
            userNameField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager inputManager =
                                (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
            });
            EditText passwordField = (EditText) layout.findViewById(R.id.authentication_password);
            passwordField.setFilters(filter);
            passwordField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (!hasFocus) {
                        InputMethodManager inputManager =
                                (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(v.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                });

            if (mOnAuthenticationButtonClickCallback != null) {

                this.mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // The fields are found again and read at click time, so the callback gets
                        // whatever text they hold at that moment.
                        EditText userNameField =
                                (EditText) layout.findViewById(R.id.authentication_username);
                        EditText passwordField =
                                (EditText) layout.findViewById(R.id.authentication_password);
                        String userName = userNameField.getText().toString();
                        String password = passwordField.getText().toString();

                        mOnAuthenticationButtonClickCallback.onAuthenticationPositiveClickCallback(
                                dialogInterface, i, userName, password);
                    }
                });

                this.mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mOnAuthenticationButtonClickCallback.onAuthenticationNegativeClickCallback(
                                dialogInterface, i);
                    }
                });

            }
            else {

                // Without a callback the buttons still appear and only dismiss the dialog.
                this.mBuilder.setPositiveButton("OK", null);
                this.mBuilder.setNegativeButton("Cancel", null);

            }

            // show() creates and displays the dialog in one step; keeping the result lets close()
            // dismiss it.
            this.mDialog = mBuilder.show();

        }
    }

    /**
     * Shows only when both title and message are set. A single OK button reports to the message
     * callback with the dialog and the button id.
     */
    private void openMessageDialog() {

        if ((mTitle != null) && (mMessage != null)) {

            this.mBuilder = new AlertDialog.Builder(mActivity);
            this.mBuilder.setTitle(this.mTitle);
            this.mBuilder.setMessage(this.mMessage);

            if (mOnMessageButtonClickCallback != null) {

                this.mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mOnMessageButtonClickCallback.onMessagePositiveClickCallback(dialogInterface, i);
                    }
                });

            }
            else {

                this.mBuilder.setPositiveButton("OK", null);

            }

            this.mDialog = mBuilder.show();

        }
    }

    /**
     * Same preconditions as the message dialog, with OK and Cancel routed to separate confirmation
     * callback methods.
     */
    private void openConfirmationDialog() {

        if ((mTitle != null) && (mMessage != null)) {

            this.mBuilder = new AlertDialog.Builder(mActivity);
            this.mBuilder.setTitle(this.mTitle);
            this.mBuilder.setMessage(this.mMessage);

            if (mOnConfirmationButtonClickCallback != null) {

                this.mBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mOnConfirmationButtonClickCallback.onConfirmationPositiveClickCallback(
                                dialogInterface, i);
                    }
                });

                this.mBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mOnConfirmationButtonClickCallback.onConfirmationNegativeClickCallback(
                                dialogInterface, i);
                    }
                });

            }
            else {

                this.mBuilder.setPositiveButton("OK", null);
                this.mBuilder.setNegativeButton("Cancel", null);

            }

            this.mDialog = mBuilder.show();
        }
    }

    /**
     * The array is kept by reference and read only when the select dialog is built.
     */
    public void setSelectButtonItems(String[] items) {
        mSelectButtonItems = items;
    }

    private void openSelectDialog() {

        // Needs a title and at least one item; a null or empty array shows nothing.
        if ((mTitle != null) && (mSelectButtonItems != null) && (mSelectButtonItems.length > 0)) {

            this.mBuilder = new AlertDialog.Builder(mActivity);
            this.mBuilder.setTitle(this.mTitle);

            if (mOnSelectButtonClickCallback != null) {

                // The listener receives the zero-based position of the tapped item, e.g. 1 for the
                // second string. A tap on a list item also dismisses the dialog.
                this.mBuilder.setItems(mSelectButtonItems, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        mOnSelectButtonClickCallback.onSelectClickCallback(dialogInterface, i);
                    }
                });

                // OK carries no listener here, so it closes the list without reporting a choice.
                this.mBuilder.setPositiveButton("OK", null);

            }
            else {

                this.mBuilder.setItems(mSelectButtonItems, null);
                this.mBuilder.setPositiveButton("OK", null);

            }

            this.mDialog = mBuilder.show();

        }
    }

}
