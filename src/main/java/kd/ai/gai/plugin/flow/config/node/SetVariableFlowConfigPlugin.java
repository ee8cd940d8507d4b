/*
 * Edits a set-variable flow node as the rows of the "setvar" grid, where each row pairs a source
 * parameter with a target parameter and stores each side as display text plus a full path string.
 * initData fills the grid from the node's mappings in the flow. A click on either text field opens
 * a modal parameter tree, and its close callback writes the chosen display text and path into the
 * current row. Clearing a display text also clears its path. saveDataToFlow rebuilds the node's
 * mapping list from rows that have both paths, and check names the first row that is missing one.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetVarMapper;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

import org.apache.commons.collections4.CollectionUtils;

public class SetVariableFlowConfigPlugin extends AbstractFlowConfigPlugin<SetVariableAction> {

    /**
     * Entry (grid) key of the mapping rows; every row read and write below goes through it.
     */
    private static final String KEY_SET_VAR = "setvar";

    /**
     * Display text of the source side; it is also the clicked control key and the close-callback
     * action id that route the picker flow.
     */
    private static final String IN_PARAM = "in_param";

    /**
     * Full path string of the source side; this, not the display text, is what saveSetParamMap
     * parses back into a NodeParamPath.
     */
    private static final String IN_PARAM_PATH = "in_param_path";

    private static final String OUT_PARAM = "out_param";

    private static final String OUT_PARAM_PATH = "out_param_path";

    /**
     * 注册方法
     *
     * @param e 参数
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without these registrations click() never fires for the two text fields, so no picker
        // could be opened.
        addClickListeners(new String[] {IN_PARAM});
        addClickListeners(new String[] {OUT_PARAM});
    }

    /**
     * 初始化数据
     *
     */
    @Override
    public void initData() {
        super.initData();
        final Flow flow = getFlow();
        // The opener must pass nodeId as an Integer custom parameter; a missing value fails on
        // unboxing before any row is loaded.
        int nodeId = (int) getView().getFormShowParameter().getCustomParam("nodeId");
        SetVariableAction setVariableAction = (SetVariableAction) flow.findActionById(nodeId);
        if (setVariableAction != null) {
            loadSetVariableActionByModel(flow, setVariableAction);
        }
    }

    private void loadSetVariableActionByModel(final Flow flow, SetVariableAction setVariableAction) {
        if (setVariableAction == null) {
            return;
        }
        List<SetVarMapper> varMapperList = setVariableAction.getSetParamMap();
        if (CollectionUtils.isNotEmpty(varMapperList)) {
            // Existing rows are deleted and exactly one row per mapper is created, so grid row i
            // always matches list index i; an empty or null list leaves the grid untouched.
            getModel().deleteEntryData(KEY_SET_VAR);
            getModel().batchCreateNewEntryRow(KEY_SET_VAR, varMapperList.size());
            for (int i = 0; i < varMapperList.size(); i++) {
                SetVarMapper setVarMapper = varMapperList.get(i);
                NodeParamPath inParamPath = setVarMapper.getInParamPath();
                NodeParamPath outParamPath = setVarMapper.getOutParamPath();
                // A mapper missing either path still keeps its created row, but that row stays
                // blank, so check reports it and a save drops it.
                if (inParamPath == null || outParamPath == null) {
                    continue;
                }
                getModel().setValue(IN_PARAM,
                    VarParamConverter.generateNodeParamDisplay(flow, inParamPath),
                    i);
                getModel().setValue(IN_PARAM_PATH, inParamPath.getFullPath(), i);
                getModel().setValue(OUT_PARAM,
                    VarParamConverter.generateNodeParamDisplay(flow, outParamPath),
                    i);
                getModel().setValue(OUT_PARAM_PATH, outParamPath.getFullPath(), i);
            }
        }
    }

    /**
     * 监听输入改变
     *
     * @param e 参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any edit marks the form dirty, including the path resets made just below.
        getModel().setDataChanged(true);
        String propName = e.getProperty().getName();

        // 参数被清空时，同步清空对应的参数路径
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // For example, erasing row 2's source text sets row 2's source path to "", so save cannot
        // keep a stale path behind an empty display.
        if (IN_PARAM.equals(propName)
            && StringUtils.isBlank(changeData.getNewValue())) {
            getModel().setValue(IN_PARAM_PATH, "", rowIndex);
        } else if (OUT_PARAM.equals(propName)
            && StringUtils.isBlank(changeData.getNewValue())) {
            getModel().setValue(OUT_PARAM_PATH, "", rowIndex);
        }
    }

    /**
     * 保存数据到流程模型中
     *
     * @param flow 流程
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveSetParamMap(flow, getNodeId());
    }

    /**
     * Looks up the node by id and returns without change if it is absent; otherwise the node's
     * mapping list is always replaced.
     */
    private void saveSetParamMap(final Flow flow, final int nodeId) {
        DynamicObjectCollection rows = getModel().getEntryEntity(KEY_SET_VAR);
        SetVariableAction setVariableAction = (SetVariableAction) flow.findActionById(nodeId);
        if (setVariableAction == null) {
            return;
        }
        // Resetting first means an empty grid saves an empty list rather than keeping the old
        // mappings.
        setVariableAction.setSetParamMap(new ArrayList<>(0));
        if (!rows.isEmpty()) {
            List<SetVarMapper> setParamList = new ArrayList<>();
            for (DynamicObject row : rows) {
                String inReferenceParam = row.getString(IN_PARAM_PATH);
                String outReferenceParam = row.getString(OUT_PARAM_PATH);
                // Rows with a blank path on either side are skipped silently here; check is what
                // reports them to the user.
                if (StringUtils.isNotBlank(inReferenceParam)
                    && StringUtils.isNotBlank(outReferenceParam)) {
                    SetVarMapper setVarMapper = new SetVarMapper();
                    NodeParamPath inNodeParamPath = ParamPathHelper.parseFullPath(inReferenceParam);
                    setVarMapper.setInParamPath(inNodeParamPath);
                    NodeParamPath outNodeParamPath = ParamPathHelper.parseFullPath(outReferenceParam);
                    setVarMapper.setOutParamPath(outNodeParamPath);
                    setParamList.add(setVarMapper);
                }
            }
            setVariableAction.setSetParamMap(setParamList);
        }
    }

    @Override
    protected Optional<String> check() {
        // Rows are checked top to bottom and the first failing row ends the check.
        DynamicObjectCollection vars = getModel().getEntryEntity(KEY_SET_VAR);
        if (vars != null) {
            // One-based row counter for the messages, so the third grid row is reported as row 3.
            int i = 1;
            for (DynamicObject var : vars) {
                String loopVar = var.getString(IN_PARAM_PATH);
                String source = var.getString(OUT_PARAM_PATH);
                // The source path is checked before the target path, so a row missing both reports
                // only the source.
                if (StringUtils.isBlank(loopVar)) {
                    return Optional.of(
                        String.format(ResManager.loadKDString("请按要求填写第%s行“循环变量”",
                            "GaiProcessLoopPlugin_1", "ai-gai-plugin", new Object[0]), i));
                }
                if (StringUtils.isBlank(source)) {
                    return Optional.of(
                        String.format(ResManager.loadKDString("请按要求填写第%s行“来源”",
                            "GaiProcessLoopPlugin_2", "ai-gai-plugin", new Object[0]), i));
                }
                i++;
            }
        }
        return Optional.empty();
    }

    /**
     * 获取参数树配置
     * 
     * @return ReferenceDataConfig
     */
    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        // 使用父类的方法获取基础配置
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entryEntityKey);

        // 设置是否仅选择顶级节点
        referenceDataConfig.setOnlySelectTopNode(true);

        // click() builds both picker configs through this override, so both the source and the
        // target picker allow only top-level nodes.
        return referenceDataConfig;
    }

    /**
     * 单击事件发生后 自动响应
     *
     * @param evt 参数
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        SetVariableAction action = getAction(getFlow());
        if (evt.getSource() instanceof TextEdit) {
            if ((((TextEdit) evt.getSource()).getKey()).equals(IN_PARAM)) {
                // The source picker is narrowed to the variables of this node's enclosing block:
                // the block flag is set and the node id list holds only the block node's id.
                RefrenceDataConfig refrenceDataConfig = getReferenceDataConfig(
                    PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                refrenceDataConfig.setOnlyNeedBlockNodeVar(true);
                refrenceDataConfig.setNodeId(action.getId());
                refrenceDataConfig.setBlockNodeId(action.getBlockNodeId());
                Set<Integer> onlyNodeIdList = new HashSet<>();
                onlyNodeIdList.add(action.getBlockNodeId());
                refrenceDataConfig.setOnlyNodeIdList(onlyNodeIdList);
                showForm(IN_PARAM_PATH, IN_PARAM, refrenceDataConfig);
            }
            // The target picker gets the plain config, with no block restriction.
            if ((((TextEdit) evt.getSource()).getKey()).equals(OUT_PARAM)) {
                showForm(OUT_PARAM_PATH, OUT_PARAM,
                    getReferenceDataConfig(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey()));
            }
        }
    }

    private void showForm(final String paramPathKey, final String paramKey,
                          RefrenceDataConfig refrenceDataConfig) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("gai_flow_treeview");
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        // The current row is read here and read again in updateParamPath when the dialog closes,
        // so both rely on the current row not moving while the modal is open.
        int rowIndex = getModel().getEntryCurrentRowIndex(KEY_SET_VAR);
        Object referenceParamFullPath = getModel().getValue(paramPathKey, rowIndex);
        // The row's existing full path, or "" when it is unset, is handed to the tree form.
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        // The config travels as JSON under its class's simple name.
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(),
            JSON.toJSONString(refrenceDataConfig));
        fsp.setCustomParam("nodeId", getNodeId());
        fsp.setCustomParam("needBlockReferenceData", false);
        // paramKey becomes the callback action id that closedCallBack uses to choose which pair of
        // fields to update.
        fsp.setCloseCallBack(new CloseCallBack(this, paramKey));
        getView().showForm(fsp);
    }

    /**
     * 对话框回调
     *
     * @param evt 参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Each picker's result is written only to its own display and path fields, selected by the
        // action id set in showForm.
        if (evt.getActionId().equals(IN_PARAM)) {
            updateParamPath(evt, IN_PARAM, IN_PARAM_PATH);
        }
        if (evt.getActionId().equals(OUT_PARAM)) {
            updateParamPath(evt, OUT_PARAM, OUT_PARAM_PATH);
        }
    }

    /**
     * A null return (dialog closed without a choice) leaves the row unchanged.
     */
    private void updateParamPath(ClosedCallBackEvent evt, String paramKey, String paramFullPathKey) {
        Flow flow = getFlow();
        ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
        if (paramDef != null) {
            try {
                // The returned definition's reference path supplies both the display text and the
                // stored full path for the same row.
                int row = getModel().getEntryCurrentRowIndex(KEY_SET_VAR);
                NodeParamPath nodeParamPath = paramDef.getReferencePath();
                getModel().setValue(paramKey,
                    VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath),
                    row);
                getModel().setValue(paramFullPathKey, nodeParamPath.getFullPath(), row);
            } catch (Exception e) {
                // Failures are logged and swallowed, so the display text may already be set while
                // its path is not.
                log.error("处理参数回调失败: " + e.getMessage(), e);
            }
        }
    }
}
