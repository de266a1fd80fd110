package com.zenrivio.vsm_android_sbm;

public final class R {
    /**
     * A generated class that contains references to all declared resources, including ID values.
     */
    public static final class string {
        /**
         * For Settings title for extend settings.
         * @stringRes
         */
        public static final int extend_settings_title = 0x7f0701a7;
        /**
         * @stringRes Below String IDs are for Feature Name
         */
        public static final int feature_applock = 0x7f0708ea;
        public static final int feature_applock_only = 0x7f0708eb;
        public static final int feature_backup = 0x7f0708ec;
        public static final int feature_bo = 0x7f0708ed;
        public static final int feature_csf = 0x7f0708ee;
        public static final int feature_csf_mainpage = 0x7f0708ef;
        public static final int feature_desc_string = 0x7f0708f0;
        public static final int feature_dm = 0x7f0708f2;
        public static final int feature_dp_mainpage = 0x7f0708f3;
        public static final int feature_expired_subtext = 0x7f0701a8;
        public static final int feature_lock = 0x7f0708f4;
        public static final int feature_mc = 0x7f0708f5;
        public static final int feature_md_mainpage = 0x7f0708f6;
        public static final int feature_mmc = 0x7f0701a9;
        public static final int feature_modes = 0x7f0708f7;
        public static final int feature_mugshot = 0x7f0708f8;
        public static final int feature_privacy_mainpage = 0x7f0708f9;
        public static final int feature_restore = 0x7f0708fa;
        public static final int feature_sa = 0x7f0708fb;
        public static final int feature_sa_mainpage = 0x7f0708fc;
        public static final int feature_sc = 0x7f0708fd;
        public static final int feature_so = 0x7f0708fe;
        public static final int feature_so_settings = 0x7f0708ff;
        public static final int feature_track = 0x7f070900;
        public static final int feature_track_sim = 0x7f070901;
        public static final int feature_vsm_mainpage = 0x7f070903;
        public static final int feature_wifi_protection = 0x7f070905;
        public static final int feature_wipe = 0x7f070906;
        public static final int feature_ws = 0x7f070907;

        public static final int feature_dialerprotection = 0x7f0708f1;
        public static final int feature_wear_mainpage = 0x7f070904;
        public static final int feature_vsm = 0x7f070902;
        /**
         * @stringRes
         */
        public static final int flex_home_footer = 0x7f0701aa;
        /**
         * @stringRes
         */
        public static final int flex_home_item_mac = 0x7f0701ab;
        /**
         * @stringRes
         */
        public static final int flex_home_item_mobile = 0x7f0701ac;
        /**
         * @stringRes
         */
        public static final int flex_home_item_pc = 0x7f0701ad;
        /**
         * @stringRes
         */
        public static final int flex_home_title = 0x7f0701ae;
        /**
         * @stringRes
         */
        public static final int flex_popup_footer = 0x7f0701af;
        /**
         * @stringRes
         */
        public static final int flex_popup_sub_title = 0x7f0701b0;
        /**
         * @stringRes
         */
        public static final int flex_popup_title = 0x7f0701b1;
        /**
         * @stringRes
         */
        public static final int forgot_pin = 0x7f0701b2;
        /**
         * @stringRes
         */
        public static final int ftue_pin_pop_up_account_creation_main_msg = 0x7f0701b3;
        /**
         * @stringRes
         */
        public static final int ftue_pin_popup_device_admin_desc = 0x7f0701b4;
        /**
         * @stringRes
         */
        public static final int ftue_pin_popup_device_admin_title = 0x7f0701b5;
        /**
         * @stringRes
         */
        public static final int ftue_pin_popup_main_title = 0x7f0701b6;
        /**
         * @stringRes
         */
        public static final int full_eula_title = 0x7f0701b7;

        /**
         * ****String for Google Analytics Start****.
         */
        /**
         * @comment Screen
         */
        public static final int ga_screen_help = 0x7f070941;
        /**
         * @comment Screen
         */
        public static final int ga_screen_home = 0x7f070943;

