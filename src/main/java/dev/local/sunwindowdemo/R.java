package dev.local.sunwindowdemo;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static final int ic_navbar = 0x7f04002f;
        public static final int ic_chevron = 0x7f040013;
        public static final int ic_check = 0x7f040012;
        public static final int ic_list = 0x7f04002d;
        public static final int ic_apps = 0x7f040008;
        public static final int ic_layers = 0x7f04002c;
        public static final int ic_info = 0x7f04002a;
        public static final int ic_scan = 0x7f040038;
        public static final int ic_shield = 0x7f040039;
        public static final int ic_block = 0x7f04000a;
        public static final int ic_time = 0x7f040048;
        public static final int ic_game_settings = 0x7f040023;
        public static final int ic_barrage_notes = 0x7f040009;
        public static final int ic_system_controls = 0x7f040047;
        public static final int ic_edge_touch = 0x7f040015;
        public static final int ic_call_blocking = 0x7f04000f;
        public static final int ic_motion = 0x7f04002e;
        public static final int ic_suggestion_navigation = 0x7f040041;
        public static final int ic_suggestion_torch = 0x7f040044;
        public static final int ic_suggestion_rotate = 0x7f040043;
        public static final int ic_suggestion_headphones = 0x7f04003d;
        public static final int ic_suggestion_headphones_down = 0x7f04003e;
        public static final int ic_suggestion_awake = 0x7f04003b;
        public static final int ic_suggestion_bluetooth = 0x7f04003c;
        public static final int ic_suggestion_link = 0x7f04003f;
        public static final int ic_suggestion_location = 0x7f040040;
        public static final int ic_suggestion_otp = 0x7f040042;
        public static final int ic_suggestion_torch_off = 0x7f040045;
        public static final int ic_suggestion_tune = 0x7f040046;
        public static final int ic_launcher_foreground = 0x7f04002b;
        public static final int ic_desktop_display = 0x7f040014;
        public static final int ic_game = 0x7f040016;
        public static final int ic_game_apps = 0x7f040017;
        public static final int ic_game_arrow_back = 0x7f040018;
        public static final int ic_game_do_not_disturb_on = 0x7f04001c;
        public static final int ic_game_pause = 0x7f04001e;
        public static final int ic_game_play_arrow = 0x7f04001f;
        public static final int ic_game_screen_record = 0x7f040020;
        public static final int ic_game_screen_rotation = 0x7f040021;
        public static final int ic_game_chat_bubble = 0x7f04001a;
        public static final int ic_game_screenshot = 0x7f040022;
        public static final int ic_game_volume_off = 0x7f040026;
        public static final int ic_game_more_horiz = 0x7f04001d;
        public static final int ic_game_volume_up = 0x7f040027;
        public static final int ic_game_close = 0x7f04001b;
        public static final int ic_game_wifi_off = 0x7f040029;
        public static final int ic_game_wifi = 0x7f040028;
        public static final int ic_game_brightness_6 = 0x7f040019;
        public static final int ic_game_skip_next = 0x7f040024;
        public static final int ic_game_skip_previous = 0x7f040025;
        public static final int ic_qs_flashlight = 0x7f040034;
        public static final int ic_qs_airplane = 0x7f040030;
        public static final int ic_qs_current_window = 0x7f040032;
        public static final int ic_qs_battery_saver = 0x7f040031;
        public static final int ic_qs_dark_mode = 0x7f040033;
        public static final int ic_quick_wallet = 0x7f040037;
        public static final int ic_quick_current = 0x7f040035;
        public static final int ic_quick_scan = 0x7f040036;
        public static final int icon_lab_foreground_shifted = 0x7f04004a;
        public static final int icon_lab_foreground = 0x7f040049;
        public static final int ic_shortcut_window = 0x7f04003a;
        public static final int gm_pause = 0x7f040004;
        public static final int gm_play = 0x7f040005;
        public static final int gm_previous = 0x7f040006;
        public static final int gm_next = 0x7f040003;
        public static final int gm_brightness = 0x7f040000;
        public static final int gm_chevron = 0x7f040001;
        public static final int gm_volume = 0x7f040007;
        public static final int gm_gamepad = 0x7f040002;
        public static final int nc_pinned_window_scale_large = 0x7f04004e;
        public static final int nc_pinned_window_scale_small = 0x7f04004f;
        public static final int nc_pinned_window_unmute = 0x7f040050;
        public static final int nc_pinned_window_mute = 0x7f04004d;
        public static final int nc_pinned_window_menu_shape = 0x7f04004c;
        public static final int nc_pinned_window_button_shape = 0x7f04004b;
    }
    public static final class mipmap {
        private mipmap() {}
        public static final int ic_launcher = 0x7f080000;
    }
    public static final class xml {
        private xml() {}
        public static final int shortcuts = 0x7f0d0000;
    }
    public static final class id {
        private id() {}
        public static final int menu_background = 0x7f05003b;
    }
    public static final class raw {
        private raw() {}
        public static final int status_working = 0x7f090000;
    }
    public static final class color {
        private color() {}
        public static final int launcher_foreground = 0x7f020005;
        public static final int launcher_background = 0x7f020004;
        public static final int nc_pinned_window_dim_color = 0x7f020008;
        public static final int nc_pinned_window_button_color = 0x7f020007;
        public static final int nc_pinned_window_button_background_color = 0x7f020006;
    }
    public static final class dimen {
        private dimen() {}
        public static final int nc_pinned_window_menu_corner_radius_large = 0x7f030007;
    }
    public static final class string {
        private string() {}
        public static final int description = 0x7f0a000e;
        public static final int app_name = 0x7f0a0001;
        public static final int shortcut_window = 0x7f0a005e;
        public static final int shortcut_window_long = 0x7f0a005f;
        public static final int qs_media_volume_tile = 0x7f0a005a;
        public static final int qs_media_unmuted = 0x7f0a0059;
        public static final int qs_media_muted = 0x7f0a0058;
    }
    public static final class style {
        private style() {}
        public static final int Theme_NativeComplements = 0x7f0b0009;
    }
}
