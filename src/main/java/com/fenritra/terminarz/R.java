package com.fenritra.terminarz;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int ic_background = 0x7f060036;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_foreground = 0x7f080066;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0d0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0e001c;
    }

    public static final class style {
        private style() {}

        public static int Theme_Terminarz = 0x7f0f010f;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f110000;
        public static int placeholder = 0x7f110001;
    }
}
