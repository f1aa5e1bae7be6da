package com.meldelix.sdk.mobileads;

public final class R {
    public static final class raw {
        public static final int default_settings = 0x7f050000;
        public static final int format = 0x7f050001;
        public static final int w2e_congrats = 0x7f050003;
        public static final int w2e_congrats_default = 0x7f050004;
    }

    public static final class layout {
        public static final int power_bar = 0x7f03000f;
        public static final int redirect = 0x7f030010;
        public static final int timer = 0x7f030013;
    }

    public static final class id {
        public static final int powerBar = 0x7f0c0039;
        public static final int redirectButton = 0x7f0c003a;
        public static final int timerAnimationLayout = 0x7f0c003f;
        public static final int timerAnimationView = 0x7f0c0040;
        public static final int timerLabel = 0x7f0c0041;
    }

    public static final class drawable {
        public static final int btn_close_off = 0x7f020000;
        public static final int btn_close_on = 0x7f020001;
        public static final int progress_color = 0x7f020051;
        public static final int round_shape_button = 0x7f020052;
        public static final int timer_circle = 0x7f020053;
    }

    public static final class anim {
        public static final int fade_in = 0x7f040000;
        public static final int fade_out = 0x7f040001;
        public static final int timer_rotate = 0x7f040002;
    }
}
