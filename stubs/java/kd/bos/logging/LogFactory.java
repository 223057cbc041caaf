// Stand-in for the platform's kd.bos.logging.LogFactory.
package kd.bos.logging;

/** Logs to System.err with the class's simple name; info only when the system property stub.log is set. */
public final class LogFactory {
    private LogFactory() {
    }

    public static Log getLog(Class<?> type) {
        String prefix = "[" + type.getSimpleName() + "] ";
        return new Log() {
            @Override
            public void info(String message) {
                // Info prints only when the system property stub.log is set, whereas the platform
                // logger follows its log configuration.
                if (System.getProperty("stub.log") != null) {
                    System.err.println(prefix + message);
                }
            }

            @Override
            public void error(String message, Object... args) {
                StringBuilder out = new StringBuilder(prefix);
                int next = 0;
                int i = 0;
                while (i < message.length()) {
                    if (message.startsWith("{}", i) && args != null && next < args.length) {
                        out.append(args[next++]);
                        i += 2;
                    } else {
                        out.append(message.charAt(i++));
                    }
                }
                System.err.println(out);
            }
        };
    }
}
