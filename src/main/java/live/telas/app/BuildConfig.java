package live.telas.app;

public final class BuildConfig {
  public static final String APPLICATION_ID = "live.telas.app";
  public static final String BUILD_TYPE = "release";
  public static final String SITE = "https://portal.example";
  public static final String VERSION_NAME = "1.0.4";
  public static final int VERSION_CODE = 5;
  public static final boolean DEBUG = false;
}
