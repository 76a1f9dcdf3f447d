package ca.syberia.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs messages through java.util.logging, to a Logger named after the class of the object that
 * logs them.
 */
public final class Log {

    private Log() {
    }

    /**
     * Logs at level FINE.
     */
    public static void debug(Object source, int code, String message) {
        log(source, Level.FINE, code, message, null);
    }

    /**
     * Logs at level WARNING.
     */
    public static void warning(Object source, int code, String message) {
        log(source, Level.WARNING, code, message, null);
    }

    /**
     * Logs at level WARNING, with the cause attached.
     */
    public static void warning(Object source, int code, String message, Throwable cause) {
        log(source, Level.WARNING, code, message, cause);
    }

    private static void log(Object source, Level level, int code, String message, Throwable cause) {
        // source must not be null; its runtime class names the logger, so a subclass logs under
        // its own name.
        final Logger logger = Logger.getLogger(source.getClass().getName());
        // The level is checked first, so dropped messages never build the "[code] message" string.
        if (logger.isLoggable(level)) {
            logger.log(level, "[" + code + "] " + message, cause);
        }
    }
}
