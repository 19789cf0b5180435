package com.dradarix.touch;

public final class R {
    private R() {}

    public static final class drawable {
        public static int donate_alipay = 0x7f010000;
        public static int donate_wechat = 0x7f010001;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f020000;
        private mipmap() {}
    }

    public static final class string {
        public static int a11y_desc = 0x7f030000;
        public static int a11y_label = 0x7f030001;
        public static int app_name = 0x7f030002;
        public static int btn_back = 0x7f030003;
        public static int btn_cancel = 0x7f030004;
        public static int btn_connect = 0x7f030005;
        public static int btn_donate = 0x7f030006;
        public static int btn_got_it = 0x7f030007;
        public static int btn_launch = 0x7f030008;
        public static int btn_search_pc = 0x7f030009;
        public static int btn_searching = 0x7f03000a;
        public static int btn_settings = 0x7f03000b;
        public static int dlg_channel_title = 0x7f03000c;
        public static int dlg_help_title = 0x7f03000d;
        public static int dlg_launch_conn_sub = 0x7f03000e;
        public static int dlg_launch_conn_title = 0x7f03000f;
        public static int dlg_launch_mode_sub = 0x7f030010;
        public static int dlg_launch_mode_title = 0x7f030011;
        public static int dlg_launch_wifi_sub = 0x7f030012;
        public static int dlg_launch_wifi_title = 0x7f030013;
        public static int dlg_step = 0x7f030014;
        public static int dlg_wifi_search_tip = 0x7f030015;
        public static int dlg_wifi_tip = 0x7f030016;
        public static int dlg_wifi_title = 0x7f030017;
        public static int err_a11y_perm = 0x7f030018;
        public static int err_bad_port = 0x7f030019;
        public static int err_bt_off = 0x7f03001a;
        public static int err_bt_perm = 0x7f03001b;
        public static int err_export_failed = 0x7f03001c;
        public static int err_import_failed = 0x7f03001d;
        public static int err_launch_failed = 0x7f03001e;
        public static int err_no_host = 0x7f03001f;
        public static int err_no_ip = 0x7f030020;
        public static int err_no_picker = 0x7f030021;
        public static int err_not_backup = 0x7f030022;
        public static int err_overlay_perm = 0x7f030023;
        public static int err_shizuku_denied = 0x7f030024;
        public static int err_shizuku_missing = 0x7f030025;
        public static int err_shortcut_parse = 0x7f030026;
        public static int err_skip_chars = 0x7f030027;
        public static int ext_group_hint = 0x7f030028;
        public static int ext_group_open = 0x7f030029;
        public static int hint_host_ip = 0x7f03002a;
        public static int hint_host_port = 0x7f03002b;
        public static int mode_gamepad = 0x7f03002c;
        public static int mode_keyboard = 0x7f03002d;
        public static int mode_touchpad = 0x7f03002e;
        public static int ok_export = 0x7f03002f;
        public static int ok_found_pc = 0x7f030030;
        public static int ok_import = 0x7f030031;
        public static int opt_conn_bluetooth = 0x7f030032;
        public static int opt_conn_bluetooth_sub = 0x7f030033;
        public static int opt_conn_lan = 0x7f030034;
        public static int opt_conn_lan_sub = 0x7f030035;
        public static int opt_virtual_gamepad = 0x7f030036;
        public static int opt_virtual_gamepad_sub = 0x7f030037;
        public static int opt_virtual_keyboard = 0x7f030038;
        public static int opt_virtual_keyboard_sub = 0x7f030039;
        public static int orientation_landscape = 0x7f03003a;
        public static int orientation_portrait = 0x7f03003b;
        public static int panel_keyboard = 0x7f03003c;
        public static int panel_touchpad = 0x7f03003d;
        public static int preset_saved = 0x7f03003e;
        public static int shortcuts_saved = 0x7f03003f;
        public static int status_combined_starting = 0x7f030040;
        public static int status_hid_off = 0x7f030041;
        public static int status_hid_wait = 0x7f030042;
        public static int status_host_connected = 0x7f030043;
        public static int status_initializing = 0x7f030044;
        public static int tagline = 0x7f030045;
        public static int title_combined = 0x7f030046;
        private string() {}
    }

    public static final class xml {
        public static int accessibility_service_config = 0x7f040000;
        private xml() {}
    }
}
