// Host stand-in: what a user would see, collected while a runner command runs and printed after it.
// Messages come one a line; a field's or control's state comes once, with its last value.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public final class Screen {
    private static final List<String> LINES = new ArrayList<>();
    private static final Map<String, Integer> STATES = new HashMap<>();

    private Screen() {
    }

    public static synchronized void say(String line) {
        LINES.add(line);
    }

    public static synchronized void state(String key, String line) {
        Integer at = STATES.get(key);
        if (at == null) {
            STATES.put(key, LINES.size());
            LINES.add(line);
        } else {
            LINES.set(at, line);
        }
    }

    public static synchronized String flush() {
        String out = String.join("\n", LINES);
        LINES.clear();
        STATES.clear();
        return out;
    }

    public static String format(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.getDataEntityType() != null && o.containsProperty("name")) {
                return "#" + o.getPkValue() + " " + o.get("name");
            }
            return "#" + o.getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v).replace("\r", "").replace("\n", "\\n");
    }
}
