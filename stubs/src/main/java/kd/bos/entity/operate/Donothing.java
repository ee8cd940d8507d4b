// Host platform stand-in: an operation that an operation with no built-in work; plug-ins do it.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
