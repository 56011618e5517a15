/*
 * Holds the JSON reply key names and the server base URL used by the request classes.
 */
package com.priterel.iotgps.web;

public class WEBDefine {
    public static String RES_PRM_FLAG = "flag";
    public static String RES_PRM_LTK = "ltk";


    public static String URL = "https://iotgps.example/mobile/";


    public static String VER = "1";

}
