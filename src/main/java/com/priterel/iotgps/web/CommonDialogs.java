/*
 * Builds alert and list dialogs in one call each and shows them immediately. The alert overloads
 * create a SimpleDialog from the Context passed to each call. Int variants take string resource
 * ids and skip the title when the id is 0 or less; String variants skip it when the title is null.
 * Shorter overloads forward to fuller ones with such an empty title. Alerts that take listeners
 * are made non-cancelable and get OK or Cancel only for the listeners that are non-null. List
 * dialogs use the Context given to the constructor and return the shown AlertDialog so callers can
 * dismiss it.
 */
package com.priterel.iotgps.web;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

public class CommonDialogs {

    /**
     * Receives whether OK was chosen, a text value, and the dialog, view and EditText involved.
     */
    public interface OnClickListener {
        public void onClick(boolean isOkSelected, String text, AlertDialog dialog, View v,final EditText edit);
    }

    /**
     * Protected so a subclass can set it; once true, dismissProgressDialog no longer dismisses.
     */
    protected boolean destroyed = false;

    private ProgressDialog progressDialog;

    private Context mContext;

    public CommonDialogs(Context context) {
        mContext = context;
    }

    public void dismissProgressDialog(){
        // Does nothing when no progress dialog exists or destroyed is true.
        if(progressDialog!=null && !destroyed){
            progressDialog.dismiss();
        }
    }

    // Common dialog

    public void showAlertDialog(final Context context, int resId) {
        // Passing 0 as the title id makes the next overload leave the title out and show only the
        // message.
        showAlertDialog(context, 0, resId);
    }

    public void showAlertDialog(final Context context, int resIdTitle, int resIdMessage) {
        SimpleDialog dlg = new SimpleDialog(context);
        // The OK handler body is empty, so pressing OK triggers no action of its own.
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // App resource ids are positive, so 0 is used to mean no title.
        if (resIdTitle > 0) {
            dlg.setTitle(resIdTitle);
        }
        dlg.setMessage(resIdMessage);
        dlg.show();
    }

    public void showAlertDialog(Context context, String message) {
        // A null title makes the next overload show the message with no title.
        showAlertDialog(context, null, message);
    }

    public void showAlertDialog(Context context, String title, String message) {
        SimpleDialog dlg = new SimpleDialog(context);
        dlg.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        if (title != null) {
            dlg.setTitle(title);
        }
        dlg.setMessage(message);
        dlg.show();
    }

    public void showAlertDialog(final Context context, int resIdMessage, DialogInterface.OnClickListener listenerPositive,
                                DialogInterface.OnClickListener listenerNegative) {
        showAlertDialog(context, 0, resIdMessage, listenerPositive, listenerNegative);
    }

    public void showAlertDialog(final Context context, int resIdTitle, int resIdMessage,
                                final DialogInterface.OnClickListener listenerPositive, final DialogInterface.OnClickListener listenerNegative) {
        SimpleDialog dlg = new SimpleDialog(context);
        // Non-cancelable, so leaving the dialog depends on the buttons; if both listeners are
        // null, no button is added here.
        dlg.setCancelable(false);

        if (listenerPositive != null) {
            dlg.setPositiveButton(android.R.string.ok, listenerPositive);
        }

        if (listenerNegative != null) {
            dlg.setNegativeButton(android.R.string.cancel, listenerNegative);
        }

        if (resIdTitle > 0) {
            dlg.setTitle(resIdTitle);
        }
        dlg.setMessage(resIdMessage);
        dlg.show();
    }

    public void showAlertDialog(Context context, String message, DialogInterface.OnClickListener listenerPositive,
                                DialogInterface.OnClickListener listenerNegative) {
        // Forwards a null title, so only the message and the buttons for non-null listeners
        // appear.
        showAlertDialog(context, null, message, listenerPositive, listenerNegative);
    }

    public void showAlertDialog(Context context, String title, String message, final DialogInterface.OnClickListener listenerPositive,
                                final DialogInterface.OnClickListener listenerNegative) {
        SimpleDialog dlg = new SimpleDialog(context);
        dlg.setCancelable(false);

        if (listenerPositive != null) {
            dlg.setPositiveButton(android.R.string.ok, listenerPositive);
        }

        if (listenerNegative != null) {
            dlg.setNegativeButton(android.R.string.cancel, listenerNegative);
        }

        if (title != null) {
            dlg.setTitle(title);
        }
        dlg.setMessage(message);
        dlg.show();
    }

    /**
     * Uses mContext from the constructor, unlike the alert overloads; the returned dialog is
     * already showing.
     */
    public AlertDialog showListDialog(String title, int resIdItems, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setItems(resIdItems, listener);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public AlertDialog showListDialog(String title, String[] items, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (title != null) {
            builder.setTitle(title);
        }

        builder.setItems(items, listener);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public AlertDialog showListDialog(int resIdTitle, int resIdItems, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (resIdTitle > 0) {
            builder.setTitle(resIdTitle);
        }

        builder.setItems(resIdItems, listener);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }

    public AlertDialog showListDialogMultSelect(String title, String[] items, DialogInterface.OnMultiChoiceClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        if (title != null) {
            builder.setTitle(title);
        }

        // A null checked-items array starts every item unchecked; the listener gets each toggle
        // with its index and new checked state.
        builder.setMultiChoiceItems(items, null, listener);

        AlertDialog alert = builder.create();
        alert.show();
        return alert;
    }



}