        /**
         * @comment Screen
         */
        public static final int ga_screen_launch = 0x7f070944;

        /**
         * @comment Screen
         */
        public static final int ga_screen_splash = 0x7f070948;

        /**
         * @comment Screen
         */
        public static final int ga_screen_tutorial = 0x7f070949;
        /**
         * @comment Screen
         */
        public static final int ga_screen_menu = 0x7f070945;
        /**
         * @comment Screen
         */
        public static final int ga_screen_settings_feature = 0x7f070946;
        /**
         * @comment Screen
         */
        public static final int ga_screen_settings_screen = 0x7f070947;
        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_first_launch = 0x7f070940;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_screen = 0x7f070930;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_feature = 0x7f07092c;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_category = 0x7f07092b;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_label_on = 0x7f07092e;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_label_off = 0x7f07092d;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_settings_label_threshold = 0x7f07092f;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_launch = 0x7f070936;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_tutorial = 0x7f070937;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_first_launch = 0x7f070934;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_help = 0x7f070935;

        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_eula = 0x7f07093a;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_eula = 0x7f070932;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_action_offer = 0x7f070914;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_call_helper_action = 0x7f070924;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_trigger_notification_low_battery = 0x7f07091f;
        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_extend_battery = 0x7f07093b;
        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_extend_manually = 0x7f07093f;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_extend_manually = 0x7f070933;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_tracking_item_removing_hogs = 0x7f07094b;

        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_call_extend = 0x7f070939;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_tracking_item_notification_call = 0x7f07094a;
        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_battery_hog_apps = 0x7f070938;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_id = 0x7f070918;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_category = 0x7f070916;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_feature = 0x7f070917;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_label = 0x7f070919;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_trigger_application = 0x7f07091d;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_trigger_auto = 0x7f07091e;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_action = 0x7f070913;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_applied = 0x7f070915;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_offered = 0x7f07091b;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_auto_extend_action = 0x7f070920;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_auto_extend_id = 0x7f070921;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_lable_notificaiton_call = 0x7f07092a;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_battery_life_notification_id = 0x7f070923;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_battery_life_notification_action = 0x7f070922;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_charge_notification_id = 0x7f070927;
        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_charge_notification_action = 0x7f070926;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_call_helper_id = 0x7f070925;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_extend_life_screen = 0x7f07091c;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_sync_data_action = 0x7f070928;

        /**
         * @comment Event
         * @string
         */
        public static final int ga_event_battery_settings_sync_data_id = 0x7f070929;

        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_extend_battery_life_screen = 0x7f07093d;

        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_extend_battery_life_feature = 0x7f07093c;
        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_extend_battery_life_trigger = 0x7f07093e;

        /**
         * @comment Feature
         * @string
         */
        public static final int ga_feature_battery_life = 0x7f070931;

        /**
         * @comment Screen
         * @string
         */
        public static final int ga_screen_hog_detail = 0x7f070942;
        /**
         * @comment Trigger
         * @string
         */
        public static final int ga_trigger_application = 0x7f07094c;
        /**
         * @comment Trigger
         * @string
         */
        public static final int ga_trigger_launcher = 0x7f07094e;

        public static final int ga_event_battery_extend_life_not_available = 0x7f07091a;

        public static final int ga_trigger_cloud_lookup = 0x7f07094d;

        public static final int ga_trigger_notification_call = 0x7f070950;
        public static final int ga_trigger_life_remaining = 0x7f07094f;
        /**
         * @comment Trigger
         * @string
         */
        public static final int ga_trigger_notification_life_remaining = 0x7f070951;

        /**
         * @UID
         * @string
         */
        public static final int ga_unique_id_launch = 0x7f070956;

        /**
         * @UID
         * @string
         */
        public static final int ga_unique_id_battery_hog_show = 0x7f070953;
        /**
         * @UID
         * @string
         */
        public static final int ga_unique_id_battery_remove_hog = 0x7f070954;
        /**
         * @UID
         * @string
         */
        public static final int ga_unique_id_battery_extend_life = 0x7f070952;

