package anki.com.libankinotifications;

public final class R {
    public static final class string {
        public static final int app_name = 0x7f070001;
    }

    public static final class drawable {
        public static final int icon = 0x7f02001e;
    }
}
