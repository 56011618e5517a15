/*
 * Builds a title-less popup on a transparent window from the popup_dialog layout; each constructor
 * stores its own extras and then sets up the same views. By default only the cancel button shows,
 * labelled OK, and any click closes the popup. Calling setType with PERMISSION1 reveals the OK
 * button and relabels both buttons. After that, OK runs the listener given to setPositiveButton
 * and cancel finishes the hosting Activity.
 */
package com.priterel.iotgps.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;

import com.priterel.iotgps.R;

/**
 * Popup with one message line and two buttons, handled when type is PERMISSION1; with no type set,
 * its one button only closes it.
 */
public class Dialogs extends Dialog implements View.OnClickListener {
    private DialogInterface.OnClickListener mPositiveButtonListener = null;

    public final static int PERMISSION1 = 0;

    public Context mContext;
    TextView tv_msg;
    Button mbtnNo, mbtnOk;
    /**
     * -1 matches no type constant, so until setType is called, onClick takes the plain dismiss
     * branch.
     */
    int type = -1;
    LinearLayout reg;
    Boolean isShare = false;
    String filename;
    public int code;
    Boolean isRec, what;

    public Dialogs(Context context) {
        super(context);
        mContext = context;

        // This must run before setContentView, because Android rejects window features requested
        // after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets only the layout's own shapes show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.popup_dialog);
        initResource();
    }

    public Dialogs(Context context, Boolean isShare) {
        super(context);
        mContext = context;

        this.isShare = isShare;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.popup_dialog);
        initResource();
    }

    public Dialogs(Context context, int code, Boolean isRec, Boolean what) {
        super(context);
        mContext = context;

        this.code = code;
        this.isRec = isRec;
        this.what = what;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.popup_dialog);
        initResource();
    }

    public Dialogs(Context context, String name) {
        super(context);
        mContext = context;

        this.filename = name;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setContentView(R.layout.popup_dialog);
        initResource();
    }

    public void setType(int type) {
        this.type = type;
        // Relabels the buttons at once, so the type's look applies as soon as the type is set.
        dialogs();
    }

    private void initResource() {
        tv_msg = findViewById(R.id.tv_msg);

        mbtnOk = findViewById(R.id.btn_ok);
        mbtnOk.setOnClickListener(this);
        mbtnNo = findViewById(R.id.btn_cancel);
        mbtnNo.setOnClickListener(this);
        reg = findViewById(R.id.reg_dialog);
        // Default look: OK is hidden and cancel reads as OK, which leaves a single closing button.
        mbtnOk.setVisibility(View.GONE);
        mbtnNo.setText(getContext().getString(R.string.ok));

    }

    public void dialogs() {
        if (type == PERMISSION1) {
            setTitle(R.string.per1);
            mbtnOk.setVisibility(View.VISIBLE);
            mbtnOk.setText(R.string.ok2);
            mbtnNo.setText(R.string.cancel2);
        }
    }

    @Override
    public void setTitle(int titleId) {
        // These overrides send titles into the message line and make it visible, since the window
        // title bar was removed in the constructor.
        tv_msg.setVisibility(View.VISIBLE);
        tv_msg.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence msg) {
        tv_msg.setVisibility(View.VISIBLE);
        tv_msg.setText(msg);
    }

    /**
     * Unlike setTitle, this leaves the line's visibility as it is.
     */
    public void setText( CharSequence msg) {
        tv_msg.setText(msg);
    }

    public void setPositiveButton(DialogInterface.OnClickListener mlistener) {
        this.mPositiveButtonListener = mlistener;
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void onClick(View v) {
        if (type == PERMISSION1) {
            if (v == mbtnOk) {
                // The listener receives this dialog with 0 as which; it has to be set before OK is
                // clicked in PERMISSION1 mode.
                this.mPositiveButtonListener.onClick(this, 0);
                dismiss();
            } else if (v == mbtnNo) {
                ((Activity) mContext).finish();
                dismiss();
            }
        } else {
            dismiss();
        }
    }
}
