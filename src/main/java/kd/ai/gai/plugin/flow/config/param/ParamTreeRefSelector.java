/*
 * Lets the user pick the source parameter that a row of the parameter tree grid refers to, and
 * applies the result. The flow starts with registerReferenceClickListener, which wires the
 * reference column's clicks. showReferenceTreeView then opens a modal tree form with a close
 * callback whose id is later matched in closedCallBack or closedCallBackForSessionVariable. Those
 * handlers write the chosen reference's display text and full path into the current row. They also
 * take the text back from a value editor, and closedCallBack can rebuild the row's subtree from
 * edited JSON through ParamTreeLoader. All work targets the entry grid's current row through the
 * view and model held by AbstractParamTreeSupport.
 */
package kd.ai.gai.plugin.flow.config.param;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Objects;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionConverterUtil;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * @desc 参数树引用来源选择器
 */
public class ParamTreeRefSelector extends AbstractParamTreeSupport {

    private static final Log log = LogFactory.getLog(ParamTreeRefSelector.class);
    /**
     * Form id of the modal tree dialog that lists selectable source parameters.
     */
    public static final String KEY_ENTITY_TREEVIEW = "gai_flow_treeview";
    /**
     * Page-cache key set to "1" each time a different reference is stored; no method in this class
     * reads it.
     */
    private static final String CACHE_SELECT_REF_PARAM = "selectRefrenceParam";
    /**
     * Action-id prefix for value-editor callbacks, in the form "paramValueEdit.<entryKey>"; the
     * segment after the first dot must equal the grid's entry key.
     */
    private static final String CALLBACK_PARAM_VALUE_EDIT = "paramValueEdit";

