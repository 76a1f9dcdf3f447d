package ca.syberia.util.statistics;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

/**
 * Formats statistics for display.
 */
public final class StatisticsHelper {

    /**
     * Whole numbers with grouping, whatever the machine's locale: 1234567 gives "1,234,567".
     */
    public static final NumberFormat NO_DECIMALS = new DecimalFormat("#,##0", DecimalFormatSymbols.getInstance(Locale.US));

    private StatisticsHelper() {
    }

    /**
     * @return the part with its share of the whole, e.g. (25, 50) gives "25 (50%)"
     */
    public static String getIsOf(long part, long whole) {
        // A whole of 0 gives 0% instead of dividing by zero. Rounding is to nearest, so 2 of 3
        // gives 67.
        final long percent = whole == 0 ? 0 : Math.round(100.0 * part / whole);
        return NO_DECIMALS.format(part) + " (" + percent + "%)";
    }
}
