package com.ixtania.app;

/**
 * Auto-generated R reference — one entry per resource used across the app.
 */
public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_launcher_background = 0x7f070072;
        public static int ic_launcher_foreground  = 0x7f070073;
        private drawable() {}
    }

    public static final class mipmap {
        public static int ic_launcher       = 0x7f0c0000;
        public static int ic_launcher_round = 0x7f0c0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0e001e;
        private string() {}
    }

    public static final class style {
        public static int Theme_IxtaNia = 0x7f0f010e;
        private style() {}
    }
}