        /**
         * @UID
         * @string
         */
        public static final int ga_unique_id_extend_manually = 0x7f070955;
        /**
         * @comment Category
         * @string
         */
        public static final int ga_category_extend_battery_life = 0x7f070910;

        /**
         * @comment Category
         * @string
         */
        public static final int ga_category_hog_apps = 0x7f070912;
        /**
         * @comment Category
         * @string
         */
        public static final int ga_category_extend_manually = 0x7f070911;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_offer = 0x7f07090f;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_extend = 0x7f07090a;
        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_em_gps = 0x7f070908;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_em_nfc = 0x7f070909;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_ha_exists = 0x7f07090b;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_ha_show = 0x7f07090c;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_ha_stop = 0x7f07090d;

        /**
         * @comment Action
         * @string
         */
        public static final int ga_action_ha_uninstall = 0x7f07090e;

        public static final int giab_confirm_dialog_button_cancel = 0x7f0701b8;
        public static final int giab_confirm_dialog_button_ok = 0x7f0701b9;
        public static final int giab_confirm_dialog_message = 0x7f0701ba;
        public static final int giab_setup_dialog_message = 0x7f0701bb;
        public static final int go_to_main_menu = 0x7f0701bc;
        public static final int got_it = 0x7f0701bd;
        public static final int header_enrichment_url = 0x7f0701be;
        public static final int header_notification = 0x7f0701bf;
        public static final int header_recommendations = 0x7f0701c0;
        public static final int heading_for_unlimited_free_bullet = 0x7f0701c1;
        public static final int help_error_no_config = 0x7f0701c2;
        public static final int help_error_text = 0x7f0701c3;
        public static final int help_error_title = 0x7f0701c4;
        public static final int help_no_connection = 0x7f0701c5;
        public static final int help_no_connection_msg_tutorial_link = 0x7f0701c6;
        public static final int help_no_connection_msg_with_tutorial = 0x7f0701c7;
        public static final int help_no_connection_msg_without_tutorial = 0x7f0701c8;
        public static final int help_wait = 0x7f0701c9;

        /**********
         * String Field for Hogs rule . **
         */
        /**
         * @stringRes
         */
        public static final int hog_app_available_text = 0x7f07095a;

        /**
         * @stringRes
         */
        public static final int hog_app_unavailable_text = 0x7f07095b;

        /**
         * @stringRes
         */
        public static final int general_share_sl = 0x7f070958;
        public static final int general_share_body = 0x7f070957;

        public static final int none_string = 0x7f07021e;
        public static final int optimization = 0x7f070984;
        public static final int optimization_dialog_auto_extend = 0x7f070985;
        public static final int optimization_dialog_content = 0x7f070986;
        public static final int optimization_dialog_title = 0x7f070987;
        public static final int optimize_notification_content = 0x7f070988;
        public static final int optimize_notification_title = 0x7f070989;
        public static final int optimize_toast_title = 0x7f07098a;
        public static final int percent_sign = 0x7f07098c;

        /**
         * @string String ID for get started.
         */
        public static final int get_started = 0x7f070959;

        public static final int ignore_optimization_ntf_summary = 0x7f0701ca;
        public static final int ignore_optimization_ntf_title = 0x7f0701cb;
        public static final int ignore_optimization_ntf_toast_ignored = 0x7f0701cc;
        public static final int ignore_optimization_ntf_toast_not_ignored = 0x7f0701cd;
        public static final int ignore_optimization_ntf_tutorial_summary = 0x7f0701ce;
        public static final int ignore_optimization_ntf_tutorial_title = 0x7f0701cf;
        public static final int initial_scan = 0x7f0701d0;
        public static final int initial_scan_ap = 0x7f0701d1;
        public static final int initial_scan_vsm = 0x7f0701d2;

        /**
         * @comment State
         * @string
         */
        public static final int is_in_airplane_mode = 0x7f0701d3;

