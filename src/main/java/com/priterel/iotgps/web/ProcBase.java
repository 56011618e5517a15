/*
 * Parses a JSON server reply, stores its "flag" value in mflag and maps known error codes to a
 * user message in mErrMsg. IsSuccess and GetLastErrMsg only read that state, so they mean
 * something only after Parsing has run.
 */
package com.priterel.iotgps.web;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcBase {
    public String mflag = "";
    public String mErrMsg = "fail!!";

    public boolean IsSuccess()
    {
        // Only the exact string "true" counts as success, so the initial empty flag is a failure.
        if(mflag.equals("true"))
            return true;

        return false;
    }

    public String GetLastErrMsg() {
        return mErrMsg;
    }


    public boolean Parsing(String jsonString) {
        try {
            /***********************************************************************
             * 1. 응답코드 체크
             ************************************************************************/
            mErrMsg = "서버와의 통신이 원할 하지 않습니다.\n잠시 후 다시 이용해 주세요.";
            if(jsonString != null)
            {//parsing 성공여부
                // An empty string only gets a note appended and then reaches the JSONObject
                // constructor, which throws, so Parsing returns false.
                if(jsonString.length() < 1) {
                    mErrMsg += "\n(데이터 분석 실패)";
                }
            } else {
                return false;
            }
            JSONObject cJson = new JSONObject(jsonString);
            mflag = cJson.getString(WEBDefine.RES_PRM_FLAG);              //응답코드
            if(IsSuccess())
            {// 성공
                return true;
            }

            // For example, flag "E0101" gives the authentication-failure text, and Parsing still
            // returns false.
            switch(mflag) {
                case "E0101" :
                    mErrMsg = "인증 실패.";
                    break;
                case "E0102" :
                    mErrMsg = "중복된 아이디입니다.\n 다른아이디로 가입하시길 바랍니다.";
                    break;
                case "E0103" :
                    mErrMsg = "존재하지 않는 ID입니다.";
                    break;
                case "E0121" :
                    mErrMsg = "인증번호가 틀렸습니다.\n인증번호를 다시 확인 요청드립니다.";
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }
}
