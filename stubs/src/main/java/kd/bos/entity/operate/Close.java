// Host platform stand-in: an operation that closes the form.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Close extends FormOperate {
}
