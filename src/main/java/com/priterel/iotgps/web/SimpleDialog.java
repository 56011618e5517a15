/*
 * Shows a custom dialog built from popup_simple, with a title, a message, an OK button and an
 * optional cancel button, and sets one bundled typeface on its text views. The constructor
 * inflates the layout before initResource looks up the views, so every setter depends on that
 * order. Setters change texts and store listeners. onClick runs the matching listener and then
 * dismisses the dialog.
 */
package com.priterel.iotgps.web;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.priterel.iotgps.R;

public class SimpleDialog extends Dialog implements View.OnClickListener {
    Context mContext;

    Button mbtnOk,mbtnCancel;
    TextView mtvTitle,mtvMsg;


    private DialogInterface.OnClickListener mPositiveButtonListener = null;
    private DialogInterface.OnClickListener mNegativeButtonListener = null;

    public SimpleDialog(Context context)
    {
        super(context);
        // This must be set before setContentView below, which reads mContext to load the font
        // asset.
        mContext = context;
        // Android requires window features to be requested before any content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);//title제거
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.popup_simple);
        initResource();
    }


    private void initResource()
    {
        mbtnOk = findViewById(R.id.btn_ok);
        mbtnOk.setOnClickListener(this);

        mbtnCancel = findViewById(R.id.btn_no);
        mbtnCancel.setOnClickListener(this);
        // The cancel button starts hidden and is shown only by setNegativeButton, so a dialog
        // without one has just the OK button.
        mbtnCancel.setVisibility(View.GONE);

        mtvTitle = findViewById(R.id.tv_title);
        mtvMsg = findViewById(R.id.tv_msg);
    }


    public void setPositiveButton(int buttonTextId, DialogInterface.OnClickListener listener)
    {
        mbtnOk.setText(buttonTextId);
        mPositiveButtonListener = listener;
    }

    public void setPositiveButton(CharSequence buttonText, DialogInterface.OnClickListener listener)
    {
        mbtnOk.setText(buttonText);
        mPositiveButtonListener = listener;
    }

    public void setNegativeButton(int buttonTextId, DialogInterface.OnClickListener listener)
    {
        mbtnCancel.setVisibility(View.VISIBLE);
        mbtnCancel.setText(buttonTextId);
        mNegativeButtonListener = listener;
    }

    public void setNegativeButton(CharSequence buttonText, DialogInterface.OnClickListener listener)
    {
        mbtnCancel.setVisibility(View.VISIBLE);
        mbtnCancel.setText(buttonText);
        mNegativeButtonListener = listener;
    }

    public void onClick(View view)
    {
        // Both buttons pass 0 as the which argument, so a listener shared by both cannot tell them
        // apart from it. The dialog dismisses even when no listener is set.
        if(view.equals(mbtnOk)) {
            if(mPositiveButtonListener != null)
                mPositiveButtonListener.onClick(this,0);
            dismiss();
        } else if(view.equals(mbtnCancel)) {
            if(mNegativeButtonListener != null)
                mNegativeButtonListener.onClick(this,0);
            dismiss();
        }
    }


    public void setMessage(int resId) {
        mtvMsg.setText(resId);
    }

    public void setMessage(CharSequence text) {
        mtvMsg.setText(text);
    }

    public void setTitle(int resId) {
        mtvTitle.setVisibility(View.VISIBLE);
        mtvTitle.setText(resId);
    }

    public void setTitle(CharSequence text) {
        mtvTitle.setVisibility(View.VISIBLE);
        mtvTitle.setText(text);
    }

    /**
     * The font is loaded from assets once and then shared by every instance through this static
     * field.
     */
    private static Typeface mTypeface = null;
    public void setContentView(int layoutResID){
        super.setContentView(layoutResID);
        if(mTypeface == null)
            mTypeface = Typeface.createFromAsset(mContext.getAssets(), "nanumsquareb.ttf");
        // Only views that exist after inflation are walked. Text set on them later keeps the
        // typeface.
        setGlobalFont(getWindow().getDecorView());
    }

    private void setGlobalFont(View view){
        if(view != null){
            if(view instanceof ViewGroup){
                ViewGroup vg = (ViewGroup)view;
                int vgCnt = vg.getChildCount();
                for(int i=0; i<vgCnt; i++){
                    View v = vg.getChildAt(i);
                    if(v instanceof TextView)
                        ((TextView)v).setTypeface(mTypeface);
                    if(v instanceof Button)
                        ((Button)v).setTypeface(mTypeface);
                    // Recursion reaches every descendant and stops at children that are not
                    // ViewGroups.
                    setGlobalFont(v);
                }
            }

        }
    }
}
