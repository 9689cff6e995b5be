package com.raltalix.qrlib;

public final class R {

    public static final class array {
        public static final int country_codes = 2131492864;
    }

    public static final class color {
        public static final int contents_text = 2131558452;
        public static final int encode_view = 2131558467;
        public static final int help_button_view = 2131558470;
        public static final int help_view = 2131558471;
        public static final int possible_result_points = 2131558490;
        public static final int result_image_border = 2131558499;
        public static final int result_minor_text = 2131558500;
        public static final int result_points = 2131558501;
        public static final int result_text = 2131558502;
        public static final int result_view = 2131558503;
        public static final int sbc_header_text = 2131558506;
        public static final int sbc_header_view = 2131558507;
        public static final int sbc_layout_view = 2131558508;
        public static final int sbc_list_item = 2131558509;
        public static final int sbc_page_number_text = 2131558510;
        public static final int sbc_snippet_text = 2131558511;
        public static final int share_text = 2131558516;
        public static final int status_text = 2131558517;
        public static final int status_view = 2131558518;
        public static final int transparent = 2131558529;
        public static final int viewfinder_frame = 2131558530;
        public static final int viewfinder_laser = 2131558531;
        public static final int viewfinder_mask = 2131558532;
    }

    public static final class dimen {
        public static final int activity_horizontal_margin = 2131296280;
        public static final int activity_vertical_margin = 2131296335;
    }

    public static final class drawable {
        public static final int ic_launcher = 2130837678;
        public static final int share_via_barcode = 2130837735;
        public static final int shopper_icon = 2130837736;
    }

    public static final class id {
        public static final int auto_focus = 2131623940;
        public static final int barcode_image_view = 2131624170;
        public static final int bookmark_title = 2131624165;
        public static final int bookmark_url = 2131624166;
        public static final int contents_supplement_text_view = 2131624180;
        public static final int contents_text_view = 2131624179;
        public static final int decode = 2131623941;
        public static final int decode_failed = 2131623942;
        public static final int decode_succeeded = 2131623943;
        public static final int encode_view = 2131624409;
        public static final int format_text_view = 2131624172;
        public static final int format_text_view_label = 2131624171;
        public static final int image_view = 2131624410;
        public static final int launch_product_query = 2131623946;
        public static final int meta_text_view = 2131624178;
        public static final int meta_text_view_label = 2131624177;
        public static final int page_number_view = 2131624469;
        public static final int preview_view = 2131624167;
        public static final int query_button = 2131624467;
        public static final int query_text_view = 2131624466;
        public static final int quit = 2131623951;
        public static final int restart_preview = 2131623952;
        public static final int result_button_view = 2131624181;
        public static final int result_list_view = 2131624468;
        public static final int result_view = 2131624169;
        public static final int return_scan_result = 2131623953;
        public static final int search_book_contents_failed = 2131623954;
        public static final int search_book_contents_succeeded = 2131623955;
        public static final int share_app_button = 2131624471;
        public static final int share_bookmark_button = 2131624472;
        public static final int share_clipboard_button = 2131624474;
        public static final int share_contact_button = 2131624473;
        public static final int share_text_view = 2131624475;
        public static final int shopper_button = 2131624182;
        public static final int snippet_view = 2131624470;
        public static final int status_view = 2131624183;
        public static final int time_text_view = 2131624176;
        public static final int time_text_view_label = 2131624175;
        public static final int tvSession = 2131624184;
        public static final int type_text_view = 2131624174;
        public static final int type_text_view_label = 2131624173;
        public static final int viewfinder_view = 2131624168;
    }

    public static final class layout {
        public static final int bookmark_picker_list_item = 2130903078;
        public static final int capture = 2130903079;
        public static final int encode = 2130903155;
        public static final int search_book_contents = 2130903189;
        public static final int search_book_contents_header = 2130903190;
        public static final int search_book_contents_list_item = 2130903191;
        public static final int share = 2130903195;
    }

    public static final class raw {
        public static final int beep = 2131099648;
    }

