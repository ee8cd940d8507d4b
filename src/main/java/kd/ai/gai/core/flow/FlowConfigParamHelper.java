package kd.ai.gai.core.flow;

import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 任务流配置中参数定义的查找。
 */
public class FlowConfigParamHelper {
    /**
     * 节点 nodeId 上名为 paramName 的参数定义，供 current 引用：先找它的输出参数，再找它其余分组
     * （如块节点的元素参数）。节点 id 不是数字或节点不存在时为空。
     */
    public static Optional<ParamDefinition> findParentParamDefinition(Flow flow, Action current, String nodeId, String paramName) {
        if (nodeId == null || !nodeId.matches("-?\\d+")) {
            return Optional.empty();
        }
        Action action = flow.findActionById(Integer.parseInt(nodeId));
        if (action == null) {
            return Optional.empty();
        }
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
}
