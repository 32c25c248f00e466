package com.galrifen.browser;

public final class R {
    public static final class color { public static int bg = 0x7F010001, accent = 0x7F010000;
        private color() {} }
    public static final class drawable { public static int ic_launcher = 0x7F020000; private drawable() {} }
    public static final class style { public static int AppTheme = 0x7F030000; private style() {} }
    private R() {}
}