        /**
         * @string
         */
        public static final int menu_update = 0x7f070977;
        public static final int last_connected = 0x7f07095e;
        public static final int last_date_memory_clear = 0x7f07095f;
        public static final int last_wrong_answer_attempt = 0x7f0701df;
        public static final int last_wrong_pin_warning_n_hr_left = 0x7f0701e0;
        public static final int last_wrong_pin_warning_n_hr_n_min_left = 0x7f0701e1;
        public static final int last_wrong_pin_warning_n_hr_one_min_left = 0x7f0701e2;
        public static final int last_wrong_pin_warning_n_min_left = 0x7f0701e3;
        public static final int last_wrong_pin_warning_one_hr_left = 0x7f0701e4;
        public static final int last_wrong_pin_warning_one_hr_n_min_left = 0x7f0701e5;
        public static final int last_wrong_pin_warning_one_hr_one_min_left = 0x7f0701e6;
        public static final int last_wrong_pin_warning_one_min_left = 0x7f0701e7;
        public static final int least_record = 0x7f070960;
        public static final int legal_url = 0x7f0701ed;
        /**
         * @stringRes
         */
        public static final int lg_premium_backup_title = 0x7f0701ee;
        public static final int loading = 0x7f0701ef;
        /**
         * @stringRes
         */
        public static final int lockapps_string = 0x7f0701f0;
        /**
         * @stringRes
         */
        public static final int lockdevice_as_guide_description = 0x7f0701f1;
        /**
         * @stringRes
         */
        public static final int lockdevice_as_guide_title = 0x7f0701f2;
        /**
         * @stringRes
         */
        public static final int main_menu_login = 0x7f0701f3;
        /**
         * @stringRes
         */
        public static final int main_menu_quicktour = 0x7f0701f4;
        public static final int manual_setting_close_tips = 0x7f070961;
        public static final int manual_setting_nfc = 0x7f070962;
        public static final int manual_setting_nfc_detail = 0x7f070963;
        public static final int manual_setting_no_optimize_item = 0x7f070964;
        public static final int manual_settings_gps = 0x7f070965;
        public static final int manual_settings_gps_detail = 0x7f070966;
        public static final int memory_resident_notification = 0x7f0701f5;
        public static final int menu_about = 0x7f0701f6;
        /**
         * @stringRes
         */
        public static final int menu_help = 0x7f0701f7;

        public static final int notification_settings_title = 0x7f07097f;

        /**
         * @stringRes
         */
        public static final int menu_notifications = 0x7f0701f8;

        /**
         * @comment Action
         * @string
         */
        public static final int optimized = 0x7f07098b;

        /**
         * @stringRes
         */
        public static final int menu_open_source_licenses = 0x7f0701f9;
        /**
         * @stringRes
         */
        public static final int menu_security_report = 0x7f0701fa;
        /**
         * @stringRes
         */
        public static final int menu_settings = 0x7f0701fb;
        public static final int mobile_setting_header = 0x7f070978;

        /**
         * @stringRes
         */
        public static final int menu_tutorial = 0x7f0701fc;
        /**
         * @stringRes
         */
        public static final int mms_application_terminate_title = 0x7f070201;
        /**
         * @stringRes
         */
        public static final int mms_entry_summary = 0x7f070202;

