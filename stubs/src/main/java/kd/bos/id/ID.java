// Host platform stand-in: the id generator (the store's ids).
package kd.bos.id;

import standin.Store;

public class ID {
    public static long genLongId() {
        return Store.nextId();
    }
}
