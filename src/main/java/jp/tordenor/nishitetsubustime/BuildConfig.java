package jp.tordenor.nishitetsubustime;

public final class BuildConfig {
    public static final String APPLICATION_ID = "jp.tordenor.nishitetsubustime";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 76;
    public static final String VERSION_NAME = "3.62";
}
