// Stand-in for a Flurry internal: string and stream helpers used by its event records.
package com.flurry.android;

import java.io.Closeable;
import java.io.IOException;

final class h {
    private static final int MAX_LENGTH = 255;

    /** Event keys and values are kept short: null becomes "" and long ones are cut. */
    static String a(String s) {
        if (s == null) {
            return "";
        }
        return s.length() > MAX_LENGTH ? s.substring(0, MAX_LENGTH) : s;
    }

    static void a(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // closing quietly
            }
        }
    }
}
