// Host platform stand-in: an operation that changes a status field (enable/disable, submit/audit) and saves.
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class StatusConvert extends FormOperate {
}