        public static final int keys_remaining_minutes = 0x7f07095c;
        public static final int keys_remaining_percent = 0x7f07095d;
        /**
         * @stringRes
         */
        public static final int missing_permission = 0x7f0701fd;
        /**
         * @stringRes
         */
        public static final int mls_server_error_msg = 0x7f0701fe;
        /**
         * @stringRes
         */
        public static final int mmc_module_name = 0x7f0701ff;
        /**
         * @stringRes
         */
        public static final int mmc_module_summary = 0x7f070200;
        /**
         * @stringRes
         */
        public static final int mms_loopback_dismiss_btn = 0x7f070203;
        /**
         * @stringRes
         */
        public static final int mms_loopback_notification_msg = 0x7f070204;
        /**
         * @stringRes
         */
        public static final int mms_loopback_notification_title = 0x7f070205;
        /**
         * @stringRes
         */
        public static final int mms_main_current = 0x7f070206;
        /**
         * @stringRes
         */
        public static final int mms_main_intro = 0x7f070207;
        /**
         * @stringRes
         */
        public static final int mms_main_sa_wp_intro = 0x7f070208;
        /**
         * @stringRes
         */
        public static final int mms_main_wp_intro = 0x7f070209;
        /**
         * @stringRes
         */
        public static final int mms_sa_dialog_help = 0x7f07020a;
        /**
         * @stringRes
         */
        public static final int mms_sa_main_title = 0x7f07020b;
        /**
         * @stringRes
         */
        public static final int mms_wifi_main_title = 0x7f07020c;

        /**
         * @comment Mode
         * @string
         */
        public static final int label_mode_name = 0x7f0701db;

        /**
         * @stringRes
         */
        public static final int mms_wifi_protectedByte = 0x7f07020d;

        /**
         * @stringRes
         */
        public static final int mms_wifi_substring_plural = 0x7f07020e;

        public static final int label_setmode = 0x7f0701de;
        /**
         * @comment Mode
         * @string
         */
        public static final int label_change_mode = 0x7f0701d9;
        /**
         * @comment Action
         * @string
         */
        public static final int label_rename_mode = 0x7f0701dc;

        public static final int label_rename_mode_title = 0x7f0701dd;

        public static final int lbl_rename_mode = 0x7f0701eb;

        public static final int label_chkbox_password = 0x7f0701da;

        public static final int label_btn_activate = 0x7f0701d4;
        /**
         * @comment Action
         * @string
         */
        public static final int label_btn_cancel = 0x7f0701d5;
        /**
         * @comment Action
         * @string
         */
        public static final int label_btn_save = 0x7f0701d7;

        public static final int ok = 0x7f070229;

        public static final int lbl_save_success = 0x7f0701ec;

        public static final int lbl_mode_activated = 0x7f0701e9;

        public static final int lbl_mode_not_activated = 0x7f0701ea;

        public static final int label_btn_deselect = 0x7f0701d6;

        public static final int label_btn_select_all = 0x7f0701d8;

        public static final int lbl_admin_mode_activated = 0x7f0701e8;

        public static final int pin_creation_alert = 0x7f070248;

        public static final int mode_kid = 0x7f070212;

        public static final int mode_guest = 0x7f070211;

        public static final int mode_main = 0x7f070213;

        public static final int mode_office = 0x7f070214;

        /**
         * @comment Mode
         * @string
         */
        public static final int mode_critical = 0x7f070979;
        /**
         * @stringRes
         */
        public static final int mms_wifi_substring_singular = 0x7f07020f;
        /**
         * @stringRes
         */
        public static final int mms_wp_dialog_help = 0x7f070210;

        public static final int model_battery_url = 0x7f07097c;
        public static final int monthly_subscription_text = 0x7f070215;
        public static final int mue_dialog_message = 0x7f070216;
        public static final int multi_license_popup_footer = 0x7f070217;
        /**
         * @stringRes
         */
        public static final int multi_license_popup_point_one = 0x7f070218;
        /**
         * @stringRes
         */
        public static final int multi_license_popup_point_two = 0x7f070219;
        /**
         * @stringRes
         */
        public static final int multi_license_popup_sub_title = 0x7f07021a;
        /**
         * @stringRes
         */
        public static final int multi_license_popup_title = 0x7f07021b;
        /**
         * @stringRes
         */
        public static final int never = 0x7f07097d;

        /**
         * @comment State
         * @string
         */
        public static final int network_not_available_mode = 0x7f07021c;

        public static final int one_hour = 0x7f070983;

        /**
         * @comment Mode
         * @string
         */
        public static final int mode_saving = 0x7f07097a;

        /**
         * @comment Action
         * @string
         */
        public static final int notification_accept = 0x7f07097e;

