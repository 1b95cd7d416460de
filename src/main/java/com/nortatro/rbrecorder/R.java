package com.nortatro.rbrecorder;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 2130968578;
        public static int purple_200 = 2130968599;
        public static int purple_500 = 2130968600;
        public static int purple_700 = 2130968601;
        public static int teal_200 = 2130968602;
        public static int teal_700 = 2130968603;
        public static int white = 2130968606;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131361792;
        public static int ic_launcher_foreground = 2131361793;
        public static int ic_launcher_round = 2131361794;
    }

    public static final class style {
        private style() {}

        public static int Theme_RBRecorder = 2131492873;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 2131099676;
        public static int ic_launcher_foreground = 2131099677;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131623936;
        public static int data_extraction_rules = 2131623937;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131427329;
    }
}
