package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logs through a logger with the source class and method, so that a message key of the logger's
 * resource bundle is replaced by its text and {0}, {1}... by the parameters.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static void log(Logger logger, Level level, String sourceClass, String sourceMethod, String msg, Object... params) {
        // The parameters stay on the record unformatted. A handler's formatter looks up the bundle
        // key and fills in {0}, {1}.
        logger.logp(level, sourceClass, sourceMethod, msg, params);
    }

}
