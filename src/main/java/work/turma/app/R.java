package work.turma.app;

public final class R {

    private R() {
    }

    public static final class color {
        public static int turma_bg = 0x7f020015;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 0x7f04001d;
        public static int ic_launcher_foreground = 0x7f04001e;
        public static int ic_launcher_monochrome = 0x7f04001f;
        public static int ic_stat_turma = 0x7f040020;

        private drawable() {
        }
    }

    public static final class font {
        public static int inter_bold = 0x7f050000;
        public static int inter_medium = 0x7f050001;
        public static int inter_regular = 0x7f050002;
        public static int inter_semibold = 0x7f050003;
        public static int space_grotesk_bold = 0x7f050004;
        public static int space_grotesk_medium = 0x7f050005;
        public static int space_grotesk_semibold = 0x7f050006;

        private font() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f090000;
        public static int ic_launcher_round = 0x7f090001;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 0x7f0b0001;
        public static int gcm_defaultSenderId = 0x7f0b0025;
        public static int google_api_key = 0x7f0b0026;
        public static int google_app_id = 0x7f0b0027;
        public static int google_crash_reporting_api_key = 0x7f0b0028;
        public static int google_storage_bucket = 0x7f0b0029;
        public static int project_id = 0x7f0b0067;
        public static int fleet_menu_sign_out = 0x7f0b0068;

        private string() {
        }
    }

    public static final class style {
        public static int Theme_Turma = 0x7f0c000a;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
        public static int file_paths = 0x7f0e0002;

        private xml() {
        }
    }
}
