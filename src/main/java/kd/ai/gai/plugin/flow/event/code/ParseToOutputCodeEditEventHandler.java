/*
 * Turns sample output text from the code editor into output parameter definitions. It loads them
 * into the output parameter tree of the open code-node property form. When that form is not open
 * it shows a tip and stops. A JSON object produces one definition per top-level key, and any other
 * text produces a single definition named output. The changed property form is then sent back
 * through the view that serves the current request.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.LinkedList;
import java.util.List;

import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 解析到输出的处理器
 */
public class ParseToOutputCodeEditEventHandler extends AbstractFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        IFormView nodePropertyView = getViewService().getNodePropertyView();
        // The form id check limits the write-back to the code-node config form; any other property
        // form is treated the same as no form.
        if (nodePropertyView == null || !"gai_flow_config_code".equals(nodePropertyView.getFormShowParameter().getFormId())) {
            getView().showTipNotification(ResManager.loadKDString("请打开代码节点编辑页，再进行“解析到输出”操作",
                    "ParseToOutputCodeEditEventHandler_1", "ai-gai-plugin", new Object[0]));
            return;
        }
        List<ParamDefinition> outputParamDefinitions = new LinkedList<>();
        JSONObject requestJson = JSON.parseObject(eventArgs);
        String outputContent = requestJson.getString("outputContent");
        outputContent = outputContent.trim();
        // For example, {"a":1,"b":"x"} produces definitions a and b, while [1,2] or plain text
        // produces one definition named output.
        if(outputContent.startsWith("{") && outputContent.endsWith("}")){
            JSONObject jsonObject = JSON.parseObject(outputContent);
            for(String name : jsonObject.keySet()){
                Object value = jsonObject.get(name);
                ParamDefinition paramDefinition = ParamDefinitionConverterUtil.fromJsonString(value, name);
                outputParamDefinitions.add(paramDefinition);
            }
        } else {
            ParamDefinition paramDefinition = ParamDefinitionConverterUtil.fromJsonString(outputContent, "output");
            outputParamDefinitions.add(paramDefinition);
        }
        // 可以进行回写
        ParamTreeLoader.create(AbstractFlowConfigPlugin.PARAM_TREE_OUTPUT_CONFIG, nodePropertyView, nodePropertyView.getModel())
                .loadTreeData(getModelService().getFlow(), outputParamDefinitions);
        // Sends the updated property view through the view that handles this request, so the new
        // tree reaches the client.
        getViewService().getCurrentRequestView().sendFormAction(nodePropertyView);
    }
}
