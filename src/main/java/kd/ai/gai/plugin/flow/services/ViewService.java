/*
 * Switches the right-hand panel of the flow designer page between the flow's base info, a node or
 * transfer configuration form, and the chat debug panel, and opens or closes a full-screen code
 * editor overlay. Each switch first calls prepareForWindowOpen to close the overlay if it is open,
 * then asks ModelService to save the current node data, then toggles container visibility and the
 * title label. Configuration forms open inside the flexconfig container, and their page id is
 * stored in ModelService as CurrentNodeInfo, which getNodePropertyView later uses to find that
 * page. The "active_code_edit" page cache flag links showCodeEditFlex to tryCloseCodeEditFlex.
 * Editability comes from the designer view's status and its "ispreset" model value.
 */
package kd.ai.gai.plugin.flow.services;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.ProcessNode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.CurrentNodeInfo;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;

/**
 * 页面服务
 *
 */
public class ViewService extends AbstractService {

    // region 固定属性

    private static final String KEY_FLEX_CONFIG = "flexconfig";

    private static final String KEY_FLEX_BASEINFO = "flexbaseinfo";

    private static final String KEY_FLEX_CHAT_DEBUG = "flexchatdebug";

    private static final String KEY_LABEL_CONFIGTITLE = "lblconfigtitle";

    private static final String KEY_SPLITCONTAINERAP = "splitcontainerap";

    private static final String KEY_SPLITPANELAP_RIGHT = "splitpanelap_right";

    private static final String KEY_DESC = "desc";

    private static final String KEY_SERVICE_DESC = "servicedesc";

    private static final String KEY_PROCESS_FLOWSTR = "flow";

    // 伸缩代码编辑器绝对定位容器
    private static final String KEY_FLEX_ABSOLUTE_CODE = "flex_absolute_code";

    // 代码编辑器标题
    private static final String KEY_CODEEDIT_TITLE = "codeedit_title";

    // endregion

    /**
     * 设计器页面容器
     */
    private IFormView designerView;

    /**
     * 流程编辑器对应的页面，不是页面容器
     */
    private IFormView currentRequestView;

    // region 方法属性
    public IFormView getCurrentRequestView() {
        return this.currentRequestView;
    }

    /**
     * processView is the designer container that forms are shown in; requestView is the view that
     * sendFormAction is called on to push changes to the front end.
     */
    public ViewService(IFormView processView, IFormView requestView) {
        this.designerView = processView;
        this.currentRequestView = requestView;
    }

    /**
     * 获取设计器对应的页面容器
     */
    public IFormView getDesignerView() {
        return this.designerView;
    }

    /**
     * 获取当前节点在设计器容器页面中加载的流程编辑器页面
     */
    public IFormView getNodePropertyView() {
        // The page id comes from the CurrentNodeInfo that the last showTransferConfigView or
        // showNodeConfigView call recorded; with no current node the result is null.
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        IFormView nodePropertyView = null;

        // 获取当前编辑的节点信息，主要是获取当前节点属性的值。
        CurrentNodeInfo currentNodeInfo = modelService.getCurrentNodeInfo();
        if (currentNodeInfo != null) {
            nodePropertyView = this.getDesignerView().getView(currentNodeInfo.getPageId());
        }
        return nodePropertyView;
    }

