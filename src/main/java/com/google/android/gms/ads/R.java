package com.google.android.gms.ads;

public final class R
{
  public static final class attr
  {
    public static final int adSize = 2130772005;
    public static final int adSizes = 2130772006;
    public static final int adUnitId = 2130772007;
    public static final int ambientEnabled = 2130772172;
    public static final int buttonSize = 2130772243;
    public static final int cameraBearing = 2130772157;
    public static final int cameraTargetLat = 2130772158;
    public static final int cameraTargetLng = 2130772159;
    public static final int cameraTilt = 2130772160;
    public static final int cameraZoom = 2130772161;
    public static final int circleCrop = 2130772155;
    public static final int colorScheme = 2130772244;
    public static final int imageAspectRatio = 2130772154;
    public static final int imageAspectRatioAdjust = 2130772153;
    public static final int liteMode = 2130772162;
    public static final int mapType = 2130772156;
    public static final int scopeUris = 2130772245;
    public static final int uiCompass = 2130772163;
    public static final int uiMapToolbar = 2130772171;
    public static final int uiRotateGestures = 2130772164;
    public static final int uiScrollGestures = 2130772165;
    public static final int uiTiltGestures = 2130772166;
    public static final int uiZoomControls = 2130772167;
    public static final int uiZoomGestures = 2130772168;
    public static final int useViewLifecycle = 2130772169;
    public static final int zOrderOnTop = 2130772170;
  }

  public static final class color
  {
    public static final int common_action_bar_splitter = 2131689553;
    public static final int common_google_signin_btn_text_dark = 2131689725;
    public static final int common_google_signin_btn_text_dark_default = 2131689554;
    public static final int common_google_signin_btn_text_dark_disabled = 2131689555;
    public static final int common_google_signin_btn_text_dark_focused = 2131689556;
    public static final int common_google_signin_btn_text_dark_pressed = 2131689557;
    public static final int common_google_signin_btn_text_light = 2131689726;
    public static final int common_google_signin_btn_text_light_default = 2131689558;
    public static final int common_google_signin_btn_text_light_disabled = 2131689559;
    public static final int common_google_signin_btn_text_light_focused = 2131689560;
    public static final int common_google_signin_btn_text_light_pressed = 2131689561;
    public static final int common_plus_signin_btn_text_dark = 2131689727;
    public static final int common_plus_signin_btn_text_dark_default = 2131689562;
    public static final int common_plus_signin_btn_text_dark_disabled = 2131689563;
    public static final int common_plus_signin_btn_text_dark_focused = 2131689564;
    public static final int common_plus_signin_btn_text_dark_pressed = 2131689565;
    public static final int common_plus_signin_btn_text_light = 2131689728;
    public static final int common_plus_signin_btn_text_light_default = 2131689566;
    public static final int common_plus_signin_btn_text_light_disabled = 2131689567;
    public static final int common_plus_signin_btn_text_light_focused = 2131689568;
    public static final int common_plus_signin_btn_text_light_pressed = 2131689569;
    public static final int place_autocomplete_prediction_primary_text = 2131689651;
    public static final int place_autocomplete_prediction_primary_text_highlight = 2131689652;
    public static final int place_autocomplete_prediction_secondary_text = 2131689653;
    public static final int place_autocomplete_search_hint = 2131689654;
    public static final int place_autocomplete_search_text = 2131689655;
    public static final int place_autocomplete_separator = 2131689656;
  }

  public static final class dimen
  {
    public static final int place_autocomplete_button_padding = 2131493100;
    public static final int place_autocomplete_powered_by_google_height = 2131493101;
    public static final int place_autocomplete_powered_by_google_start = 2131493102;
    public static final int place_autocomplete_prediction_height = 2131493103;
    public static final int place_autocomplete_prediction_horizontal_margin = 2131493104;
    public static final int place_autocomplete_prediction_primary_text = 2131493105;
    public static final int place_autocomplete_prediction_secondary_text = 2131493106;
    public static final int place_autocomplete_progress_horizontal_margin = 2131493107;
    public static final int place_autocomplete_progress_size = 2131493108;
    public static final int place_autocomplete_separator_start = 2131493109;
  }

