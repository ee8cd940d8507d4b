/*
 * Opens the config page for a clicked canvas element, taking its type from the current flow.
 */
package kd.ai.gai.plugin.flow.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;

/**
 * 画布上选中了节点或连线 {nodeId}：右侧打开它的配置页。
 */
public class EditNodeEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        JSONObject args = JSON.parseObject(eventArgs);
        // fastjson's getIntValue gives 0 when "nodeId" is absent.
        int nodeId = args.getIntValue("nodeId");
        Flow flow = getModelService().getFlow();
        // Any id that is not found as a node is opened with the Condition type.
        int nodeType = flow.isExistsNode(nodeId) ? flow.findNodeById(nodeId).getNodeType().getValue()
                : ProcessNodeType.Condition.getValue();
        getViewService().setCurrentEditNode(nodeId, nodeType, false);
    }
}
