package com.galtevel.jlsh.h365;

public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int bl_text_bg = 2131099653;
        public static int bl_service_icon = 2131099651;
        public static int bl_logout_icon = 2131099650;
        public static int bl_discord_group_icon = 2131099649;
    }
    public static final class id {
        private id() {}
        public static int root_layout = 2131165301;
        public static int serviceBtn = 2131165302;
        public static int logoutBtn = 2131165279;
        public static int discordGroup = 2131165251;
    }
    public static final class layout {
        private layout() {}
        public static int bl_h365_options_view = 2131296256;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131427329;
    }
}
