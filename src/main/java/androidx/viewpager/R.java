package androidx.viewpager;

public final class R {
    private R() {}

    public static final class attr {
        private attr() {}

        public static int alpha = 2130903086;
        public static int font = 2130903550;
        public static int fontProviderAuthority = 2130903552;
        public static int fontProviderCerts = 2130903553;
        public static int fontProviderFetchStrategy = 2130903555;
        public static int fontProviderFetchTimeout = 2130903556;
        public static int fontProviderPackage = 2130903557;
        public static int fontProviderQuery = 2130903558;
        public static int fontStyle = 2130903560;
        public static int fontVariationSettings = 2130903561;
        public static int fontWeight = 2130903562;
        public static int ttcIndex = 2130904289;
    }

    public static final class color {
        private color() {}

        public static int notification_action_color_filter = 2131034899;
        public static int notification_icon_bg_color = 2131034900;
        public static int ripple_material_light = 2131034930;
        public static int secondary_text_default_material_light = 2131034932;
    }

    public static final class dimen {
        private dimen() {}

        public static int compat_button_inset_horizontal_material = 2131099736;
        public static int compat_button_inset_vertical_material = 2131099737;
        public static int compat_button_padding_horizontal_material = 2131099738;
        public static int compat_button_padding_vertical_material = 2131099739;
        public static int compat_control_corner_material = 2131099740;
        public static int compat_notification_large_icon_max_height = 2131099741;
        public static int compat_notification_large_icon_max_width = 2131099742;
        public static int notification_action_icon_size = 2131100431;
        public static int notification_action_text_size = 2131100432;
        public static int notification_big_circle_margin = 2131100433;
        public static int notification_content_margin_start = 2131100434;
        public static int notification_large_icon_height = 2131100435;
        public static int notification_large_icon_width = 2131100436;
        public static int notification_main_column_padding_top = 2131100437;
        public static int notification_media_narrow_margin = 2131100438;
        public static int notification_right_icon_size = 2131100439;
        public static int notification_right_side_padding_top = 2131100440;
        public static int notification_small_icon_background_padding = 2131100441;
        public static int notification_small_icon_size_as_large = 2131100442;
        public static int notification_subtext_size = 2131100443;
        public static int notification_top_pad = 2131100444;
        public static int notification_top_pad_large_text = 2131100445;
    }

    public static final class drawable {
        private drawable() {}

        public static int notification_action_background = 2131165555;
        public static int notification_bg = 2131165556;
        public static int notification_bg_low = 2131165557;
        public static int notification_bg_low_normal = 2131165558;
        public static int notification_bg_low_pressed = 2131165559;
        public static int notification_bg_normal = 2131165560;
        public static int notification_bg_normal_pressed = 2131165561;
        public static int notification_icon_background = 2131165562;
        public static int notification_template_icon_bg = 2131165564;
        public static int notification_template_icon_low_bg = 2131165565;
        public static int notification_tile_bg = 2131165566;
        public static int notify_panel_notification_icon_bg = 2131165567;
    }

    public static final class id {
        private id() {}

        public static int action_container = 2131296318;
        public static int action_divider = 2131296320;
        public static int action_image = 2131296322;
        public static int action_text = 2131296329;
        public static int actions = 2131296330;
        public static int async = 2131296346;
        public static int blocking = 2131296359;
        public static int chronometer = 2131296418;
        public static int forever = 2131296525;
        public static int icon = 2131296558;
        public static int icon_group = 2131296559;
        public static int info = 2131296581;
        public static int italic = 2131296585;
        public static int line1 = 2131296638;
        public static int line3 = 2131296639;
        public static int normal = 2131296738;
        public static int notification_background = 2131296740;
        public static int notification_main_column = 2131296741;
        public static int notification_main_column_container = 2131296742;
        public static int right_icon = 2131296841;
        public static int right_side = 2131296842;
        public static int tag_transition_group = 2131296939;
        public static int tag_unhandled_key_event_manager = 2131296940;
        public static int tag_unhandled_key_listeners = 2131296941;
        public static int text = 2131296943;
        public static int text2 = 2131296944;
        public static int time = 2131297003;
        public static int title = 2131297004;
    }

