package com.c520.barcode;

public final class R {

    private R() {
    }

    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f030000;
        public static int ic_sun = 0x7f030001;
        public static int ic_sun_on = 0x7f030002;
        public static int preview_barcode = 0x7f030003;
        public static int preview_icon = 0x7f030004;
        public static int widget_bg = 0x7f030005;

        private drawable() {
        }
    }

    public static final class id {
        public static int code = 0x7f040000;
        public static int code_img = 0x7f040001;
        public static int code_name = 0x7f040002;
        public static int code_qr = 0x7f040003;
        public static int code_sun = 0x7f040004;
        public static int code_value = 0x7f040005;
        public static int empty = 0x7f040006;
        public static int grid = 0x7f040007;
        public static int grid_empty = 0x7f040008;
        public static int icon_center = 0x7f040009;
        public static int icon_empty = 0x7f04000a;
        public static int icon_end = 0x7f04000b;
        public static int icon_start = 0x7f04000c;
        public static int item = 0x7f04000d;
        public static int item_icon = 0x7f04000e;
        public static int item_name = 0x7f04000f;
        public static int root = 0x7f040010;

        private id() {
        }
    }

    public static final class layout {
        public static int widget_grid = 0x7f050000;
        public static int widget_grid_item = 0x7f050001;
        public static int widget_grid_preview = 0x7f050002;
        public static int widget_icon = 0x7f050003;
        public static int widget_icon_preview = 0x7f050004;
        public static int widget_single = 0x7f050005;
        public static int widget_single_preview = 0x7f050006;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f060000;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f070000;
        public static int brighten = 0x7f070001;
        public static int need_permission = 0x7f070002;
        public static int pv_a = 0x7f070003;
        public static int pv_a_name = 0x7f070004;
        public static int pv_b = 0x7f070005;
        public static int pv_b_name = 0x7f070006;
        public static int pv_c = 0x7f070007;
        public static int pv_c_name = 0x7f070008;
        public static int widget_empty = 0x7f070009;
        public static int widget_grid = 0x7f07000a;
        public static int widget_grid_desc = 0x7f07000b;
        public static int widget_icon = 0x7f07000c;
        public static int widget_icon_desc = 0x7f07000d;
        public static int widget_pick = 0x7f07000e;
        public static int widget_pick_single = 0x7f07000f;
        public static int widget_single = 0x7f070010;
        public static int widget_single_desc = 0x7f070011;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;
        public static int DialogTheme = 0x7f080001;
        public static int ShowTheme = 0x7f080002;

        private style() {
        }
    }

    public static final class dimen {
        public static int grid_cell = 0x7f020000;
        public static int hairline = 0x7f020001;
        public static int icon = 0x7f020002;
        public static int input_pad_v = 0x7f020003;
        public static int mono_tracking = 0x7f020004;
        public static int preview_h = 0x7f020005;
        public static int radius_lg = 0x7f020006;
        public static int radius_md = 0x7f020007;
        public static int space_lg = 0x7f020008;
        public static int space_md = 0x7f020009;
        public static int space_sm = 0x7f02000a;
        public static int space_xl = 0x7f02000b;
        public static int space_xs = 0x7f02000c;
        public static int text_body = 0x7f02000d;
        public static int text_body_sm = 0x7f02000e;
        public static int text_caption = 0x7f02000f;
        public static int text_h3 = 0x7f020010;
        public static int text_micro = 0x7f020011;
        public static int text_mono = 0x7f020012;
        public static int touch = 0x7f020013;
        public static int touch_sm = 0x7f020014;

        private dimen() {
        }
    }

    public static final class color {
        public static int accent = 0x7f010000;
        public static int barcode_ink = 0x7f010001;
        public static int barcode_paper = 0x7f010002;
        public static int border = 0x7f010003;
        public static int error = 0x7f010004;
        public static int icon_1 = 0x7f010005;
        public static int icon_2 = 0x7f010006;
        public static int icon_3 = 0x7f010007;
        public static int icon_4 = 0x7f010008;
        public static int icon_5 = 0x7f010009;
        public static int icon_6 = 0x7f01000a;
        public static int neutral = 0x7f01000b;
        public static int on_accent = 0x7f01000c;
        public static int primary = 0x7f01000d;
        public static int secondary = 0x7f01000e;
        public static int surface = 0x7f01000f;

        private color() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f090000;
        public static int widget_grid_info = 0x7f090001;
        public static int widget_icon_info = 0x7f090002;
        public static int widget_single_info = 0x7f090003;

        private xml() {
        }
    }
}
