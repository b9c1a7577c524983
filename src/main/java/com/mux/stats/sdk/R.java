package com.mux.stats.sdk;

public final class R {

    private R() {
    }

    public static final class attr {

        private attr() {
        }

        public static final int font = 2130903460;
        public static final int fontProviderAuthority = 2130903462;
        public static final int fontProviderCerts = 2130903463;
        public static final int fontProviderFetchStrategy = 2130903464;
        public static final int fontProviderFetchTimeout = 2130903465;
        public static final int fontProviderPackage = 2130903466;
        public static final int fontProviderQuery = 2130903467;
        public static final int fontStyle = 2130903469;
        public static final int fontWeight = 2130903471;
    }

    public static final class bool {

        private bool() {
        }

        public static final int abc_action_bar_embed_tabs = 2130968576;
    }

    public static final class color {

        private color() {
        }

        public static final int notification_action_color_filter = 2131034366;
        public static final int notification_icon_bg_color = 2131034367;
        public static final int notification_material_background_media_default_color = 2131034368;
        public static final int primary_text_default_material_dark = 2131034376;
        public static final int ripple_material_light = 2131034385;
        public static final int secondary_text_default_material_dark = 2131034387;
        public static final int secondary_text_default_material_light = 2131034388;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int compat_button_inset_horizontal_material = 2131099738;
        public static final int compat_button_inset_vertical_material = 2131099739;
        public static final int compat_button_padding_horizontal_material = 2131099740;
        public static final int compat_button_padding_vertical_material = 2131099741;
        public static final int compat_control_corner_material = 2131099742;
        public static final int notification_action_icon_size = 2131100051;
        public static final int notification_action_text_size = 2131100052;
        public static final int notification_big_circle_margin = 2131100053;
        public static final int notification_content_margin_start = 2131100054;
        public static final int notification_large_icon_height = 2131100055;
        public static final int notification_large_icon_width = 2131100056;
        public static final int notification_main_column_padding_top = 2131100057;
        public static final int notification_media_narrow_margin = 2131100058;
        public static final int notification_right_icon_size = 2131100059;
        public static final int notification_right_side_padding_top = 2131100060;
        public static final int notification_small_icon_background_padding = 2131100061;
        public static final int notification_small_icon_size_as_large = 2131100062;
        public static final int notification_subtext_size = 2131100063;
        public static final int notification_top_pad = 2131100064;
        public static final int notification_top_pad_large_text = 2131100065;
    }

    public static final class drawable {

        private drawable() {
        }

        public static final int notification_action_background = 2131165840;
        public static final int notification_bg = 2131165841;
        public static final int notification_bg_low = 2131165842;
        public static final int notification_bg_low_normal = 2131165843;
        public static final int notification_bg_low_pressed = 2131165844;
        public static final int notification_bg_normal = 2131165845;
        public static final int notification_bg_normal_pressed = 2131165846;
        public static final int notification_icon_background = 2131165848;
        public static final int notification_template_icon_bg = 2131165849;
        public static final int notification_template_icon_low_bg = 2131165850;
        public static final int notification_tile_bg = 2131165851;
        public static final int notify_panel_notification_icon_bg = 2131165853;
    }

    public static final class id {

        private id() {
        }

        public static final int action0 = 2131230775;
        public static final int action_container = 2131230783;
        public static final int action_divider = 2131230785;
        public static final int action_image = 2131230786;
        public static final int action_text = 2131230792;
        public static final int actions = 2131230793;
        public static final int async = 2131230880;
        public static final int blocking = 2131230925;
        public static final int cancel_action = 2131230973;
        public static final int chronometer = 2131231028;
        public static final int end_padder = 2131231288;
        public static final int fill = 2131231467;
        public static final int forever = 2131231492;
        public static final int icon = 2131231747;
        public static final int icon_group = 2131231748;
        public static final int info = 2131231761;
        public static final int italic = 2131231764;
        public static final int line1 = 2131231828;
        public static final int line3 = 2131231829;
        public static final int media_actions = 2131231891;
        public static final int none = 2131232001;
        public static final int normal = 2131232002;
        public static final int notification_background = 2131232003;
        public static final int notification_main_column = 2131232004;
        public static final int notification_main_column_container = 2131232005;
        public static final int right_icon = 2131232150;
        public static final int right_side = 2131232151;
        public static final int status_bar_latest_event_content = 2131232407;
        public static final int tag_transition_group = 2131232432;
        public static final int text = 2131232442;
        public static final int text2 = 2131232443;
        public static final int time = 2131232479;
        public static final int title = 2131232481;
    }

