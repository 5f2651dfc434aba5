package com.fendatro.android.assetcontrol;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.fendatro.android.laundryrfid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "laundryRfid";
  public static final int VERSION_CODE = 62;
  public static final String VERSION_NAME = "1.1.40";
  public static final boolean ENROLL_ASSETS = false;
  public static final boolean MUST_SELECT_SHIPPING_DESTINATION = false;
  public static final int PRODUCT_ID = 2;
  public static final boolean SYNC_ASSETS = false;
}
