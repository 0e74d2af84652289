package peltavik.bustan.net;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "peltavik.bustan.net";
  public static final String BUILD_TYPE = "release";
  public static final int DEBUG_MODE = 0;
  public static final int VERSION_CODE = 6101;
  public static final String VERSION_NAME = "6.1.01";
}
