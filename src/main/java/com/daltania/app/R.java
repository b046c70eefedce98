package com.daltania.app;

/**
 * Class used to indicate the resource IDs
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 2131099758;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 2131230892;

    public static int ic_launcher_foreground = 2131230893;

    public static int splash = 2131230977;
  }

  public static final class layout {
    private layout() {}

    public static int activity_main = 2131492892;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 2131623936;

    public static int ic_launcher_background = 2131623937;

    public static int ic_launcher_foreground = 2131623938;

    public static int ic_launcher_round = 2131623939;
  }

  public static final class string {
    private string() {}

    public static int app_name = 2131820572;

    public static int custom_url_scheme = 2131820612;

    public static int default_web_client_id = 2131820614;

    public static int gcm_defaultSenderId = 2131820634;

    public static int google_api_key = 2131820638;

    public static int google_app_id = 2131820639;

    public static int google_crash_reporting_api_key = 2131820640;

    public static int google_storage_bucket = 2131820641;

    public static int package_name = 2131820762;

    public static int project_id = 2131820768;

    public static int server_client_id = 2131820774;

    public static int title_activity_main = 2131820778;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 2131886091;

    public static int AppTheme_NoActionBar = 2131886092;

    public static int AppTheme_NoActionBarLaunch = 2131886093;
  }

  public static final class xml {
    private xml() {}

    public static int config = 2132017152;

    public static int file_paths = 2132017153;
  }
}
