/*
 * Edits the branching condition stored on one transfer of a flow, using an entry grid with one row
 * per comparison. initData copies the transfer's Condition rows into the grid, and saveDataToFlow
 * turns the grid rows back into Condition.Row objects on the same transfer. Each parameter cell is
 * a pair: display text and a full path string. Clicking a parameter cell opens a modal tree form,
 * and closedCallBack writes the chosen pair into the current row. bindData switches the row
 * between a literal text value and a referenced parameter, nodeValidate reports the first
 * incomplete row, and a transfer without a condition shows a notice instead of the editing panels.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.ai.gai.core.engine.flow.Condition;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Html;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 跳转规则
 */
public class TransferFlowConfigPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Used only when applying the tree form's returned parameter fails, so the error is logged
     * rather than thrown.
     */
    private static final Log log = LogFactory.getLog(TransferFlowConfigPlugin.class);

    /**
     * Holds the condition's relation type; initData falls back to AND when the stored condition
     * has none.
     */
    private static final String KEY_RELATION = "relation";

    private static final String KEY_ENTRYENTITY_CONDITION = "entryentity_condition";

    private static final String KEY_COMPARETYPE = "comparetype";

    private static final String KEY_VALUETYPE = "valuetype";

    private static final String KEY_TEXTVALUE = "textvalue";

    /**
     * The left operand is kept as two fields: IN_PARAM is the text shown to the user and
     * IN_PARAM_PATH is the full path that saveDataToFlow parses, so both are always written
     * together.
     */
    private static final String IN_PARAM = "in_param";

    private static final String IN_PARAM_PATH = "in_param_path";

    /**
     * Right operand pair, filled only when the row's value type is PARAM; the text and decimal
     * cases use KEY_TEXTVALUE instead.
     */
    private static final String OUT_PARAM = "out_param";

    private static final String OUT_PARAM_PATH = "out_param_path";

    /**
     * Click listeners on both parameter text fields route clicks to click(), which opens the
     * picker instead of accepting typed input.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners(IN_PARAM);
        addClickListeners(OUT_PARAM);
    }

    @Override
    public void initData() {
        // 删除所有行
        getModel().deleteEntryData(KEY_ENTRYENTITY_CONDITION);
        // With no condition the method returns before the relation default, so the grid stays
        // empty and the relation is left unset.
        Flow flow = getFlow();
        Transfer transfer = flow.findTransferById(getNodeId());
        Condition condition = transfer.getCondition();
        if (condition == null) {
            return;
        }
        List<Condition.Row> conditonRows = condition.getConditionRows();
        if (conditonRows != null && !conditonRows.isEmpty()) {
            // The returned indices line up with conditonRows by position: for three stored rows,
            // rows holds three indices and i pairs each index with the matching stored row.
            int[] rows = getModel().batchCreateNewEntryRow(KEY_ENTRYENTITY_CONDITION, conditonRows.size());
            int i = 0;
            for (Condition.Row conditionRow : conditonRows) {
                int row = rows[i++];
                NodeParamPath leftParamPath = conditionRow.getLeftParamPath();
                getModel().setValue(IN_PARAM, VarParamConverter.generateNodeParamDisplay(flow, leftParamPath), row);
                getModel().setValue(IN_PARAM_PATH, leftParamPath.getFullPath(), row);

                // The operator is stored as the CompareTypeEnum id used by the comparetype field;
                // saveDataToFlow reverses this through createCompareTypeEnum and
                // fromCompareTypeEnum.
                getModel().setValue(KEY_COMPARETYPE, conditionRow.getOperator().toCompareTypeEnum().getId(), row);
                getModel().setValue(KEY_VALUETYPE, conditionRow.getValueType(), row);
                getModel().setValue(KEY_TEXTVALUE, conditionRow.getText(), row);
                // 引用参数
                if (conditionRow.getValueType() == Condition.ValueType.PARAM) {
                    // Only PARAM rows carry a right path, so rows of other value types keep their
                    // out-parameter cells empty.
                    NodeParamPath rightParamPath = conditionRow.getRightParamPath();
                    getModel().setValue(OUT_PARAM, VarParamConverter.generateNodeParamDisplay(flow, rightParamPath), row);
                    getModel().setValue(OUT_PARAM_PATH, rightParamPath.getFullPath(), row);
                }
            }
        }

        getModel().setValue(KEY_RELATION, condition.getRelation() != null ? condition.getRelation() : Condition.RelationType.AND);
    }

    @Override
    public void afterBindData(EventObject e) {
        // bindData(true) after the base binding sets which value cell of the current row is
        // editable without clearing any loaded values.
        super.afterBindData(e);
        // 初始化传出参数的控制
        bindData(true);
        // A transfer without a condition hides the base and condition panels and shows the tips
        // panel with a notice instead.
        Flow flow = getFlow();
        Transfer transfer = flow.findTransferById(getNodeId());
        Condition condition = transfer.getCondition();
        if (condition == null) {
            getView().setVisible(false, new String[]{"baseinfoadv", "conditonadv"});
            getView().setVisible(true, new String[]{"tipsap"});
            this.loadVersionMigrationTips();
        } else {
            getView().setVisible(true, new String[]{"baseinfoadv", "conditonadv"});
            getView().setVisible(false, new String[]{"tipsap"});
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A newly added row gets the same enable state; initialize is true so nothing is erased.
        super.afterAddRow(e);
        // 初始化传出参数的控制
        bindData(true);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // A non-empty name is written into the flow and saved at once, before the base handler
        // runs; null or empty names are ignored.
        if (e.getProperty().getName().equals("name")) {
            ChangeData data = e.getChangeSet()[0];
            if (null != data.getNewValue() && StringUtils.isNotEmpty(data.getNewValue().toString())) {
                this.saveTransferNameChanged(data);
            }
        }
        super.propertyChanged(e);
        // For the is-null and is-not-null comparisons the value fields are cleared on the row
        // entity itself, and updateView refreshes the grid so the cleared cells show.
        if (e.getProperty().getName().equals(KEY_COMPARETYPE)) {
            ChangeData changeData = e.getChangeSet()[0];
            String sNewValue = changeData.getNewValue() == null ? "" : changeData.getNewValue().toString();
            if (sNewValue.equals(CompareTypeEnum.ISNULL.getId())
                    || sNewValue.equals(CompareTypeEnum.ISNOTNULL.getId())) {
                // 将文本值设置为null
                changeData.getDataEntity().set(KEY_VALUETYPE, null);
                changeData.getDataEntity().set(KEY_TEXTVALUE, null);
                changeData.getDataEntity().set(OUT_PARAM, null);
                changeData.getDataEntity().set(OUT_PARAM_PATH, null);

                getView().updateView(KEY_ENTRYENTITY_CONDITION);
            }
        }
        // Changing the value type calls bindData(false), which also clears the value of the other
        // kind in that row.
        if (e.getProperty().getName().equals(KEY_VALUETYPE)) {
            this.bindData(false);
        }
    }

    private void saveTransferNameChanged(ChangeData data) {
        // Only applies when the changed entity is the transfer config form; the node id comes from
        // the form's nodeId custom parameter, and the whole flow is then saved through the
        // ModelService in the editing context.
        if (null != data.getDataEntity() && "gai_flow_config_transfer".equals(data.getDataEntity().getDataEntityType().getName()) && null != data.getNewValue()) {
            String transferNewName = data.getNewValue().toString();
            Integer nodeId = (Integer) this.getView().getFormShowParameter().getCustomParam("nodeId");
            if (null != nodeId) {
                Transfer transfer = getFlow().findTransferById(nodeId);
                if (null != transfer) {
                    Condition condition = transfer.getCondition();
                    condition.setName(transferNewName);
                    // 保存节点数据
                    FlowEditingContext.get().getService(ModelService.class).updateFlow(this.getFlow());
                }
            }
        }
    }

    /**
     * 绑定传出参数控制
     */
    private void bindData(boolean initialize) {
        // Works on the current row only. A null value type is handled like PARAM: the parameter
        // cell is enabled and the text cell disabled. For TEXT, the text cell is enabled and, when
        // not initializing, the out parameter and its path are set to empty strings.
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);
        Object valueType = getModel().getValue(KEY_VALUETYPE, rowIndex);
        if (valueType != null && !Condition.ValueType.PARAM.toString().equals(valueType)) {
            getView().setEnable(false, rowIndex, new String[]{OUT_PARAM});
            getView().setEnable(true, rowIndex, new String[]{KEY_TEXTVALUE});
            if (!initialize) {
                getModel().setValue(OUT_PARAM, "", rowIndex);
                getModel().setValue(OUT_PARAM_PATH, "", rowIndex);
            }
        } else {
            getView().setEnable(true, rowIndex, new String[]{OUT_PARAM});
            getView().setEnable(false, rowIndex, new String[]{KEY_TEXTVALUE});
            if (!initialize) {
                getModel().setValue(KEY_TEXTVALUE, "", rowIndex);
            }
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // Rows with an empty left path are skipped, so a grid of three rows where one has no
        // chosen parameter yields two condition rows.
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        List<Condition.Row> conditionRows = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            String inReferenceParam = row.getString(IN_PARAM_PATH);
            if (StringUtils.isNotEmpty(inReferenceParam)) {
                NodeParamPath inNodeParamPath = ParamPathHelper.parseFullPath(inReferenceParam);
                Condition.Row conditionRow = new Condition.Row();
                conditionRow.setLeftParamPath(inNodeParamPath);
                CompareTypeEnum compareTypeEnum = CompareTypeEnum.createCompareTypeEnum(row.getString(KEY_COMPARETYPE));
                conditionRow.setOperator(Condition.Operator.fromCompareTypeEnum(compareTypeEnum));
                // 如果条件为是否为空/不为空，可以不填写值
                if (!compareTypeEnum.equals(CompareTypeEnum.ISNULL) && !compareTypeEnum.equals(CompareTypeEnum.ISNOTNULL)) {
                    conditionRow.setValueType(Condition.ValueType.valueOf(row.getString(KEY_VALUETYPE)));
                    // TEXT and DECIMAL rows keep the typed text; PARAM rows keep the right path,
                    // and only when its path string is not blank.
                    if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.TEXT.toString())
                            || row.getString(KEY_VALUETYPE).equals(Condition.ValueType.DECIMAL.toString())) {
                        conditionRow.setText(row.getString(KEY_TEXTVALUE));
                    } else if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                        String outReferenceParam = row.getString(OUT_PARAM_PATH);
                        if (StringUtils.isNotBlank(outReferenceParam)) {
                            NodeParamPath outNodeParamPath = ParamPathHelper.parseFullPath(outReferenceParam);
                            conditionRow.setRightParamPath(outNodeParamPath);
                        }
                    }
                }
                conditionRows.add(conditionRow);
            }
        }
        Transfer transfer = flow.findTransferById(getNodeId());
        Condition condition = transfer.getCondition();
        // An empty list removes the condition from the transfer. Otherwise an existing condition
        // is reused and only its rows are replaced, so its other fields such as name and relation
        // keep their values.
        if (!conditionRows.isEmpty()) {
            if (condition == null) {
                condition = new Condition();
                transfer.setCondition(condition);
            }

            condition.setConditionRows(conditionRows);
        } else {
            transfer.setCondition(null);
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // Starts as PASS with an empty message and switches to ERROR with check()'s text when that
        // text is not empty.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");

        String sMessage = this.check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    // 条件校验
    private String check() {
        // Also refreshes the node name shown in the condition title as a side effect. Returns the
        // message for the first failing row, numbered from one: index 0 is reported as row 1.
        DynamicObjectCollection rowConditions = getModel().getEntryEntity(KEY_ENTRYENTITY_CONDITION);
        this.setConditionVisible(!rowConditions.isEmpty());
        for (int i = 0; i < rowConditions.size(); i++) {
            DynamicObject row = rowConditions.get(i);
            // 单行校验不完整
            if (StringUtils.isEmpty(row.getString(IN_PARAM)) || StringUtils.isEmpty(row.getString(KEY_COMPARETYPE))) {
                return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin", new Object[0]), i + 1);
            }

            // 比较符不是为空/不为空时，需要填写值
            if (!row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNULL.getId())
                    && !row.getString(KEY_COMPARETYPE).equals(CompareTypeEnum.ISNOTNULL.getId())) {
                if (StringUtils.isEmpty(row.getString(KEY_VALUETYPE))) {
                    return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin", new Object[0]), i + 1);
                }
                if (row.getString(KEY_VALUETYPE).equals(Condition.ValueType.PARAM.toString())) {
                    if (StringUtils.isEmpty(row.getString(OUT_PARAM))) {
                        return String.format(ResManager.loadKDString("第%s行的条件配置不完整", "GaiProcessTranferSetPlugin_1", "ai-gai-plugin", new Object[0]), i + 1);
                    }
                }
            }
            // A DECIMAL value must parse as a float: "3.5" passes, while "abc" returns the second
            // message naming the row.
            String valueType = row.getString(KEY_VALUETYPE);
            // 输入框，需要填写的值位数字时
            if (Condition.ValueType.DECIMAL.name().equals(valueType)) {
                String value = row.getString(KEY_TEXTVALUE);
                try {
                    Float.parseFloat(value);
                } catch (Exception ex) {
                    return String.format(ResManager.loadKDString("第%s行配置的值无法转换为数值", "GaiProcessTranferSetPlugin_2", "ai-gai-plugin", new Object[0]), i + 1);
                }
            }
        }
        return "";
    }

    /**
     * 变更条件标题展示的节点名称
     */
    private void setConditionVisible(boolean bVisible) {
        // With no rows the title gets an empty name; otherwise it gets the form's name value.
        String nodeName = bVisible ? getModel().getValue("name").toString() : "";
        sendNodeNameToCustomControl(nodeName);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // 传入参数
        if (evt.getSource() instanceof TextEdit) {
            if (((TextEdit) evt.getSource()).getKey().equals(IN_PARAM)) {
                showForm(IN_PARAM_PATH, IN_PARAM);
            }
            // 传出参数弹窗
            if (((TextEdit) evt.getSource()).getKey().equals(OUT_PARAM)) {
                showForm(OUT_PARAM_PATH, OUT_PARAM);
            }
        }
    }

    /**
     * Opens the tree form modally, passing the current row's stored path (an empty string when
     * none), the reference data config as JSON under the config class's simple name, and the node
     * id. The close callback's action id is paramKey, so closedCallBack knows which cell pair to
     * update.
     */
    private void showForm(String paramPathKey, String paramKey) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_flow_treeview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);
        Object referenceParamFullPath = getModel().getValue(paramPathKey, rowIndex);
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        // 控制树的展示节点（粒度为节点）
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), JSON.toJSONString(getReferenceDataConfig(KEY_ENTRYENTITY_CONDITION)));
        fsp.setCustomParam("nodeId", getNodeId());
        fsp.setCustomParam("needBlockReferenceData", false);
        fsp.setCloseCallBack(new CloseCallBack(this, paramKey));
        getView().showForm(fsp);
    }

    /**
     * 设置引用数据树
     */
    private RefrenceDataConfig getReferenceDataConfig(String entryKey) {
        // The tree offers user input and leaves out chat history.
        RefrenceDataConfig config = new RefrenceDataConfig();

        // 用户输入
        config.setAddUserInput(true);

        // 聊天历史
        config.setAddUserChatHistory(false);

        return config;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The action id set in showForm selects which display and path pair receives the returned
        // parameter.
        if (evt.getActionId().equals(IN_PARAM)) {
            updateParamPath(evt, IN_PARAM, IN_PARAM_PATH);
        }
        if (evt.getActionId().equals(OUT_PARAM)) {
            updateParamPath(evt, OUT_PARAM, OUT_PARAM_PATH);
        }
    }

    /**
     * Null return data means the form closed without a choice, and the row is left unchanged.
     * Otherwise display text and full path are written to the current grid row; a failure is
     * logged and the form stays as it was.
     */
    private void updateParamPath(ClosedCallBackEvent evt, String paramKey, String paramFullPathKey) {
        Flow flow = getFlow();
        ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
        if (paramDef != null) {
            try {
                int row = getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY_CONDITION);
                NodeParamPath nodeParamPath = paramDef.getReferencePath();
                getModel().setValue(paramKey, VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath), row);
                getModel().setValue(paramFullPathKey, nodeParamPath.getFullPath(), row);
            } catch (Exception e) {
                log.error("处理参数回调失败: " + e.getMessage(), e);
            }
        }
    }

    private void loadVersionMigrationTips() {
        // Builds the notice HTML from two localized strings; the second has two positional
        // placeholders that are filled with opening and closing strong tags to bold the text
        // between them.
        Html html = (Html) this.getControl("htmlap");
        String msg1 = ResManager.loadKDString("版本功能调整", "TransferFlowConfigPlugin_0", "ai-gai-plugin", new Object[0]);
        String msg2 = ResManager.loadKDString("V8.0.5版本已下架连线上设置条件的功能，请通过%1$s添加条件分支节点%2$s设置分支规则。", "TransferFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]);
        String content = "<div style=\"text-align: center; font-size: 16px; color: #333333; line-height: 1.6;\"> <strong>" + msg1 + "</strong> </div>" + "<div style=\"text-align: center; color: #333333; font-size: 14px; line-height: 1.6; word-wrap: break-word; overflow-wrap: break-word; margin-top: 20px;\">" + String.format(msg2, "<strong>", "</strong>") + "</div>";
        html.setConent(content);
    }
}
