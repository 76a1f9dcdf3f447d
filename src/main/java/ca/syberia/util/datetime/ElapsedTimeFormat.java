package ca.syberia.util.datetime;

/**
 * Formats an elapsed time as hours:minutes:seconds.millis, e.g. 3723004 gives "1:02:03.004".
 */
public final class ElapsedTimeFormat {

    private ElapsedTimeFormat() {
    }

    public static String format(long millis) {
        final long seconds = millis / 1000;
        // Hours do not wrap at 24, so 90000000 ms gives "25:00:00.000".
        return String.format("%d:%02d:%02d.%03d", seconds / 3600, (seconds / 60) % 60, seconds % 60, millis % 1000);
    }
}
