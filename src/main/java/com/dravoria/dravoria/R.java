package com.dravoria.dravoria;

public final class R {
    private R() {}
    public static final class array {
        private array() {}
        public static final int reply_entries = 0x7f030000;
        public static final int reply_values = 0x7f030001;
    }
    public static final class color {
        private color() {}
        public static final int black = 0x7f060021;
        public static final int gray = 0x7f06005d;
        public static final int purple_200 = 0x7f060244;
        public static final int purple_500 = 0x7f060245;
        public static final int purple_700 = 0x7f060246;
        public static final int teal_200 = 0x7f060254;
        public static final int teal_700 = 0x7f060255;
        public static final int white = 0x7f06025b;
    }
    public static final class drawable {
        private drawable() {}
        public static final int ic_baseline_settings_24 = 0x7f080065;
        public static final int ic_launcher_background = 0x7f080068;
        public static final int ic_launcher_foreground = 0x7f080069;
        public static final int ic_notification = 0x7f080071;
        public static final int ic_refresh_24 = 0x7f080072;
        public static final int ic_stat_name = 0x7f080073;
        public static final int play_store_512 = 0x7f08009d;
    }
    public static final class font {
        private font() {}
        public static final int dseg7classicbold = 0x7f090000;
    }
    public static final class id {
        private id() {}
        public static final int current_time = 0x7f0a008b;
        public static final int detailes_name = 0x7f0a009b;
        public static final int device_id = 0x7f0a009c;
        public static final int device_name = 0x7f0a009d;
        public static final int flipVertical = 0x7f0a00cc;
        public static final int image = 0x7f0a00e7;
        public static final int no_temp_display = 0x7f0a0142;
        public static final int progressBar_cyclic = 0x7f0a0160;
        public static final int recycle_view = 0x7f0a0166;
        public static final int reset_device_list = 0x7f0a0168;
        public static final int settings = 0x7f0a018a;
        public static final int temp_c = 0x7f0a01c1;
        public static final int temp_f = 0x7f0a01c2;
        public static final int temp_format_title = 0x7f0a01c3;
        public static final int temp_scale = 0x7f0a01c4;
        public static final int temp_scale_group = 0x7f0a01c5;
        public static final int textView2 = 0x7f0a01d1;
        public static final int time_12h = 0x7f0a01dc;
        public static final int time_24h = 0x7f0a01dd;
        public static final int time_format = 0x7f0a01de;
        public static final int time_format_group = 0x7f0a01df;
        public static final int time_format_title = 0x7f0a01e0;
        public static final int tvDeviceInfo = 0x7f0a01f0;
    }
    public static final class layout {
        private layout() {}
        public static final int activity_details = 0x7f0d001c;
        public static final int activity_main = 0x7f0d001d;
        public static final int activity_permissions = 0x7f0d001e;
        public static final int list_item = 0x7f0d0031;
        public static final int settings_activity = 0x7f0d007b;
    }
    public static final class menu {
        private menu() {}
        public static final int menu_main = 0x7f0e0000;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f0f0000;
        public static final int ic_launcher_background = 0x7f0f0001;
        public static final int ic_launcher_foreground = 0x7f0f0002;
        public static final int ic_launcher_round = 0x7f0f0003;
    }
    public static final class string {
        private string() {}
        public static final int app_name = 0x7f11001c;
        public static final int attachment_summary_off = 0x7f11001e;
        public static final int attachment_summary_on = 0x7f11001f;
        public static final int attachment_title = 0x7f110020;
        public static final int device_name = 0x7f110029;
        public static final int gitBranch = 0x7f11002f;
        public static final int gitHash = 0x7f110030;
        public static final int reply_title = 0x7f110083;
        public static final int signature_title = 0x7f110085;
        public static final int sync_title = 0x7f110088;
        public static final int temp_scale_c = 0x7f110089;
        public static final int temp_scale_f = 0x7f11008a;
        public static final int temp_scale_na = 0x7f11008b;
        public static final int time_format_12 = 0x7f11008c;
        public static final int time_format_24 = 0x7f11008d;
        public static final int title_activity_settings = 0x7f11008e;
    }
    public static final class style {
        private style() {}
        public static final int Theme_DravoRia = 0x7f12027d;
    }
    public static final class xml {
        private xml() {}
        public static final int backup_rules = 0x7f140000;
        public static final int data_extraction_rules = 0x7f140001;
        public static final int root_preferences = 0x7f140002;
    }
}
