/*
 * First half of fetching code from the editor. When the code-node property form is open and the
 * request names a node, it stores that node id in the designer page cache under currentCodeNodeId.
 * It then asks the codemirror component for its content with a codeEditGetData action.
 * GetDataCodeEditEventHandler later reads and clears the same cache key when the content arrives.
 * The early returns send nothing and leave the cache unchanged.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.plugin.common.CodeEditAction;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.bos.form.IFormView;

public class SendGetDataCodeEditEventHandler extends AbstractFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        IFormView nodePropertyView = getViewService().getNodePropertyView();
        if (nodePropertyView == null || !"gai_flow_config_code".equals(nodePropertyView.getFormShowParameter().getFormId())) {
            return;
        }
        JSONObject requestJson = JSON.parseObject(eventArgs);
        String nodeId = requestJson.getString("currentCodeNodeId");
        if (nodeId == null) {
            return;
        }
        // 把当前编辑的节点id记录下来，以便获取到代码内容后能够回写到该节点
        getViewService().getDesignerView().getPageCache().put("currentCodeNodeId", nodeId);

        // 发送 codeEditGetData 消息，获取当前的代码内容
        CodeEditAction action = new CodeEditAction("codeEditGetData");
        Map<String, Object> actionValue = new HashMap<>(3);
        actionValue.put("component", "codemirror");
        action.setData(actionValue);
        getFlowActionService().sendAction(action);
    }
}
