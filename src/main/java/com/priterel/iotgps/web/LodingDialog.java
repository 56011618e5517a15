package com.priterel.iotgps.web;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The loading dialog shown while a web request runs.
 */
public class LodingDialog extends ProgressDialog {
    public LodingDialog(Context context, String text) {
        super(context);
        setMessage(text);
        setIndeterminate(true);
    }
}
