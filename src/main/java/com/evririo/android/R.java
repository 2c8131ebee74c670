package com.evririo.android;

/**
 * Generated R class.
 */
public final class R {
    private R() {}
    
    public static final class string {
        public static int app_name = 0x7f0d001c;
        private string() {}
    }
    
    public static final class style {
        public static int Theme_MSI = 0x7f0e010a;
        private style() {}
    }
    
    public static final class color {
        public static int ic_launcher_background = 0x7f050039;
        private color() {}
    }
    
    public static final class drawable {
        public static int ic_launcher_foreground = 0x7f07005d;
        private drawable() {}
    }
    
    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        private mipmap() {}
    }
}
