/*
 * Checks WorkDuration formatting and parsing with 8-hour days.
 */
package es.lornelio.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class WorkDurationTest {

    private static String format(long minutes) {
        return WorkDuration.format(WorkDuration.create(minutes));
    }

    private static long decode(String text) {
        return WorkDuration.decode(text, 8).toMinutes();
    }

    /**
     * Once days appear, lower units are cut: 510 minutes prints 1d, 1439 prints 2d 7h, and 4860,
     * ten days and an hour, prints 10d.
     */
    @Test
    void formatShowsDaysHoursAndMinutesOfEightHourDays() {
        assertEquals("0", format(0));
        assertEquals("59min", format(59));
        assertEquals("1h 1min", format(61));
        assertEquals("7h 59min", format(479));
        assertEquals("1d", format(510));
        assertEquals("2d 7h", format(1439));
        assertEquals("10d", format(4860));
        assertEquals("-1h 30min", format(-90));
    }

    /**
     * The second argument is hours per day: 1d 1h 30min is 480+60+30 at 8 but 510 at 7. Round
     * trips lose what format cut, so 1439 comes back as 1380.
     */
    @Test
    void decodeReadsWhatFormatWrites() {
        assertEquals(0, decode("0d"));
        assertEquals(600, decode("1d 2h"));
        assertEquals(600, decode("1d2h"));
        assertEquals(1575, decode("2d 10h 15min"));
        assertEquals(1380, decode(format(1439)));
        assertEquals(4800, decode(format(5000)));
        assertEquals(510, WorkDuration.decode("1d 1h 30min", 7).toMinutes());
    }

    /**
     * Text must carry units, be non-negative and run from days down to minutes.
     */
    @Test
    void decodeRejectsTextWithoutUnits() {
        assertThrows(IllegalArgumentException.class, () -> decode("0"));
        assertThrows(IllegalArgumentException.class, () -> decode(""));
        assertThrows(IllegalArgumentException.class, () -> decode("-1h"));
        assertThrows(IllegalArgumentException.class, () -> decode("2h 1d"));
    }
}
