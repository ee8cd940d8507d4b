// Host platform stand-in: the container that creates instances of types.
package kd.bos.dataentity;

public class TypesContainer {

    public static <T> T createInstance(Class<T> type) {
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
