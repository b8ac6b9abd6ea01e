// Stand-in for the host platform, written from its callers in this project.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import kd.bos.exception.KDException;

/**
 * 描述：调用其他应用的服务：kd.{cloudId}.{appId}.mservice.{serviceName} 的同名方法
 */
public class DispatchServiceHelper {

    /**
     * Calls the service class by reflection in this process, where the platform dispatches to the
     * named app's service.
     */
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        String className = "kd." + cloudId + '.' + appId + ".mservice." + serviceName;
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                    return method.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
        } catch (InvocationTargetException e) {
            throw new KDException(className + '.' + methodName + " failed: " + e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new KDException(className + " not available: " + e);
        }
        throw new KDException(className + '.' + methodName + " not found");
    }
}
