/*
 * Derives the definition of a parameter that references part of an upstream output.
 * resolveReference walks the output's definition tree along the path's property segments using
 * child. It then copies the definition it reaches and turns the copy into a reference.
 */
package kd.ai.gai.core.flow.param.helper;


import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;

/**
 * 按引用路径取参数定义内部的定义。
 */
public class ParamReferenceHelper {
    /**
     * 在输出参数 definition 中沿 path 的属性路径取到的定义的副本，命名为 name，引用 path（来源为引用，没有常量值）；
     * 路径不存在时抛出异常。
     */
    public static ParamDefinition resolveReference(String name, ParamDefinition definition, NodeParamPath path) {
        ParamDefinition current = definition;
        for (String segment : path.getPropertyPath()) {
            // Each segment narrows the definition: [*] steps into an array's element and a name
            // steps into an object property. For list[*].name this gives the item of list, then
            // its name property.
            current = child(current, segment);
            if (current == null) {
                throw new IllegalArgumentException(String.format("参数路径 %s 不存在", path.getFullPath()));
            }
        }
        ParamDefinition reference = cloneDefinition(name, current);
        // setConstantValue also forces the source to CONSTANT, so the source must be set to
        // REFERENCE after it, not before.
        reference.setConstantValue(null);
        reference.setSource(ParamSource.REFERENCE);
        reference.setReferencePath(path);
        return reference;
    }

    /**
     * 定义的深拷贝，命名为 name。
     */
    public static ParamDefinition cloneDefinition(String name, ParamDefinition definition) {
        ParamDefinition copy = JsonUtil.fromJson(JsonUtil.toJson(definition), ParamDefinition.class);
        // Only the copy is renamed; the upstream definition keeps its own name.
        copy.setName(name);
        return copy;
    }

    private static ParamDefinition child(ParamDefinition parent, String segment) {
        if ("[*]".equals(segment)) {
            return parent instanceof ArrayParamDefinition ? ((ArrayParamDefinition) parent).getItemDefinition() : null;
        }
        if (parent instanceof ObjectParamDefinition) {
            for (ParamDefinition property : ((ObjectParamDefinition) parent).getProperties()) {
                // The first property with exactly the same name is returned.
                if (segment.equals(property.getName())) {
                    return property;
                }
            }
        }
        return null;
    }
}
