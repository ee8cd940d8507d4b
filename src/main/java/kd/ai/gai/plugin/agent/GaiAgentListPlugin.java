/*
 * Runs the agent list page. It can narrow the rows to ids passed in by the caller, and it keeps
 * the static mapLlm map from model code to display caption, refreshed from the model service on
 * most page events. The custom data provider reads that map to fill an llmname value on every
 * fetched row. Clickable labels disable, delete or enable the focused row, and toolbar operations
 * are checked in beforeDoOperation and followed up in afterDoOperation. Report-generation agents
 * are linked to a second record: copy and the number link open that record's form, enable is
 * refused until a frame exists, and enable, disable and delete are repeated on the linked record.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.ai.gai.core.cache.SessionCache;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体列表
 */
public class GaiAgentListPlugin extends AbstractListPlugin implements ActiveViewListener, BeforeBindDataListener {

    /**
     * Operation key of the Donothing operation that afterDoOperation handles by opening the agent
     * type selection dialog as a modal.
     */
    public static final String KEY_NEW_SELECT = "newselect";

    /**
     * 模型：key：模型编码 --》value：模型名称
     **/
    public static Map<String, String> mapLlm = new HashMap<>(16);

    private static final Log logger = LogFactory.getLog(GaiAgentListPlugin.class);
    //大纲解析配置
    private static final String KEY_OUTLINE_PARSE_PROCESS = "outlineparseprocess";
    /**
     * Field names on the report-generation record for its three process references, read during
     * the delete cascade in confirmCallBack.
     */
    private static final String KEY_HIGH_LIGHT_PROCESS = "highlightprocess";
    //报告生成配置
    private static final String KEY_REPORT_GEN_PROCESS = "reportgenprocess";

