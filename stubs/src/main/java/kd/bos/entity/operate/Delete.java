// Host platform stand-in: an operation that deletes the form's data or the list's picked rows.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Delete extends FormOperate {
}
