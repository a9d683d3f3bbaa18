package uni.app.UNI1F1BAAD;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "uni.app.UNI1F1BAAD";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2026101901;
  public static final String VERSION_NAME = "1.1.22";
  public static final String OAK = "YOUR_APP_KEY";
  public static final String UTSVersion = "31463142414144";
}
