package app.evdaren;

public final class R {
  private R() {
  }

  public static final class color {
    private color() {
    }

    public static int tint = 2130968597;
  }

  public static final class drawable {
    private drawable() {
    }

    public static int google_g = 2131099667;

    public static int ic_launcher_mark = 2131099676;

    public static int ic_launcher_wash = 2131099677;

    public static int ic_notification = 2131099678;

    public static int logo_mark = 2131099682;
  }

  public static final class font {
    private font() {
    }

    public static int poppins_regular = 2131165184;

    public static int poppins_semibold = 2131165185;
  }

  public static final class mipmap {
    private mipmap() {
    }

    public static int ic_launcher = 2131427328;

    public static int ic_launcher_round = 2131427329;
  }

  public static final class string {
    private string() {
    }

    public static int app_name = 2131558403;

    public static int default_web_client_id = 2131558435;

    public static int gcm_defaultSenderId = 2131558441;

    public static int google_api_key = 2131558442;

    public static int google_app_id = 2131558443;

    public static int google_crash_reporting_api_key = 2131558444;

    public static int google_storage_bucket = 2131558445;

    public static int project_id = 2131558507;
  }

  public static final class style {
    private style() {
    }

    public static int Theme_Evdaren = 2131623946;
  }

  public static final class xml {
    private xml() {
    }

    public static int network_security_config = 2131755009;
  }
}
