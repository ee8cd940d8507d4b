// Host platform stand-in: the copy operation (a bill's data as new data; on a list, the focused row's bill).
package kd.bos.form.operate;

public class Copy extends FormOperate {
}
