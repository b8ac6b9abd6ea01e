// Stand-in for the host platform, written from its callers in this project.
package kd.bos.logging;

/**
 * 描述：日志
 */
public interface Log {

    void info(String message);

    void info(String format, Object... args);

    void error(String message);

    void error(Throwable e);

    void error(String message, Throwable e);
}
