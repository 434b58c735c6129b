package so.dian.operator;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "so.dian.agent";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "agent";
  public static final int VERSION_CODE = 181126;
  public static final String VERSION_NAME = "1.9.0";
  public static final String WEB_PROJECT = "/a/channel/";
  public static final String JPUSH_APPKEY = "YOUR_JPUSH_APPKEY";
  public static final int APP_TYPE = 2;
}
