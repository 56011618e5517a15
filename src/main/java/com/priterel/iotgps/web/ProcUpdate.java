/*
 * Handles replies the same way ProcLogin does: once ProcBase accepts the flag, the reply's "ltk"
 * value is saved to DataManager. Its request values travel in the URL's query string.
 */
package com.priterel.iotgps.web;

import com.priterel.iotgps.service.DataManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ProcUpdate extends ProcBase {
    public final static String CMD = "update";
    public final static String URL = "http://203.0.113.10:9000/iotgpssvc/mgr/safedb/safedb_getversion.do?uInfo_ID=demo_user&uInfo_pw=YOUR_PASSWORD&gInfo_NUMBER=YOUR_DEVICE_NUMBER";

    public HashMap<String, String> GetParm(String pUserID,String pPW,String pDevice,String pFcmId,String pAppVer)
    {
        // No form map is built, so callers receive null.
        return null;
    }

    @Override
    public boolean Parsing(String jsonString) {
        if (super.Parsing(jsonString) == false) {
            return false;
        }

        try {
            JSONObject cJson = new JSONObject(jsonString);
            // A reply whose flag is "true" but that has no "ltk" key makes getString throw, and
            // Parsing returns false.
            DataManager.getIntance().setLtk(cJson.getString(WEBDefine.RES_PRM_LTK));
            return true;
        } catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }
}
