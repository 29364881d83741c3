package com.prinovik.app;

public final class R {
  private R() {}

  public static final class drawable {
    public static int ic_launcher_background = 2131165331;
    public static int rn_edit_text_material = 2131165419;
    public static int splashscreen_logo = 2131165420;

    private drawable() {}
  }

  public static final class color {
    public static int colorPrimary = 2131034161;
    public static int iconBackground = 2131034210;
    public static int splashscreen_background = 2131035053;

    private color() {}
  }

  public static final class integer {
    public static int react_native_dev_server_port = 2131296325;

    private integer() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;
    public static int ic_launcher_foreground = 2131558401;
    public static int ic_launcher_round = 2131558402;

    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 2131689501;
    public static int react_native_dev_server_ip = 2131689686;

    private string() {}
  }

  public static final class style {
    public static int AppTheme = 2131755021;
    public static int Theme_App_SplashScreen = 2131755615;

    private style() {}
  }
}
