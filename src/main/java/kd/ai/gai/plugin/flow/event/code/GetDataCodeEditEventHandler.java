/*
 * Handles the editor's reply that carries the current code text. It reads the node id stored in
 * the designer page cache and clears it, then tries to write the text into the node-property text
 * box. If that write does not happen, or a save is pending, it stores the text on the matching
 * code action and updates the flow model. When needSaveFlow is "true", a save is sent again in the
 * finally block, even if parsing or writing throws.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.bos.form.IPageCache;

public class GetDataCodeEditEventHandler extends AbstractCodeFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // Read before the try so that the finally block can still see it if parsing the event
        // arguments throws.
        String needSaveFlow = getViewService().getDesignerView().getPageCache().get("needSaveFlow");
        try {
            JSONObject requestJson = JSON.parseObject(eventArgs);
            String content = requestJson.getString("content");
            // 设置获取到代码编译器的数据
            IPageCache pageCache = getViewService().getDesignerView().getPageCache();
            String currentCodeNodeId = pageCache.get("currentCodeNodeId");
            if (currentCodeNodeId == null) {
                // 编辑功能已经关闭了，直接跳过
                return;
            }
            // Cleared straight away, so a repeated reply for the same request stops at the null
            // check above.
            pageCache.remove("currentCodeNodeId");
            // 点击代码编辑页面的关闭按钮的时候，要把内容刷到节点属性界面
            boolean finishWrite = tryWriteBackToCodeText(content, currentCodeNodeId);
            if (finishWrite) {
                // 编辑节点属性成功写入一个文本框，就跳过
                if (Boolean.FALSE.toString().equals(needSaveFlow)) {
                    return;
                }
            }
            // 内容回写到流程编排
            Flow flow = getModelService().getFlow();
            // The cached id must be an integer string, because parseInt throws on anything else;
            // the finally block still runs in that case.
            Action action = flow.findActionById(Integer.parseInt(currentCodeNodeId));
            if (action instanceof CodeAction) {
                ((CodeAction) action).setCode(content);
                getModelService().updateFlow(flow);
            }
        } finally {
            if (Boolean.TRUE.toString().equals(needSaveFlow)) {
                // 之前正在保存数据，需要重新调用保存
                CustomControlAction action = new CustomControlAction("saveFlow");
                getFlowActionService().sendAction(action);
            }
        }
    }
}
