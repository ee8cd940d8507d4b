// Host platform stand-in: a value passed by reference (an out parameter).
package kd.bos.dataentity;

public class RefObject<T> {
    public T argvalue;

    public RefObject() {
    }

    public RefObject(T argvalue) {
        this.argvalue = argvalue;
    }
}