    /**
     * Adds this plugin as click listener on the card panel and the three action labels, so their
     * clicks reach click(). The keys here must match the keys tested there. The bill list also
     * gets the active-view and before-bind listeners, whose handlers below are empty.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Container billlist = (Container) this.getView().getControl("cardflexpanelap2");
        billlist.addClickListener(this);


        //禁用图标和文字
        Label disable = this.getView().getControl("lbl_dd_disable");
        disable.addClickListener(this);

        //删除图标和文字
        Label delete = this.getView().getControl("lbl_dd_delete");
        delete.addClickListener(this);
        delete.addItemClickListener(this);

        //启用图标和文字
        Label enable = this.getControl("labelap21");
        enable.addClickListener(this);

        BillList list = this.getControl("billlistap");
        list.addActiveViewListener(this);
        list.addBeforeBindDataListener(this);
    }

    /**
     * 如果传入了ids参数，则只显示这些智能体
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // The "ids" custom parameter is cast to a fastjson JSONArray and turned into a Long array
        // for an "id in" filter, so a page opened with ids [1, 2] lists only agents 1 and 2.
        // Without the parameter no extra filter is added and every agent matching the default
        // filters shows.
        FormShowParameter fsp = this.getView().getFormShowParameter();
        Object ids = fsp.getCustomParam("ids");
        if (ids != null) {
            QFilter qFilter = new QFilter("id", "in", ((JSONArray) ids).toArray(new Long[0]));
            e.getCustomQFilters().add(qFilter);
        }
        super.setFilter(e);
    }

    /**
     * Reloads mapLlm before a bill form opens from the list, so captions reflect the current model
     * configuration.
     */
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);

        List<ComboItem> comboItems = createLlmComboItem();
        for (ComboItem item : comboItems) {
            mapLlm.put(item.getValue(), item.getCaption().toString());
        }
    }

    /**
     * Builds one combo item per usable model from AiccService.getLlmList(). Entries whose "limit"
     * is true are skipped, and "limit" must be a non-null Boolean for the unboxing cast. Only
     * entries whose "active" is Boolean.TRUE are kept, with the "number" as the value and the
     * localized "%1$s（实例已配置）" caption around the "name". Example: {number "m1", name "X", limit
     * false, active true} gives value "m1" and caption "X（实例已配置）". With limit true or active false
     * or missing, nothing is added.
     */
    public static List<ComboItem> createLlmComboItem() {
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        for (Map<String, Object> service : serviceList) {
            boolean isLimit = (boolean) service.get("limit");
            if (isLimit) {
                continue;
            }
            // The item is created before the active check but is added to the list only inside the
            // branch.
            ComboItem comboItem = new ComboItem();
            //只保留已配置实例的模型
            if (Boolean.TRUE.equals(service.get("active"))) {
                comboItem.setCaption(new LocaleString(String.format(ResManager
                        .loadKDString("%1$s（实例已配置）", "GaiAgentFormPlugin_36", "ai-gai-plugin", new Object[0]), service.get("name"))));
                comboItem.setValue((String) service.get("number"));
                list.add(comboItem);
            }
        }
        return list;
    }

    /**
     * 在打开列表前，更新大模型支持的类型.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // Each item is put into the shared static map keyed by model code. Existing keys are
        // overwritten, and nothing is removed from the map here.
        List<ComboItem> comboItems = createLlmComboItem();
        for (ComboItem item : comboItems) {
            mapLlm.put(item.getValue(), item.getCaption().toString());
        }
        //检查智能体的预置头像
        DynamicObject[] agentDoArr = BusinessDataServiceHelper.load(GaiFormIdEnum.GAI_AGENT.getId(), "id,picture"
                , new QFilter("picture", "like", "/kingdee/%").toArray());
        // Agents whose picture path matches the preset-path like pattern are each handed to
        // AgentService.checkPictureIfPreset. The null and length check skips the loop when no
        // agent matches.
        if (agentDoArr != null && agentDoArr.length > 0) {
            for (DynamicObject agentDo : agentDoArr) {
                AgentService.checkPictureIfPreset(agentDo);
            }
        }
    }

    /**
     * Branches on the operation source. A copy of exactly one report-generation agent is replaced
     * by opening the report-generation form. A delete is cancelled when any selected agent is used
     * as an AGENT skill. An enable status change is cancelled when any selected report-generation
     * agent has no report frame.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof FormOperate) {
            String opKey = ((FormOperate) source).getOperateKey();
            if ("copy".equalsIgnoreCase(opKey)) {
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Only a single selected row is redirected. With several rows, or an agent of
                // another type, or no linked record, the normal copy proceeds.
                if (selectedRows != null && selectedRows.size() == 1) {
                    Object pk = selectedRows.get(0).getPrimaryKeyValue();
                    DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(pk,
                            GaiFormIdEnum.GAI_AGENT.getId(), "id,type,reportgenagent");
                    if (agentDo != null && AgentTypeEnum.REPORT_GEN.getId().equalsIgnoreCase(agentDo.getString("type"))) {
                        DynamicObject reportGenAgentRef = agentDo.getDynamicObject("reportgenagent");
                        if (reportGenAgentRef != null) {
                            // The platform copy is cancelled and a new report-generation form
                            // opens in add-new mode in a new main tab. iscopy=true and sourcepk,
                            // the pk of the linked report-generation record rather than the agent,
                            // tell that form what to copy from.
                            args.setCancel(true);
                            BillShowParameter bsp = new BillShowParameter();
                            bsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
                            bsp.setCustomParam("iscopy", true);
                            bsp.setCustomParam("sourcepk", reportGenAgentRef.getPkValue());
                            bsp.setStatus(OperationStatus.ADDNEW);
                            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                            this.getView().showForm(bsp);
                        }
                    }
                }
            }
        }
        //删除操作前阻止已经被引用的删除
        if (source instanceof Delete) {
            Delete delete = (Delete) source;
            ListSelectedRowCollection listSelectedData = delete.getListSelectedData();
            if (listSelectedData != null && listSelectedData.size() > 0) {
                Object[] pkArray = listSelectedData.getPrimaryKeyValues();
                //判断当前智能体有没有被技能引用
                List<Long> usedAgentIdList = new ArrayList<>(3);
                // Finds skills of type AGENT whose skillid is one of the selected pks, and
                // collects each skillid. Several skills pointing at one agent add that id once per
                // skill.
                DynamicObjectCollection skillDoArr = QueryServiceHelper
                        .query(GaiFormIdEnum.GAI_SKILL.getId(), "id,skillid",
                                new QFilter("skilltype", "=", Skill.Type.AGENT.name())
                                        .and("skillid", "in", Arrays.asList(pkArray)).toArray());
                if (skillDoArr != null) {
                    for (DynamicObject skillDo : skillDoArr) {
                        usedAgentIdList.add(skillDo.getLong("skillid"));
                    }
                }
                // Loads the referenced agents by id to read their numbers for the message. When no
                // skill refers to a selected agent, the id array is empty and numberList stays
                // empty.
                DynamicObject[] usedAgentDoArr = BusinessDataServiceHelper.load(usedAgentIdList.toArray(),
                        BusinessDataServiceHelper.newDynamicObject(GaiFormIdEnum.GAI_AGENT.getId()).getDynamicObjectType());
                List<String> numberList = new ArrayList<>(3);
                if (usedAgentDoArr != null) {
                    for (DynamicObject usedAgentDo : usedAgentDoArr) {
                        numberList.add(usedAgentDo.getString("number"));
                    }
                }
                // If any selected agent is referenced, its numbers are joined with commas into the
                // tip, shown with the 10000 duration argument, and the delete is cancelled.
                // Example: numbers A01 and A02 give "A01,A02已被使用，不允许删除".
                if (CollectionUtils.isNotEmpty(numberList)) {
                    this.getView().showTipNotification(String.format(ResManager
                            .loadKDString("%s已被使用，不允许删除", "Common_DELETE_1", "ai-gai-plugin", new Object[0]), StringUtils.join(numberList.toArray(), ",")), 10000);
                    args.setCancel(true);
                }
            }
        }
        if (source instanceof StatusConvert) {
            StatusConvert statusConvert = (StatusConvert) source;
            if ("enable".equalsIgnoreCase(statusConvert.getType())) {
                //如果是需要启用，检查下报告智能体没有配置框架先不让启用
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                // Uses the list's current selection rather than the operation's data. Each row
                // that isReportGenAndNoFrame flags contributes its name.
                if (selectedRows != null) {
                    List<String> noFrameNames = new ArrayList<>();
                    for (ListSelectedRow selectedRow : selectedRows) {
                        if (isReportGenAndNoFrame(selectedRow.getPrimaryKeyValue())) {
                            noFrameNames.add(selectedRow.getName());
                        }
                    }
                    // Names are joined with "、" after a colon. Example: rows R1 and R2 give
                    // "请先生成报告框架才能启用：R1、R2". Any such row cancels the enable for the whole
                    // selection.
                    if (!noFrameNames.isEmpty()) {
                        String names = StringUtils.join(noFrameNames, "、");
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请先生成报告框架才能启用", "GaiAgentReportGenPlugin_12", "ai-gai-plugin", new Object[]{}) + String.format("：%s", names));
                        args.setCancel(true);
                    }

                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        // The new-select Donothing operation opens the agent type selection form as a modal.
        if (source instanceof Donothing) {
            Donothing donothing = (Donothing) source;
            String operateKey = donothing.getOperateKey();
            if (StringUtils.equalsIgnoreCase(operateKey, KEY_NEW_SELECT)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setFormId(GaiFormIdEnum.GAI_AGENT_TYPE_SELECT.getId());
                this.getView().showForm(fsp);
            }
        }
        //启用禁用
        if (source instanceof StatusConvert && args.getOperationResult().isSuccess()) {
            StatusConvert statusConvert = (StatusConvert) source;
            String operateKey = StringUtils.equalsIgnoreCase(statusConvert.getType(), "enable") ? "enable"
                    : "disable";
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            if (selectedRows != null) {
                for (ListSelectedRow selectedRow : selectedRows) {
                    syncEnableStatus2ReportGen(selectedRow.getPrimaryKeyValue(), operateKey);
                }
            }
        }
    }

    /**
     * Every closed child form triggers a mapLlm reload, whatever its action id.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();

        List<ComboItem> comboItems = createLlmComboItem();
        for (ComboItem item : comboItems) {
            mapLlm.put(item.getValue(), item.getCaption().toString());
        }
        // For the "refresh" action, LAST_ADD_AGENT_ID is read and then removed from the session
        // cache, so the newest agent is opened at most once. A non-empty value is parsed as a long
        // pk and opened in edit mode in a new main tab. The list is refreshed in either case.
        if (StringUtils.equalsIgnoreCase("refresh", actionId)) {
            //打开最新创建的智能体
            String lastNewAgentId = SessionCache.get().get("LAST_ADD_AGENT_ID");
            SessionCache.get().remove("LAST_ADD_AGENT_ID");
            if (lastNewAgentId != null && lastNewAgentId.length() > 0) {
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId(GaiFormIdEnum.GAI_AGENT.getId());
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                billShowParameter.setStatus(OperationStatus.EDIT);
                billShowParameter.setPkId(Long.parseLong(lastNewAgentId));
                this.getView().showForm(billShowParameter);
            }
            ((IListView) this.getView()).refresh();
        }

    }


    /**
     * 删除回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Handles the answer to the delete confirmation raised in click(). No returns without
        // touching the list. Any other answer deletes the list's focused row.
        String callBackId = evt.getCallBackId();
        MessageBoxResult result = evt.getResult();
        if ("deleteAgent".equals(callBackId)) {
            if (MessageBoxResult.No.equals(result)) {
                return;
            } else {
                BillList list = this.getControl("billlistap");
                Object pk = list.getFocusRowPkId();
                if (pk != null) {
                    DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(Long.valueOf(Long.parseLong(String.valueOf(pk))), GaiFormIdEnum.GAI_AGENT.getId());
                    // Preset agents are not deleted; the refusal is shown with a success-style
                    // notification. Selection is still cleared and the list refreshed below.
                    if (!agentDo.getBoolean("ispreset")) {
                        OperationResult operationResult = OperationServiceHelper.executeOperate("delete", "gai_agent",
                                new Object[]{pk}, OperateOption.create());
                        // On failure only the first error or validation message is shown.
                        if (!operationResult.isSuccess()) {
                            if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                                this.getView().showErrorNotification(
                                        operationResult.getAllErrorOrValidateInfo().get(0).toString());
                            } else {
                                this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().toString());
                            }
                        } else {
                            // The type and the report-generation reference come from the record
                            // loaded before the delete, so they are still available for the
                            // cascade after the agent is gone.
                            String type = agentDo.getString("type");
                            this.getView().showSuccessNotification(
                                    ResManager.loadKDString("删除成功", "GaiAgentListPlugin_2", "ai-gai-plugin", new Object[0]));
                            if (StringUtils.equals(type, AgentTypeEnum.REPORT_GEN.getId())) {
                                //删除了报告智能体，需要删除报告智能体配置
                                DynamicObject reportGenAgentDo = agentDo.getDynamicObject("reportgenagent");
                                if (reportGenAgentDo != null) {
                                    // The reference is reloaded as a full report-generation record
                                    // so its three process references can be read.
                                    reportGenAgentDo = BusinessDataServiceHelper.loadSingle(reportGenAgentDo.getPkValue(),
                                            GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
                                    //删除非预置的流程配置
                                    DynamicObject reportGenProcessDo = reportGenAgentDo.getDynamicObject(KEY_REPORT_GEN_PROCESS);
                                    DynamicObject outlineParseProcessDo = reportGenAgentDo.getDynamicObject(KEY_OUTLINE_PARSE_PROCESS);
                                    DynamicObject highLightProcessDo = reportGenAgentDo.getDynamicObject(KEY_HIGH_LIGHT_PROCESS);
                                    // Each process record is deleted unless its pk equals the
                                    // fixed id tested against it in its own check. The cast
                                    // requires the pk to be a Long. A null reference is skipped.
                                    if (reportGenProcessDo != null && ((Long) reportGenProcessDo.getPkValue()).longValue() != 2464051778581195776L) {
                                        DeleteServiceHelper.delete(reportGenProcessDo.getDynamicObjectType(), new Object[]{reportGenProcessDo.getPkValue()});
                                    }
                                    if (outlineParseProcessDo != null && ((Long) outlineParseProcessDo.getPkValue()).longValue() != 2464051657407752192L) {
                                        DeleteServiceHelper.delete(outlineParseProcessDo.getDynamicObjectType(), new Object[]{outlineParseProcessDo.getPkValue()});
                                    }
                                    if (highLightProcessDo != null && ((Long) highLightProcessDo.getPkValue()).longValue() != 2464051884663532544L) {
                                        DeleteServiceHelper.delete(highLightProcessDo.getDynamicObjectType(), new Object[]{highLightProcessDo.getPkValue()});
                                    }
                                    //删除报告智能体
                                    DeleteServiceHelper.delete(GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), new QFilter("id", "=", reportGenAgentDo.getPkValue()).toArray());
                                }
                            }
                        }
                    } else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("预置智能体不允许删除。", "GaiToolBillListPlugin_4", "ai-gai-plugin", new Object[0]));
                    }
                }
                // Runs after any answer other than No, even with no focused row, so stale
                // selection and removed rows are cleared from the view.
                list.clearSelection();
                list.refresh();
            }
        }
    }

    /**
     * 列表超链接点击事件
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the number column is intercepted. Its default link is cancelled, and the agent's
        // own form opens by pk in a new main tab.
        String fieldName = args.getFieldName();
        if (StringUtils.equalsIgnoreCase("number", fieldName)) {
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            ListSelectedRow currentRow = linkClickEvent.getCurrentRow();
            DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(currentRow.getPrimaryKeyValue(),
                    GaiFormIdEnum.GAI_AGENT.getId(), "id,type,name,number,reportgenagent");
            BillShowParameter bsp = new BillShowParameter();
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setFormId(GaiFormIdEnum.GAI_AGENT.getId());
            bsp.setPkId(agentDo.getPkValue());
            // A report-generation agent opens the report-generation form with the linked record's
            // pk instead. The reference must be non-null here.
            if (AgentTypeEnum.REPORT_GEN.getId().equalsIgnoreCase(agentDo.getString("type"))) {
                bsp.setFormId(GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId());
                DynamicObject reportGenAgentDo = agentDo.getDynamicObject("reportgenagent");
                bsp.setPkId(reportGenAgentDo.getPkValue());
            }
            this.getView().showForm(bsp);
        }
    }

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The refresh toolbar item reloads mapLlm before refreshing the list, so the llmname
        // values come from the new captions.
        if (evt.getOperationKey().equalsIgnoreCase("refresh")) {
            List<ComboItem> comboItems = createLlmComboItem();
            for (ComboItem item : comboItems) {
                mapLlm.put(item.getValue(), item.getCaption().toString());
            }
            BillList billList = this.getControl("billlistap");
            billList.refresh();
        }
    }

    /**
     * Dispatches by the clicked control's key: disable label, delete label or enable label. All
     * three act on the list's focused row, not the checked rows.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase(key, "lbl_dd_disable")) {
            //禁用
            BillList list = this.getControl("billlistap");
            Object pk = list.getFocusRowPkId();
            if (pk != null) {
                // Disables through the operation service. On success the linked report-generation
                // record is disabled too. On failure the first error message is shown.
                OperationResult operationResult = OperationServiceHelper.executeOperate("disable", "gai_agent",
                        new Object[]{pk}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                        this.getView().showErrorNotification(
                                operationResult.getAllErrorOrValidateInfo().get(0).toString());
                    } else {
                        this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().toString());
                    }
                } else {
                    syncEnableStatus2ReportGen(pk, "disable");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("禁用成功", "GaiAgentListPlugin_0", "ai-gai-plugin", new Object[0]));
                }
            }
            list.clearSelection();
            list.refresh();
        } else if (StringUtils.equalsIgnoreCase(key, "lbl_dd_delete")) {
            // The delete label only asks for confirmation. The delete itself runs in
            // confirmCallBack under the "deleteAgent" callback id.
            this.getView().showConfirm(ResManager.loadKDString(
                            "删除智能体为不可逆操作。该操作将永久性删除所有关联配置，请谨慎操作", "GaiProcessPlugin_27", "ai-gai-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("deleteAgent"));

        } else if (StringUtils.equalsIgnoreCase(key, "labelap21")) {
            //启用
            BillList list = this.getControl("billlistap");
            Object pk = list.getFocusRowPkId();
            if (pk != null) {
                // A report-generation agent without a frame is refused before any operation, and
                // the early return skips the selection clearing and refresh below.
                if (isReportGenAndNoFrame(pk)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先生成报告框架才能启用",
                            "GaiAgentReportGenPlugin_12", "ai-gai-plugin", new Object[]{}));
                    return;
                }
                OperationResult operationResult = OperationServiceHelper.executeOperate("enable", "gai_agent",
                        new Object[]{pk}, OperateOption.create());
                if (!operationResult.isSuccess()) {
                    if (!operationResult.getAllErrorOrValidateInfo().isEmpty()) {
                        this.getView().showErrorNotification(
                                operationResult.getAllErrorOrValidateInfo().get(0).toString());
                    } else {
                        this.getView().showErrorNotification(operationResult.getAllErrorOrValidateInfo().toString());
                    }
                } else {
                    syncEnableStatus2ReportGen(pk, "enable");
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("启用成功", "GaiAgentListPlugin_1", "ai-gai-plugin", new Object[0]));
                }
            }
            list.clearSelection();
            // After enabling, the list is re-sorted by creation time, newest first, before it
            // refreshes.
            list.setOrderBy("createtime desc");
            list.clearSelection();
            list.refresh();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Besides reloading mapLlm, sets which new button shows. tblnewselect is hidden by default
        // and tblnew stays as it is.
        List<ComboItem> comboItems = createLlmComboItem();
        for (ComboItem item : comboItems) {
            mapLlm.put(item.getValue(), item.getCaption().toString());
        }
        this.getView().setVisible(Boolean.FALSE, new String[]{"tblnewselect"});
        String reportGenAgentConfig = GaiParamConfigService.getConfigValue("report_gen_agent_config");
        // If report_gen_agent_config is non-empty JSON whose "enable" is true, tblnew is hidden
        // and tblnewselect shown, so new agents start from the type selection dialog. "enable"
        // must be present, because getBoolean's result is unboxed.
        if (StringUtils.isNotEmpty(reportGenAgentConfig)) {
            JSONObject reportGenAgentConfigJo = JSONObject.parseObject(reportGenAgentConfig);
            boolean enableReportGenAgent = reportGenAgentConfigJo.getBoolean("enable");
            if (enableReportGenAgent) {
                this.getView().setVisible(Boolean.FALSE, new String[]{"tblnew"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"tblnewselect"});
            }
        }
    }

    /**
     * 智能体模型名称转换
     */
    public static class BillListDataProvider extends ListDataProvider {
        /**
         * Takes each page of rows from the base provider and sets llmname from mapLlm using the
         * row's llm code. Codes missing from the map give an empty string. Example: llm "m1" with
         * map entry "X（实例已配置）" gets that caption, while a code filtered out by createLlmComboItem
         * gets "". The map must be filled by the page handlers before rows are fetched.
         */
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            rows.stream().forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    String llm = dynamicObject.getString("llm");
                    String value = mapLlm.get(llm);
                    dynamicObject.set("llmname", value == null ? "" : value);
                }
            });
            return rows;
        }

        /**
         * Appends the gai_agent llm field to the base list fields so each fetched row carries the
         * llm code that getData reads.
         */
        public List<ListField> getListFields() {
            ListField contentField = new ListField("llm");
            contentField.setListFieldKey("llm");
            contentField.setFieldName("llm");
            contentField.setEntityName("gai_agent");
            List<ListField> listFields = super.getListFields();
            listFields.add(contentField);
            return listFields;
        }
    }

    /**
     * Makes the list use BillListDataProvider, so the llmname filling in getData applies to this
     * list.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }

    /**
     * Listener methods required by the interfaces registered in registerListener; both events are
     * ignored.
     */
    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        // Lets PictureAvatarService update the gai_agent picture values in the current page data
        // from the picture library before the page is packaged.
        super.beforePackageData(e);
        //从图库刷新列表中的智能体头像
        PictureAvatarService.updatePictureFromPictureLib(
                e.getPageData(), "gai_agent", "gai_agent", "picture");
    }

    /**
     * 同步启用禁用状态到报告智能体
     */
    private void syncEnableStatus2ReportGen(Object agentPk, String operateKey) {
        // Reads the agent's type and report-generation reference. Only a report-generation agent
        // with a linked record runs the same operation key on that record, and the result is not
        // checked. Any other agent, or an agent with no link, leaves nothing to do.
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(agentPk, GaiFormIdEnum.GAI_AGENT.getId(),
                "id,type,reportgenagent");
        if (agentDo != null && AgentTypeEnum.REPORT_GEN.getId().equalsIgnoreCase(agentDo.getString("type"))) {
            DynamicObject reportGenAgentRef = agentDo.getDynamicObject("reportgenagent");
            if (reportGenAgentRef == null) {
                return;
            }
            OperationServiceHelper.executeOperate(operateKey, GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(), new Object[]{reportGenAgentRef.getPkValue()}, OperateOption.create());
        }
    }

    /**
     * 是否是报告智能体，而且没有配置报告框架
     */
    private boolean isReportGenAndNoFrame(Object agentPk) {
        // Returns true only for a report-generation agent whose linked record loads and has no
        // frame. Other agent types, a missing reference or a missing record give false, so those
        // agents are never blocked from enabling.
        DynamicObject agentDo = BusinessDataServiceHelper.loadSingle(agentPk,
                GaiFormIdEnum.GAI_AGENT.getId(), "id,type,reportgenagent");
        if (agentDo != null && AgentTypeEnum.REPORT_GEN.getId().equalsIgnoreCase(agentDo.getString("type"))) {
            DynamicObject reportGenAgentRef = agentDo.getDynamicObject("reportgenagent");
            if (reportGenAgentRef == null) {
                return false;
            }
            DynamicObject reportGenAgentDo = BusinessDataServiceHelper.loadSingle(reportGenAgentRef.getPkValue(),
                    GaiFormIdEnum.GAI_AGENT_REPORT_GEN.getId(),
                    "id,reporttype,referdoccontent_tag,gai_agent_report_outline");
            if (reportGenAgentDo == null) {
                return false;
            }
            String reportType = reportGenAgentDo.getString("reporttype");
            // For an "outline" report type, the frame means outline entries: null or zero rows
            // gives true. Any other report type, including a null one, counts the frame as missing
            // when referdoccontent_tag is empty.
            if ("outline".equalsIgnoreCase(reportType)) {
                //大纲式
                DynamicObjectCollection outlineColl = reportGenAgentDo.getDynamicObjectCollection("gai_agent_report_outline");
                return outlineColl == null || outlineColl.isEmpty();
            } else {
                String referDocContent = reportGenAgentDo.getString("referdoccontent_tag");
                return StringUtils.isEmpty(referDocContent);
            }
        }
        return false;
    }
}
