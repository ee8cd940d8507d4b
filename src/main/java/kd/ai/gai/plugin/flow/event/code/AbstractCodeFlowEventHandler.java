/*
 * Base for code-node events in the flow designer. It gives subclasses three steps to chain.
 * getAndValidCodeAction saves and validates the current node and returns its code action.
 * getInputParams builds a JSON template of that action's input parameters. tryWriteBackToCodeText
 * copies code into the node's property page. All three read the current node through the shared
 * model service and push view changes through the current request view.
 */
package kd.ai.gai.plugin.flow.event.code;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.event.AbstractFlowEventHandler;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;

public abstract class AbstractCodeFlowEventHandler extends AbstractFlowEventHandler {

    /**
     * Control key of the code editor on the code node property page.
     */
    protected static final String CODE_EDIT_AP = "codeeditap";

    /**
     * Each input parameter becomes a key. Constants carry their constant value and all others an
     * empty string. For example, a constant limit of 10 and a variable name give
     * {"limit":10,"name":""}. A later duplicate name overwrites the earlier one.
     */
    protected final String getInputParams(CodeAction codeAction) {
        JSONObject inputParams = new JSONObject();

        List<ParamDefinition> inputParamDefinitions = codeAction.getParamByGroup(codeAction.getInputParamGroup());

        for (ParamDefinition inputParamDefinition : inputParamDefinitions) {
            // 参数名
            String name = inputParamDefinition.getName();
            // 参数值
            Object value = "";
            if (inputParamDefinition.isConstant()) {
                value = inputParamDefinition.getConstantValue();
            }

            inputParams.put(name, value);
        }

        return inputParams.toJSONString();
    }

    protected final Optional<CodeAction> getAndValidCodeAction() {

        CurrentNodeInfo currentNodeInfo = getModelService().getCurrentNodeInfo();
        // 先保存当前节点数据，使校验取到修改后的内容
        getModelService().saveCurrentNodeData(false);
        NodeValidateInfo nodeValidateInfo = getModelService().getValidateInfoManager()
                .getNodeValidateInfo(currentNodeInfo.getNodeId());
        // Any status other than PASS shows the node's validation message, flushes it through the
        // current request view, and returns empty so callers stop.
        if (!nodeValidateInfo.getStatus().equals(NodeValidateInfo.ValidateStatus.PASS.getValue())) {
            getView().showTipNotification(nodeValidateInfo.getValidMessage());
            getViewService().getCurrentRequestView().sendFormAction(getView());
            return Optional.empty();
        }
        // The action found by node id is cast to CodeAction, so callers must be on a code node.
        return Optional.of((CodeAction) getModelService().getFlow().findActionById(currentNodeInfo.getNodeId()));
    }

    /**
     * 如果当前处于代码节点属性设置页，将代码写入属性页的代码编辑区域
     *
     * @param content           代码
     * @param currentCodeNodeId 代码节点id
     * @return 真：则将代码写入属性页成功；假：未写入属性页
     */
    protected final boolean tryWriteBackToCodeText(String content, String currentCodeNodeId) {
        IFormView nodePropertyView = getViewService().getNodePropertyView();
        if (nodePropertyView == null ||
                !"gai_flow_config_code".equals(nodePropertyView.getFormShowParameter().getFormId())) {
            return false;
        }
        int nodeId = getModelService().getCurrentNodeInfo().getNodeId();
        // The node ids are compared as text. A property page that shows another form or another
        // node leaves the code unwritten.
        if (!String.valueOf(nodeId).equals(currentCodeNodeId)) {
            return false;
        }

        // 将代码填入属性页代码编辑区域
        CodeEdit codeEdit = nodePropertyView.getControl(CODE_EDIT_AP);
        codeEdit.setText(content);
        getViewService().getCurrentRequestView().sendFormAction(nodePropertyView);
        return true;
    }
}
