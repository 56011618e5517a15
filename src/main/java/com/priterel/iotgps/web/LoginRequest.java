/*
 * Builds a Volley POST request to the app login endpoint. The constructor fills a form map with
 * the ID, password, a fixed "android" OS tag and the push ID, and Volley reads that map back
 * through getParams when it encodes the body.
 */
package com.priterel.iotgps.web;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class LoginRequest extends StringRequest {
    // 서버 URL 설정
    final static private String URL = WEBDefine.URL+"/account/login/login_app.json";
    private Map<String, String> parameters;

    public LoginRequest(String id, String pw,String fcm, Response.Listener<String> listener, Response.ErrorListener errorListener){
        super(Method.POST, URL , listener, errorListener);


        parameters = new HashMap<>();
        parameters.put("uInfo_ID", id);
        parameters.put("uInfo_pw", pw);
        parameters.put("app_linkMobileOS", "android");
        parameters.put("app_linkPushID",fcm);
    }
    @Override
    public Map<String, String> getParams() {
        return parameters;
    }
}
