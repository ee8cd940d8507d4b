/*
 * Fluent builder that wraps one parameter definition. A static factory creates the definition with
 * its type, chained calls set direction, visibility, description, required flag, constant or
 * reference, and build returns it. Every chained method changes the wrapped instance and returns
 * the same builder.
 */
package kd.ai.gai.core.flow.param.builder;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;

/**
 * 参数定义的构造：ParamDefinitionBuilder.string("name").asInput().description("...").build()。
 * 数组的元素名为 item。
 */
public class ParamDefinitionBuilder<T extends ParamDefinition> {
    private final T param;

    /**
     * Private, so builders come only from the static factories.
     */
    private ParamDefinitionBuilder(T param) {
        this.param = param;
    }

    public static ParamDefinitionBuilder<BasicParamDefinition> string(String name) {
        return new ParamDefinitionBuilder<>(new BasicParamDefinition(name, ParamType.STRING));
    }

    public static ParamDefinitionBuilder<BasicParamDefinition> integer(String name) {
        return new ParamDefinitionBuilder<>(new BasicParamDefinition(name, ParamType.INTEGER));
    }

    public static ParamDefinitionBuilder<BasicParamDefinition> bool(String name) {
        return new ParamDefinitionBuilder<>(new BasicParamDefinition(name, ParamType.BOOLEAN));
    }

    public static ParamDefinitionBuilder<ObjectParamDefinition> object(String name) {
        return new ParamDefinitionBuilder<>(new ObjectParamDefinition(name));
    }

    /**
     * The item definition is the element type of the array.
     */
    public static ParamDefinitionBuilder<ArrayParamDefinition> array(String name, ParamDefinition item) {
        return new ParamDefinitionBuilder<>(new ArrayParamDefinition(name, item));
    }

    public static ParamDefinitionBuilder<ArrayParamDefinition> stringArray(String name) {
        // Elements are strings named item, e.g. stringArray("tags") holds item entries of type
        // STRING.
        return array(name, new BasicParamDefinition("item", ParamType.STRING));
    }

    public static ParamDefinitionBuilder<ArrayParamDefinition> objectArray(String name, ObjectParamDefinition item) {
        return array(name, item);
    }

    public ParamDefinitionBuilder<T> asInput() {
        // Direction and visibility setters can be called in any order, and the last call wins.
        param.setDirection(ParamDirection.INPUT);
        return this;
    }

    public ParamDefinitionBuilder<T> asOutput() {
        param.setDirection(ParamDirection.OUTPUT);
        return this;
    }

    public ParamDefinitionBuilder<T> makePrivate() {
        param.setVisibility(ParamVisibility.PRIVATE);
        return this;
    }

    public ParamDefinitionBuilder<T> makePublic() {
        param.setVisibility(ParamVisibility.PUBLIC);
        return this;
    }

    public ParamDefinitionBuilder<T> description(String description) {
        param.setDescription(description);
        return this;
    }

    /**
     * 必填记在自定义属性 isMust 中（"true"/"false"）。
     */
    public ParamDefinitionBuilder<T> required(boolean required) {
        // Stored as text, so required(true) puts "true" under isMust, the same key that
        // createCustomDefParam writes.
        param.getCustomProperties().put("isMust", String.valueOf(required));
        return this;
    }

    public ParamDefinitionBuilder<T> constant(String value) {
        // Only the value is set and the source is left as it was, unlike reference, which sets
        // both the source and the path.
        param.setConstantValue(value);
        return this;
    }

    public ParamDefinitionBuilder<T> reference(NodeParamPath path) {
        param.setSource(ParamSource.REFERENCE);
        param.setReferencePath(path);
        return this;
    }

    /**
     * 引用完整路径，如 "0.system.user_input"。
     */
    public ParamDefinitionBuilder<T> reference(String fullPath) {
        // The string is parsed first, then the NodeParamPath overload sets the source and the
        // path.
        return reference(ParamPathHelper.parseFullPath(fullPath));
    }

    /**
     * 对象参数加一个属性。
     */
    public ParamDefinitionBuilder<T> property(ParamDefinition property) {
        ((ObjectParamDefinition) param).addProperty(property);
        // Because of the cast, calling property on a string, integer, bool or array builder throws
        // ClassCastException.
        return this;
    }

    public T build() {
        // Returns the wrapped instance itself, so later calls on this builder keep changing the
        // built parameter.
        return param;
    }
}
