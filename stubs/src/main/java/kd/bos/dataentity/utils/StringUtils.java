// Stand-in for the host platform, written from its callers in this project.
package kd.bos.dataentity.utils;

/**
 * 描述：字符串工具
 */
public class StringUtils {

    public static boolean isNotBlank(String value) {
        return value != null && !value.trim().isEmpty();
    }
}
