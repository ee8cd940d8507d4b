// Host platform stand-in: the container that creates instances of types (by class or class name;
// singletons once each).
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object createInstance(String className) {
        try {
            return createInstance(Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object getOrRegisterSingletonInstance(String className) {
        return SINGLETONS.computeIfAbsent(className, TypesContainer::createInstance);
    }
}