    /**
     * 显示连线的配置信息
     */
    public boolean showTransferConfigView(int transferId, boolean isAddNew) {
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        // An unknown transfer id returns false before anything is shown, so setCurrentEditNode
        // leaves the panel unchanged.
        if (!flow.isExistsTransfer(transferId)) {
            return false;
        }

        Transfer transfer = flow.findTransferById(transferId);
        Node fromNode = flow.findNodeById(transfer.getFromNodeId());

        // 获取当前节点的所有父节点
        List<ProcessNode> nodes = flow.allUpProcessNodes(fromNode.getId(), true);
        // A transfer is always presented as a Condition node, and this type selects the form
        // through getConfigTransfer.
        ProcessNodeType nodeType = ProcessNodeType.Condition;

        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        parameter.setCustomParam("nodeType", nodeType.getValue());
        parameter.setCustomParam("nodeId", transferId);
        // The ancestors of the transfer's source node are passed to the form as a JSON string.
        parameter.setCustomParam("processNodes", SerializationUtils.toJsonString(nodes));

        // 判断是否为内置流程，内置流程不可编辑
        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");
        // A locked designer or a preset flow gives VIEW; otherwise EDIT.
        OperationStatus status = (this.isLock() || ispreset) ? OperationStatus.VIEW : OperationStatus.EDIT;

        // ADDNEW overrides the lock for non-preset flows: isLock true, ispreset false and isAddNew
        // true still give ADDNEW, while a preset flow never gets ADDNEW.
        if (isAddNew && !ispreset) {
            status = OperationStatus.ADDNEW;
        }

        parameter.setStatus(status);
        parameter.setFormId(FlowConfigEntityHelper.getConfigTransfer(nodeType));
        this.getDesignerView().showForm(parameter);

        // The page id is read after showForm, and storing it makes getNodePropertyView return this
        // form.
        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(transferId, nodeType.getValue(), parameter.getPageId());
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);
        return true;
    }


    /**
     * 显示节点的配置信息
     */
    public boolean showNodeConfigView(int nodeId, boolean isAddNew) {
        // 判断节点类型，根据节点类型动态调用 kd.ai.gai.plugin 插件库里面的配置插件。
        Flow flow = getFlowEditingContext().getService(ModelService.class).getFlow();
        if (!flow.isExistsNode(nodeId)) {
            return false;
        }

        Node currentNode = flow.findNodeById(nodeId);
        List<ProcessNode> nodes = new ArrayList<>(10);
        // A node with no incoming transfers gets the ancestor list computed from the start node;
        // any other node gets the list computed from itself.
        if (currentNode.getTransferInList().isEmpty()) {
            // 获取当前节点的所有父节点
            nodes = flow.allUpProcessNodes(flow.getStart().getId(), true);
        } else {
            // 获取当前节点的所有父节点
            nodes = flow.allUpProcessNodes(currentNode.getId());
        }


        ProcessNodeType nodeType = currentNode.getNodeType();
        FormShowParameter parameter = new FormShowParameter();
        // A node without a type shows a tip and then throws, so no form opens and the current node
        // info keeps its old value.
        if (nodeType == null) {
            this.getDesignerView().showTipNotification(ResManager.loadKDString("请选择流程节点类型。", "GaiProcessPlugin_3", "ai-gai-plugin",
                    new Object[0]));
            throw new KDBizException(
                    ResManager.loadKDString("请选择流程节点类型", "GaiProcessPlugin_4", "ai-gai-plugin", new Object[0]));
        }

        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(KEY_FLEX_CONFIG);
        parameter.setCustomParam("nodeType", nodeType.getValue());
        parameter.setCustomParam("nodeId", nodeId);
        parameter.setCustomParam("processNodes", SerializationUtils.toJsonString(nodes));

        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");

        OperationStatus status = this.isLock() ? OperationStatus.VIEW : OperationStatus.EDIT;
        // In a preset flow, only the types listed below are forced to VIEW; any other type keeps
        // the lock-based status from the line above.
        if (ispreset) {
            // 判断是否为内置流程，内置流程不可编辑
            switch (nodeType) {
                case Start:
                case End:
                //自定义选项
                case CusOption:
                // 回复消息
                case Message:
                // 提问用户
                case AskUser:
                // 循环
                case Loop:
                // 设置参数
                case SetVariable:
                // 跳出循环
                case BreakLoop:
                // 并行提问
                case Parallel:
                case Code:
                //服务组件
                case Tool:
                // 视觉识别
                case Vision:
                // 列表单据查询
                case BILLQUERY:
                //列表单据操作
                case BillOperate:
                //列表单据保存（新增/修改）
                case BILLSave:
                    status = OperationStatus.VIEW;
                    break;
                default:
                    break;
            }
        }

        // As with transfers, ADDNEW applies only to non-preset flows and overrides VIEW from a
        // lock.
        if (isAddNew && !ispreset) {
            status = OperationStatus.ADDNEW;
        }

        parameter.setStatus(status);

        // The configuration form id is chosen by node type, so each node type opens its own form.
        String configEntity = FlowConfigEntityHelper.getConfigEntity(nodeType);
        parameter.setFormId(configEntity);
        // 在指定的容器里面显示子页面。
        this.getDesignerView().showForm(parameter);

        CurrentNodeInfo currentNodeInfo = new CurrentNodeInfo(nodeId, nodeType.getValue(), parameter.getPageId());
        getFlowEditingContext().getService(ModelService.class).setCurrentNodeInfo(currentNodeInfo);
        return true;
    }

    /**
     * Without changeView, this only closes the code overlay and saves the current node data; the
     * containers and the title stay as they are.
     */
    public void setCurrentEditFlow() {
        this.setCurrentEditFlow(false);
    }

    /**
     * 设置当前页面是对流程设计
     *
     * @param changeView 是否要改变前端的操作界面。也是是否真正要操作容器页面控件。
     */
    public void setCurrentEditFlow(boolean changeView) {
        // 切换主界面之前，判断一下代码编辑绝对定位框是否存在，存在就关闭，同时取回新的流程数据
        this.prepareForWindowOpen();
        // 取最新的流程数据，更新到 model中。
        getFlowEditingContext().getService(ModelService.class).saveCurrentNodeData(changeView);

        // Switching to flow mode shows the base info container and hides the configuration and
        // chat debug containers.
        if (changeView) {
            // 流程设计页面，显示右边的流程基本信息，隐藏流程编辑设计器页面。
            IFormView designerView = this.getDesignerView();
            // 隐藏流程配置容器和调试容器。
            designerView.setVisible(Boolean.FALSE, KEY_FLEX_CONFIG, KEY_FLEX_CHAT_DEBUG);
            designerView.setVisible(Boolean.TRUE, KEY_FLEX_BASEINFO);
            // 恢复分割容器的右侧容器的隐藏状态。
            this.collapseSplitContainer(false);

            Label label = (Label) designerView.getControl(KEY_LABEL_CONFIGTITLE);
            label.setText(ResManager.loadKDString("任务流配置","GaiProcessPlugin_16", "ai-gai-plugin",
                    new Object[0]));
        }
    }

    /**
     * 设置当前节点为编辑状态。请注意同时要对流程设计器进行操作。
     */
    public void setCurrentEditNode(int nodeID, int nodeType, boolean isAddNew) {
        // 切换主界面之前，判断一下代码编辑绝对定位框是否存在，存在就关闭，同时取回新的流程数据
        this.prepareForWindowOpen();
        // 切换主界面前，备份一下当前节点信息。
        ModelService modelService = getFlowEditingContext().getService(ModelService.class);
        // Node data is saved before the new form replaces the current one, so edits on the form
        // being left are kept.
        modelService.saveCurrentNodeData(true);

        // 获取需要显示的视图内容。
        boolean bShowNodeViewResult = false;
        // A type value equal to Condition means nodeID is a transfer id, so the transfer form is
        // opened instead of a node form.
        if (nodeType == ProcessNodeType.Condition.getValue()) {
            bShowNodeViewResult = this.showTransferConfigView(nodeID, isAddNew);
        } else {
            bShowNodeViewResult = this.showNodeConfigView(nodeID, isAddNew);
        }

        // When the id no longer exists in the flow, the visibility and the title are left
        // untouched.
        if (!bShowNodeViewResult) {
            return;
        }

        // 恢复分割容器的右侧容器的隐藏状态。
        this.collapseSplitContainer(false);
        // 只显示编辑配置容器。其余容器全部隐藏。
        this.getDesignerView().setVisible(Boolean.FALSE, KEY_FLEX_BASEINFO, KEY_FLEX_CHAT_DEBUG);
        this.getDesignerView().setVisible(Boolean.TRUE, KEY_FLEX_CONFIG);

        Label label = (Label) this.getDesignerView().getControl(KEY_LABEL_CONFIGTITLE);
        // The title is formatted with the name of the node type, for example "详情配置 - " followed by
        // the Condition type's name for a transfer.
        label.setText(ResManager.loadKDString("详情配置 - %s","GaiProcessPlugin_17", "ai-gai-plugin",
                new Object[]{ProcessNodeType.valueOf(nodeType).getName()}));
    }

    /**
     * 设置为聊天信息。
     */
    public void setChatFlow() {
        // 切换主界面之前，判断一下代码编辑绝对定位框是否存在，存在就关闭，同时取回新的流程数据。
        this.prepareForWindowOpen();
        // 切换主界面前，备份一下当前节点信息。
        getFlowEditingContext().getService(ModelService.class).saveCurrentNodeData(true);

        // 恢复分割容器的右侧容器的隐藏状态。
        this.collapseSplitContainer(false);
        // Chat mode makes the chat debug container the only visible one of the three panels.
        IFormView designerView = this.getDesignerView();
        // 显示聊天调试容器
        designerView.setVisible(Boolean.FALSE, KEY_FLEX_CONFIG, KEY_FLEX_BASEINFO);
        designerView.setVisible(Boolean.TRUE, KEY_FLEX_CHAT_DEBUG);

        Label label = (Label) designerView.getControl(KEY_LABEL_CONFIGTITLE);
        label.setText(ResManager.loadKDString("调试对话框","ViewService_0", "ai-gai-plugin", new Object[0]));
    }

    /**
     * 折叠分割容器的右侧面板
     */
    public void collapseSplitContainer(boolean collapse) {
        // Passing false expands the right panel, which every mode switch in this class does before
        // showing its container.
        SplitContainer splitContainer = (SplitContainer) getDesignerView().getControl(KEY_SPLITCONTAINERAP);
        splitContainer.setCollapse(KEY_SPLITPANELAP_RIGHT, collapse);
    }

    /**
     * 呼出全屏的代码编辑器，方便编写更大代码。
     */
    public void showCodeEditFlex(String codeEditTitle) {
        // 做一下标记，这个标记用于判断当前页面有没有编辑代码的绝对定位容器。
        this.getDesignerView().getPageCache().put("active_code_edit", Boolean.TRUE.toString());
        // The page cache flag is set as the text "true", which tryCloseCodeEditFlex parses to
        // decide whether the overlay is open.
        this.getDesignerView().setVisible(true, KEY_FLEX_ABSOLUTE_CODE);
        // 方便直接编辑，禁掉原节点的编辑器容器。
        IFormView view = this.getNodePropertyView();
        // Disabling the inline code controls on the current node's page leaves the overlay as the
        // only editor; tryCloseCodeEditFlex re-enables the same four controls.
        view.setEnable(Boolean.FALSE, "codeeditap", "codelanguage", "testcodebtn", "codeedit_fullscreen");
        Label labelCodeTitle = this.getDesignerView().getControl(KEY_CODEEDIT_TITLE);
        labelCodeTitle.setText(codeEditTitle);

        // The changes made on the designer view are pushed to the front end through the request
        // view.
        this.getCurrentRequestView().sendFormAction(this.getDesignerView());
    }

    /**
     * 试着将代码编辑器隐藏。因为有可能 子页面窗口对话框被打开了，所以同时固定将子页面项目关闭，
     * 重新触发代码编辑器的数据取回。（在切换到别的页面前使用）
     */
    public void prepareForWindowOpen(){
        // needSaveFlow is false here because this runs before a mode switch, which saves node data
        // itself.
        this.tryCloseCodeEditFlex(false);
    }

    /**
     * 试着关闭代码编辑器的绝对定位容器。
     *
     * @param needSaveFlow 取回代码编辑器数据后是否需要保存流程。
     */
    public boolean tryCloseCodeEditFlex(boolean needSaveFlow) {
        // 判断代码编辑器的绝对定位框存不存在，如果存在，则获取数据。
        String activeCodeEdit = this.getDesignerView().getPageCache().get("active_code_edit");
        // A missing flag or any value other than "true" means no overlay is open, so nothing is
        // hidden and false is returned.
        if (!Boolean.parseBoolean(activeCodeEdit)) {
            return false;
        }
        // Removing the flag first makes a second call return false immediately, so the data
        // request below is sent once per open.
        this.getDesignerView().getPageCache().remove("active_code_edit");
        this.getDesignerView().setVisible(false, KEY_FLEX_ABSOLUTE_CODE);
        // 因为代码编辑绝对定位的节点页面不一定是在主流程编辑的，可能是在子流程编辑的，所以要取一下当前节点的页面。
        if (this.getNodePropertyView() != null && "gai_flow_config_code".equals(this.getNodePropertyView().getFormShowParameter().getFormId())) {
            this.getNodePropertyView().setEnable(Boolean.TRUE, "codeeditap", "codelanguage", "testcodebtn", "codeedit_fullscreen");

            // The re-enabled controls are sent to the front end by pushing the node page through
            // the request view.
            this.getCurrentRequestView().sendFormAction(this.getNodePropertyView());
            FlowEventService flowEventService = getFlowEditingContext().getService(FlowEventService.class);

            ModelService modelService = getFlowEditingContext().getService(ModelService.class);

            JSONObject requestData = new JSONObject();
            // The node id tells the codeEditSendGetData request which code node the editor content
            // belongs to.
            requestData.put("currentCodeNodeId", modelService.getCurrentNodeInfo().getNodeId());
            // needSaveFlow is not included in the request JSON; it is kept in the designer page
            // cache as "true" or "false".
            this.getDesignerView().getPageCache().put("needSaveFlow", Boolean.toString(needSaveFlow));

            // 获取代码编辑器新的内容。
            flowEventService.invokeEvent(FlowRequestActionType.codeEditSendGetData.name(), requestData.toJSONString());
            return true;
        }

        return false;
    }

    /**
     * 判断流程是否锁定
     */
    public boolean isLock() {
        // The designer counts as locked only when its own show parameter status is VIEW; the
        // preset flag is not checked here.
        return this.getDesignerView().getFormShowParameter().getStatus().equals(OperationStatus.VIEW);
    }

    /**
     * 锁定流程
     */
    public void lockFlow() {
        // The no-argument form sends unfocused as false.
        this.lockFlow(false);
    }

    public void lockFlow(boolean unfocused) {
        boolean bLock = this.isLock();

        // 判断是否为内置流程，内置流程同样锁定
        Boolean ispreset = (Boolean) this.getDesignerView().getModel().getValue("ispreset");
        // 通知前端流程是否可编辑
        CustomControlAction action = new CustomControlAction("lockFlow");
        JSONObject value = new JSONObject();
        // The front end sees the flow as locked when either the designer status is VIEW or the
        // flow is preset, so status EDIT with ispreset true still sends isLock true.
        value.put("isLock", (bLock || ispreset));
        value.put("unfocused", unfocused);
        action.setValue(value);

        // The action is sent through FlowActionService rather than set on a control of this view.
        getFlowEditingContext().getService(FlowActionService.class).sendAction(action);
    }
    // endregion
}