    public static final class integer {
        private integer() {}

        public static int status_bar_notification_info_maxnum = 2131361860;
    }

    public static final class layout {
        private layout() {}

        public static int notification_action = 2131493024;
        public static int notification_action_tombstone = 2131493025;
        public static int notification_template_custom_big = 2131493032;
        public static int notification_template_icon_group = 2131493033;
        public static int notification_template_part_chronometer = 2131493037;
        public static int notification_template_part_time = 2131493038;
    }

    public static final class string {
        private string() {}

        public static int status_bar_notification_info_overflow = 2131886531;
    }

    public static final class style {
        private style() {}

        public static int TextAppearance_Compat_Notification = 2131952085;
        public static int TextAppearance_Compat_Notification_Info = 2131952086;
        public static int TextAppearance_Compat_Notification_Line2 = 2131952088;
        public static int TextAppearance_Compat_Notification_Time = 2131952091;
        public static int TextAppearance_Compat_Notification_Title = 2131952093;
        public static int Widget_Compat_NotificationActionContainer = 2131952458;
        public static int Widget_Compat_NotificationActionText = 2131952459;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] ColorStateListItem = {16843173, 16843551, 16844359, 2130903086, 2130903669};
        public static int ColorStateListItem_alpha = 3;
        public static int ColorStateListItem_android_alpha = 1;
        public static int ColorStateListItem_android_color = 0;
        public static int ColorStateListItem_android_lStar = 2;
        public static int ColorStateListItem_lStar = 4;
        public static int[] FontFamily = {2130903552, 2130903553, 2130903554, 2130903555, 2130903556, 2130903557,
                2130903558, 2130903559};
        public static int FontFamilyFont_android_font = 0;
        public static int FontFamilyFont_android_fontStyle = 2;
        public static int FontFamilyFont_android_fontVariationSettings = 4;
        public static int FontFamilyFont_android_fontWeight = 1;
        public static int FontFamilyFont_android_ttcIndex = 3;
        public static int[] FontFamilyFont = {16844082, 16844083, 16844095, 16844143, 16844144, 2130903550, 2130903560,
                2130903561, 2130903562, 2130904289};
        public static int FontFamilyFont_font = 5;
        public static int FontFamilyFont_fontStyle = 6;
        public static int FontFamilyFont_fontVariationSettings = 7;
        public static int FontFamilyFont_fontWeight = 8;
        public static int FontFamilyFont_ttcIndex = 9;
        public static int FontFamily_fontProviderAuthority = 0;
        public static int FontFamily_fontProviderCerts = 1;
        public static int FontFamily_fontProviderFallbackQuery = 2;
        public static int FontFamily_fontProviderFetchStrategy = 3;
        public static int FontFamily_fontProviderFetchTimeout = 4;
        public static int FontFamily_fontProviderPackage = 5;
        public static int FontFamily_fontProviderQuery = 6;
        public static int FontFamily_fontProviderSystemFontFamily = 7;
        public static int[] GradientColor = {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265,
                16843275, 16844048, 16844049, 16844050, 16844051};
        public static int GradientColorItem_android_color = 0;
        public static int[] GradientColorItem = {16843173, 16844052};
        public static int GradientColorItem_android_offset = 1;
        public static int GradientColor_android_centerColor = 7;
        public static int GradientColor_android_centerX = 3;
        public static int GradientColor_android_centerY = 4;
        public static int GradientColor_android_endColor = 1;
        public static int GradientColor_android_endX = 10;
        public static int GradientColor_android_endY = 11;
        public static int GradientColor_android_gradientRadius = 5;
        public static int GradientColor_android_startColor = 0;
        public static int GradientColor_android_startX = 8;
        public static int GradientColor_android_startY = 9;
        public static int GradientColor_android_tileMode = 6;
        public static int GradientColor_android_type = 2;
    }
}
