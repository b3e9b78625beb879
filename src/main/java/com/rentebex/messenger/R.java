package com.rentebex.messenger;

public final class R {
    private R() {
    }

    public static final class color {
        public static int ic_launcher_background = 2131099758;

        private color() {
        }
    }

    public static final class drawable {
        public static int bg_call_accept = 2131230842;
        public static int bg_call_avatar = 2131230843;
        public static int bg_call_decline = 2131230844;
        public static int bg_call_scrim = 2131230845;
        public static int ic_call_answer = 2131230885;
        public static int ic_call_hang = 2131230891;
        public static int ic_call_video = 2131230892;
        public static int ic_launcher_background = 2131230896;
        public static int ic_launcher_foreground = 2131230897;
        public static int splash = 2131230980;

        private drawable() {
        }
    }

    public static final class id {
        public static int btn_answer = 2131296346;
        public static int btn_answer_label = 2131296347;
        public static int btn_decline = 2131296348;
        public static int call_actions = 2131296350;
        public static int call_avatar = 2131296351;
        public static int call_avatar_img = 2131296352;
        public static int call_center = 2131296353;
        public static int call_center_hint = 2131296354;
        public static int call_name = 2131296355;
        public static int call_preview = 2131296356;
        public static int call_scrim = 2131296357;
        public static int call_status = 2131296358;
        public static int call_top = 2131296359;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_incoming_call = 2131492893;
        public static int activity_main = 2131492894;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131623936;
        public static int ic_launcher_foreground = 2131623937;
        public static int ic_launcher_round = 2131623938;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131820572;
        public static int custom_url_scheme = 2131820610;
        public static int gcm_defaultSenderId = 2131820625;
        public static int google_api_key = 2131820629;
        public static int google_app_id = 2131820630;
        public static int google_crash_reporting_api_key = 2131820631;
        public static int google_storage_bucket = 2131820632;
        public static int package_name = 2131820737;
        public static int project_id = 2131820743;
        public static int title_activity_main = 2131820752;

        private string() {
        }
    }

    public static final class style {
        public static int AppTheme = 2131886091;
        public static int AppTheme_IncomingCall = 2131886093;
        public static int AppTheme_NoActionBar = 2131886094;
        public static int AppTheme_NoActionBarLaunch = 2131886095;

        private style() {
        }
    }

    public static final class xml {
        public static int config = 2132017152;
        public static int data_extraction_rules = 2132017153;
        public static int file_paths = 2132017154;
        public static int network_security_config = 2132017155;

        private xml() {
        }
    }
}
