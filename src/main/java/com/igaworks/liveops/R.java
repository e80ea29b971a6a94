package com.igaworks.liveops;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static int fail = 0x7f020000;
        public static int ic_launcher = 0x7f020001;
        public static int success = 0x7f020002;
    }
    public static final class raw {
        public static int adbass_keystore = 0x7f030000;
    }
    public static final class string {
        public static int already_registered = 0x7f040005;
        public static int app_name = 0x7f040000;
        public static int error_config = 0x7f040004;
        public static int gcm_deleted = 0x7f04000b;
        public static int gcm_error = 0x7f040009;
        public static int gcm_message = 0x7f040008;
        public static int gcm_recoverable_error = 0x7f04000a;
        public static int gcm_registered = 0x7f040006;
        public static int gcm_unregistered = 0x7f040007;
        public static int hello_world = 0x7f040001;
        public static int menu_settings = 0x7f040002;
        public static int options_clear = 0x7f040013;
        public static int options_exit = 0x7f040014;
        public static int options_register = 0x7f040011;
        public static int options_unregister = 0x7f040012;
        public static int server_register_error = 0x7f04000f;
        public static int server_registered = 0x7f04000d;
        public static int server_registering = 0x7f04000c;
        public static int server_unregister_error = 0x7f040010;
        public static int server_unregistered = 0x7f04000e;
        public static int title_activity_main = 0x7f040003;
    }
    public static final class style {
        public static int AppBaseTheme = 0x7f050000;
        public static int AppTheme = 0x7f050001;
    }
}
