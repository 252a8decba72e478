package it.bralelor.vaxeffect;

/**
 * Indicates current build variant (e.g. debug or release) and
 * allows to check for them in a Java code.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID =
      "it.bralelor.vaxeffect";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "2.0";
}
