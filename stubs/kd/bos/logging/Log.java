// Stand-in for the platform's log, written from its callers.
package kd.bos.logging;

public interface Log {
    void info(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
