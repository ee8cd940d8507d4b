/*
 * Fills the code editor's input box with a parameter template for the current code node. It runs
 * only while the code node's property page is open and the node passes validation. It then sends a
 * single codeMirrorChange action whose inputContent is the JSON built by getInputParams.
 */
package kd.ai.gai.plugin.flow.event.code;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.plugin.common.CodeEditAction;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 将填充输入事件封装为自定义Action发送到前端页面
 */
public class FillInputCodeEditEventHandler extends AbstractCodeFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // 仅当代码编辑器节点属性设置页打开时方可执行
        IFormView nodePropertyView = getViewService().getNodePropertyView();
        // A missing or different page gets a tip telling the user to open the code node page
        // first.
        if (nodePropertyView == null ||
                !"gai_flow_config_code".equals(nodePropertyView.getFormShowParameter().getFormId())) {
            getView().showTipNotification(ResManager.loadKDString("请打开代码节点编辑页，再进行“填充参数值”操作",
                    "FillInputCodeEditEventHandler_1", "ai-gai-plugin"));
            return;
        }

        // A failed validation has already shown its own message, so nothing is sent to the editor.
        Optional<CodeAction> codeActionOptional = getAndValidCodeAction();
        if (!codeActionOptional.isPresent()) {
            return;
        }

        CodeEditAction action = new CodeEditAction("codeMirrorChange");
        Map<String, Object> actionValue = new HashMap<>(3);
        actionValue.put("component", "codemirror");
        Map<String, Object> params = new HashMap<>();
        params.put("inputContent", getInputParams(codeActionOptional.get()));
        actionValue.put("params", params);
        action.setData(actionValue);
        this.getFlowActionService().sendActionList(Collections.singletonList(action));
    }
}
