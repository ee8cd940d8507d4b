// Host platform stand-in: an operation that starts new data (on a list: opens a new bill).
package kd.bos.form.operate;

public class New extends FormOperate {
}