    public static ParamTreeRefSelector create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeRefSelector(config, view, model);
    }

    private ParamTreeRefSelector(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    public void registerReferenceClickListener(AbstractFormPlugin plugin) {
        // 注册参数引用点击事件
        if (!isControlInvisible(config.getReferenceParam())) {
            // The listener is registered only while the reference column is visible, so a hidden
            // column produces no clicks to handle.
            plugin.addClickListeners(config.getReferenceParam());
        }
    }

    public boolean showReferenceTreeView(IFormPlugin formPlugin, String controlKey, String referenceParamFullPathKey,
                                         RefrenceDataConfig referenceDataConfig, int nodeId) {
        // Returns false for any other control so the caller knows the click was not handled here.
        if (!this.config.getReferenceParam().equals(controlKey)) {
            return false;
        }

        // An empty callback id makes the close callback use the reference column key, which is the
        // id closedCallBack matches.
        return showReferenceTreeView(formPlugin, referenceParamFullPathKey, referenceDataConfig, nodeId, "");
    }

    public boolean showReferenceTreeView(IFormPlugin formPlugin, String referenceParamFullPathKey,
                                         RefrenceDataConfig referenceDataConfig, int nodeId, String callbackId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(KEY_ENTITY_TREEVIEW);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);

        int rowIndex = model.getEntryCurrentRowIndex(config.getEntryEntityKey());
        // The full path comes from the grid's current row. A blank key sends an empty string, and
        // a null cell value is also sent as "".
        Object referenceParamFullPath = StringUtils.isBlank(referenceParamFullPathKey) ? "" : model.getValue(referenceParamFullPathKey, rowIndex);
        fsp.setCustomParam("referenceParamFullPath", referenceParamFullPath != null ? referenceParamFullPath.toString() : "");
        // The reference data config is passed as JSON under its simple class name, beside the node
        // id.
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), referenceDataConfig.toJSONString());
        fsp.setCustomParam("nodeId", nodeId);
        // The callback id is the reference column key unless a non-blank callbackId is given.
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, StringUtils.isBlank(callbackId) ? config.getReferenceParam() : callbackId));
        fsp.setCaption(ResManager.loadKDString("选择来源参数", "ParamTreeRefSelector_15173722", "ai-gai-plugin"));
        view.showForm(fsp);
        // Always returns true once the dialog has been requested.
        return true;
    }

    /**
     * 处理参数回调
     *
     * @param flow            配置模型
     * @param action          子节点模型
     * @param evt             回调事件
     * @param updateParamType 是否更新参数类型
     */
    public void closedCallBack(Flow flow, Action action, ClosedCallBackEvent evt, boolean updateParamType) {
        String actionId = evt.getActionId();
        if (StringUtils.isBlank(actionId)) {
            return;
        }

        if (this.config.getReferenceParam().equals(actionId)) {
            // The dialog's return data is cast to a ParamDefinition; null return data changes
            // nothing.
            ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
            if (paramDef != null) {
                try {
                    int row = model.getEntryCurrentRowIndex(config.getEntryEntityKey());

                    // 生成引用值
                    NodeParamPath nodeParamPath = paramDef.getReferencePath();
                    String newParamValue = generateNodeParamDisplay(flow, nodeParamPath);
                    String referenceParam = this.config.getReferenceParam();
                    // 值相等
                    if (StringUtils.equals(newParamValue, Objects.toString(model.getValue(referenceParam, row), ""))) {
                        // Picking a reference whose display text matches the current cell returns
                        // early, so the cache flag, full path and type all stay as they were.
                        return;
                    }
                    // Set only after the equality check, so the flag marks a real change of
                    // reference.
                    view.getPageCache().put(CACHE_SELECT_REF_PARAM, "1");

                    // 引用值
                    setValueIfVisible(referenceParam, newParamValue, row);
                    // 引用全路径
                    model.setValue(this.config.getReferenceParamFullPath(), nodeParamPath.getFullPath(), row);

                    // 引用的是当前节点所在块内的参数，需要将引用的参数定义转为数组
                    int referenceBlockNodeId = flow.getBlockNodeIdByActionId(nodeParamPath.getNodeIdAtInt());
                    // When the referenced action's block node id equals this action's id, the
                    // definition is passed through wrapperArrayParamDefinition before the type is
                    // derived, so the type column reflects the wrapped definition.
                    if (referenceBlockNodeId == action.getId()) {
                        paramDef = FlowConfigParamHelper.wrapperArrayParamDefinition(paramDef);
                    }
                    // 引用参数类型
                    if (updateParamType) {
                        // The type column is rewritten only when updateParamType is true.
                        String paramType = VarParamConverter.convertDisplayedParamType(paramDef);
                        setValueIfVisible(this.config.getTypeKey(), paramType, row);
                    }
                } catch (Exception e) {
                    // Exceptions are logged and swallowed; values written before the failure stay
                    // in the row.
                    log.error("处理参数回调失败: " + e.getMessage(), e);
                }
            }
        } else if (actionId.startsWith(CALLBACK_PARAM_VALUE_EDIT)) {
            if (evt.getReturnData() != null) {
                String[] split = actionId.split("\\.");
                // For example, "paramValueEdit.entry" splits into two parts, and the second is
                // compared with the entry key; an id with no dot is ignored.
                if (split.length < 2) {
                    return;
                }
                String entryKey = split[1];
                if (!StringUtils.equals(entryKey, this.config.getEntryEntityKey())) {
                    return;
                }
                int rowIndex = model.getEntryCurrentRowIndex(entryKey);
                String returnData = (String) evt.getReturnData();
                // 编辑之后的值放到参数链接上面
                model.setValue(this.config.getReferenceParam(), returnData, rowIndex);
                // 如果是空，则不更新
                if (StringUtils.isBlank(returnData)) {
                    // The edited text is written even when blank, which clears the column, but
                    // only non-blank text can lead to a tree rebuild.
                    return;
                }
                // 编辑器作用在object类型的参数上，需要根据编辑之后的值去展开对应的列表
                String paramType = String.valueOf(model.getValue(this.config.getTypeKey(), rowIndex));
                // 判断是否是json编辑器
                boolean isJsonEdit = paramType.contains(ParamType.OBJECT.getDesc());
                // Only rows whose displayed type contains the OBJECT description are rebuilt from
                // the text.
                if (!isJsonEdit) {
                    return;
                }
                // 更新参数树 json类型数组和json对象
                String paramName = (String) model.getValue(this.config.getNameKey(), rowIndex);
                ParamDefinition rootParam;
                Object json = JSON.parse(returnData);
                // A JSON array or object becomes a definition named after the row's name column;
                // scalar JSON such as 5 leaves the tree unchanged.
                if (json instanceof JSONArray) {
                    rootParam = ParamDefinitionConverterUtil.fromJsonArray((JSONArray) json, paramName);
                } else if (json instanceof JSONObject) {
                    rootParam = ParamDefinitionConverterUtil.fromJsonObject((JSONObject) json, paramName);
                } else {
                    return;
                }
                // The row's description is kept, and the raw edited text becomes the definition's
                // constant value.
                rootParam.setDescription(Objects.toString(model.getValue(this.config.getDescKey(), rowIndex), ""));
                // Reloading with clearExistData false deletes the current row's descendants,
                // rewrites that row from rootParam and rebuilds its children from the parsed JSON.
                // The whole view is then refreshed.
                rootParam.setConstantValue(returnData);
                // 更新参数树
                ParamTreeLoader.create(this.config, this.view, this.model)
                        .loadTreeData(flow, Collections.singletonList(rootParam), false, false);
                // 更新参数视图
                this.view.updateView();
            }
        }
    }

    /**
     * 处理参数回调(工作会话变量)
     *
     * @param flow   配置模型
     * @param action 子节点模型
     * @param evt    回调事件
     */
    public void closedCallBackForSessionVariable(Flow flow, Action action, ClosedCallBackEvent evt) {
        // Same reference handling as closedCallBack, without the block-array wrapping or the type
        // update.
        String actionId = evt.getActionId();
        if (StringUtils.isBlank(actionId)) {
            return;
        }

        if (this.config.getReferenceParam().equals(actionId)) {
            ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
            if (paramDef != null) {
                try {
                    int row = model.getEntryCurrentRowIndex(config.getEntryEntityKey());

                    // 生成引用值
                    NodeParamPath nodeParamPath = paramDef.getReferencePath();
                    String newParamValue = generateNodeParamDisplay(flow, nodeParamPath);
                    String referenceParam = this.config.getReferenceParam();
                    // 值相等
                    if (StringUtils.equals(newParamValue, Objects.toString(model.getValue(referenceParam, row), ""))) {
                        return;
                    }
                    view.getPageCache().put(CACHE_SELECT_REF_PARAM, "1");

                    // 引用值
                    setValueIfVisible(referenceParam, newParamValue, row);
                    // 引用全路径
                    model.setValue(this.config.getReferenceParamFullPath(), nodeParamPath.getFullPath(), row);
                } catch (Exception e) {
                    // Failures are logged only; any partial writes remain in the row.
                    log.error("处理参数回调失败: " + e.getMessage(), e);
                }
            }
        } else if (actionId.startsWith(CALLBACK_PARAM_VALUE_EDIT)) {
            if (evt.getReturnData() != null) {
                String[] split = actionId.split("\\.");
                if (split.length < 2) {
                    return;
                }
                String entryKey = split[1];
                if (!StringUtils.equals(entryKey, this.config.getEntryEntityKey())) {
                    return;
                }
                int rowIndex = model.getEntryCurrentRowIndex(entryKey);
                // The editor branch only stores the text in the reference column; no JSON parsing
                // or tree rebuild follows, even for object-typed rows.
                String returnData = (String) evt.getReturnData();
                // 编辑之后的值放到参数链接上面
                model.setValue(this.config.getReferenceParam(), returnData, rowIndex);
            }
        }
    }
}
