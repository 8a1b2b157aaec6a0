package net.norrovik.android.square_progressbar;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02001e;
    }
    public static final class id {
        public static final int imageView1=0x7f07006e;
        public static final int squareProgressBar1=0x7f0700aa;
    }
    public static final class layout {
        public static final int progressbarview=0x7f03002c;
    }
    public static final class string {
        public static final int app_name=0x7f090007;
        public static final int description=0x7f090008;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f0a000b;
        public static final int AppTheme=0x7f0a000c;
    }
}
