// Host platform stand-in: a logger.
package kd.bos.logging;

public interface Log {
    void debug(String message, Object... args);

    void info(String message, Object... args);

    void warn(String message, Object... args);

    void warn(Throwable t);

    void error(String message, Object... args);

    void error(String message, Throwable t);

    void error(Throwable t);
}
