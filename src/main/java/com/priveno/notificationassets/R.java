package com.priveno.notificationassets;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static int arrow_hunt_notification_banner = 2131230903;
        public static int pinata_notification_banner = 2131231558;
        public static int pinata_notification_banner_halloween = 2131231559;
        public static int race_event_notification_banner = 2131231581;


        private drawable() {
        }
    }
}
