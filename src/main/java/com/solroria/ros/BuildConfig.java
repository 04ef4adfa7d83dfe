package com.solroria.ros;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.solroria.ros";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "productionPlay";
  public static final int VERSION_CODE = 2022725448;
  public static final String VERSION_NAME = "20241113070533";
  // Fields from product flavor: production
  public static final String FLAVOR_env = "production";
  // Fields from product flavor: play
  public static final String FLAVOR_security_policy = "play";
}
