package com.bralerix.qcb;

public final class R {
    private R() {}

    public static final class color {
        public static final int blue = 2131034145;
        public static final int ic_launcher_background = 2131034215;
        public static final int white = 2131034863;

        private color() {}
    }

    public static final class drawable {
        public static final int dialog_bg = 2131165321;
        public static final int ic_arrow_back = 2131165322;
        public static final int ic_audio = 2131165324;
        public static final int ic_check_blue = 2131165331;
        public static final int ic_excel = 2131165334;
        public static final int ic_file = 2131165335;
        public static final int ic_launcher_background = 2131165337;
        public static final int ic_launcher_foreground = 2131165338;
        public static final int ic_pdf = 2131165346;
        public static final int ic_ppt = 2131165347;
        public static final int ic_txt = 2131165350;
        public static final int ic_word = 2131165351;
        public static final int splash = 2131165425;
        public static final int splash_background = 2131165426;

        private drawable() {}
    }

    public static final class id {
        public static final int audioIcon = 2131230797;
        public static final int audioTitle = 2131230798;
        public static final int btn_cancel = 2131230815;
        public static final int btn_confirm = 2131230816;
        public static final int btn_ok = 2131230817;
        public static final int btn_select_all = 2131230818;
        public static final int checkBox = 2131230828;
        public static final int checkmark = 2131230831;
        public static final int docIcon = 2131230870;
        public static final int docName = 2131230871;
        public static final int gallery_layout = 2131230910;
        public static final int imageView = 2131230931;
        public static final int recyclerView = 2131231049;
        public static final int splash_image = 2131231108;
        public static final int tabLayout = 2131231129;
        public static final int toolbar = 2131231166;
        public static final int tv_message = 2131231178;
        public static final int tv_title = 2131231179;

        private id() {}
    }

    public static final class layout {
        public static final int activity_custom_media = 2131427356;
        public static final int activity_main = 2131427357;
        public static final int dialog_permission = 2131427378;
        public static final int item_audio = 2131427381;
        public static final int item_document = 2131427382;
        public static final int item_image = 2131427383;
        public static final int item_photo_grid = 2131427384;
        public static final int splash_layout = 2131427446;

        private layout() {}
    }

    public static final class mipmap {
        public static final int ic_launcher = 2131558400;
        public static final int ic_launcher_background = 2131558401;
        public static final int ic_launcher_foreground = 2131558402;
        public static final int ic_launcher_round = 2131558403;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131755036;
        public static final int custom_url_scheme = 2131755057;
        public static final int package_name = 2131755179;
        public static final int title_activity_main = 2131755192;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131820553;
        public static final int AppTheme_NoActionBar = 2131820554;
        public static final int AppTheme_SplashBase = 2131820555;
        public static final int SplashTheme = 2131820948;

        private style() {}
    }

    public static final class xml {
        public static final int config = 2131951616;
        public static final int file_paths = 2131951617;

        private xml() {}
    }
}