        public static final int permission_storage = 0x7f070238;

        /**
         * @stringRes
         */
        public static final int no_wifi_title = 0x7f07021d;

        /**
         * @comment Mode
         * @string
         */
        public static final int mode_status = 0x7f07097b;

        /**
         * @stringRes
         */
        public static final int notification_content_recent = 0x7f070220;

        public static final int permission_phone = 0x7f070237;

        /**
         * @stringRes
         */
        public static final int notification_guideline_multiple = 0x7f070221;

        /**
         * @stringRes
         */
        public static final int notification_guideline_one = 0x7f070222;

        /**
         * @stringRes
         */
        public static final int notification_multiple = 0x7f070223;

        public static final int permission_SMS = 0x7f070231;
        /**
         * @stringRes
         */
        public static final int notification_none = 0x7f070224;
        /**
         * @stringRes
         */
        public static final int notification_one = 0x7f070225;

        /**
         * @stringRes
         */
        public static final int notification_title = 0x7f070226;

        public static final int notification_usage_status_changed = 0x7f070980;

        public static final int permission_location = 0x7f070235;
        /**
         * @stringRes
         */
        public static final int notification_user_message = 0x7f070227;
        /**
         * @stringRes
         */
        public static final int notification_user_title = 0x7f070228;

        public static final int notify_setting_item = 0x7f070981;

        public static final int not_now = 0x7f07021f;

        public static final int permission_contacts = 0x7f070234;

        /**
         * @stringRes
         */
        public static final int ok_string = 0x7f07022a;
        /**
         * @stringRes
         */
        public static final int on_your_wrist = 0x7f070982;

        public static final int one_click_banner_ntf_title = 0x7f07022b;
        public static final int one_click_banner_summary = 0x7f07022c;
        public static final int one_click_dialog_error_content = 0x7f07022d;
        public static final int one_click_dialog_error_title = 0x7f07022e;
        public static final int one_click_menu_text = 0x7f07022f;
        public static final int one_click_ntf_summary = 0x7f070230;

        public static final int permission_toast_write_setting = 0x7f07098d;

        public static final int permission_tutorial_description_battery_one = 0x7f070991;
        public static final int permission_tutorial_description_battery = 0x7f070990;

        public static final int permission_tutorial_description_optimize_one = 0x7f070993;
        public static final int permission_tutorial_description_optimize = 0x7f070992;

        public static final int permission_tutorial_description_ba_one = 0x7f07098f;
        public static final int permission_tutorial_description_ba = 0x7f07098e;

        /* AA String */
        public static final int feature_aa = 0x7f0708e8;
        public static final int feature_aa_mainpage = 0x7f0708e9;
        /* MC */
        public static final int mc_summary = 0x7f070975;
        public static final int mc_title = 0x7f070976;
        public static final int mc_applist_empty = 0x7f070967;
        public static final int mc_clean_memory = 0x7f070968;
        public static final int mc_clean_memory_tip = 0x7f070969;
        public static final int mc_loading = 0x7f07096b;
        public static final int mc_memory_GB = 0x7f07096c;
        public static final int mc_memory_MB = 0x7f07096d;
        public static final int mc_memory_percent = 0x7f070973;
        public static final int mc_memory_used = 0x7f070974;
        public static final int mc_item_name_memory = 0x7f07096a;
        public static final int mc_memory_clean_inprogress = 0x7f070970;
        public static final int mc_memory_clean_finished = 0x7f07096f;
        public static final int mc_memory_clean_finish_summary = 0x7f07096e;
        public static final int mc_memory_clean_result = 0x7f070971;
        public static final int mc_memory_clean_result_GB = 0x7f070972;


        /**
         * @stringRes
         */
        public static final int pin_title = 0x7f070249;
        /**
         * @stringRes
         */
        public static final int pkg_name_title = 0x7f07024a;

        public static final int permission_next = 0x7f070236;
        public static final int permission_account = 0x7f070232;

