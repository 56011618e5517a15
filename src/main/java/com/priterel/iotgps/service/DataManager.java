/*
 * Stores login and push state in the private shared-preferences file "iotgps": user id, password,
 * FCM token, auto-login flag and an error timestamp, each under its own key. Those accessors are
 * static and take a Context. Each write uses commit(), which writes before returning, so a value
 * set is readable right after the call. A lazily created singleton also holds two in-memory
 * strings, url and ltk, which are never written to preferences and are lost when the process ends.
 */
package com.priterel.iotgps.service;

import android.content.Context;
import android.content.SharedPreferences;

public class DataManager {
    private final static String PREF_NAME    = "iotgps";



    private final static String PREF_NAME_ID = "id";
    private final static String PREF_NAME_PW = "pw";
    private final static String PREF_NAME_REFID = "refid"; //fcm토큰값
    private final static String PREF_NAME_LOG_AUTO = "log_auto";
    private final static String PREF_ERR_TIME = "err_time";

    /**
     * Created on the first getIntance() call or replaced through setManager; getManager returns
     * null until one of those has run.
     */
    private static DataManager manager;

    /**
     * url starts as an empty string while ltk starts as null; both live only on the singleton in
     * memory.
     */
    String url = "";
    String ltk;

    public static DataManager getManager() {
        return manager;
    }

    public static void setManager(DataManager manager) {
        DataManager.manager = manager;
    }

    /**
     * Builds the instance on the first call and returns the same one afterwards; if
     * setManager(null) clears it, the next call builds a fresh one with url reset to "".
     */
    public static DataManager getIntance() {
        if(manager == null) {
            manager = new DataManager();
        }
        return manager;
    }

    /**
     * Private, so new instances come only from getIntance.
     */
    private DataManager() {

    }

    public static void setId(Context context, String s) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_NAME_ID, s);
        ed.commit();
    }

    public static String getId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns an empty string when no id has been stored yet.
        return sp.getString(PREF_NAME_ID, "");
    }


    public static void setPw(Context context, String s) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_NAME_PW, s);
        ed.commit();
    }

    public static String getPw(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREF_NAME_PW, "");
    }

    public static void setRefid(Context context, String s) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(PREF_NAME_REFID, s);
        ed.commit();

    }

    /**
     * Empty string until FCMPush.onNewToken has stored a token.
     */
    public static String getRefid(Context context) {
          SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(PREF_NAME_REFID, "");
    }



    public static Boolean isAuto(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so auto-login stays off until setAuto(true) has been saved.
        return sp.getBoolean(PREF_NAME_LOG_AUTO, false);
    }

    public static void setAuto(Context context, Boolean s) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putBoolean(PREF_NAME_LOG_AUTO, s);
        ed.commit();
    }

    public static void setErrTime(Context context, long t) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(PREF_ERR_TIME, t);
        ed.commit();
    }

    public static long getErrTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Returns 0 when no error time has ever been recorded.
        return sp.getLong(PREF_ERR_TIME, 0);
    }




    public String getLtk() {
        return ltk;
    }

    public void setLtk(String ltk) {
        this.ltk = ltk;
    }

    public String getUrl(){
        return url;
    }

    public void setUrl(String url){
        this.url = url;
    }



}