  public static final class drawable
  {
    public static final int common_full_open_on_phone = 2130837748;
    public static final int common_google_signin_btn_icon_dark = 2130837749;
    public static final int common_google_signin_btn_icon_dark_disabled = 2130837750;
    public static final int common_google_signin_btn_icon_dark_focused = 2130837751;
    public static final int common_google_signin_btn_icon_dark_normal = 2130837752;
    public static final int common_google_signin_btn_icon_dark_pressed = 2130837753;
    public static final int common_google_signin_btn_icon_light = 2130837754;
    public static final int common_google_signin_btn_icon_light_disabled = 2130837755;
    public static final int common_google_signin_btn_icon_light_focused = 2130837756;
    public static final int common_google_signin_btn_icon_light_normal = 2130837757;
    public static final int common_google_signin_btn_icon_light_pressed = 2130837758;
    public static final int common_google_signin_btn_text_dark = 2130837759;
    public static final int common_google_signin_btn_text_dark_disabled = 2130837760;
    public static final int common_google_signin_btn_text_dark_focused = 2130837761;
    public static final int common_google_signin_btn_text_dark_normal = 2130837762;
    public static final int common_google_signin_btn_text_dark_pressed = 2130837763;
    public static final int common_google_signin_btn_text_light = 2130837764;
    public static final int common_google_signin_btn_text_light_disabled = 2130837765;
    public static final int common_google_signin_btn_text_light_focused = 2130837766;
    public static final int common_google_signin_btn_text_light_normal = 2130837767;
    public static final int common_google_signin_btn_text_light_pressed = 2130837768;
    public static final int common_ic_googleplayservices = 2130837769;
    public static final int common_plus_signin_btn_icon_dark = 2130837770;
    public static final int common_plus_signin_btn_icon_dark_disabled = 2130837771;
    public static final int common_plus_signin_btn_icon_dark_focused = 2130837772;
    public static final int common_plus_signin_btn_icon_dark_normal = 2130837773;
    public static final int common_plus_signin_btn_icon_dark_pressed = 2130837774;
    public static final int common_plus_signin_btn_icon_light = 2130837775;
    public static final int common_plus_signin_btn_icon_light_disabled = 2130837776;
    public static final int common_plus_signin_btn_icon_light_focused = 2130837777;
    public static final int common_plus_signin_btn_icon_light_normal = 2130837778;
    public static final int common_plus_signin_btn_icon_light_pressed = 2130837779;
    public static final int common_plus_signin_btn_text_dark = 2130837780;
    public static final int common_plus_signin_btn_text_dark_disabled = 2130837781;
    public static final int common_plus_signin_btn_text_dark_focused = 2130837782;
    public static final int common_plus_signin_btn_text_dark_normal = 2130837783;
    public static final int common_plus_signin_btn_text_dark_pressed = 2130837784;
    public static final int common_plus_signin_btn_text_light = 2130837785;
    public static final int common_plus_signin_btn_text_light_disabled = 2130837786;
    public static final int common_plus_signin_btn_text_light_focused = 2130837787;
    public static final int common_plus_signin_btn_text_light_normal = 2130837788;
    public static final int common_plus_signin_btn_text_light_pressed = 2130837789;
    public static final int places_ic_clear = 2130838153;
    public static final int places_ic_search = 2130838154;
    public static final int powered_by_google_dark = 2130838156;
    public static final int powered_by_google_light = 2130838157;
  }

  public static final class id
  {
    public static final int adjust_height = 2131820659;
    public static final int adjust_width = 2131820660;
    public static final int auto = 2131820675;
    public static final int dark = 2131820676;
    public static final int hybrid = 2131820661;
    public static final int icon_only = 2131820672;
    public static final int light = 2131820677;
    public static final int none = 2131820620;
    public static final int normal = 2131820616;
    public static final int place_autocomplete_clear_button = 2131821495;
    public static final int place_autocomplete_powered_by_google = 2131821497;
    public static final int place_autocomplete_prediction_primary_text = 2131821499;
    public static final int place_autocomplete_prediction_secondary_text = 2131821500;
    public static final int place_autocomplete_progress = 2131821498;
    public static final int place_autocomplete_search_button = 2131821493;
    public static final int place_autocomplete_search_input = 2131821494;
    public static final int place_autocomplete_separator = 2131821496;
    public static final int satellite = 2131820662;
    public static final int standard = 2131820673;
    public static final int terrain = 2131820663;
    public static final int test = 2131820806;
    public static final int wide = 2131820674;
    public static final int wrap_content = 2131820684;
  }

  public static final class integer
  {
    public static final int google_play_services_version = 2131623947;
  }

  public static final class layout
  {
    public static final int place_autocomplete_fragment = 2130968826;
    public static final int place_autocomplete_item_powered_by_google = 2130968827;
    public static final int place_autocomplete_item_prediction = 2130968828;
    public static final int place_autocomplete_progress = 2130968829;
  }

  public static final class raw
  {
    public static final int gtm_analytics = 2131296259;
  }

