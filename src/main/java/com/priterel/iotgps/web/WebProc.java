/*
 * Runs one HTTP POST per SendWeb call on an AsyncTask with a loading dialog. The reply goes to the
 * listener twice: raw on the worker thread, then on the main thread after ProcBase has checked its
 * flag. When error boxes are enabled, a failed reply also opens an alert.
 */
package com.priterel.iotgps.web;

import android.content.Context;
import android.os.AsyncTask;

import com.priterel.iotgps.R;

import java.util.HashMap;

public class WebProc {
    public interface OnResultListener {
        /**
         * This is called from doInBackground, so it runs off the main thread.
         */
        void OnWebReturnInBackground(String strCmd, String strValue);
        void OnWebReturn(String strCmd, String strValue,boolean pFlag, String pMsg);
    }

    private boolean mShowErrMsgbox = false;


    private OnResultListener mResultListener;
    private Context mContext;

    public WebProc(Context context, OnResultListener listener,boolean pShowError) {
        mContext = context;
        mResultListener = listener;
        mShowErrMsgbox = pShowError;
    }

    /**
     * All tasks share this value and read it in doInBackground, so calling setURL before a pending
     * task runs changes where that task posts.
     */
    private String url;

    public void setURL(String pUrl)
    {
        url = pUrl;
    }


    protected void OnWebReturn(String strCmd, String strValue) {
        // 응답 본문에는 인증 토큰이 포함될 수 있어 길이만 출력
        System.out.println("strVal length " + (strValue == null ? 0 : strValue.length()));
        String mMsg = "";
        boolean mFlag = false;
        // With no body, the flag stays false and the connection-error string resource is reported
        // instead of ProcBase's text.
        if(strValue == null || strValue.isEmpty()) {
            mMsg = mContext.getString(R.string.err_cnnt_server);
        } else {
            // A plain ProcBase is used for every strCmd, so no command-specific field is stored
            // here.
            ProcBase pBase = new ProcBase();
            pBase.Parsing(strValue);
            mFlag = pBase.IsSuccess();
            mMsg = pBase.GetLastErrMsg();
        }
        if(mShowErrMsgbox == true && mFlag == false) {
            CommonDialogs dlg = new CommonDialogs(mContext);
            dlg.showAlertDialog(mContext, mMsg);
        }

        if(mResultListener!=null)
            mResultListener.OnWebReturn(strCmd, strValue,mFlag,mMsg);
    }

    protected void OnWebReturnInBackground(String strCmd, String strValue) {
        System.out.println("strVal length " + (strValue == null ? 0 : strValue.length()));
        if(mResultListener!=null)
            mResultListener.OnWebReturnInBackground(strCmd, strValue);
    }

    public void SendWeb(String strCmd, String dialogText) {
        SendWeb(strCmd, null, null, dialogText);
    }
    public void SendWeb(String strCmd, HashMap<String, String> strParm, String dialogText) {
        SendWeb(strCmd, strParm, null, dialogText);
    }

    /**
     * strCmd is not a URL; it only tags the reply in both callbacks.
     */
    public void SendWeb(String strCmd, HashMap<String, String> strParm, HashMap<String, String> strParmFile, String dialogText) {
        WebTask mAsyncTask = new WebTask();
        mAsyncTask.SetLoding(mContext,dialogText);
        mAsyncTask.SetParam(strParm,strParmFile);
        mAsyncTask.execute(strCmd);
    }

    private class WebTask extends AsyncTask<String, Void, String> {
        String mStrCmd = "";
        HashMap<String, String> mParm = null;
        HashMap<String, String> mParmFile = null;
        LodingDialog mLoding = null;

        public void SetLoding(Context context,String dialogText)
        {
            mLoding = new LodingDialog(context,dialogText);

        }
        public void SetParam(HashMap<String, String> strParm, HashMap<String, String> strParmFile){
            mParm = strParm;
            mParmFile = strParmFile;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if(mLoding!=null) {
                mLoding.show();
                // The user cannot dismiss the loader while the request is pending.
                mLoding.setCancelable(false);
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            mStrCmd = urls[0];
            SendHttp sendHttp = new SendHttp();
            System.out.println("strUrl"+url);
            // Whatever is returned, including null, goes to both callbacks, and OnWebReturn treats
            // null as a connection error.
            String strVal = sendHttp.postHttpClientToString(url, mParm,mParmFile);

            OnWebReturnInBackground(mStrCmd, strVal);
            return strVal;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(mLoding!=null) {
                mLoding.dismiss();
                mLoding = null;
            }
            // The loader is closed before OnWebReturn runs, which may open an alert.
            OnWebReturn(mStrCmd, result);
        }
    }
}
