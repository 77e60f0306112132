package jp.galnovo.la.aide.android.snapcard;

/** アプリケーションで使用するリソースID */
public final class R {
    public static final class drawable {
        public static final int dftcard=0x7f020000;
        public static final int icon=0x7f020001;
    }
    public static final class string {
        public static final int app_name=0x7f050000;
        public static final int message_invarid_image=0x7f050002;
        public static final int menu_gallery=0x7f050001;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class anim {
        public static final int snapin=0x7f040000;
    }
    public static final class menu {
        public static final int main=0x7f060000;
    }
    public static final class id {
        public static final int menu_gallery=0x7f070000;
    }

    public static final class attr {

    }
}
