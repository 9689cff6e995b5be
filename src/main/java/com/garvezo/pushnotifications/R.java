package com.garvezo.pushnotifications;

public final class R {
  public static final class attr {
    public static final int buttonSize=0x7f01012b;
    public static final int circleCrop=0x7f0100e7;
    public static final int colorScheme=0x7f01012c;
    public static final int imageAspectRatio=0x7f0100e6;
    public static final int imageAspectRatioAdjust=0x7f0100e5;
    public static final int scopeUris=0x7f01012d;
  }
  public static final class color {
    public static final int common_google_signin_btn_text_dark=0x7f0d008f;
    public static final int common_google_signin_btn_text_dark_default=0x7f0d002c;
    public static final int common_google_signin_btn_text_dark_disabled=0x7f0d002d;
    public static final int common_google_signin_btn_text_dark_focused=0x7f0d002e;
    public static final int common_google_signin_btn_text_dark_pressed=0x7f0d002f;
    public static final int common_google_signin_btn_text_light=0x7f0d0090;
    public static final int common_google_signin_btn_text_light_default=0x7f0d0030;
    public static final int common_google_signin_btn_text_light_disabled=0x7f0d0031;
    public static final int common_google_signin_btn_text_light_focused=0x7f0d0032;
    public static final int common_google_signin_btn_text_light_pressed=0x7f0d0033;
  }
  public static final class drawable {
    public static final int common_full_open_on_phone=0x7f020075;
    public static final int common_google_signin_btn_icon_dark=0x7f020076;
    public static final int common_google_signin_btn_icon_dark_disabled=0x7f020077;
    public static final int common_google_signin_btn_icon_dark_focused=0x7f020078;
    public static final int common_google_signin_btn_icon_dark_normal=0x7f020079;
    public static final int common_google_signin_btn_icon_dark_pressed=0x7f02007a;
    public static final int common_google_signin_btn_icon_light=0x7f02007b;
    public static final int common_google_signin_btn_icon_light_disabled=0x7f02007c;
    public static final int common_google_signin_btn_icon_light_focused=0x7f02007d;
    public static final int common_google_signin_btn_icon_light_normal=0x7f02007e;
    public static final int common_google_signin_btn_icon_light_pressed=0x7f02007f;
    public static final int common_google_signin_btn_text_dark=0x7f020080;
    public static final int common_google_signin_btn_text_dark_disabled=0x7f020081;
    public static final int common_google_signin_btn_text_dark_focused=0x7f020082;
    public static final int common_google_signin_btn_text_dark_normal=0x7f020083;
    public static final int common_google_signin_btn_text_dark_pressed=0x7f020084;
    public static final int common_google_signin_btn_text_light=0x7f020085;
    public static final int common_google_signin_btn_text_light_disabled=0x7f020086;
    public static final int common_google_signin_btn_text_light_focused=0x7f020087;
    public static final int common_google_signin_btn_text_light_normal=0x7f020088;
    public static final int common_google_signin_btn_text_light_pressed=0x7f020089;
    public static final int ic_os_notification_fallback_white_24dp=0x7f0200b2;
  }
  public static final class id {
    public static final int adjust_height=0x7f0e004c;
    public static final int adjust_width=0x7f0e004d;
    public static final int auto=0x7f0e0063;
    public static final int dark=0x7f0e0064;
    public static final int icon_only=0x7f0e0060;
    public static final int light=0x7f0e0065;
    public static final int none=0x7f0e001c;
    public static final int os_bgimage_notif_bgimage=0x7f0e020d;
    public static final int os_bgimage_notif_bgimage_align_layout=0x7f0e020c;
    public static final int os_bgimage_notif_bgimage_right_aligned=0x7f0e020e;
    public static final int os_bgimage_notif_body=0x7f0e0210;
    public static final int os_bgimage_notif_title=0x7f0e020f;
    public static final int standard=0x7f0e0061;
    public static final int wide=0x7f0e0062;
  }
  public static final class integer {
    public static final int google_play_services_version=0x7f0b0006;
  }
  public static final class layout {
    public static final int onesignal_bgimage_notif_layout=0x7f030093;
  }
  public static final class raw {
    public static final int consumer_onesignal_keep=0x7f060001;
  }
  public static final class string {
    public static final int common_google_play_services_enable_button=0x7f070023;
    public static final int common_google_play_services_enable_text=0x7f070024;
    public static final int common_google_play_services_enable_title=0x7f070025;
    public static final int common_google_play_services_install_button=0x7f070026;
    public static final int common_google_play_services_install_text=0x7f070027;
    public static final int common_google_play_services_install_title=0x7f070028;
    public static final int common_google_play_services_notification_ticker=0x7f070029;
    public static final int common_google_play_services_unknown_issue=0x7f07002a;
    public static final int common_google_play_services_unsupported_text=0x7f07002b;
    public static final int common_google_play_services_update_button=0x7f07002c;
    public static final int common_google_play_services_update_text=0x7f07002d;
    public static final int common_google_play_services_update_title=0x7f07002e;
    public static final int common_google_play_services_updating_text=0x7f07002f;
    public static final int common_google_play_services_wear_update_text=0x7f070030;
    public static final int common_open_on_phone=0x7f070031;
    public static final int common_signin_button_text=0x7f070032;
    public static final int common_signin_button_text_long=0x7f070033;
    public static final int pushparams_not_set_exception=0x7f0701a7;
    public static final int pushprovider_not_set_exception=0x7f0701a8;
  }
  public static final class styleable {
    public static final int[] LoadingImageView={0x7f0100e5, 0x7f0100e6, 0x7f0100e7};
    public static final int LoadingImageView_circleCrop=2;
    public static final int LoadingImageView_imageAspectRatio=1;
    public static final int LoadingImageView_imageAspectRatioAdjust=0;
    public static final int[] SignInButton={0x7f01012b, 0x7f01012c, 0x7f01012d};
    public static final int SignInButton_buttonSize=0;
    public static final int SignInButton_colorScheme=1;
    public static final int SignInButton_scopeUris=2;
  }
}
