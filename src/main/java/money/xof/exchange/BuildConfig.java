package money.xof.exchange;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "money.xof.exchange";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "apk";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "1.16";
  public static final String CANAL = "apk";
}
