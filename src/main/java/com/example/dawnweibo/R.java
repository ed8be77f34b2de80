package com.example.dawnweibo;

public final class R {
    private R() {
    }

    public static final class color {
        public static int app_accent = 2131034141;
        public static int app_background = 2131034142;
        public static int app_blur_overlay = 2131034143;
        public static int app_border = 2131034144;
        public static int app_muted = 2131034145;
        public static int app_on_primary = 2131034146;
        public static int app_on_secondary = 2131034147;
        public static int app_primary = 2131034148;
        public static int app_secondary = 2131034149;
        public static int app_surface = 2131034150;
        public static int app_text = 2131034151;
        public static int black = 2131034156;
        public static int white = 2131034878;

        private color() {
        }
    }

    public static final class dimen {
        public static int fab_margin = 2131099792;

        private dimen() {
        }
    }

    public static final class drawable {
        public static int bg_avatar = 2131165305;
        public static int bg_header = 2131165306;
        public static int ic_arrow_up = 2131165342;
        public static int ic_heart = 2131165351;
        public static int ic_heart_outline = 2131165352;
        public static int ic_launcher_background = 2131165354;
        public static int ic_launcher_foreground = 2131165355;
        public static int ic_splash_foreground = 2131165364;
        public static int ic_star = 2131165365;

        private drawable() {
        }
    }

    public static final class id {
        public static int app_bar = 2131230803;
        public static int empty_view = 2131230899;
        public static int error_group = 2131230904;
        public static int error_message = 2131230905;
        public static int error_subtitle = 2131230906;
        public static int fragment_container = 2131230924;
        public static int like_button_1 = 2131230966;
        public static int like_button_2 = 2131230967;
        public static int like_button_3 = 2131230968;
        public static int like_button_4 = 2131230969;
        public static int like_button_5 = 2131230970;
        public static int like_count = 2131230971;
        public static int like_effect_layer = 2131230972;
        public static int like_row = 2131230973;
        public static int loading_indicator = 2131230979;
        public static int network_blur_overlay = 2131231051;
        public static int post_digest = 2131231098;
        public static int post_list = 2131231099;
        public static int post_meta_row = 2131231100;
        public static int post_time = 2131231101;
        public static int retry_button = 2131231109;
        public static int scroll_to_top = 2131231127;
        public static int swipe_refresh = 2131231182;
        public static int toolbar = 2131231218;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_main = 2131427356;
        public static int content_main = 2131427357;
        public static int fragment_first = 2131427374;
        public static int item_loading = 2131427375;
        public static int item_post = 2131427376;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
        public static int ic_splash = 2131558402;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_handle = 2131755036;
        public static int app_intro = 2131755037;
        public static int app_name = 2131755038;
        public static int app_subtitle = 2131755039;
        public static int app_title = 2131755040;
        public static int author_name = 2131755042;
        public static int back_to_top = 2131755043;
        public static int empty_hint = 2131755080;
        public static int gcm_defaultSenderId = 2131755087;
        public static int google_api_key = 2131755088;
        public static int google_app_id = 2131755089;
        public static int google_crash_reporting_api_key = 2131755090;
        public static int google_storage_bucket = 2131755091;
        public static int like_button = 2131755095;
        public static int like_count_format = 2131755096;
        public static int like_reward = 2131755097;
        public static int load_failed = 2131755098;
        public static int loading_more = 2131755099;
        public static int network_issue_title = 2131755202;
        public static int network_retrying = 2131755203;
        public static int new_content_body = 2131755204;
        public static int post_time_prefix = 2131755210;
        public static int project_id = 2131755211;
        public static int retry = 2131755212;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_DawnWeibo = 2131820633;
        public static int Theme_DawnWeibo = 2131821090;
        public static int Theme_DawnWeibo_Splash = 2131821091;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;

        private xml() {
        }
    }
}
