/*
 * Derives parameter definitions from fastjson values and, by reflection, from Java classes. JSON
 * objects give one property per key, arrays give one item definition taken from their first
 * element, and other values get a basic type from basicType. For classes, fromAnnotatedJavaBean
 * and fromJavaType call each other through nested fields, collections and arrays. A per-thread set
 * of classes being expanded stops self-referencing types from recursing.
 */
package kd.ai.gai.core.flow.param.converter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 由 JSON 值或 Java 类推出参数结构。数组的元素名为 item，结构取第一个元素（空数组的元素是文本）。
 */
public class ParamDefinitionConverterUtil {
    private static final String ITEM = "item";
    /** 本线程正在展开的类：类的字段又是该类（或互相引用）时，内层是没有属性的对象。 */
    private static final ThreadLocal<Set<Class<?>>> EXPANDING = ThreadLocal.withInitial(HashSet::new);

    /**
     * Each key recurses through fromJsonValue, so {"a":1,"b":[true]} gives an object with an
     * INTEGER property a and an array b whose item is BOOLEAN.
     */
    public static ObjectParamDefinition fromJsonObject(JSONObject json, String name) {
        ObjectParamDefinition param = new ObjectParamDefinition(name);
        for (String key : json.keySet()) {
            param.addProperty(fromJsonValue(json.get(key), key));
        }
        return param;
    }

    public static ArrayParamDefinition fromJsonArray(JSONArray json, String name) {
        // Only the first element shapes the item; an empty array passes null, which fromJsonValue
        // types as STRING.
        Object first = json.isEmpty() ? null : json.get(0);
        return new ArrayParamDefinition(name, fromJsonValue(first, ITEM));
    }

    /**
     * 一个 JSON 值的结构：对象、数组按其内容，其他按值的类型。
     */
    public static ParamDefinition fromJsonString(Object value, String name) {
        // Java picks this overload only when the argument's static type is not String, so a String
        // held in an Object is not parsed and becomes a STRING parameter.
        return fromJsonValue(value, name);
    }

    /**
     * JSON 文本的结构；不是 JSON 的文本是一个文本参数。
     */
    public static ParamDefinition fromJsonString(String text, String name) {
        Object value;
        // Any runtime failure of the parser, such as fastjson's JSONException, makes the raw text
        // a STRING parameter.
        try {
            value = JSON.parse(text);
        } catch (RuntimeException e) {
            value = text;
        }
        return fromJsonValue(value, name);
    }

    private static ParamDefinition fromJsonValue(Object value, String name) {
        if (value instanceof JSONObject) {
            return fromJsonObject((JSONObject) value, name);
        }
        if (value instanceof JSONArray) {
            return fromJsonArray((JSONArray) value, name);
        }
        return new BasicParamDefinition(name, basicType(value == null ? String.class : value.getClass()));
    }

    /**
     * Java 类的结构：每个非静态字段是一个属性（名称可由 @JSONField(name) 指定），集合与数组字段是数组。
     */
    public static ObjectParamDefinition fromAnnotatedJavaBean(Class<?> beanClass, String name) {
        ObjectParamDefinition param = new ObjectParamDefinition(name);
        // A class already in this thread's set returns an empty object, so class Node { List<Node>
        // children; } expands to a children array whose item is an empty Node object rather than
        // recursing forever.
        if (!EXPANDING.get().add(beanClass)) {
            return param;
        }
        try {
            for (Field field : beanClass.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                JSONField annotation = field.getAnnotation(JSONField.class);
                String fieldName = annotation != null && !annotation.name().isEmpty() ? annotation.name() : field.getName();
                param.addProperty(fromJavaType(field.getGenericType(), fieldName));
            }
        } finally {
            // Removing the class in finally lets sibling fields of the same class expand fully and
            // leaves the set as it was after an exception.
            EXPANDING.get().remove(beanClass);
        }
        return param;
    }

    private static ParamDefinition fromJavaType(Type type, String name) {
        // Only plain classes and parameterized types are handled; any other Type fails this cast
        // with ClassCastException.
        Class<?> cls = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (Collection.class.isAssignableFrom(cls)) {
            // A raw collection has no element type, so its items count as String; List<Integer>
            // gives an array of INTEGER.
            Type item = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : String.class;
            return new ArrayParamDefinition(name, fromJavaType(item, ITEM));
        }
        if (cls.isArray()) {
            return new ArrayParamDefinition(name, fromJavaType(cls.getComponentType(), ITEM));
        }
        // Map is not a Collection, so a Map field reaches basicType and, being a java. class,
        // becomes STRING.
        ParamType basic = basicType(cls);
        if (basic == null) {
            return fromAnnotatedJavaBean(cls, name);
        }
        return new BasicParamDefinition(name, basic);
    }

    /**
     * 文本、数字、布尔、日期的类型；其他类为 null（JSON 值中其他类按文本）。
     */
    private static ParamType basicType(Class<?> cls) {
        if (cls == String.class || cls == Character.class || cls == char.class) {
            return ParamType.STRING;
        }
        if (cls == Boolean.class || cls == boolean.class) {
            return ParamType.BOOLEAN;
        }
        if (cls == Integer.class || cls == int.class || cls == Long.class || cls == long.class
                || cls == Short.class || cls == short.class || cls == java.math.BigInteger.class) {
            return ParamType.INTEGER;
        }
        if (cls == Float.class || cls == float.class || cls == Double.class || cls == double.class || cls == BigDecimal.class) {
            return ParamType.FLOAT;
        }
        // Subclasses of Date, such as java.sql.Timestamp, are caught here before the java.
        // fallback would make them STRING.
        if (Date.class.isAssignableFrom(cls)) {
            return ParamType.DATE;
        }
        // Other JDK classes, for example java.time.LocalDate, become STRING; anything else returns
        // null, which fromJavaType expands as a nested bean.
        return cls.getName().startsWith("java.") ? ParamType.STRING : null;
    }
}
