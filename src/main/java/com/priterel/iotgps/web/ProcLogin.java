/*
 * Builds the login form parameters. Parsing first runs ProcBase's flag check and, only when that
 * succeeds, saves the reply's "ltk" value in DataManager.
 */
package com.priterel.iotgps.web;

import com.priterel.iotgps.service.DataManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ProcLogin extends ProcBase {
    public final static String CMD = "login";
    public final static String URL = "/account/login/login_app.json";


    /**
     * pDevice and pAppVer are accepted but never put in the map.
     */
    public HashMap<String, String> GetParm(String pUserID,String pPW,String pDevice,String pFcmId,String pAppVer){
        HashMap<String, String> mParm = new HashMap<String, String>();

        mParm.put("uInfo_ID",pUserID);
        mParm.put("uInfo_pw",pPW);

        mParm.put("app_linkMobileOS","android");
        mParm.put("app_linkPushID",pFcmId);
        return mParm;
    }

    @Override
    public boolean Parsing(String jsonString) {
        if (super.Parsing(jsonString) == false) {
            return false;
        }

        try {
            // The reply is parsed a second time because ProcBase keeps no JSONObject. A successful
            // reply without "ltk" throws here, so Parsing returns false and the stored value is
            // left as it was.
            JSONObject cJson = new JSONObject(jsonString);
            DataManager.getIntance().setLtk(cJson.getString(WEBDefine.RES_PRM_LTK));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
