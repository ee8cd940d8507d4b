package kd.ai.gai.core.flow.param.define;

import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 节点参数的定义：名称、类型，值的来源（常量或引用上游节点的输出），以及自定义属性（如 group）。
 * 子类按类型区分：数组（ArrayParamDefinition）、对象（ObjectParamDefinition）、其余（BasicParamDefinition）。
 */
public abstract class ParamDefinition {
    private String name;
    private ParamType type;
    private ParamSource source;
    private String constantValue;
    private NodeParamPath referencePath;
    private Map<String, String> customProperties;

    protected ParamDefinition() {
    }

    protected ParamDefinition(String name, ParamType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ParamType getType() {
        return type;
    }

    public void setType(ParamType type) {
        this.type = type;
    }

    public ParamSource getSource() {
        return source;
    }

    public void setSource(ParamSource source) {
        this.source = source;
    }

    public String getConstantValue() {
        return constantValue;
    }

    /**
     * 设置常量值，来源随之成为常量。
     */
    public void setConstantValue(String constantValue) {
        this.constantValue = constantValue;
        this.source = ParamSource.CONSTANT;
    }

    public NodeParamPath getReferencePath() {
        return referencePath;
    }

    public void setReferencePath(NodeParamPath referencePath) {
        this.referencePath = referencePath;
    }

    public Map<String, String> getCustomProperties() {
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    @JSONField(serialize = false)
    public boolean isReference() {
        return source == ParamSource.REFERENCE && referencePath != null;
    }

    @JSONField(serialize = false)
    public boolean isConstant() {
        return source == ParamSource.CONSTANT;
    }
}
