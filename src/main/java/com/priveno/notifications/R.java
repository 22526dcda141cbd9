package com.priveno.notifications;

public final class R {
    private R() {
    }

    public static final class string {
        public static int notification_body = 2131952081;
        public static int notification_title = 2131952082;


        private string() {
        }
    }

    public static final class layout {
        public static int notification_banner_collapsed = 2131558804;
        public static int notification_banner_expanded = 2131558805;
        public static int notification_chrono_collapsed = 2131558806;
        public static int notification_chrono_expanded = 2131558807;
        public static int notification_collapsed = 2131558808;
        public static int notification_expanded = 2131558809;


        private layout() {
        }
    }

    public static final class drawable {
        public static int icon_small_game = 2131231299;
        public static int notification_scrim = 2131231550;


        private drawable() {
        }
    }

    public static final class id {
        public static int chr_timer = 2131362026;
        public static int img_background = 2131362283;
        public static int img_notification_background = 2131362284;
        public static int rnd_background = 2131362914;
        public static int rnd_notification_background = 2131362915;
        public static int txt_app_name = 2131363068;
        public static int txt_body = 2131363069;
        public static int txt_notification_body = 2131363070;
        public static int txt_notification_title = 2131363071;


        private id() {
        }
    }
}
