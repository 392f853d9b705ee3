/*
 * Converts between duration text and milliseconds. parseToMillis reads a whole count with a
 * one-letter unit, and formatDuration writes milliseconds as days, hours, minutes and seconds by
 * calling append once per unit, from largest to smallest.
 */
package com.cylelia.renttools.util;

import java.util.Locale;

public final class TimeUtil {

    private static final long SECOND = 1000L;
    private static final long MINUTE = 60 * SECOND;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    private TimeUtil() {
    }

    // Accepts a whole number with a unit: 30s, 30m, 2h, 1d
    public static long parseToMillis(String text) {
        String value = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        // Null and empty text land here, as does a bare unit such as "h".
        if (value.length() < 2) {
            throw new IllegalArgumentException("Некорректное время. Примеры: 30m, 2h, 1d.");
        }
        // The unit is the last character, so m means minutes: 30m gives 30 × 60000 = 1800000.
        long unit = switch (value.charAt(value.length() - 1)) {
            case 's' -> SECOND;
            case 'm' -> MINUTE;
            case 'h' -> HOUR;
            case 'd' -> DAY;
            default -> throw new IllegalArgumentException("Некорректное время. Примеры: 30m, 2h, 1d.");
        };
        long amount;
        try {
            amount = Long.parseLong(value.substring(0, value.length() - 1));
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("Некорректное время. Примеры: 30m, 2h, 1d.");
        }
        if (amount <= 0) {
            throw new IllegalArgumentException("Время должно быть больше нуля.");
        }
        // Rejects counts whose product with the unit would overflow a long.
        if (amount > Long.MAX_VALUE / unit) {
            throw new IllegalArgumentException("Некорректное время. Примеры: 30m, 2h, 1d.");
        }
        return amount * unit;
    }

    public static String formatDuration(long millis) {
        // Negative input counts as zero, and parts under a second are dropped, so 999 prints as 0
        // сек.
        long rest = Math.max(0L, millis);
        StringBuilder text = new StringBuilder();
        rest = append(text, rest, DAY, "д");
        rest = append(text, rest, HOUR, "ч");
        rest = append(text, rest, MINUTE, "мин");
        append(text, rest, SECOND, "сек");
        return text.length() == 0 ? "0 сек" : text.toString();
    }

    public static String formatRemaining(long endAt) {
        return formatDuration(endAt - System.currentTimeMillis());
    }

    private static long append(StringBuilder text, long millis, long unit, String name) {
        // Units with a zero count are skipped: 90061000 gives 1 д 1 ч 1 мин 1 сек, while 3600000
        // gives just 1 ч.
        long amount = millis / unit;
        if (amount > 0) {
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(amount).append(' ').append(name);
        }
        return millis % unit;
    }
}
