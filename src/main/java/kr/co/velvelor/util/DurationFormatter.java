/*
 * Formats a millisecond duration as mm:ss, or as hh:mm:ss once it reaches an hour.
 */
package kr.co.velvelor.util;

import java.util.concurrent.TimeUnit;

public class DurationFormatter {

    public static String formatDuration(long duration)
    {
        // convert a millisecond duration to a string format
        long hours = TimeUnit.MILLISECONDS.toHours(duration);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(duration) - TimeUnit.HOURS.toMinutes(hours);
        // Minutes and seconds are remainders: 3,725,000 ms gives 1 h, 62 - 60 = 2 min and 3725 -
        // 3720 = 5 s, so "01:02:05".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration));

        if (hours > 0) {
            return String.format("%02d:%02d:%02d", hours, minutes, seconds);
        }
        else return String.format("%02d:%02d", minutes, seconds);
    }

    public static String formatDuration(String duration) {
        // parseLong throws NumberFormatException unless the text is a whole number.
        return formatDuration(Long.parseLong(duration));
    }

}
