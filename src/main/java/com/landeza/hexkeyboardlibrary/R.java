package com.landeza.hexkeyboardlibrary;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int sym_keyboard_allleft = 2131099708;
        public static final int sym_keyboard_allright = 2131099709;
        public static final int sym_keyboard_delete = 2131099710;
        public static final int sym_keyboard_done = 2131099711;
        public static final int sym_keyboard_left = 2131099712;
        public static final int sym_keyboard_return = 2131099713;
        public static final int sym_keyboard_right = 2131099714;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 2131492873;
    }

    public static final class xml {
        private xml() {}

        public static final int hexkbd = 2131689473;
        public static final int hexkbddec = 2131689474;
    }

    public static final class style {
        private style() {}

        public static final int Keyboard = 2131558439;
    }
}
