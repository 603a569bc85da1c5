package fun.obdano.hanako;

public final class R {

    private R() {
    }

    public static final class color {

        private color() {
        }

        public static int black = 0x7f020002;
        public static int purple_200 = 0x7f020012;
        public static int purple_500 = 0x7f020013;
        public static int purple_700 = 0x7f020014;
        public static int teal_200 = 0x7f020015;
        public static int teal_700 = 0x7f020016;
        public static int white = 0x7f020019;
    }

    public static final class drawable {

        private drawable() {
        }

        public static int widget_background = 0x7f040035;
        public static int widget_course_item_background = 0x7f040036;
        public static int ic_bubble_auto = 0x7f040016,
                ic_bubble_clipboard = 0x7f040017,
                ic_bubble_crop = 0x7f040018,
                ic_bubble_done = 0x7f040019,
                ic_bubble_image = 0x7f04001a,
                ic_bubble_running = 0x7f04001b,
                ic_launcher_background = 0x7f040022,
                ic_launcher_foreground = 0x7f040023,
                jiaowu = 0x7f040024,
                kb = 0x7f040025,
                logo = 0x7f040026;
        public static int progress_indeterminate_thin = 0x7f040034;
    }

    public static final class mipmap {

        private mipmap() {
        }

        public static int ic_launcher = 0x7f080000,
                ic_launcher_round = 0x7f080001;
    }

    public static final class id {

        private id() {
        }

        public static int course_color_bar = 0x7f05003a,
                course_end_time = 0x7f05003b, course_location = 0x7f05003c,
                course_name = 0x7f05003d, course_start_time = 0x7f05003e,
                course_time = 0x7f05003f,
                widget_course_list = 0x7f05008e,
                widget_course_list_container = 0x7f05008f, widget_date = 0x7f050090,
                widget_day_name = 0x7f050091, widget_empty = 0x7f050092,
                widget_empty_image = 0x7f050093, widget_title = 0x7f050094,
                widget_week = 0x7f050095;
    }

    public static final class layout {

        private layout() {
        }

        public static int widget_course_item = 0x7f070009,
                widget_course_item_2x2 = 0x7f07000a,
                widget_day_2x2 = 0x7f07000b,
                widget_day_2x4 = 0x7f07000c;
    }

    public static final class xml {

        private xml() {
        }

        public static int accessibility_service_config = 0x7f0c0000,
                backup_rules = 0x7f0c0001, data_extraction_rules = 0x7f0c0002,
                file_paths = 0x7f0c0003, network_security_config = 0x7f0c0004,
                widget_day_2x2_info = 0x7f0c0005,
                widget_day_2x4_info = 0x7f0c0006;
    }

    public static final class string {

        private string() {
        }

        public static int accessibility_service_description = 0x7f090000,
                app_name = 0x7f090004,
                capture_notification_text = 0x7f09000c,
                capture_notification_title = 0x7f09000d,
                overlay_automation_done_title = 0x7f09006b,
                overlay_notification_text = 0x7f09006c,
                overlay_notification_title = 0x7f09006d,
                widget_day_2x2_name = 0x7f09007b,
                widget_day_2x4_name = 0x7f09007c;
    }

    public static final class style {

        private style() {
        }

        public static int Theme_YPro = 0x7f0a0009, Theme_YPro_Transparent = 0x7f0a000a;
    }
}