    public static final class integer {

        private integer() {
        }

        public static final int cancel_button_image_alpha = 2131296260;
        public static final int google_play_services_version = 2131296264;
        public static final int status_bar_notification_info_maxnum = 2131296287;
    }

    public static final class layout {

        private layout() {
        }

        public static final int notification_action = 2131427694;
        public static final int notification_action_tombstone = 2131427695;
        public static final int notification_media_action = 2131427696;
        public static final int notification_media_cancel_action = 2131427697;
        public static final int notification_template_big_media = 2131427698;
        public static final int notification_template_big_media_custom = 2131427699;
        public static final int notification_template_big_media_narrow = 2131427700;
        public static final int notification_template_big_media_narrow_custom = 2131427701;
        public static final int notification_template_custom_big = 2131427702;
        public static final int notification_template_icon_group = 2131427703;
        public static final int notification_template_lines_media = 2131427704;
        public static final int notification_template_media = 2131427705;
        public static final int notification_template_media_custom = 2131427706;
        public static final int notification_template_part_chronometer = 2131427707;
        public static final int notification_template_part_time = 2131427708;
    }

    public static final class string {

        private string() {
        }

        public static final int app_name = 2131755125;
        public static final int common_google_play_services_unknown_issue = 2131755156;
        public static final int status_bar_notification_info_overflow = 2131755560;
    }

    public static final class style {

        private style() {
        }

        public static final int TextAppearance_Compat_Notification = 2131820941;
        public static final int TextAppearance_Compat_Notification_Info = 2131820942;
        public static final int TextAppearance_Compat_Notification_Info_Media = 2131820943;
        public static final int TextAppearance_Compat_Notification_Line2 = 2131820944;
        public static final int TextAppearance_Compat_Notification_Line2_Media = 2131820945;
        public static final int TextAppearance_Compat_Notification_Media = 2131820946;
        public static final int TextAppearance_Compat_Notification_Time = 2131820947;
        public static final int TextAppearance_Compat_Notification_Time_Media = 2131820948;
        public static final int TextAppearance_Compat_Notification_Title = 2131820949;
        public static final int TextAppearance_Compat_Notification_Title_Media = 2131820950;
        public static final int Widget_Compat_NotificationActionContainer = 2131821188;
        public static final int Widget_Compat_NotificationActionText = 2131821189;
    }

    public static final class styleable {

        private styleable() {
        }

        public static final int[] FontFamily = {2130903462, 2130903463, 2130903464, 2130903465, 2130903466, 2130903467, 2130903468};
        public static final int FontFamily_fontProviderAuthority = 0;
        public static final int FontFamily_fontProviderCerts = 1;
        public static final int FontFamily_fontProviderFetchStrategy = 2;
        public static final int FontFamily_fontProviderFetchTimeout = 3;
        public static final int FontFamily_fontProviderPackage = 4;
        public static final int FontFamily_fontProviderQuery = 5;
        public static final int FontFamily_fontProviderSystemFontFamily = 6;
        public static final int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903460, 2130903469, 2130903470, 2130903471, 2130904105};
        public static final int FontFamilyFont_android_font = 0;
        public static final int FontFamilyFont_android_fontStyle = 2;
        public static final int FontFamilyFont_android_fontVariationSettings = 4;
        public static final int FontFamilyFont_android_fontWeight = 1;
        public static final int FontFamilyFont_android_ttcIndex = 3;
        public static final int FontFamilyFont_font = 5;
        public static final int FontFamilyFont_fontStyle = 6;
        public static final int FontFamilyFont_fontVariationSettings = 7;
        public static final int FontFamilyFont_fontWeight = 8;
        public static final int FontFamilyFont_ttcIndex = 9;
    }
}
