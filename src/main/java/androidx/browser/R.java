package androidx.browser;

public final class R {
    private R() {}

    public static final class xml {
        public static final int image_share_filepaths = 2131689475;

        private xml() {}
    }

    public static final class string {
        public static final int copy_toast_msg;
        public static final int fallback_menu_item_copy_link;
        public static final int fallback_menu_item_open_in_browser;
        public static final int fallback_menu_item_share_link;

        static {
            copy_toast_msg = 2131492939;
            fallback_menu_item_copy_link = 2131492942;
            fallback_menu_item_open_in_browser = 2131492943;
            fallback_menu_item_share_link = 2131492944;
        }

        private string() {}
    }

    public static final class layout {
        public static final int browser_actions_context_menu_page;
        public static final int browser_actions_context_menu_row;

        static {
            browser_actions_context_menu_page = 2131296264;
            browser_actions_context_menu_row = 2131296265;
        }

        private layout() {}
    }

    public static final class id {
        public static final int browser_actions_header_text;
        public static final int browser_actions_menu_item_icon;
        public static final int browser_actions_menu_item_text;
        public static final int browser_actions_menu_items;
        public static final int browser_actions_menu_view;

        static {
            browser_actions_header_text = 2131165231;
            browser_actions_menu_item_icon = 2131165232;
            browser_actions_menu_item_text = 2131165233;
            browser_actions_menu_items = 2131165234;
            browser_actions_menu_view = 2131165235;
        }

        private id() {}
    }

    public static final class dimen {
        public static final int browser_actions_context_menu_max_width;
        public static final int browser_actions_context_menu_min_padding;

        static {
            browser_actions_context_menu_max_width = 2131034114;
            browser_actions_context_menu_min_padding = 2131034115;
        }

        private dimen() {}
    }

    public static final class color {
        public static final int browser_actions_bg_grey = 2130968582;
        public static final int browser_actions_divider_color = 2130968583;
        public static final int browser_actions_text_color = 2130968584;
        public static final int browser_actions_title_color = 2130968585;

        private color() {}
    }
}
