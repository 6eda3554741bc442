// Stand-in for the platform's log factory, written from its callers: logs through java.util.logging.
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {
    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            @Override
            public void info(String format, Object... args) {
                if (logger.isLoggable(Level.INFO)) {
                    String message = format;
                    for (Object arg : args) {
                        message = message.replaceFirst("\\{}", java.util.regex.Matcher.quoteReplacement(String.valueOf(arg)));
                    }
                    logger.info(message);
                }
            }

            @Override
            public void error(String message) {
                logger.severe(message);
            }

            @Override
            public void error(Throwable e) {
                logger.log(Level.SEVERE, e.getMessage(), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.severe(message + " " + e);
            }
        };
    }
}
