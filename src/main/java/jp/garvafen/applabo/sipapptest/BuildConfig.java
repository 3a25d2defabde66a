package jp.garvafen.applabo.sipapptest;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "jp.garvafen.applabo.sipapptest";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31001;
  public static final String VERSION_NAME = "3.10.1";
}
