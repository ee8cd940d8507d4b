// Host platform stand-in: the OpenAPI module: JSON helpers.
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {

    public static String toJsonString(Object value, SerializerFeature... features) {
        return JSON.toJSONString(value, features);
    }

    public static String format(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
    }
}
