// Host platform stand-in: the OpenAPI module: the request data of a custom API from its parameter rows.
package kd.bos.openapi.base.custom;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;

public class CustomApiUtil {

    public static Object getCustomParams(String entryKey, DynamicObjectCollection rows) {
        return OpenApiDataToJsonFormatUtils.transferToMap(rows, entryKey);
    }
}
