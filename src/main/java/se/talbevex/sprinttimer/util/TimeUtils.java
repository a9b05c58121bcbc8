/*
 * Splits milliseconds into total minutes and leftover seconds (for example, 125000 gives 2 and 5)
 * and holds a US locale.
 */
package se.talbevex.sprinttimer.util;

import java.util.Locale;

public abstract class TimeUtils {

    public static long extractSeconds(long millis) {
        return millis / 1000 % 60;
    }

    public static long extractMinutes(long millis) {
        return millis / 1000 / 60;
    }

    public static final Locale usLocale = new Locale("en", "US");
}
