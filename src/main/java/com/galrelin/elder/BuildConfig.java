package com.galrelin.elder;

/**
 * 构建配置
 * BuildConfig
 *
 */
public final class BuildConfig {

    /** 调试模式标识 */
    public static final boolean DEBUG = false;

    /** 应用包名 */
    public static final String APPLICATION_ID = "com.galrelin.elder";

    /** 构建变体类型 */
    public static final String BUILD_TYPE = "release";

    /** 版本名称 */
    public static final String VERSION_NAME = "1.1.2";

    /** 版本号 */
    public static final int VERSION_CODE = 24;

    /** 后端服务基础地址 */
    public static final String BASE_URL = "https://backend.example";
}
