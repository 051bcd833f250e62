package com.calteren.ro3.recovery.dev;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.calteren.ro3.networktest.qa";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.0.1";

    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
