// Host platform stand-in: an operation that saves the form's data (operation plug-ins, validators, then the store).
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Save extends FormOperate {
}
