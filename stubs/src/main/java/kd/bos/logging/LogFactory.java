/* Stand-in for the host class kd.bos.logging.LogFactory: logs through java.util.logging. */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LogFactory {

    /** Fills "{}" or "%s" placeholders in order. */
    static String format(String format, Object[] args) {
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            boolean slot = i + 1 < format.length() && (format.startsWith("{}", i) || format.startsWith("%s", i));
            if (slot && args != null && next < args.length) {
                sb.append(args[next++]);
                i++;
            } else {
                sb.append(format.charAt(i));
            }
        }
        return sb.toString();
    }

    public static Log getLog(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return new Log() {
            public void info(String msg) { logger.info(msg); }
            public void info(String msg, Throwable t) { logger.log(Level.INFO, msg, t); }
            public void warn(String msg) { logger.warning(msg); }
            public void warn(String msg, Throwable t) { logger.log(Level.WARNING, msg, t); }
            public void debug(String msg) { logger.fine(msg); }
            public void error(String msg) { logger.severe(msg); }
            public void error(String msg, Throwable t) { logger.log(Level.SEVERE, msg, t); }
            public void error(Throwable t) { logger.log(Level.SEVERE, String.valueOf(t), t); }
            public void info(String f, Object... a) { logger.info(() -> format(f, a)); }
            public void warn(String f, Object... a) { logger.warning(() -> format(f, a)); }
            public void debug(String f, Object... a) { logger.fine(() -> format(f, a)); }
            public void error(String f, Object... a) { logger.severe(() -> format(f, a)); }
            public boolean isErrorEnabled() { return logger.isLoggable(Level.SEVERE); }
        };
    }
}
