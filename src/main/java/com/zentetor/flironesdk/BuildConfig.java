package com.zentetor.flironesdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.zentetor.flironesdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 136;
  public static final String VERSION_NAME = "3.1.3";
  public static final Boolean blacklistEnabled = true;
  public static final String blacklistFileName = "b329df72fd290b11d86cc824273bc7487fa5a3d0";
  public static final String blacklistURL = "http://sdk-vendor.example/violationlist";
}
