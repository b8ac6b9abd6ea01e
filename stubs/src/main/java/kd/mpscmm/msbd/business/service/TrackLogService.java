// Stand-in for the shared business module, written from its callers in this project.
package kd.mpscmm.msbd.business.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 描述：跟踪日志：经 slf4j 输出，并按级别保留每一行
 */
public class TrackLogService {

    private static final List<String> LINES = new CopyOnWriteArrayList<>();

    private final Logger logger;

    private final String app;

    public TrackLogService(Class<?> type, String app) {
        this.logger = LoggerFactory.getLogger(type);
        this.app = app;
    }

    public void startInfo(String message) {
        info(message);
    }

    public void info(String message) {
        logger.info("[{}] {}", app, message);
        LINES.add("INFO " + message);
    }

    public void warn(String message) {
        logger.warn("[{}] {}", app, message);
        LINES.add("WARN " + message);
    }

    public void error(String message) {
        logger.error("[{}] {}", app, message);
        LINES.add("ERROR " + message);
    }

    /**
     * 已保留的行，以级别开头（示例与测试读取、清空）
     */
    public static List<String> getLines() {
        return LINES;
    }
}
