/*
 * Edits a label filter condition for a knowledge repository through an embedded "condition_filter"
 * custom control. On creation it finds the label configuration of the repository given by the
 * repoId parameter. After binding, it sends the control an init message holding the existing
 * condition and that repository's labels. The control answers through customEvent: "save_filter"
 * returns the condition to the parent, and "select_reference_param" opens a modal tree view for
 * picking a flow parameter. The row id is kept in the page cache so closedCallBack can backfill
 * that row. The OK button only asks the control to save; the actual return happens when
 * save_filter comes back.
 */
package kd.ai.gai.plugin.flow.config;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.utils.ParamDefinitionUtils;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识库标签筛选条件配置
 */
public class UniversalRepoLabelFilterPlugin extends AbstractFormPlugin {

    private static final String ENTITY_LABEL_CONFIG = "aikm_labelconfig";

    private static final String ENTITY_LABEL_DEFINE = "aikm_labeldefine";

    /**
     * Form id of the modal tree view opened by showReferenceSelectView to pick a reference
     * parameter.
     */
    public static final String ENTITY_REFERENCE_TREEVIEW = "gai_flow_treeview";

    /**
     * Model field holding the label configuration; getLabelInfos reads it back as a DynamicObject
     * with its entries.
     */
    private static final String KEY_LABEL_CONFIG = "labelconfig";

