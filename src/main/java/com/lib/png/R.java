package com.lib.png;

public final class R {

    public static final class drawable {
        public static final int ic_launcher = 2130837672;
    }

    public static final class layout {
        public static final int main = 2130903059;
    }

    public static final class string {
        public static final int app_name = 2131165229;
        public static final int hello = 2131165228;
    }
}
