/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Creates loggers that write through SLF4J. */
public final class Loggers {
    private Loggers() {
    }

    /** Returns a logger named after the class. */
    public static IgniteLogger forClass(Class<?> cls) {
        return forName(cls.getName());
    }

    /** Returns a logger with the given name. */
    public static IgniteLogger forName(String name) {
        return new Slf4jLogger(LoggerFactory.getLogger(name));
    }

    private static final class Slf4jLogger implements IgniteLogger {
        private final Logger log;

        Slf4jLogger(Logger log) {
            this.log = log;
        }

        @Override
        public void info(String msg, Object... params) {
            log.info(msg, params);
        }

        @Override
        public void debug(String msg, Object... params) {
            log.debug(msg, params);
        }

        @Override
        public void warn(String msg, Object... params) {
            log.warn(msg, params);
        }

        @Override
        public void error(String msg, Object... params) {
            log.error(msg, params);
        }

        @Override
        public void error(String msg, Throwable th) {
            log.error(msg, th);
        }

        @Override
        public void error(String msg, Throwable th, Object... params) {
            Object[] all = new Object[params.length + 1];
            System.arraycopy(params, 0, all, 0, params.length);
            all[params.length] = th;
            log.error(msg, all);
        }
    }
}
