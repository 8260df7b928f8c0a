package ua.cyvetra.sweet.maxnet_ott;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ua.cyvetra.sweet.columbus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "columbus";
  public static final int VERSION_CODE = 39;
  public static final String VERSION_NAME = "1.39";
}
