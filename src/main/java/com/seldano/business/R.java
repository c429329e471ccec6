package com.seldano.business;

public final class R {
    private R() {}

    public static final class drawable {
        public static int ic_home = 0x7f030002;
        public static int ic_launcher = 0x7f030003;
        public static int ic_more = 0x7f030004;
        public static int ic_notification = 0x7f030005;

        private drawable() {}
    }

    public static final class style {
        public static int AppTheme = 0x7f080000;

        private style() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0a0000;

        private xml() {}
    }
}
