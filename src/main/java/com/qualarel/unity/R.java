package com.qualarel.unity;

public final class R {
    private R() {
    }

    public static final class id {
        public static int native_share_app_icon = 2131362797;
        public static int native_share_app_name = 2131362798;
        public static int native_share_grid_view_holder = 2131362799;


        private id() {
        }
    }

    public static final class layout {
        public static int native_share_custom_dialog_holder = 2131558799;
        public static int native_share_grid_element = 2131558800;
        public static int native_share_grid_view = 2131558801;


        private layout() {
        }
    }

    public static final class style {
        public static int Theme_NativeShareTransparent = 2132017875;


        private style() {
        }
    }
}
