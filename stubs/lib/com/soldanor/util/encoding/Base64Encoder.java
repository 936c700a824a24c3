/*
 * Stand-in for the SDK maker's common encoding library (not in this source): Base64 as the SDK
 * calls it. Flag 2 (NO_WRAP) gives one line; without it the text is wrapped every 76 characters,
 * each line ending in '\n'.
 */
package com.soldanor.util.encoding;

import java.util.Base64;

public final class Base64Encoder {
    private static final int NO_WRAP = 2;

    private Base64Encoder() {
    }

    public static String encodeToString(byte[] input, int flags) {
        String text = Base64.getEncoder().encodeToString(input);
        if ((flags & NO_WRAP) != 0) {
            return text;
        }
        StringBuilder wrapped = new StringBuilder();
        for (int i = 0; i < text.length(); i += 76) {
            wrapped.append(text, i, Math.min(text.length(), i + 76)).append('\n');
        }
        return wrapped.toString();
    }
}
