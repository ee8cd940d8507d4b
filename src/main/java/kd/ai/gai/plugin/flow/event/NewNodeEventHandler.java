/*
 * Adds a node sent by the canvas to the model and opens its config page, passing true where the
 * edit handler passes false.
 */
package kd.ai.gai.plugin.flow.event;

import java.util.Collections;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.json.JsonUtil;

/**
 * 画布上新建了一个节点（节点的 JSON）：加入流程并打开它的配置页。
 */
public class NewNodeEventHandler extends AbstractFlowEventHandler {
    @Override
    public void handleEvent(String eventArgs) {
        Node node = JsonUtil.fromJson(eventArgs, Node.class);
        getModelService().newNodes(Collections.singletonList(node));
        getViewService().setCurrentEditNode(node.getId(), node.getNodeType().getValue(), true);
    }
}
