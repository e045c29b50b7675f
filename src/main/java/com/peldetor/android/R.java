package com.peldetor.android;

public final class R {
  private R() {}

  public static final class color {
    public static int ic_launcher_background = 0x7f020004;
    private color() {}
  }

  public static final class drawable {
    public static int ic_launcher_foreground = 0x7f040006;
    public static int ic_notification = 0x7f040007;
    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f080000;
    public static int ic_launcher_round = 0x7f080001;
    private mipmap() {}
  }

  public static final class string {
    public static int app_name = 0x7f090001;
    public static int err_invalid_credentials = 0x7f09000e;
    public static int err_network = 0x7f09000f;
    public static int err_no_servers = 0x7f090010;
    public static int err_vpn_consent_denied = 0x7f090011;
    public static int fgs_channel_name = 0x7f090012;
    public static int fgs_notification_text_connected = 0x7f090013;
    public static int fgs_notification_text_connecting = 0x7f090014;
    public static int fgs_notification_title = 0x7f090015;
    public static int main_button_connect = 0x7f090051;
    public static int main_button_disconnect = 0x7f090052;
    public static int main_connected = 0x7f090053;
    public static int main_connecting = 0x7f090054;
    public static int main_disconnected = 0x7f090055;
    public static int main_pick_server = 0x7f090056;
    public static int main_signout = 0x7f090057;
    public static int signin_button = 0x7f09005d;
    public static int signin_creating = 0x7f09005e;
    public static int signin_email = 0x7f09005f;
    public static int signin_password = 0x7f090060;
    public static int signin_title = 0x7f090061;
    private string() {}
  }

  public static final class style {
    public static int Theme_StandVPN = 0x7f0a000a;
    private style() {}
  }

  public static final class xml {
    public static int network_security_config = 0x7f0c0000;
    private xml() {}
  }
}
