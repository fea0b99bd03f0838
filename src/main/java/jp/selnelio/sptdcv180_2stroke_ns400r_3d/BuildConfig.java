package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "jp.selnelio.sptdcv180_2stroke_ns400r_3d";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.3";
}
