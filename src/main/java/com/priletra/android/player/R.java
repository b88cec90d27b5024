package com.priletra.android.player;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int PriletraAndroidPlayerLibVersionName = 2131099768;

        public string() {
        }
    }
}
