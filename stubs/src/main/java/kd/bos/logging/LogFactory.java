// Stand-in for the host platform, written from its callers in this project.
package kd.bos.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：日志工厂，交由 slf4j 输出
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        Logger logger = LoggerFactory.getLogger(type);
        return new Log() {
            @Override
            public void info(String message) {
                logger.info(message);
            }

            @Override
            public void info(String format, Object... args) {
                logger.info(format, args);
            }

            @Override
            public void error(String message) {
                logger.error(message);
            }

            @Override
            public void error(Throwable e) {
                logger.error(String.valueOf(e.getMessage()), e);
            }

            @Override
            public void error(String message, Throwable e) {
                logger.error(message, e);
            }
        };
    }
}
