/*
 * Holds integer Android resource identifiers, grouped into nested classes by resource kind, so a
 * value is read as DualityResources.kind.name, for example DualityResources.style.LaunchTheme.
 * Neither the outer class nor any nested class can be instantiated.
 */
package com.jalravel.duality;

public final class DualityResources {
    private DualityResources() {}

    public static final class color {
        private color() {}
        /**
         * These fields are static but not final, so they are not compile-time constants: callers
         * read the value at run time instead of having it inlined into their own code.
         */
        public static int ic_launcher_background = 0x7f06004c;
    }

    public static final class drawable {
        private drawable() {}
        public static int background = 0x7f080056;
        public static int launch_background = 0x7f0800d1;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_foreground = 0x7f0e0001;
        public static int ic_launcher_round = 0x7f0e0002;
    }

    public static final class string {
        private string() {}
        public static int default_web_client_id = 0x7f110040;
        public static int duality_vpn = 0x7f110042;
        public static int gcm_defaultSenderId = 0x7f110083;
        public static int google_api_key = 0x7f110087;
        public static int google_app_id = 0x7f110088;
        public static int google_crash_reporting_api_key = 0x7f110089;
        public static int google_storage_bucket = 0x7f11008a;
        public static int project_id = 0x7f1100ca;
        public static int com_google_firebase_crashlytics_mapping_file_id = 0x7f110027;
    }

    public static final class style {
        private style() {}
        public static int LaunchTheme = 0x7f1200ca;
        public static int NormalTheme = 0x7f1200cb;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 0x7f140004;
        public static int data_extraction_rules = 0x7f140006;
    }
}
