// Host platform stand-in: the OpenAPI module: the preview request of an operation API.
package kd.bos.openapi.base.util;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.xdb.util.Pair;

public class OpenApiDataPreviewUtil {

    /** The request data ({"data": parameters}) and whether the API is called by GET (http method 0). */
    public static Pair<Map<String, Object>, Boolean> getDataPair(String title, String entryKey, DynamicObjectCollection rows,
            String operation, int httpMethod) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", OpenApiDataToJsonFormatUtils.transferToMap(rows, entryKey));
        return new Pair<>(data, httpMethod == 0);
    }
}
