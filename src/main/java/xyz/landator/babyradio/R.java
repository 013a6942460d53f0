package xyz.landator.babyradio;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int bg_cream  = 0x7f050021;
        public static int coral     = 0x7f050030;
        public static int ink       = 0x7f050061;
        public static int line      = 0x7f050062;
        public static int mut       = 0x7f0502f1;
    }

    public static final class style {
        private style() {}
        public static int AppTheme            = 0x7f110010;
        public static int AppBottomSheet      = 0x7f11000b;
        public static int AppBottomSheetCorners = 0x7f11000c;
        public static int AppBottomSheetShape = 0x7f11000d;
        public static int AppDatePicker       = 0x7f11000e;
        public static int AppDatePickerStyle  = 0x7f11000f;
    }

    public static final class drawable {
        private drawable() {}
        public static int av_cat        = 0x7f070077;
        public static int av_dad        = 0x7f070078;
        public static int av_dog        = 0x7f070079;
        public static int av_mom        = 0x7f07007a;
        public static int av_moon       = 0x7f07007b;
        public static int av_nai        = 0x7f07007c;
        public static int av_star       = 0x7f07007d;
        public static int av_wg         = 0x7f07007e;
        public static int av_wp         = 0x7f07007f;
        public static int av_ye         = 0x7f070080;
        public static int ic_arrow_back = 0x7f070090;
        public static int ic_book       = 0x7f070092;
        public static int ic_calendar   = 0x7f070093;
        public static int ic_chevron_left  = 0x7f07009a;
        public static int ic_chevron_right = 0x7f07009b;
        public static int ic_gift       = 0x7f07009e;
        public static int ic_heart      = 0x7f07009f;
        public static int ic_heart_fill = 0x7f0700a0;
        public static int ic_home       = 0x7f0700a1;
        public static int ic_mic        = 0x7f0700a6;
        public static int ic_pause      = 0x7f0700ab;
        public static int ic_play       = 0x7f0700ac;
        public static int ic_plus       = 0x7f0700ad;
        public static int ic_refresh    = 0x7f0700ae;
        public static int ic_settings   = 0x7f0700b0;
        public static int ic_share      = 0x7f0700b1;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class anim {
        private anim() {}
        public static int slide_in_bottom  = 0x7f030030;
        public static int slide_in_left    = 0x7f030031;
        public static int slide_in_right   = 0x7f030032;
        public static int slide_in_top     = 0x7f030033;
        public static int slide_out_bottom = 0x7f030034;
        public static int slide_out_left   = 0x7f030035;
        public static int slide_out_right  = 0x7f030036;
        public static int slide_out_top    = 0x7f030037;
    }

    public static final class xml {
        private xml() {}
        public static int file_paths = 0x7f130000;
    }
}
