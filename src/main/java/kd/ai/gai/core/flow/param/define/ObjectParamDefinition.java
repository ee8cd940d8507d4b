/*
 * Object parameter definition whose properties list holds one child definition per member, in
 * insertion order.
 */
package kd.ai.gai.core.flow.param.define;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 对象参数：属性是各自的参数定义。
 */
public class ObjectParamDefinition extends ParamDefinition {
    private List<ParamDefinition> properties = new ArrayList<>();

    public ObjectParamDefinition() {
        setType(ParamType.OBJECT);
    }

    public ObjectParamDefinition(String name) {
        super(name, ParamType.OBJECT);
    }

    public List<ParamDefinition> getProperties() {
        return properties;
    }

    public void setProperties(List<ParamDefinition> properties) {
        this.properties = properties;
    }

    public void addProperty(ParamDefinition property) {
        // The list may have been set to null through setProperties, so it is recreated before
        // adding. Duplicate names are not checked and are all kept.
        if (properties == null) {
            properties = new ArrayList<>();
        }
        properties.add(property);
    }

    public void clearProperties() {
        if (properties != null) {
            properties.clear();
        }
    }
}