        public static final int permission_camera = 0x7f070233;
        public static final int phone_permission_confirm_dialog_text = 0x7f070244;
        public static final int phone_permission_denied_dialog_text = 0x7f070246;

        public static final int phone_permission_confirm_dialog_title = 0x7f070245;

        public static final int phone_permission_notification_text = 0x7f070247;

        public static final int popup_battery_comsuption = 0x7f0709c9;

        public static final int popup_battery_consuming = 0x7f0709ca;

        public static final int popup_consum_level_high = 0x7f0709cb;

        public static final int popup_consum_level_low = 0x7f0709cc;

        public static final int popup_consum_level_middle = 0x7f0709cd;

        public static final int popup_consuming_level = 0x7f0709ce;

        public static final int popup_cpu_comsuption = 0x7f0709cf;

        public static final int popup_cpu_consuming = 0x7f0709d0;

        public static final int popup_float_window_text = 0x7f0709d3;

        public static final int popup_float_window_text1 = 0x7f0709d4;

        public static final int popup_float_window_text_no_estimate = 0x7f0709d5;

        public static final int popup_extend_time = 0x7f0709d1;

        public static final int popup_float_window_force_stop = 0x7f0709d2;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_title_scan_file = 0x7f070240;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_description_scan_file = 0x7f07023b;

        public static final int permission_tutorial_title_battery = 0x7f070995;

        public static final int permission_tutorial_title_ba = 0x7f070994;

        public static final int permission_tutorial_title_optimize = 0x7f070996;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_title_scan_sms = 0x7f070241;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_description_scan_sms = 0x7f07023c;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_title_scan_sms_file = 0x7f070242;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_description_scan_sms_file = 0x7f07023d;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_title_initial_scan_sms = 0x7f07023e;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_description_initial_scan_sms = 0x7f070239;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_title_initial_scan_sms_file = 0x7f07023f;
        /**
         * @stringRes
         */
        public static final int permission_tutorial_description_initial_scan_sms_file = 0x7f07023a;
        /**
         * @stringRes
         */
        public static final int permission_write_system_settings = 0x7f070243;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_1 = 0x7f070997;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_10 = 0x7f070998;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_11 = 0x7f070999;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_12 = 0x7f07099a;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_13 = 0x7f07099b;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_14 = 0x7f07099c;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_15 = 0x7f07099d;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_16 = 0x7f07099e;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_17 = 0x7f07099f;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_18 = 0x7f0709a0;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_19 = 0x7f0709a1;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_2 = 0x7f0709a2;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_20 = 0x7f0709a3;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_21 = 0x7f0709a4;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_22 = 0x7f0709a5;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_23 = 0x7f0709a6;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_24 = 0x7f0709a7;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_25 = 0x7f0709a8;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_26 = 0x7f0709a9;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_27 = 0x7f0709aa;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_28 = 0x7f0709ab;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_29 = 0x7f0709ac;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_3 = 0x7f0709ad;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_30 = 0x7f0709ae;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_31 = 0x7f0709af;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_32 = 0x7f0709b0;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_33 = 0x7f0709b1;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_34 = 0x7f0709b2;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_35 = 0x7f0709b3;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_36 = 0x7f0709b4;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_37 = 0x7f0709b5;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_38 = 0x7f0709b6;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_39 = 0x7f0709b7;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_4 = 0x7f0709b8;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_40 = 0x7f0709b9;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_41 = 0x7f0709ba;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_42 = 0x7f0709bb;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_43 = 0x7f0709bc;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_44 = 0x7f0709bd;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_45 = 0x7f0709be;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_46 = 0x7f0709bf;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_47 = 0x7f0709c0;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_48 = 0x7f0709c1;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_49 = 0x7f0709c2;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_5 = 0x7f0709c3;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_50 = 0x7f0709c4;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_6 = 0x7f0709c5;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_7 = 0x7f0709c6;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_8 = 0x7f0709c7;
        /**
         * @stringRes
         */
        public static final int plugin_reserved_9 = 0x7f0709c8;
    }


}
