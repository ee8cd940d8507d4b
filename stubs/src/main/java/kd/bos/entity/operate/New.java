// Host platform stand-in: an operation that starts new data on a bill.
package kd.bos.entity.operate;

public class New extends kd.bos.form.operate.New {
}
