package arch.dev.livelifewallpaperfree;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int background=0x7f020000;
        public static final int deeper_grass=0x7f020001;
        public static final int fish=0x7f020002;
        public static final int fish2=0x7f020003;
        public static final int fish3=0x7f020004;
        public static final int fish4=0x7f020005;
        public static final int grass=0x7f020006;
        public static final int icon=0x7f020007;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int wallpaper_description=0x7f040001;
        public static final int title_activity_settings=0x7f040002;
        public static final int settings_allow_shake=0x7f040003;
        public static final int settings_shake_desc=0x7f040004;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f050000;
        public static final int AppTheme=0x7f050001;
    }
    public static final class xml {
        public static final int mywallpaper=0x7f030000;
        public static final int prefs=0x7f030001;
    }
}
