// Host platform stand-in: the operation that deletes entry rows; its parameter "entryId" names the entry.
package kd.bos.form.operate.formop;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.operate.FormOperate;

public class DeleteEntry extends FormOperate {
    private final Map<String, Object> parameter = new HashMap<>();

    public Map<String, Object> getParameter() {
        return parameter;
    }
}
