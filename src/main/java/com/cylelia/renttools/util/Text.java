/*
 * Prepends the plugin's colored tag, then a reset code, to chat messages.
 */
package com.cylelia.renttools.util;

public final class Text {

    private static final String PREFIX = "§6[RentTools] §r";

    private Text() {
    }

    public static String prefixed(String message) {
        return PREFIX + message;
    }
}
