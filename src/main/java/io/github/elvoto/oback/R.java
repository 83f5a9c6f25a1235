package io.github.elvoto.oback;

/**
 * Resource identifiers referenced from Java code.
 */
public final class R {
    private R() {}

    public static final class array {
        public static int action_labels = 0x7f020000;

        private array() {}
    }

    public static final class color {
        public static int ob_background      = 0x7f030008;
        public static int ob_background_dark = 0x7f030009;
        public static int ob_primary         = 0x7f03000a;
        public static int ob_primary_dark    = 0x7f03000b;
        public static int ob_accent          = 0x7f030007;
        public static int ic_launcher_background = 0x7f030004;

        private color() {}
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f050006;

        private drawable() {}
    }

    public static final class id {
        public static int oback_ripple_surface = 0x7f06004d;

        private id() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name                 = 0x7f0a000b;
        public static int config_title             = 0x7f0a0016;
        public static int config_subtitle          = 0x7f0a0015;
        public static int section_parameter        = 0x7f0a0089;
        public static int section_action           = 0x7f0a0086;
        public static int section_appearance       = 0x7f0a0087;
        public static int section_switch           = 0x7f0a008a;
        public static int section_other            = 0x7f0a0088;
        public static int section_about            = 0x7f0a0085;

        // 参数项
        public static int label_band_padding            = 0x7f0a002f;
        public static int hint_band_padding             = 0x7f0a001f;
        public static int label_press_threshold         = 0x7f0a0033;
        public static int hint_press_threshold          = 0x7f0a0023;
        public static int label_double_tap_interval         = 0x7f0a0030;
        public static int hint_double_tap_interval          = 0x7f0a0020;
        // 手势项
        public static int label_action_press                = 0x7f0a002c;
        public static int hint_action_press                 = 0x7f0a001c;
        public static int label_action_tap                  = 0x7f0a002d;
        public static int hint_action_tap                   = 0x7f0a001d;
        public static int label_action_double_tap           = 0x7f0a002a;
        public static int hint_action_double_tap            = 0x7f0a001a;
        public static int label_action_long_press           = 0x7f0a002b;
        public static int hint_action_long_press            = 0x7f0a001b;
        // 外观项
        public static int label_theme_style                 = 0x7f0a0036;
        public static int hint_theme_style                  = 0x7f0a0026;
        // 切换项
        public static int label_enabled                = 0x7f0a0031;
        public static int hint_enabled                 = 0x7f0a0021;
        public static int label_log                       = 0x7f0a0032;
        public static int hint_log                        = 0x7f0a0022;
        public static int label_anti_misfire               = 0x7f0a002e;
        public static int hint_anti_misfire                = 0x7f0a001e;
        public static int label_vibrate                    = 0x7f0a0037;
        public static int hint_vibrate                     = 0x7f0a0027;
        public static int label_ripple                     = 0x7f0a0035;
        public static int hint_ripple                      = 0x7f0a0025;
        public static int label_prevent_touch_through      = 0x7f0a0034;
        public static int label_project_link               = 0x7f0a0038;
        public static int hint_prevent_touch_through       = 0x7f0a0024;
        // 其他项
        public static int about_version             = 0x7f0a0003;
        public static int about_scope               = 0x7f0a0002;
        public static int about_note                = 0x7f0a0000;
        public static int about_reset               = 0x7f0a0001;

        public static int value_millis              = 0x7f0a0099;
        public static int value_dp                  = 0x7f0a0098;

        // 动作名
        public static int action_none               = 0x7f0a0006;
        public static int action_back               = 0x7f0a0004;
        public static int action_home               = 0x7f0a0005;
        public static int action_recents            = 0x7f0a0007;

        public static int theme_md3                 = 0x7f0a0094;
        public static int theme_miuix               = 0x7f0a0095;

        private string() {}
    }

    public static final class style {
        public static int Theme_OBack = 0x7f0b0009;

        private style() {}
    }
}
