/*
 * Stand-in for the host class kd.bos.servicehelper.DispatchServiceHelper. Services of this application
 * ("pa") are found through kd.fi.pa.servicehelper.ServiceFactory, as the platform does; services of other
 * applications are the stand-ins kd.bos.host.service.<ServiceName>. The method is picked by name and
 * argument count and called with the given arguments.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service;
        try {
            if ("pa".equals(appId)) {
                Class<?> factory = Class.forName("kd.fi.pa.servicehelper.ServiceFactory");
                service = factory.getMethod("getService", String.class).invoke(null, serviceName);
            } else {
                service = Class.forName("kd.bos.host.service." + serviceName).getDeclaredConstructor().newInstance();
            }
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No service " + cloudId + "." + appId + "." + serviceName, e);
        }
        Object[] actual = args == null ? new Object[0] : args;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && m.getParameterCount() == actual.length) {
                try {
                    return m.invoke(service, actual);
                } catch (IllegalArgumentException e) {
                    continue;
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("No method " + methodName + " with " + actual.length + " arguments on " + serviceName);
    }

    private static RuntimeException rethrow(Throwable t) {
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
