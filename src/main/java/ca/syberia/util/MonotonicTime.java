package ca.syberia.util;

/**
 * Elapsed time measured on System.nanoTime, unaffected by changes of the wall clock.
 */
public final class MonotonicTime {

    private MonotonicTime() {
    }

    /**
     * @return a mark to hand to elapsedMillis later
     */
    public static long mark() {
        return System.nanoTime();
    }

    /**
     * @return the milliseconds elapsed since the mark
     */
    public static long elapsedMillis(long mark) {
        // The difference of two nanoTime values stays correct even when the counter wraps.
        // Division truncates, so 1999999 ns gives 1.
        return (System.nanoTime() - mark) / 1000000L;
    }
}
