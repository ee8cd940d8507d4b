// Host platform stand-in: calls a micro-service by name: the class the registry's "service" line
// names, its method with that name and number of arguments.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import standin.Registry;

public class DispatchServiceHelper {
    /**
     * cloudId and appId are ignored here, unlike the host, which calls the service of that cloud
     * and app.
     */
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    /** A platform service of an app (the stand-in has one of each, whatever the app). */
    public static <T> T invokeBOSService(String appId, String serviceName, String methodName, Object... args) {
        return invoke(serviceName, methodName, args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(String serviceName, String methodName, Object[] args) {
        String cls = Registry.service(serviceName);
        if (cls == null) {
            throw new IllegalStateException("服务 " + serviceName + " 未注册");
        }
        Object service = Registry.create(cls);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == (args == null ? 0 : args.length)) {
                try {
                    return (T) m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("服务 " + serviceName + " 没有方法 " + methodName);
    }
}