    private static final String KEY_FILTER_CONTROL = "filter_control";

    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //知识仓库ID
        String repoId = fsp.getCustomParam("repoId").toString();
        // Only the id is queried. When the repository has no label configuration, the field is set
        // to null and the label list stays empty.
        DynamicObject labelConfig = QueryServiceHelper.queryOne(ENTITY_LABEL_CONFIG, "id", new QFilter[]{new QFilter("knl.id", "=", repoId)});
        this.getModel().setValue(KEY_LABEL_CONFIG, labelConfig == null ? null : labelConfig.get("id"));
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sent after binding so that the labelconfig field set in afterCreateNewData can be read
        // by getLabelInfos.
        this.initFilterControl();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button button = (Button) source;
            String key = button.getKey();
            if (BTN_OK.equals(key)) {
                // The form is not closed here; the control replies with a save_filter event
                // carrying the condition.
                this.sendSaveFilterEvent();
            }
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        String key = e.getKey();
        String eventName = e.getEventName();
        String eventArgs = e.getEventArgs();
        if (KEY_FILTER_CONTROL.equals(key)) {
            if ("save_filter".equals(eventName)) {
                JSONObject eventJson = JSONObject.parseObject(eventArgs);
                // The condition string from the control is passed to the parent unchanged.
                String filterCondition = eventJson.getString("filter_condition");
                this.getView().returnDataToParent(filterCondition);
                this.getView().close();
            } else if ("select_reference_param".equals(eventName)) {
                JSONObject eventJson = JSONObject.parseObject(eventArgs);
                String labelType = eventJson.getString("label_type");
                String rowId = eventJson.getString("row_id");
                // The row id is cached because the tree view's answer arrives in a separate
                // callback, closedCallBack, which needs it to target the right row.
                this.getPageCache().put("row_id", rowId);
                this.showReferenceSelectView(labelType);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        String actionId = evt.getActionId();
        if ("select_reference_param".equals(actionId)) {
            String rowId = this.getPageCache().get("row_id");
            Object returnData = evt.getReturnData();
            // A cancelled dialog, which gives no return data, or a missing row id sends nothing.
            // In that case the cached row id is not removed, but the next select request
            // overwrites it.
            if (StringUtils.isBlank(rowId) || returnData == null)
                return;
            this.sendRefParamSelectEvent(rowId, (ParamDefinition) evt.getReturnData());
            this.getPageCache().remove("row_id");
        }
    }

    private void initFilterControl() {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        //筛选条件
        String filterCondition = fsp.getCustomParams().getOrDefault("filterCondition", "").toString();

        JSONObject initEvent = new JSONObject();
        initEvent.put("type", "init");
        JSONObject data = new JSONObject();
        data.put("component", "condition_filter");
        data.put("timestamp", new Date().getTime());
        JSONObject params = new JSONObject();
        params.put("filter_condition", filterCondition);
        params.put("labels", this.getLabelInfos());
        data.put("params", params);
        initEvent.put("data", data);

        CustomControl filterControl = this.getControl(KEY_FILTER_CONTROL);
        // Unlike the JSON editor plugin, there is no null check on the control here.
        filterControl.setData(initEvent);
    }

    private void sendRefParamSelectEvent(String rowId, ParamDefinition selectParam) {
        NodeParamPath referencePath = selectParam.getReferencePath();
        String fullPath = referencePath.getFullPath();
        // The editing context is built from the view two levels up, whose ModelService supplies
        // the flow used to produce the display text.
        FlowEditingContext.initContext(this.getView().getParentView().getParentView(), this.getView());
        Flow flow = FlowEditingContext.get().getService(ModelService.class).getFlow();
        // The display text is what the user sees; the full path from NodeParamPath is what gets
        // stored in the condition row.
        String displayParam = VarParamConverter.generateNodeParamDisplay(flow, referencePath);
        JSONObject eventJson = new JSONObject();
        eventJson.put("type", "backfill");
        JSONObject data = new JSONObject();
        data.put("component", "condition_filter");
        JSONObject params = new JSONObject();
        params.put("reference_display", displayParam);
        params.put("reference_path", fullPath);
        params.put("row_id", rowId);
        data.put("params", params);
        data.put("timestamp", new Date().getTime());
        eventJson.put("data", data);
        CustomControl filterControl = this.getControl(KEY_FILTER_CONTROL);
        filterControl.setData(eventJson);
    }

    private void sendSaveFilterEvent() {
        JSONObject eventJson = new JSONObject();
        eventJson.put("type", "save");
        JSONObject data = new JSONObject();
        data.put("component", "condition_filter");
        data.put("timeStamp", new Date().getTime());
        eventJson.put("data", data);
        CustomControl filterControl = this.getControl(KEY_FILTER_CONTROL);
        filterControl.setData(eventJson);
    }

    /**
     * 获取知识库标签配置
     */
    private JSONArray getLabelInfos() {
        Object labelConfig = this.getModel().getValue(KEY_LABEL_CONFIG);
        if (labelConfig == null)
            return new JSONArray();
        // Each entry of "entryentity" points to a label through label.id. Collecting the ids into
        // a set drops duplicate references.
        DynamicObjectCollection configLables = ((DynamicObject) labelConfig).getDynamicObjectCollection("entryentity");
        if (configLables == null || configLables.isEmpty()) {
            return new JSONArray();
        }
        Set<Long> labelIds = configLables.stream().map(configLabel -> configLabel.getLong("label.id")).collect(Collectors.toSet());

        // All label definitions are fetched in one query with an "in" filter on the collected ids.
        DynamicObjectCollection labels = QueryServiceHelper.query(ENTITY_LABEL_DEFINE, "number,name,type,system", new QFilter[]{new QFilter("id", "in", labelIds)});
        JSONArray array = new JSONArray();
        for (DynamicObject label : labels) {
            JSONObject obj = new JSONObject();
            String labelNumber = label.getString("number");
            // Non-system labels get the "lbl_" prefix: a user label numbered "color" is sent as
            // "lbl_color", while a system label keeps "color".
            labelNumber = label.getBoolean("system") ? labelNumber : ("lbl_" + labelNumber);
            obj.put("label_key", labelNumber);
            obj.put("label_name", label.getString("name"));
            obj.put("label_type", label.getString("type"));
            array.add(obj);
        }

        return array;
    }

    private void showReferenceSelectView(String labelType) {
        // A missing nodeId defaults to 0; the stored value is cast to int.
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParams().getOrDefault("nodeId", 0);
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(ENTITY_REFERENCE_TREEVIEW);
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        fsp.setOpenStyle(openStyle);
        RefrenceDataConfig refrenceDataConfig = new RefrenceDataConfig();
        // The tree view is limited to the single parameter type that ParamDefinitionUtils maps
        // from the row's label type.
        refrenceDataConfig.setOnlyParamTypeList(Collections.singletonList(ParamDefinitionUtils.getParamTypeByLabelType(labelType)));
        refrenceDataConfig.setOnlySelectTopNode(false);
        // The configuration travels as a JSON string under the class's simple name.
        fsp.setCustomParam(RefrenceDataConfig.class.getSimpleName(), refrenceDataConfig.toJSONString());
        fsp.setCustomParam("nodeId", nodeId);
        fsp.setCustomParam("processPageId", this.getView().getFormShowParameter().getCustomParams().getOrDefault("processPageId", ""));
        // The action id must match the one checked in closedCallBack, or the selection is ignored.
        fsp.setCloseCallBack(new CloseCallBack(this, "select_reference_param"));
        fsp.setCaption(ResManager.loadKDString("选择来源参数", "ParamTreeRefSelector_15173722", "ai-gai-plugin"));
        this.getView().showForm(fsp);

    }


}
