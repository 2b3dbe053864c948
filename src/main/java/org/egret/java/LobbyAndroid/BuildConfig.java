package org.egret.java.LobbyAndroid;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sbxgame.LobbyGame0";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "game0";
  public static final int VERSION_CODE = 53;
  public static final String VERSION_NAME = "1.0.5";
}
