package com.altebex.zjzg;

public final class R {

    private R() {}

    public static final class color {
        public static int staticSplashScreenBackgroundColor = 2131034220;

        private color() {}
    }

    public static final class id {
        public static int unitySurfaceView = 2131297003;

        private id() {}
    }

    public static final class mipmap {
        public static int app_icon = 2131558400;
        public static int app_icon_round = 2131558401;

        private mipmap() {}
    }

    public static final class string {
        // 应用基本信息
        public static int app_name = 2131689657;

        // Freeform Window 相关字符串
        public static int FreeformWindowSize_phone = 2131689475;
        public static int FreeformWindowSize_tablet = 2131689476;
        public static int FreeformWindowSize_maximize = 2131689474;
        public static int FreeformWindowOrientation_portrait = 2131689473;
        public static int FreeformWindowOrientation_landscape = 2131689472;

        // 游戏相关字符串
        public static int game_view_content_description = 2131689671;

        private string() {}
    }

    public static final class style {
        public static int BaseUnityTheme = 2131755170;
        public static int UnityThemeSelector = 2131755305;
        public static int UnityThemeSelector_Translucent = 2131755306;

        private style() {}
    }
}
