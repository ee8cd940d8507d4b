/*
 * Base class for all parameter definitions. It holds the name, the type, the direction and
 * visibility attributes, and where the value comes from. The value is either a constantValue or a
 * referencePath to an upstream output. setConstantValue also marks the source as CONSTANT and
 * drops text that cannot become the declared type, while a path counts only when the source is
 * REFERENCE. FlowEngine resolves each definition through isConstant and isReference, and the
 * subclasses add the structure of objects, arrays and message items.
 */
package kd.ai.gai.core.flow.param.define;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.dimension.ParamVisibility;

/**
 * 节点参数的定义：名称、类型，值的来源（常量或引用上游节点的输出），以及自定义属性（如 group）。
 * 子类按类型区分：数组（ArrayParamDefinition）、对象（ObjectParamDefinition）、其余（BasicParamDefinition）。
 */
public abstract class ParamDefinition {
    private String name;
    private String displayName;
    private String description;
    private ParamType type;
    private ParamDirection direction;
    private ParamVisibility visibility;
    private boolean heterogeneousReference;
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

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ParamDirection getDirection() {
        return direction;
    }

    public void setDirection(ParamDirection direction) {
        this.direction = direction;
    }

    public ParamVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(ParamVisibility visibility) {
        this.visibility = visibility;
    }

    /**
     * 引用的参数与本参数结构不同（如把多个图片地址引用为一个文本数组），加载时仍显示本参数的结构。
     */
    public boolean isHeterogeneousReference() {
        return heterogeneousReference;
    }

    public void setHeterogeneousReference(boolean heterogeneousReference) {
        this.heterogeneousReference = heterogeneousReference;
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
     * 设置常量值，来源随之成为常量。值不能转为参数类型（如 Integer 的 "abc"）时常量值为 null。
     */
    public void setConstantValue(String constantValue) {
        // Validation uses the current type, so setType must come first; with a null type every
        // text is accepted. The untrimmed text is stored, for example " 12 " for INTEGER, and
        // FlowEngine trims it when converting.
        this.constantValue = convertible(constantValue) ? constantValue : null;
        // The source becomes CONSTANT even when the value is rejected or null. A caller that wants
        // a reference must therefore set the source after this call, as resolveReference does.
        this.source = ParamSource.CONSTANT;
    }

    private boolean convertible(String value) {
        // STRING and DATE accept any text, so date text is never checked here.
        if (value == null || type == null || type == ParamType.STRING || type == ParamType.DATE) {
            return true;
        }
        String text = value.trim();
        try {
            switch (type) {
                case INTEGER:
                    // An INTEGER must fit a long and have no fraction: "42" passes, while "4.2"
                    // and "99999999999999999999" fail.
                    Long.parseLong(text);
                    return true;
                case FLOAT:
                    // FLOAT accepts any BigDecimal form, including "1e3" and "-0.5".
                    new BigDecimal(text);
                    return true;
                case BOOLEAN:
                    return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text);
                case OBJECT:
                    // OBJECT and ARRAY need text that parses to that JSON shape, so "[1]" is
                    // rejected for OBJECT. Parse errors reach the catch below and give false.
                    return JSON.parse(text) instanceof JSONObject;
                case ARRAY:
                    return JSON.parse(text) instanceof JSONArray;
                default:
                    return true;
            }
        } catch (RuntimeException e) {
            return false;
        }
    }

    public NodeParamPath getReferencePath() {
        return referencePath;
    }

    public void setReferencePath(NodeParamPath referencePath) {
        this.referencePath = referencePath;
    }

    public Map<String, String> getCustomProperties() {
        // The map is created on first access, so this getter never returns null, even after
        // setCustomProperties(null).
        if (customProperties == null) {
            customProperties = new HashMap<>();
        }
        return customProperties;
    }

    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = customProperties;
    }

    @JSONField(serialize = false)
    public boolean isReference() {
        // A REFERENCE source without a path counts as neither a constant nor a reference, and
        // FlowEngine resolves such a parameter to null.
        return source == ParamSource.REFERENCE && referencePath != null;
    }

    @JSONField(serialize = false)
    public boolean isConstant() {
        return source == ParamSource.CONSTANT;
    }

    /**
     * 名称、类型、来源和值（常量或引用路径），调试时查看。
     */
    public String toDetailedString() {
        // Uses the runtime subclass name, so the text reads like ArrayParamDefinition{name=list,
        // type=ARRAY, ...}. Null fields print as null.
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append('{')
                .append("name=").append(name).append(", type=").append(type)
                .append(", direction=").append(direction).append(", source=").append(source);
        if (constantValue != null) {
            sb.append(", constantValue=").append(constantValue);
        }
        if (referencePath != null) {
            sb.append(", referencePath=").append(referencePath.getFullPath());
        }
        return sb.append('}').toString();
    }
}
