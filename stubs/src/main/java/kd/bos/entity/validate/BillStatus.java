// Host platform stand-in: a bill's status values (saved, submitted, audited).
package kd.bos.entity.validate;

public enum BillStatus {
    A, B, C
}
