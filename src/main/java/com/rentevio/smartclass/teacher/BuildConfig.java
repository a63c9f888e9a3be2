package com.rentevio.smartclass.teacher;

/**
 * Automatically generated file. DO NOT MODIFY
 * 自动生成的构件参数文件，不要修改！
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.rentevio.etiantian.teacher";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "szwx";
    public static final int VERSION_CODE = 20210602;
    public static final String VERSION_NAME = "V5.2.1.0";

    public static final String COPYRIGHT = "copyright_etiantian";
    public static final String WORK_DIRECTORY = "EasyClass";
    public static final String UPGRADE_URL = "http://updates.example/aixuePad-assistant-android/version.json";
    public static final int SC_SERVER_PORT = 39128;
    public static final int EC_SERVER_PORT = 37373;
    public static final int EC_QUERY_PORT = 37372;

    public static final boolean COMPAT_MODE = false;

    public static final String POSTER = "";

    public static final boolean ENABLE_STOOLS = false;

    public static final boolean ENABLE_EXTERNAL_CONTROL = true;

    public static final boolean ENABLE_MICRO_COURSE = false;

    public static final String MICRO_COURSE_PACKAGE_NAME = "com.rentevio.microcoursefactory";
    public static final int MICRO_COURSE_VERSION_CODE = 2;

    public static final boolean FORCE_MIRACAST_720P = false;

    public static final String ESCHOOLBAG_NAME = "eschoolbag_name";

}
