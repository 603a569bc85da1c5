package fun.obdano.hanako;

/**
 * 构建常量。
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "fun.obdano.hanako";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "lite";
    public static final boolean HAS_MLKIT = false;
    public static final String VERSION_NAME = "4.1.0";
    public static final int VERSION_CODE = 7;
}
