package com.vk.api.sdk;

public final class R {

    public static final class id {

        public static final int progress = 2131165615;
        public static final int webView = 2131165745;

        private id() {
        }
    }

    public static final class layout {

        public static final int vk_webview_auth_dialog = 2131296368;

        private layout() {
        }
    }

    public static final class string {

        public static final int vk_captcha_hint = 2131427760;
        public static final int vk_confirm = 2131427761;
        public static final int vk_retry = 2131427762;

        private string() {
        }
    }

    public static final class style {
        public static final int VK_Transparent = 2131493230;

        private style() {
        }
    }

    private R() {
    }
}
