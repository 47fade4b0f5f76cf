package com.zenrolor.yyjh;

public final class R {
    private R() {}

    public static final class color {
        public static int ic_launcher_background = 0x7f05006e;

        private color() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0c0000;
        public static int ic_launcher_foreground = 0x7f0c0001;
        public static int ic_launcher_round = 0x7f0c0002;

        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f0f0020;
        public static int default_web_client_id = 0x7f0f0041;
        public static int gcm_defaultSenderId = 0x7f0f004f;
        public static int google_api_key = 0x7f0f0051;
        public static int google_app_id = 0x7f0f0052;
        public static int google_crash_reporting_api_key = 0x7f0f0053;
        public static int google_storage_bucket = 0x7f0f0055;
        public static int project_id = 0x7f0f00bf;

        private string() {}
    }
}
