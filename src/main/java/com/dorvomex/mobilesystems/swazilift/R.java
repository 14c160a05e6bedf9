package com.dorvomex.mobilesystems.swazilift;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int bg = 2131034145;
        public static int black = 2131034146;
        public static int white = 2131034902;
    }

    public static final class drawable {
        private drawable() {}

        public static int app_bg = 2131165304;
        public static int button_bg = 2131165315;
        public static int edit_bg = 2131165340;
        public static int ic_launcher_background = 2131165353;
        public static int ic_launcher_foreground = 2131165354;
        public static int icon_background = 2131165363;
        public static int image_bg = 2131165364;
    }

    public static final class id {
        private id() {}

        public static int Driver = 2131230724;
        public static int Locate = 2131230726;
        public static int Rider = 2131230729;
        public static int adView = 2131230793;
        public static int btnLoc = 2131230829;
        public static int decider = 2131230873;
        public static int driver_grid_view = 2131230899;
        public static int driver_image_view = 2131230900;
        public static int driver_location_text_view = 2131230901;
        public static int driver_name_text_view = 2131230902;
        public static int driver_phone1_text_view = 2131230903;
        public static int driver_phone_text_view = 2131230904;
        public static int driver_request = 2131230905;
        public static int exit = 2131230921;
        public static int help = 2131230951;
        public static int inImage = 2131230966;
        public static int login = 2131230987;
        public static int main = 2131230989;
        public static int name = 2131231049;
        public static int near = 2131231057;
        public static int password = 2131231095;
        public static int phone = 2131231101;
        public static int rdG = 2131231110;
        public static int signUp = 2131231149;
        public static int surname = 2131231182;
        public static int tv0 = 2131231232;
        public static int tv1 = 2131231233;
        public static int tv2 = 2131231234;
        public static int username = 2131231240;
        public static int username1 = 2131231241;
        public static int username2 = 2131231242;
        public static int vtype = 2131231252;
    }

    public static final class layout {
        private layout() {}

        public static int activity_dashboard = 2131427356;
        public static int activity_driver_dashboard = 2131427357;
        public static int activity_driver_location_update = 2131427358;
        public static int activity_location = 2131427359;
        public static int activity_location_activityq2 = 2131427360;
        public static int activity_main = 2131427361;
        public static int activity_sign_up = 2131427362;
        public static int driver_list_item = 2131427382;
        public static int rider_list = 2131427442;
    }

    public static final class menu {
        private menu() {}

        public static int menumain = 2131558400;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 2131623936;
        public static int ic_launcher_round = 2131623937;
        public static int icon = 2131623938;
        public static int icon_foreground = 2131623939;
        public static int icon_round = 2131623940;
    }

    public static final class string {
        private string() {}

        public static int app_name = 2131755036;
    }

    public static final class style {
        private style() {}

        public static int Base_Theme_Swazilift = 2131820664;
        public static int Theme_Swazilift = 2131821174;
        public static int glassED = 2131821673;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 2131951616;
        public static int data_extraction_rules = 2131951617;
    }

}
