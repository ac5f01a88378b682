package ai.midavel.chat.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "ai.midavel.chat.android";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "0.1.0";
  public static final String GATEWAY_BASE_URL = "http://10.0.2.2:8080";
  public static final String REALTIME_BASE_URL = "ws://10.0.2.2:8080";
}
