// Host platform stand-in: an operation that reloads the form's or list's data.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Refresh extends FormOperate {
}
