package fenvolix.feng.gao;

public final class R {
    private R() {
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int activity_horizontal_margin = 2131099723;
        public static final int activity_vertical_margin = 2131099724;
    }

    public static final class drawable {
        private drawable() {
        }

        public static final int ic_launcher = 2131165290;
    }

    public static final class id {
        private id() {
        }

        public static final int action_settings = 2131230785;
    }

    public static final class layout {
        private layout() {
        }

        public static final int activity_main = 2131361820;

    }

    public static final class menu {
        private menu() {
        }

        public static final int main = 2131427329;

    }

    public static final class string {
        private string() {
        }

        public static final int action_settings = 2131492915;
        public static final int app_name = 2131492922;
        public static final int hello_world = 2131492957;
    }

    public static final class style {
        private style() {
        }

        public static final int AppBaseTheme = 2131558405;
        public static final int AppTheme = 2131558406;
    }

}
