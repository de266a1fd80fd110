package com.zenrivio.vsm_android_sbm;

// Generated resource index class R, holding the constant groups for the array and anim resources.
public final class R {

    public static final class array {
        public static final int ap_settings_oss_entry_names = 0x7f090000;
        public static final int ap_settings_oss_interval_values = 0x7f09000c;
        public static final int auto_extend_threshold_labels = 0x7f09000d;
        public static final int auto_extend_threshold_values = 0x7f09000e;
        public static final int big_file_threshold_labels = 0x7f09000f;
        public static final int big_file_threshold_values = 0x7f090010;
        public static final int call_helper_threshold_labels = 0x7f090011;
        public static final int call_helper_threshold_values = 0x7f090012;
        public static final int charging_notification_threshold_labels = 0x7f090013;
        public static final int charging_notification_threshold_values = 0x7f090014;
        public static final int csf_filter_rules_list = 0x7f090015;
        public static final int csf_filter_rules_values_list = 0x7f090016;
        public static final int flex_home_footer_messages = 0x7f090001;
        public static final int menubar_cfg = 0x7f09000b;
        public static final int mms_registration_reminders = 0x7f090002;
        public static final int notify_threshold_labels = 0x7f090017;
        public static final int notify_threshold_values = 0x7f090018;
        public static final int sensors_mode = 0x7f090019;
        public static final int share_default_email_list = 0x7f09001a;
        public static final int share_default_list = 0x7f09001b;
        public static final int storage_low_file_threshold_values = 0x7f09001c;
        public static final int storage_low_threshold_labels = 0x7f09001d;
        public static final int sync_data_threshold_labels = 0x7f09001e;
        public static final int sync_data_threshold_values = 0x7f09001f;
        public static final int upsell_bar_messages = 0x7f090003;
        public static final int upsell_bar_messages_full_free_unlimited = 0x7f090004;
        public static final int upsell_bar_messages_full_free_unlimited_hit_url = 0x7f090020;
        public static final int upsell_bar_messages_hit_url = 0x7f090021;
        public static final int vsm_array_scan_pathes_summary = 0x7f090022;
        public static final int vsm_array_scan_pathes_title = 0x7f090023;
        public static final int vsm_array_schedule_interval = 0x7f090024;
        public static final int vsm_array_schedule_interval_values = 0x7f090025;
        public static final int vsm_array_schedule_type = 0x7f090026;
        public static final int vsm_array_schedule_type_scan_desc = 0x7f090027;
        public static final int vsm_array_schedule_type_update_desc = 0x7f090028;
        public static final int vsm_array_schedule_type_values = 0x7f090029;
        public static final int vsm_array_week_days = 0x7f09002a;
        public static final int vsm_array_week_days_values = 0x7f09002b;
        public static final int whats_new_page_feature_icon = 0x7f09002c;
        public static final int whats_new_page_feature_sub = 0x7f090005;
        public static final int whats_new_page_feature_title = 0x7f090006;
        public static final int ws_alarmTokenArray = 0x7f09002d;
        public static final int ws_countryList = 0x7f090007;
        public static final int ws_locateCommandArray = 0x7f09002e;
        public static final int ws_lockCommandArray = 0x7f09002f;
        public static final int ws_mugshotCommandArray = 0x7f090030;
        public static final int ws_purchase_currencies = 0x7f090031;
        public static final int ws_resetCommandArray = 0x7f090032;
        public static final int ws_secureKeywordArray = 0x7f090033;
        public static final int ws_security_questions = 0x7f090008;
        public static final int ws_unlockCommandArray = 0x7f090034;
        public static final int ws_upsell_notification_messages = 0x7f090009;
        public static final int ws_upsell_notification_messages_free_unlimited = 0x7f09000a;
        public static final int ws_wipeCommandArray = 0x7f090035;
    }

    public static final class anim {
        public static final int assistant_popup_end_in = 0x7f040000;
        public static final int assistant_popup_end_out = 0x7f040001;
        public static final int assistant_popup_start_in = 0x7f040002;
        public static final int assistant_popup_start_out = 0x7f040003;
        public static final int assistant_popup_top_in = 0x7f040004;
        public static final int assistant_popup_top_out = 0x7f040005;
        public static final int assistant_slide_in_up = 0x7f040006;
        public static final int assistant_slide_out_down = 0x7f040007;
        public static final int fade_in = 0x7f040008;
        public static final int fade_out = 0x7f040009;
        public static final int mem_percent_update = 0x7f04000a;
        public static final int popup_bottom_in = 0x7f04000b;
        public static final int popup_bottom_out = 0x7f04000c;
        public static final int popup_end_in = 0x7f04000d;
        public static final int popup_end_out = 0x7f04000e;
        public static final int share_popup_in = 0x7f04000f;
        public static final int share_popup_out = 0x7f040010;
        public static final int ws_backup_check_popup_end_in = 0x7f040011;
        public static final int ws_backup_check_popup_end_out = 0x7f040012;
    }
}
