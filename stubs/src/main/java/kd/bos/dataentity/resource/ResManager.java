// Stand-in for the host platform, written from its callers in this project.
package kd.bos.dataentity.resource;

/**
 * 描述：多语言资源，直接返回给定文本
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String group, Object... args) {
        return text;
    }
}
