package com.melvaren.menu;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int bg = 2131034145;
    public static int brand = 2131034146;
    public static int brand_dark = 2131034147;
    public static int ic_launcher_background = 2131034168;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_stat_liva = 2131165277;
    public static int splash = 2131165291;
    public static int splash_logo = 2131165292;
  }

  public static final class id {
    private id() {}

    public static int offline = 2131230830;
    public static int offlineText = 2131230831;
    public static int retry = 2131230838;
    public static int swipe = 2131230868;
    public static int web = 2131230902;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131427356;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131492864;
    public static int ic_launcher_foreground = 2131492865;
    public static int ic_launcher_round = 2131492866;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131558428;
  }

  public static final class style {
    private style() {}

    public static int Theme_LivaMenu = 2131624202;
    public static int Theme_LivaMenu_Splash = 2131624203;
  }
}