    public static final class string {
        public static final int action_settings = 2131165580;
        public static final int app_picker_name = 2131165263;
        public static final int bookmark_picker_name = 2131165277;
        public static final int button_add_calendar = 2131165279;
        public static final int button_add_contact = 2131165280;
        public static final int button_back = 2131165581;
        public static final int button_book_search = 2131165281;
        public static final int button_cancel = 2131165282;
        public static final int button_clipboard_empty = 2131165582;
        public static final int button_custom_product_search = 2131165283;
        public static final int button_dial = 2131165284;
        public static final int button_done = 2131165583;
        public static final int button_email = 2131165285;
        public static final int button_get_directions = 2131165286;
        public static final int button_google_shopper = 2131165584;
        public static final int button_mms = 2131165287;
        public static final int button_ok = 2131165288;
        public static final int button_open_browser = 2131165289;
        public static final int button_product_search = 2131165290;
        public static final int button_read_book = 2131165585;
        public static final int button_search_book_contents = 2131165291;
        public static final int button_share_app = 2131165292;
        public static final int button_share_bookmark = 2131165293;
        public static final int button_share_by_email = 2131165294;
        public static final int button_share_by_sms = 2131165295;
        public static final int button_share_clipboard = 2131165296;
        public static final int button_share_contact = 2131165297;
        public static final int button_show_map = 2131165298;
        public static final int button_sms = 2131165299;
        public static final int button_web_search = 2131165300;
        public static final int button_wifi = 2131165301;
        public static final int contents_contact = 2131165329;
        public static final int contents_email = 2131165330;
        public static final int contents_location = 2131165331;
        public static final int contents_phone = 2131165332;
        public static final int contents_sms = 2131165333;
        public static final int contents_text = 2131165334;
        public static final int fbAppId = 2131165586;
        public static final int hello_world = 2131165587;
        public static final int history_clear_one_history_text = 2131165364;
        public static final int history_clear_text = 2131165365;
        public static final int history_email_title = 2131165366;
        public static final int history_empty = 2131165367;
        public static final int history_empty_detail = 2131165368;
        public static final int history_send = 2131165369;
        public static final int history_title = 2131165370;
        public static final int intestazione_help = 2131165588;
        public static final int menu_about = 2131165589;
        public static final int menu_encode_mecard = 2131165394;
        public static final int menu_encode_vcard = 2131165395;
        public static final int menu_help = 2131165396;
        public static final int menu_history = 2131165397;
        public static final int menu_settings = 2131165398;
        public static final int menu_share = 2131165399;
        public static final int msg_about = 2131165590;
        public static final int msg_buggy = 2131165591;
        public static final int msg_bulk_mode_scanned = 2131165402;
        public static final int msg_camera_framework_bug = 2131165403;
        public static final int msg_default_contents = 2131165592;
        public static final int msg_default_format = 2131165404;
        public static final int msg_default_meta = 2131165405;
        public static final int msg_default_mms_subject = 2131165406;
        public static final int msg_default_status = 2131165407;
        public static final int msg_default_time = 2131165408;
        public static final int msg_default_type = 2131165409;
        public static final int msg_encode_barcode_failed = 2131165593;
        public static final int msg_encode_contents_failed = 2131165410;
        public static final int msg_error = 2131165411;
        public static final int msg_google_books = 2131165412;
        public static final int msg_google_product = 2131165413;
        public static final int msg_google_shopper_missing = 2131165594;
        public static final int msg_install_google_shopper = 2131165595;
        public static final int msg_intent_failed = 2131165414;
        public static final int msg_invalid_value = 2131165415;
        public static final int msg_loading_apps = 2131165596;
        public static final int msg_not_our_results = 2131165597;
        public static final int msg_redirect = 2131165416;
        public static final int msg_sbc_book_not_searchable = 2131165417;
        public static final int msg_sbc_failed = 2131165418;
        public static final int msg_sbc_no_page_returned = 2131165419;
        public static final int msg_sbc_page = 2131165420;
        public static final int msg_sbc_results = 2131165421;
        public static final int msg_sbc_searching_book = 2131165422;
        public static final int msg_sbc_snippet_unavailable = 2131165423;
        public static final int msg_sbc_unknown_page = 2131165598;
        public static final int msg_share_explanation = 2131165424;
        public static final int msg_share_subject_line = 2131165599;
        public static final int msg_share_text = 2131165425;
        public static final int msg_sure = 2131165426;
        public static final int msg_unmount_usb = 2131165427;
        public static final int permission_share = 2131165600;
        public static final int permission_share_desc = 2131165601;
        public static final int permission_wifi = 2131165602;
        public static final int permission_wifi_desc = 2131165603;
        public static final int preferences_actions_title = 2131165456;
        public static final int preferences_auto_focus_title = 2131165457;
        public static final int preferences_auto_open_web_title = 2131165458;
        public static final int preferences_bulk_mode_summary = 2131165459;
        public static final int preferences_bulk_mode_title = 2131165460;
        public static final int preferences_copy_to_clipboard_title = 2131165461;
        public static final int preferences_custom_product_search_summary = 2131165462;
        public static final int preferences_custom_product_search_title = 2131165463;
        public static final int preferences_decode_1D_industrial_title = 2131165464;
        public static final int preferences_decode_1D_product_title = 2131165465;
        public static final int preferences_decode_1D_title = 2131165604;
        public static final int preferences_decode_Aztec_title = 2131165466;
        public static final int preferences_decode_Data_Matrix_title = 2131165467;
        public static final int preferences_decode_PDF417_title = 2131165468;
        public static final int preferences_decode_QR_title = 2131165469;
        public static final int preferences_device_bug_workarounds_title = 2131165470;
        public static final int preferences_disable_barcode_scene_mode_title = 2131165471;
        public static final int preferences_disable_continuous_focus_summary = 2131165472;
        public static final int preferences_disable_continuous_focus_title = 2131165473;
        public static final int preferences_disable_exposure_title = 2131165474;
        public static final int preferences_disable_metering_title = 2131165475;
        public static final int preferences_front_light_auto = 2131165476;
        public static final int preferences_front_light_off = 2131165477;
        public static final int preferences_front_light_on = 2131165478;
        public static final int preferences_front_light_summary = 2131165479;
        public static final int preferences_front_light_title = 2131165480;
        public static final int preferences_general_title = 2131165481;
        public static final int preferences_history_summary = 2131165482;
        public static final int preferences_history_title = 2131165483;
        public static final int preferences_invert_scan_summary = 2131165484;
        public static final int preferences_invert_scan_title = 2131165485;
        public static final int preferences_name = 2131165486;
        public static final int preferences_orientation_title = 2131165487;
        public static final int preferences_play_beep_title = 2131165488;
        public static final int preferences_remember_duplicates_summary = 2131165489;
        public static final int preferences_remember_duplicates_title = 2131165490;
        public static final int preferences_result_title = 2131165491;
        public static final int preferences_reverse_image_summary = 2131165605;
        public static final int preferences_reverse_image_title = 2131165606;
        public static final int preferences_scanning_title = 2131165492;
        public static final int preferences_search_country = 2131165493;
        public static final int preferences_supplemental_summary = 2131165494;
        public static final int preferences_supplemental_title = 2131165495;
        public static final int preferences_vibrate_title = 2131165496;
        public static final int result_address_book = 2131165516;
        public static final int result_calendar = 2131165517;
        public static final int result_email_address = 2131165518;
        public static final int result_geo = 2131165519;
        public static final int result_isbn = 2131165520;
        public static final int result_product = 2131165521;
        public static final int result_sms = 2131165522;
        public static final int result_tel = 2131165523;
        public static final int result_text = 2131165524;
        public static final int result_uri = 2131165525;
        public static final int result_wifi = 2131165526;
        public static final int sbc_name = 2131165532;
        public static final int share_name = 2131165609;
        public static final int testo_help = 2131165610;
        public static final int title_about = 2131165611;
        public static final int wifi_changing_network = 2131165576;
        public static final int wifi_ssid_label = 2131165612;
        public static final int wifi_type_label = 2131165613;
        public static final int zxing_url = 2131165614;
    }

    public static final class style {
        public static final int AppBaseTheme = 2131361804;
        public static final int AppTheme = 2131361937;
    }

    public static final class xml {
        public static final int preferences = 2131034113;
    }
}