  public static final class string
  {
    public static final int accept = 2131361861;
    public static final int auth_google_play_services_client_facebook_display_name = 2131361893;
    public static final int auth_google_play_services_client_google_display_name = 2131361894;
    public static final int common_google_play_services_api_unavailable_text = 2131361811;
    public static final int common_google_play_services_enable_button = 2131361812;
    public static final int common_google_play_services_enable_text = 2131361813;
    public static final int common_google_play_services_enable_title = 2131361814;
    public static final int common_google_play_services_install_button = 2131361815;
    public static final int common_google_play_services_install_text_phone = 2131361816;
    public static final int common_google_play_services_install_text_tablet = 2131361817;
    public static final int common_google_play_services_install_title = 2131361818;
    public static final int common_google_play_services_invalid_account_text = 2131361819;
    public static final int common_google_play_services_invalid_account_title = 2131361820;
    public static final int common_google_play_services_network_error_text = 2131361821;
    public static final int common_google_play_services_network_error_title = 2131361822;
    public static final int common_google_play_services_notification_ticker = 2131361823;
    public static final int common_google_play_services_restricted_profile_text = 2131361824;
    public static final int common_google_play_services_restricted_profile_title = 2131361825;
    public static final int common_google_play_services_sign_in_failed_text = 2131361826;
    public static final int common_google_play_services_sign_in_failed_title = 2131361827;
    public static final int common_google_play_services_unknown_issue = 2131361828;
    public static final int common_google_play_services_unsupported_text = 2131361829;
    public static final int common_google_play_services_unsupported_title = 2131361830;
    public static final int common_google_play_services_update_button = 2131361831;
    public static final int common_google_play_services_update_text = 2131361832;
    public static final int common_google_play_services_update_title = 2131361833;
    public static final int common_google_play_services_updating_text = 2131361834;
    public static final int common_google_play_services_updating_title = 2131361835;
    public static final int common_google_play_services_wear_update_text = 2131361836;
    public static final int common_open_on_phone = 2131361837;
    public static final int common_signin_button_text = 2131361838;
    public static final int common_signin_button_text_long = 2131361839;
    public static final int create_calendar_message = 2131361980;
    public static final int create_calendar_title = 2131361981;
    public static final int decline = 2131361987;
    public static final int place_autocomplete_clear_button = 2131361841;
    public static final int place_autocomplete_search_hint = 2131361842;
    public static final int store_picture_message = 2131362386;
    public static final int store_picture_title = 2131362387;
  }

  public static final class style
  {
    public static final int Theme_IAPTheme = 2131558761;
  }

  public static final class styleable
  {
    public static final int[] AdsAttrs = { 2130772005, 2130772006, 2130772007 };
    public static final int AdsAttrs_adSize = 0;
    public static final int AdsAttrs_adSizes = 1;
    public static final int AdsAttrs_adUnitId = 2;
    public static final int[] LoadingImageView = { 2130772153, 2130772154, 2130772155 };
    public static final int LoadingImageView_circleCrop = 2;
    public static final int LoadingImageView_imageAspectRatio = 1;
    public static final int LoadingImageView_imageAspectRatioAdjust = 0;
    public static final int[] MapAttrs = { 2130772156, 2130772157, 2130772158, 2130772159, 2130772160, 2130772161, 2130772162, 2130772163, 2130772164, 2130772165, 2130772166, 2130772167, 2130772168, 2130772169, 2130772170, 2130772171, 2130772172 };
    public static final int MapAttrs_ambientEnabled = 16;
    public static final int MapAttrs_cameraBearing = 1;
    public static final int MapAttrs_cameraTargetLat = 2;
    public static final int MapAttrs_cameraTargetLng = 3;
    public static final int MapAttrs_cameraTilt = 4;
    public static final int MapAttrs_cameraZoom = 5;
    public static final int MapAttrs_liteMode = 6;
    public static final int MapAttrs_mapType = 0;
    public static final int MapAttrs_uiCompass = 7;
    public static final int MapAttrs_uiMapToolbar = 15;
    public static final int MapAttrs_uiRotateGestures = 8;
    public static final int MapAttrs_uiScrollGestures = 9;
    public static final int MapAttrs_uiTiltGestures = 10;
    public static final int MapAttrs_uiZoomControls = 11;
    public static final int MapAttrs_uiZoomGestures = 12;
    public static final int MapAttrs_useViewLifecycle = 13;
    public static final int MapAttrs_zOrderOnTop = 14;
    public static final int[] SignInButton = { 2130772243, 2130772244, 2130772245 };
    public static final int SignInButton_buttonSize = 0;
    public static final int SignInButton_colorScheme = 1;
    public static final int SignInButton_scopeUris = 2;
  }
}
