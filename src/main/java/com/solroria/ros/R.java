package com.solroria.ros;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}

    public static int ic_cdv_splashscreen = 0x7f07006e;
  }
  public static final class color {
    private color() {}

    public static int cdv_splashscreen_background = 0x7f050029;
  }
  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;
    public static int icon = 0x7f0c0001;
    public static int icon_notification = 0x7f0c0002;
  }
  public static final class string {
    private string() {}

    public static int activity_name = 0x7f0e001b;
    public static int app_name = 0x7f0e001d;
    public static int default_web_client_id = 0x7f0e0030;
    public static int firebase_database_url = 0x7f0e0032;
    public static int gcm_defaultSenderId = 0x7f0e0033;
    public static int google_api_key = 0x7f0e0034;
    public static int google_app_id = 0x7f0e0035;
    public static int google_crash_reporting_api_key = 0x7f0e0036;
    public static int google_storage_bucket = 0x7f0e0037;
    public static int launcher_name = 0x7f0e0038;
    public static int plugin_bgloc_account_name = 0x7f0e003b;
    public static int plugin_bgloc_account_type = 0x7f0e003c;
    public static int plugin_bgloc_content_authority = 0x7f0e003d;
    public static int project_id = 0x7f0e003e;
  }
  public static final class style {
    private style() {}

    public static int Theme_App_SplashScreen = 0x7f0f0101;
  }
  public static final class xml {
    private xml() {}

    public static int apkupdater_paths = 0x7f110000;
    public static int authenticator = 0x7f110001;
    public static int cdv_core_file_provider_paths = 0x7f110002;
    public static int config = 0x7f110003;
    public static int device_admin = 0x7f110004;
    public static int localnotification_provider_paths = 0x7f110005;
    public static int network_security_config = 0x7f110006;
    public static int syncadapter = 0x7f110007;
  }
}
