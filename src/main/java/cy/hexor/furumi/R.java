package cy.hexor.furumi;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int black = 0x7f040002;
        public static int furumi_icon_background = 0x7f040009;
        public static int purple_200 = 0x7f04000e;
        public static int purple_500 = 0x7f04000f;
        public static int purple_700 = 0x7f040010;
        public static int teal_200 = 0x7f040012;
        public static int teal_700 = 0x7f040013;
        public static int white = 0x7f040016;
    }

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher_background = 0x7f060007;
        public static int ic_launcher_foreground = 0x7f060008;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0a0000;
        public static int ic_launcher_foreground = 0x7f0a0001;
        public static int ic_launcher_round = 0x7f0a0002;
    }

    public static final class string {
        private string() {}

        public static int app_description = 0x7f0b0003;
        public static int app_name = 0x7f0b0004;
        public static int sso_callback_label = 0x7f0b0081;
    }

    public static final class style {
        private style() {}

        public static int Theme_Furumi = 0x7f0c000e;
    }

    public static final class xml {
        private xml() {}

        public static int backup_rules = 0x7f0e0000;
        public static int data_extraction_rules = 0x7f0e0001;
    }
}
