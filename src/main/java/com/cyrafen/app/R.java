package com.cyrafen.app;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131034197;
        public static int splash_background = 2131034228;

        private color() {
        }
    }

    public static final class drawable {
        public static int app_icon = 2131165263;
        public static int ic_launcher_foreground = 2131165322;
        public static int launch_background = 2131165328;
        public static int logo = 2131165329;
        public static int splash_icon = 2131165344;

        private drawable() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int default_web_client_id = 2131689558;
        public static int facebook_app_id = 2131689569;
        public static int facebook_client_token = 2131689570;
        public static int gcm_defaultSenderId = 2131689575;
        public static int google_api_key = 2131689576;
        public static int google_app_id = 2131689577;
        public static int google_crash_reporting_api_key = 2131689578;
        public static int google_storage_bucket = 2131689579;
        public static int project_id = 2131689583;

        private string() {
        }
    }

    public static final class style {
        public static int LaunchTheme = 2131755183;
        public static int NormalTheme = 2131755184;
        public static int Ucrop_CropTheme = 2131755341;

        private style() {
        }
    }

    public static final class xml {
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
