// Host platform stand-in: the platform's GPT service (IGPTService): tells whether a class name is a
// GPT action of the platform.
package kd.bos.form.gpt;

import java.util.HashMap;
import java.util.Map;

public class GPTService {
    /** {status: 1 when the class exists, else 0; type: "IGPTAction" or "IGPTFormAction" when it is a GPT action, else ""}. */
    public Map<String, Object> getObject(String className) {
        Map<String, Object> ret = new HashMap<>();
        try {
            Class<?> cls = Class.forName(className);
            ret.put("status", 1);
            ret.put("type", IGPTAction.class.isAssignableFrom(cls) ? "IGPTAction" : IGPTFormAction.class.isAssignableFrom(cls) ? "IGPTFormAction" : "");
        } catch (ClassNotFoundException e) {
            ret.put("status", 0);
        }
        return ret;
    }
}
