/*
 * Builds and finds parameter definitions for process-flow configuration. A reference parameter is
 * resolved against the node it points at: findParentParamDefinition finds the source definition,
 * ParamReferenceHelper narrows it along the path, and a definition built from the displayed type
 * is the fallback. Custom parameters come from form rows, and wrapperArrayParamDefinition wraps
 * any definition as an array of it.
 */
package kd.ai.gai.core.flow;

import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 任务流配置中参数定义的查找。
 */
public class FlowConfigParamHelper {
    /**
     * 节点 nodeId 上名为 paramName 的参数定义，供 current 引用：先找它的输出参数，再找它其余分组
     * （如块节点的元素参数）。节点 id 不是数字或节点不存在时为空。
     */
    public static Optional<ParamDefinition> findParentParamDefinition(Flow flow, Action current, String nodeId, String paramName) {
        // The regex accepts only an optional minus sign followed by digits, so null or "node_3"
        // stops here. A digit string beyond the int range would still make parseInt throw.
        if (nodeId == null || !nodeId.matches("-?\\d+")) {
            return Optional.empty();
        }
        Action action = flow.findActionById(Integer.parseInt(nodeId));
        if (action == null) {
            return Optional.empty();
        }
        // Output parameters are searched first, so an output param wins over a param of the same
        // name in another group.
        for (ParamDefinition param : action.getOutputParams()) {
            if (paramName.equals(param.getName())) {
                return Optional.of(param);
            }
        }
        for (Map<String, ParamDefinition> group : action.getParams().values()) {
            if (group.containsKey(paramName)) {
                return Optional.of(group.get(paramName));
            }
        }
        return Optional.empty();
    }

    /**
     * 引用 fullPath 的参数 name：引用的参数能在流程中找到时是它的结构（属性路径处的定义），否则按显示的类型 type
     * 新建；类型是消息类型（如 "picture"）时是消息参数。
     */
    public static ParamDefinition createReferenceParamDefinition(Flow flow, Action action, ParamDirection direction,
                                                                 String name, String desc, String type, String fullPath) {
        NodeParamPath path = ParamPathHelper.parseFullPath(fullPath);
        ParamDefinition param = null;
        // A type recognized as a message type, e.g. picture, skips the lookup, so the referenced
        // param's structure is never used for it.
        MessageType messageType = MessageParamDefinition.messageTypeOf(type);
        if (messageType != null) {
            param = new MessageParamDefinition(name, messageType);
        } else {
            Optional<ParamDefinition> source = findParentParamDefinition(flow, action, path.getNodeId(), path.getOutputParamName());
            if (source.isPresent()) {
                try {
                    // If resolveReference rejects the path with an IllegalArgumentException, the
                    // definition is built from the type below instead.
                    param = ParamReferenceHelper.resolveReference(name, source.get(), path);
                } catch (IllegalArgumentException e) {
                    param = null;
                }
            }
            if (param == null) {
                param = VarParamConverter.createParamDefinitionByType(name, type);
            }
        }
        param.setDescription(desc);
        param.setDirection(direction);
        // The constant value is cleared because the parameter takes its value from the reference.
        param.setConstantValue(null);
        param.setSource(ParamSource.REFERENCE);
        // The parsed path is stored even when the definition fell back to the type, so the
        // reference is kept even if the source node is missing.
        param.setReferencePath(path);
        return param;
    }

    /**
     * 界面上自定义的参数 name（类型是显示的类型，如 "Array<Object>"）：常量时来源为常量，否则有引用路径时为引用。
     * 行上“必填”列有值时记在自定义属性 isMust 中。
     */
    public static ParamDefinition createCustomDefParam(DynamicObject row, ParamDirection direction, String name, String desc,
                                                       String type, boolean isConstant, String constantValue, String fullPath) {
        MessageType messageType = MessageParamDefinition.messageTypeOf(type);
        ParamDefinition param = messageType != null ? new MessageParamDefinition(name, messageType) : VarParamConverter.createParamDefinitionByType(name, type);
        param.setDescription(desc);
        param.setDirection(direction);
        // A constant wins over a path: when isConstant is true, fullPath is ignored. When neither
        // applies, the source is left as the new definition set it.
        if (isConstant) {
            param.setSource(ParamSource.CONSTANT);
        } else if (fullPath != null && !fullPath.trim().isEmpty()) {
            param.setSource(ParamSource.REFERENCE);
            param.setReferencePath(ParamPathHelper.parseFullPath(fullPath));
        }
        // If the row has no must column, or the value is blank, isMust stays unset. Otherwise the
        // string is stored as read, e.g. "true".
        if (row != null && row.containsProperty("must")) {
            String must = row.getString("must");
            if (must != null && !must.isEmpty()) {
                param.getCustomProperties().put("isMust", must);
            }
        }
        return param;
    }

    /**
     * 块节点引用块内节点的参数时，拿到的是每次执行的结果组成的数组。
     */
    public static ParamDefinition wrapperArrayParamDefinition(ParamDefinition param) {
        ArrayParamDefinition array = new ArrayParamDefinition(param.getName(), param);
        array.setDescription(param.getDescription());
        array.setDirection(param.getDirection());
        // Only the description, direction, source and reference path are copied. Custom properties
        // such as isMust stay on the element definition.
        array.setSource(param.getSource());
        array.setReferencePath(param.getReferencePath());
        return array;
    }

}
