// Host platform stand-in: gives loggers that write warnings and errors to standard error
// ("{}" in a message takes the next argument).
package kd.bos.logging;

public class LogFactory {
    public static Log getLog(Class<?> type) {
        return getLog(type.getName());
    }

    public static Log getLog(String name) {
        return new Log() {
            private void write(String level, String message, Object... args) {
                StringBuilder sb = new StringBuilder();
                int arg = 0;
                String text = String.valueOf(message);
                int at;
                while ((at = text.indexOf("{}")) >= 0 && args != null && arg < args.length) {
                    sb.append(text, 0, at).append(args[arg++]);
                    text = text.substring(at + 2);
                }
                System.err.println(level + " " + name + " - " + sb.append(text));
                // A trailing Throwable prints only its toString, with no stack trace, unlike the
                // platform's logger, which logs the trace.
                if (args != null && args.length > arg && args[args.length - 1] instanceof Throwable) {
                    System.err.println("    " + args[args.length - 1]);
                }
            }

            public void debug(String message, Object... args) {
            }

            public void info(String message, Object... args) {
            }

            public void warn(String message, Object... args) {
                write("WARN", message, args);
            }

            public void warn(Throwable t) {
                write("WARN", String.valueOf(t));
            }

            public void error(String message, Object... args) {
                write("ERROR", message, args);
            }

            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            public void error(Throwable t) {
                write("ERROR", String.valueOf(t));
            }
        };
    }
}
