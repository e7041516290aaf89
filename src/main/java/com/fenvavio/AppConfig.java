/*
 * Holds public static settings: a storage path, a resource folder built from it, and the USB IDs a
 * device must match.
 */
package com.fenvavio;

import android.annotation.SuppressLint;

@SuppressLint("SdCardPath")
public class AppConfig {
    //基础目录地址，写绝对路径即可
    public static String BASE_DIR = "/sdcard/com.demo.crt6037005";
    //资源文件目录
    public static String RESOURCE_DIR = BASE_DIR + "/CRTOCR";

    //工作方式为USB接入时，该值为对应的PID和VID值，可通过日志检验正确性
    public static int PID = 22288;
    public static  int VID = 1155;
}
