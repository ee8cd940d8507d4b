// Host platform stand-in: the state of a data entity: which of its properties the user changed
// (one bit a property, by its index).
package kd.bos.dataentity.entity;

public class DataEntityState {
    private long[] bizChangeFlags = new long[0];

    public long[] getBizChangeFlags() {
        return bizChangeFlags.clone();
    }

    public void setBizChangeFlags(long[] flags) {
        bizChangeFlags = flags == null ? new long[0] : flags.clone();
    }

    public void setBizChanged(int index) {
        if (bizChangeFlags.length <= index / 64) {
            bizChangeFlags = java.util.Arrays.copyOf(bizChangeFlags, index / 64 + 1);
        }
        bizChangeFlags[index / 64] |= 1L << (index % 64);
    }

    public boolean isBizChanged(int index) {
        return bizChangeFlags.length > index / 64 && (bizChangeFlags[index / 64] & (1L << (index % 64))) != 0;
    }

    public boolean isBizChanged() {
        for (long flags : bizChangeFlags) {
            if (flags != 0) {
                return true;
            }
        }
        return false;
    }
}
