package dev.local.sunwindowdemo;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "io.github.sampledev.amadeus";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "window";
  public static final int VERSION_CODE = 397;
  public static final String VERSION_NAME = "1.2fix";
}
