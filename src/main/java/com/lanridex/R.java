package com.lanridex;

public final class R {
    private R() {
    }

    public static final class array {
        public static int com_google_firebase_crashlytics_build_ids_arch = 2130903040;
        public static int com_google_firebase_crashlytics_build_ids_build_id = 2130903041;
        public static int com_google_firebase_crashlytics_build_ids_lib = 2130903042;

        private array() {
        }
    }

    public static final class color {
        public static int colorAccent = 2131099699;
        public static int ic_launcher_background = 2131099734;
        public static int transparent = 2131099772;

        private color() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_foreground = 2131558401;
        public static int ic_launcher_round = 2131558402;
        public static int ic_notification_large = 2131558403;
        public static int ic_notification_small = 2131558404;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_id = 2131689501;
        public static int app_name = 2131689502;
        public static int com_google_firebase_crashlytics_mapping_file_id = 2131689510;
        public static int default_web_client_id = 2131689553;
        public static int env_key = 2131689554;
        public static int facebook_app_id = 2131689555;
        public static int facebook_client_token = 2131689556;
        public static int fb_login_protocol_scheme = 2131689560;
        public static int firebase_database_url = 2131689562;
        public static int gcm_defaultSenderId = 2131689563;
        public static int google_api_key = 2131689564;
        public static int google_app_id = 2131689565;
        public static int google_crash_reporting_api_key = 2131689566;
        public static int google_storage_bucket = 2131689567;
        public static int notification_channel_id = 2131689568;
        public static int notification_channel_name = 2131689569;
        public static int project_id = 2131689570;

        private string() {
        }
    }

    public static final class style {
        public static int ThemeCustom = 2131755285;

        private style() {
        }
    }

    public static final class xml {
        public static int file_paths = 2131886082;

        private xml() {
        }
    }
}
