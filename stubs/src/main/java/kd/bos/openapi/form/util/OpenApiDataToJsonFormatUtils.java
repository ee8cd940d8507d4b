// Host platform stand-in: the OpenAPI module: turns the parameter rows of an API into request data.
package kd.bos.openapi.form.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class OpenApiDataToJsonFormatUtils {

    /** Each row's parameter name with an empty sample value (0 for numbers, false for booleans). */
    public static Object transferToMap(DynamicObjectCollection rows, String entryKey) {
        Map<String, Object> data = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            String type = row.containsProperty("paramtype") ? row.getString("paramtype") : null;
            Object sample = "integer".equalsIgnoreCase(type) || "number".equalsIgnoreCase(type) ? (Object) 0
                    : "boolean".equalsIgnoreCase(type) ? (Object) Boolean.FALSE : "";
            data.put(row.getString("paramname"), sample);
        }
        return data;
    }
}
