/*
 * Builds an empty value template from a parameter definition so a user can fill it in. The
 * template is made of plain Java maps and lists, not JSON text. toValue recurses through object
 * properties and the array element, and every leaf becomes an empty string.
 */
package kd.ai.gai.core.flow.param.converter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 参数定义的值的结构，供用户填写：对象是属性名到其结构的对象，数组是只含元素结构的数组，其余是空文本。
 */
public class ParamDefinitionToJsonStringConverter {
    /**
     * For example, an object with a text property a and an array b of objects with property c
     * gives {a: "", b: [{c: ""}]}. An array without an element definition gives an empty list.
     */
    public static Object toValue(ParamDefinition definition) {
        if (definition instanceof ObjectParamDefinition) {
            Map<String, Object> object = new LinkedHashMap<>();
            for (ParamDefinition property : ((ObjectParamDefinition) definition).getProperties()) {
                object.put(property.getName(), toValue(property));
            }
            return object;
        }
        if (definition instanceof ArrayParamDefinition) {
            List<Object> array = new ArrayList<>();
            ParamDefinition item = ((ArrayParamDefinition) definition).getItemDefinition();
            if (item != null) {
                array.add(toValue(item));
            }
            return array;
        }
        return "";
    }
}
