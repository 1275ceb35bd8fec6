package com.talrobex.game.web;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talrobex.game.web.index";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "index";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0";
  public static final String CHANNEL = "h5center_app";
  public static final int SCREEN_ORIENTATION = 1;
  public static final String GAME_ID = "index";
  public static final String DOMAIN = "http://h5.gamecenter.example/game/";
  public static final String FROM = "androidapp";
}
