package es.lornelio.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A work duration (technical debt) held in minutes, written in days, hours and minutes such as
 * "1d 2h" with a day of 8 hours.
 */
public class WorkDuration {
    private static final int HOURS_IN_DAY = 8;
    private static final int MINUTES_IN_HOUR = 60;
    /**
     * Every unit is optional, so an empty or blank text matches; decode rejects that case
     * separately.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile("\\s*(?:(\\d+)\\s*d)?\\s*(?:(\\d+)\\s*h)?\\s*(?:(\\d+)\\s*min)?\\s*");

    private final long minutes;

    private WorkDuration(long minutes) {
        this.minutes = minutes;
    }

    public static WorkDuration create(long minutes) {
        return new WorkDuration(minutes);
    }

    public long toMinutes() {
        return minutes;
    }

    /**
     * Days are shown when there are any, hours only below 10 days and minutes only when there are
     * no days; a zero duration is "0" and a negative one carries its sign on the first part.
     *
     * @return the duration as text, e.g. "1d 2h", "3h 15min" or "12d"
     */
    public static String format(WorkDuration duration) {
        long total = Math.abs(duration.minutes);
        if (total == 0) {
            return "0";
        }
        // One day is 480 minutes (8 × 60).
        long minutesInDay = (long) HOURS_IN_DAY * MINUTES_IN_HOUR;
        long days = total / minutesInDay;
        // E.g. 555 minutes is 1 day, 1 hour and 15 minutes, shown as "1d 1h" because days hide
        // minutes.
        long hours = (total % minutesInDay) / MINUTES_IN_HOUR;
        long remainingMinutes = total % MINUTES_IN_HOUR;

        List<String> parts = new ArrayList<>();
        if (days > 0) {
            parts.add(days + "d");
        }
        if (hours > 0 && days < 10) {
            parts.add(hours + "h");
        }
        if (remainingMinutes > 0 && days == 0) {
            parts.add(remainingMinutes + "min");
        }
        // Parts are never empty here: a non-zero total always yields a shown part for days, hours
        // or minutes. -90 gives "-1h 30min".
        return (duration.minutes < 0 ? "-" : "") + String.join(" ", parts);
    }

    /**
     * Reads a text written as "[Nd][Nh][Nmin]", e.g. "2d 10h 15min".
     *
     * @throws IllegalArgumentException when the text has none of the units or another form
     */
    public static WorkDuration decode(String text, int hoursInDay) {
        Matcher matcher = DURATION_PATTERN.matcher(text);
        if (!matcher.matches() || (matcher.group(1) == null && matcher.group(2) == null && matcher.group(3) == null)) {
            throw new IllegalArgumentException(String.format(
                    "Duration '%s' is invalid, it should use the following sample format : 2d 10h 15min", text));
        }
        long days = matcher.group(1) == null ? 0 : Long.parseLong(matcher.group(1));
        long hours = matcher.group(2) == null ? 0 : Long.parseLong(matcher.group(2));
        long minutes = matcher.group(3) == null ? 0 : Long.parseLong(matcher.group(3));
        // Uses the caller's hoursInDay, not the 8 used by format. "2d 10h 15min" with 8 gives (16
        // + 10) × 60 + 15 = 1575.
        return new WorkDuration((days * hoursInDay + hours) * MINUTES_IN_HOUR + minutes);
    }
}
