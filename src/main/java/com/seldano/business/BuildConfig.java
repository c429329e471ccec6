package com.seldano.business;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.seldano.business";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.6.0-preview";

    public static final String SERVER = "https://www.pos-server.example";
}
