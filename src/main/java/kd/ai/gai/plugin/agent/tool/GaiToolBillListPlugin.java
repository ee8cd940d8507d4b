/*
 * Drives the tool list page in both its grid view and its card view. It styles the view switches,
 * routes create, enable, disable, copy, delete and refresh through confirm dialogs and service
 * helpers, and opens a detail or edit form chosen by each tool's source and tool_type. The card
 * view's type radio buttons and group buttons both arrive in onRadioButtonCheckFilter, which
 * stores the chosen QFilter in serialized form in the page cache; setFilter reads those strings
 * back through setCustomFilter when the page cache marks card mode. Delete and disable
 * confirmations take two steps: the selected primary keys are first put in the page cache, then
 * confirmCallBack reads them back by callback id. The nested BillListDataProvider adds creator
 * avatars and reference counts from ToolUtils to each loaded page of rows before it is shown.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.plugin.agent.tool.list.IToolCardListListener;
import kd.ai.gai.plugin.agent.tool.list.ToolCardListConfig;
import kd.ai.gai.plugin.agent.tool.list.ToolRadioButtonAp;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.ai.gai.plugin.utils.PopAppUtils;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own listener for view switches, card-list configuration callbacks and bind events;
 * registerListener must wire the controls for click(), activeView and beforeBindData to be called.
 */
public class GaiToolBillListPlugin extends AbstractListPlugin implements ActiveViewListener, IToolCardListListener, BeforeBindDataListener {

    private static final Log logger = LogFactory.getLog(GaiToolBillListPlugin.class);

    /**
     * Page-cache key for the serialized tool_type QFilter of the checked type radio button; it is
     * removed when 'radio_btn_all' is checked.
     */
    private static final String CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CURRENT_RADIO_BUTTON_FILTER";
    /**
     * Page-cache key for the primary key of the card chosen through lbl_dd_delete, read back by
     * the CARD_DELETE_CONFIRM_ID branch of confirmCallBack.
     */
    private static final String CURRENT_SELECTE_ROW_CACHE = "card_current_selected_row_pk";

    /**
     * Callback id that ties the single-card delete confirm to its branch in confirmCallBack.
     */
    private static final String CARD_DELETE_CONFIRM_ID = "CARD_DELETE_CONFIRM_ID";
    
    /**
     * Form used to edit, copy and view RESTful API, MCP and custom-action tools, with the tool id
     * passed as the 'toolId' custom parameter.
     */
    private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit";
    /**
     * Modal form opened in place of the platform's own create when the 'new' or 'addtool'
     * operation runs.
     */
    private static final String TOOL_CREATE_FORM_ID = "gai_tool_create_select";

    /**
     * 卡片列表业务分组按钮缓存key
     */
    private static final String CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY = "CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY";

    /**
     * 自定义控件全量标识
     */
    protected static final String CTL_CUSTOMCONTROLAP = "groupcustomcontrolap";
    /**
     * 卡片分类默认展示个数
     */
    private static final int MAX_GROUP_SIZE = 7;

    /**
     * 工具分类组件超出七个存入缓存
     */
    private static final String CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY = "CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY";

    /**
     * Component name placed in the data payload that initCtlCustomControl sends to the custom
     * control.
     */
    private static final String TOOL_GROUP_SELECT_COMPONENT_NAME = "tag_select";

    /**
     * 禁用二次确认回调id
     */
    private static final String CARD_DISABLED_CONFIRM_ID = "CARD_DISABLED_CONFIRM_ID";

    /**
     * 删除、禁用二次确认选中项缓存
     */
    private static final String CURRENT_LIST_SELECTE_ROWS_CACHE = "CURRENT_LIST_SELECTE_ROWS_CACHE";

    /**
     * 列表删除二次确认回调id
     */
    private static final String LIST_DELETE_CONFIRM_ID = "LIST_DELETE_CONFIRM_ID";

    /**
     * Theme icon names for the list switch button. A theme number mapped to 'list_<number>' is
     * used only when it appears here; otherwise the plain 'list' icon is kept.
     */
    private static final String[] themes = {"list_red", "list_orange", "list_blue", "list_green", "list_purple"};

    /**
     * Sets newest-first ordering and the grid as the default view, and applies the switch-button
     * styles. Only when the form was opened with ListModel 'Card' (in any case) does it push the
     * overflow tool groups to the custom control.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // Newest tools first; the same order is set again after deletes, disables and dropdown
        // clicks, and in beforeBindData.
        BillList list = getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.setDefaultView("gridview");
        initViewSwitchStyle();

        // 根据视图参数设置当前视图
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // ListModel is a custom show parameter. itemClick sets it to lowercase 'card' when
        // switching, and equalsIgnoreCase lets that value match 'Card' here.
        String listModel = (String) formShowParameter.getCustomParam("ListModel");
        if (!StringUtils.isEmpty(listModel)) {
            if (StringUtils.equalsIgnoreCase(listModel, "Card")) {
                initCtlCustomControl();
            }
        }

    }

    /**
     * 卡片列表切换功能Style
     */
    private void initViewSwitchStyle() {

        // One StringBuilder is reused for all styles. Each style is written, applied to its
        // control key, then cleared with delete(0, length) so the next style does not carry the
        // previous text.
        StringBuilder sbStyle = new StringBuilder();
        // Hides a child div of the split panel, matched only by this exact class name.
        sbStyle.append("$ > div._31FPQCqC { display: none;}");
        FormPulginUtil.setCustomStyle(this.getView(), "splitpanelap1", sbStyle.toString());

        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("$ { margin-right: 0px !important;} ");
        FormPulginUtil.setCustomStyle(this.getView(), "toolbarap", sbStyle.toString());

        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("$ {\n" +
                "  width: 15px !important;\n" +
                "  height: 15px !important;\n" +
                "  position: absolute !important;\n" +
                "  right: 10px;\n" +
                "  background-color: #fff !important;\n" +
                "  min-width: 15px !important;\n" +
                "  background-size: cover;\n" +
                "  background-position: center;\n" +
                "  background-image: url(kingdee/gai/images/pc/tool/card.png);\n" +
                " }");

        FormPulginUtil.setCustomStyle(this.getView(), "cardswitchbt", sbStyle.toString());

        // The icon name defaults to 'list', and the user's theme number replaces it only when the
        // mapped name is in themes. For a number 'Blue' the name becomes 'list_blue' and is kept;
        // for 'Gray' it becomes 'list_gray', which is not in themes, so it falls back to 'list'.
        String themeNumber = "list";
        long userId = RequestContext.get().getCurrUserId();
        Map<String, Object> defaultThemeMap = UserServiceHelper.getUserThemeNumAndVerNew(userId);
        if (defaultThemeMap != null && defaultThemeMap.get("number") != null) {
            // Lowercasing with Locale.ROOT does not depend on the server locale, so the result can
            // match the lowercase entries in themes.
            themeNumber = String.format("list_%s", defaultThemeMap.get("number").toString().toLowerCase(Locale.ROOT));
            if (!Arrays.asList(themes).contains(themeNumber)) {
                themeNumber = "list";
            }
        }

        sbStyle.delete(0, sbStyle.length());
        // The chosen icon name is formatted into the list switch button's background image. The
        // button sits 42px from the right, left of the card switch at 10px.
        String style = String.format("$ {\twidth: 15px !important; height: 15px !important; position: absolute !important; right: 42px; background-color: #fff !important; min-width: 15px !important; background-size: cover; background-position: center; background-image: url(kingdee/gai/images/pc/tool/%s.png);}", themeNumber);
        sbStyle.append(style);
        FormPulginUtil.setCustomStyle(this.getView(), "listswitchbt", sbStyle.toString());

        sbStyle.delete(0, sbStyle.length());
        // Gives the refresh panel built in onInitCardListConfig its base, hover and pressed
        // colors; the key must match the panel key 'carditem_refresh'.
        sbStyle.append("${border-radius: 4px;background-color:#D5E1FF} \n $:hover{background-color: #B5CAFF !important;} $:active{background-color: #87A9FF !important;}");
        FormPulginUtil.setCustomStyle(this.getView(), "carditem_refresh", sbStyle.toString());

    }

    /**
     * Clicking the card switch button reopens the gai_list_tool list of gai_tool bills in the
     * current form with ListModel 'card'. afterCreateNewData and beforeCreateListDataProvider read
     * that parameter on the new view.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(key, "cardswitchbt")) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("gai_tool");
            lsp.setFormId("gai_list_tool");

            //设置打开方式
            lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);

            lsp.setCustomParam("ListModel", "card");
            this.getView().showForm(lsp);
        }
    }

    /**
     * 工具分类获取
     */
    private void initCtlCustomControl() {

        // Reads the groups beyond MAX_GROUP_SIZE, which createGroupButtons stores as a JSON array
        // of label/value objects; when nothing is stored the list is empty.
        String filterGroupCache = getPageCache().get(CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY);
        JSONArray groups = null;
        if (!StringUtils.isEmpty(filterGroupCache)) {
            groups = JSONArray.parseArray(filterGroupCache);
        } else {
            groups = new JSONArray(0);
        }

        // With no overflow groups the custom control is hidden, but the init message below is
        // still sent with an empty options array.
        if (groups.isEmpty()) {
            this.getView().setVisible(false, CTL_CUSTOMCONTROLAP);
        }

        // 将项目数据下发
        JSONObject data = new JSONObject();
        // Carries the send time, so two payloads with identical options still differ.
        data.put("timestamp",System.currentTimeMillis());
        data.put("type", "init");

        JSONObject dataJo = new JSONObject();
        data.put("data", dataJo);
        dataJo.put("component", TOOL_GROUP_SELECT_COMPONENT_NAME);

        JSONObject params = new JSONObject();
        dataJo.put("params", params);
        params.put("options", groups);
        params.put("type","border");
        params.put("invokeKey","check_tool_group");

        // Delivered through setData on the control keyed CTL_CUSTOMCONTROLAP; the component name
        // and params are nested under 'data', with invokeKey 'check_tool_group' among the params.
        sendToVue(data);
    }

    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
        // Switching the grid's view to 'cardview' closes this page and opens the gai_list_tool
        // list in the current form. Unlike itemClick, this path sets no ListModel parameter.
        if (activeViewEvent.getView().equals("cardview")) {
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId("gai_tool");
            lsp.setFormId("gai_list_tool");

            //设置打开方式
            lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
            //当前页面关
            this.getView().close();

            this.getView().showForm(lsp);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        // Each registered control's click goes to click(), which branches on the control key;
        // without these registrations the card panel, the dropdown labels and labelap2 would not
        // reach it. The bill list also reports view switches to activeView and binds to
        // beforeBindData.
        super.registerListener(e);


        Container billlist = getView().getControl("cardflexpanelap2");
        billlist.addClickListener(this);

        Label disable = getView().getControl("lbl_dd_disable");
        disable.addClickListener(this);

        Label delete = getView().getControl("lbl_dd_delete");
        delete.addClickListener(this);
        delete.addItemClickListener(this);

        Label enable = getControl("labelap2");
        enable.addClickListener(this);

        BillList list = getControl("billlistap");
        list.addActiveViewListener(this);
        list.addBeforeBindDataListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        // Operation keys are lowercased before matching, so 'New' and 'new' take the same branch.
        // Some branches cancel the platform operation and handle it here; others add work and let
        // the operation proceed.
        super.beforeDoOperation(eventArgs);
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (StringUtils.lowerCase(opKey).equals("new") || StringUtils.lowerCase(opKey).equals("addtool")) {
            // The platform's own new-bill action is cancelled. The create-selection form opens
            // modally instead, with close callback id 'create_tool_callback'.
            eventArgs.setCancel(Boolean.TRUE);
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_CREATE_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "create_tool_callback"));
            this.getView().showForm(lsp);
        } else if (StringUtils.lowerCase(opKey).equals("enable")) {
            // Enable is checked for each selected tool. restful_api and MCP_TOOL tools pass only
            // when config_tag holds an apiList with at least one entry whose enable is '1'. For
            // example, apiList [{enable:'0'},{enable:'1'}] stops at the second entry and the tool
            // gets enable '1'. An empty config_tag, a missing apiList or an all-disabled apiList
            // puts the tool in errorList, and other types are not checked.
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            List<DynamicObject> updateList = new ArrayList<>();
            List<DynamicObject> errorList = new ArrayList<>();
            for (ListSelectedRow selectedRow : selectedRows) {

                // Loaded from cache by primary key. tool_type is compared with equals, so the
                // literal 'restful_api' must match its case exactly.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "gai_tool");
                String toolType = dynamicObject.getString("tool_type");
                if (toolType.equals("restful_api") || toolType.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                    boolean enable = false;
                    String configTag = dynamicObject.getString("config_tag");
                    if (StringUtils.isNotEmpty(configTag)) {
                        JSONObject jsonObject = JSONObject.parseObject(configTag);
                        JSONArray apiList = jsonObject.getJSONArray("apiList");
                        if (apiList != null) {
                            for (int i = 0; i < apiList.size(); i++) {
                                JSONObject api = apiList.getJSONObject(i);
                                if ("1".equals(api.getString("enable"))) {
                                    enable = true;
                                    dynamicObject.set("enable", "1");
                                    updateList.add(dynamicObject);
                                    break;
                                }
                            }

                            if (!enable) {
                                //可能不包括这个key
                                errorList.add(dynamicObject);
                            }
                        } else {
                            errorList.add(dynamicObject);
                        }
                    } else {
                        errorList.add(dynamicObject);
                    }
                } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {

                }
            }
            // If any tool failed, the whole operation is cancelled and the failing names are
            // joined with ', ' into one message, for example 'A, B'. The tools that passed are
            // saved with enable '1' directly. With no failures nothing is saved here and the
            // platform's enable operation runs.
            if (errorList.size() > 0) {
                // 如果存在启用失败的数据，则阻止启用操作
                String name = errorList.stream().map(v -> v.getString("name")).collect(Collectors.joining(", "));
                String message = ResManager.loadKDString("%s启用失败，工具下无启用接口。", "GaiToolBillListPlugin_2004", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(String.format(message, name));
                eventArgs.setCancel(true);
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } else if (StringUtils.lowerCase(opKey).equals("disableop")) {
            // Acts on the focused row only, not on the whole selection. A tool that agents or task
            // flows refer to gets a confirm first; its key is cached so the
            // CARD_DISABLED_CONFIRM_ID callback can disable it.
            BillList billList = this.getControl("billlistap");
            Object focusRowPkId = billList.getFocusRowPkId();
            if (focusRowPkId != null) {
                // 工具是否被引用
                Integer count = ToolUtils.queryRelationCount(focusRowPkId);

                if (count > 0) {
                    // Stored as a single id string. The callback splits on ',', so one id parses
                    // the same way as a list.
                    getPageCache().put(CURRENT_LIST_SELECTE_ROWS_CACHE, String.valueOf(focusRowPkId));
                    // 如果有引用关系
                    ConfirmCallBackListener listener = new ConfirmCallBackListener(CARD_DISABLED_CONFIRM_ID, this);
                    this.getView().showConfirm(ResManager.loadKDString("智能体/任务流引用了此数据，禁用工具，将影响智能体/任务流正常使用。",
                            "GaiToolBillListPlugin_1002", "ai-gai-plugin",
                            new Object[0]) + "\n" + ResManager.loadKDString(
                            "确认要禁用吗？", "GaiToolBillListPlugin_1003",
                            "ai-gai-plugin",
                            new Object[0]), MessageBoxOptions.OKCancel, listener);
                    return;
                }

                // 如果没有任何引用关系
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(focusRowPkId, "gai_tool");
                // A tool with no references is disabled at once: enable is set to EnableEnum.NO
                // and saved, then the 'refresh' operation runs, which passes through this method's
                // refresh branch.
                dynamicObject.set("enable", EnableEnum.NO.getKeyStr());
                SaveServiceHelper.update(dynamicObject);
                this.getView().invokeOperation("refresh");
                this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolBillListPlugin_22", "ai-gai-plugin", new Object[0]));
            }

        } else if (StringUtils.lowerCase(opKey).equals("copy")) {
            //复制
            BillList billList = this.getControl("billlistap");
            // beforeItemClick lets copy through only with exactly one selected row, so this loop
            // opens one tab when started from the toolbar item. The edit form opens in ADDNEW
            // status with the source tool's id and isCopy '1'.
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            for (ListSelectedRow selectedRow : selectedRows) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(selectedRow.getPrimaryKeyValue(), "gai_tool");
                FormShowParameter lsp = new FormShowParameter();
                lsp.setCustomParam("toolId", dynamicObject.getLong("id"));
                lsp.setCustomParam("isCopy", "1");
                String toolName = dynamicObject.getString("name");
                lsp.setCaption(toolName);
                lsp.setFormId(TOOL_EDIT_FORM_ID);
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //设置状态为新增
                lsp.setStatus(OperationStatus.ADDNEW);
                this.getView().showForm(lsp);
            }

        } else if (StringUtils.lowerCase(opKey).equals("refresh")) {
            // 刷新时候保证当前视图正确
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            // Only a page opened without a ListModel parameter refreshes the bill list here; pages
            // opened with ListModel skip this extra refresh.
            if (formShowParameter != null && formShowParameter.getCustomParam("ListModel") == null) {
                BillList list = getControl("billlistap");
                list.refresh();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Branches on the callback id. Each branch acts only when the result equals
        // MessageBoxResult.Yes; the Cancel branches do nothing and leave the cached keys in place.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase(CARD_DELETE_CONFIRM_ID, callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // Reads the key cached by the lbl_dd_delete click; an empty cache skips the
                // delete.
                String pk = getPageCache().get(CURRENT_SELECTE_ROW_CACHE);
                logger.info(ResManager.loadKDString("工具卡片列表删除，", "GaiToolBillListPlugin_13885613", "ai-gai-plugin", new Object[0]) + "pk"+ResManager.loadKDString("：", "GaiToolBillListPlugin_13885612", "ai-gai-plugin", new Object[0])+"{}", pk);
                if (!StringUtils.isEmpty(pk)) {
                    long toolId = Long.parseLong(pk);
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(toolId, "gai_tool");
                    if (dynamicObject != null) {
                        Boolean ispreset = dynamicObject.getBoolean("ispreset");
                        // Two separate checks reject preset tools: ispreset is true, or source
                        // equals ToolSource.KINGDEE. Either one shows a tip and returns before any
                        // delete or list refresh.
                        if (ispreset) {
                            String message = ResManager.loadKDString("预置工具不能删除。",
                                    "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }
                        String source = dynamicObject.getString("source");
                        if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                            String message = ResManager.loadKDString("预置工具不能删除。",
                                    "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }
                        DeleteServiceHelper helper = new DeleteServiceHelper();
                        OperateOption option = OperateOption.create();
                        // Deletes the single key through DeleteServiceHelper.deleteOperate on
                        // gai_tool with default options. On failure the first error message parsed
                        // from the result text is shown, or a generic failure text when none is
                        // found.
                        OperationResult result = helper.deleteOperate("gai_tool", new Object[]{Long.parseLong(pk)}, option);
                        if (result.isSuccess()) {
                            String message = ResManager.loadKDString("删除成功。",
                                    "GaiToolBillListPlugin_5", "ai-gai-plugin", new Object[0]);
                            this.getView().showSuccessNotification(message, 3000);
                        } else {
                            String message = ResManager.loadKDString("删除失败。",
                                    "GaiToolBillListPlugin_6", "ai-gai-plugin", new Object[0]);
                            logger.info(message, result.toString());

                            String errorMsg = parseErrorMsg(result.toString());
                            if (!StringUtils.isEmpty(errorMsg)) {
                                this.getView().showErrorNotification(errorMsg);
                            } else {
                                this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                                        "GaiToolBillListPlugin_7", "ai-gai-plugin", new Object[0]));
                            }
                        }
                        // On success or failure, the list is set to newest first again and
                        // refreshed.
                        BillList list = getControl("billlistap");
                        list.setOrderBy("createtime desc");
                        list.refresh();
                    }
                }
            } else if (value == MessageBoxResult.Cancel.getValue()) {

            }
        } else if (StringUtils.equalsIgnoreCase(CARD_DISABLED_CONFIRM_ID, callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // 卡片禁用二次确认
                String pks = getPageCache().get(CURRENT_LIST_SELECTE_ROWS_CACHE);
                // Reads the comma-joined ids cached by beforeItemClick or by the disableop branch.
                // For example '101,205' becomes Long keys 101 and 205, which are loaded together
                // from cache; the ids are numeric because they were written with String.valueOf of
                // the primary keys.
                if (!StringUtils.isEmpty(pks)) {
                    String[] toolsIds = pks.split(",");
                    Object[] pkArrays = Arrays.stream(toolsIds).map(Long::parseLong).toArray(Long[]::new);
                    Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(pkArrays, "gai_tool");
                    // Every loaded tool is set to EnableEnum.NO and saved in one batch update. The
                    // cache entry is removed after the refresh and the success message.
                    List<DynamicObject> tools = maps.entrySet().stream()
                            .map(new Function<Map.Entry<Object, DynamicObject>, DynamicObject>(){
                                @Override
                                public DynamicObject apply(Map.Entry<Object, DynamicObject> objectDynamicObjectEntry) {
                                    DynamicObject tool = objectDynamicObjectEntry.getValue();
                                    tool.set("enable", EnableEnum.NO.getKeyStr());
                                    return tool;
                                }
                            }).collect(Collectors.toList());
                    SaveServiceHelper.update(tools.toArray(new DynamicObject[0]));
                    BillList list = getControl("billlistap");
                    list.setOrderBy("createtime desc");
                    list.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolBillListPlugin_22", "ai-gai-plugin", new Object[0]));
                    getPageCache().remove(CURRENT_LIST_SELECTE_ROWS_CACHE);
                }
            } else if (value == MessageBoxResult.Cancel.getValue()) {

            }
        } else if (StringUtils.equalsIgnoreCase(LIST_DELETE_CONFIRM_ID, callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // Uses the same id format as the disable branch. The loop checks every loaded tool
                // first: one preset tool (ispreset or source ToolSource.KINGDEE) returns before
                // anything is deleted, so the whole batch is stopped and the cache entry stays.
                String pks = getPageCache().get(CURRENT_LIST_SELECTE_ROWS_CACHE);
                if (!StringUtils.isEmpty(pks)) {
                    String[] toolsIds = pks.split(",");
                    Object[] pkArrays = Arrays.stream(toolsIds).map(Long::parseLong).toArray(Long[]::new);
                    Map<Object, DynamicObject> maps = BusinessDataServiceHelper.loadFromCache(pkArrays, "gai_tool");

                    for (Map.Entry<Object, DynamicObject> objectDynamicObjectEntry : maps.entrySet()) {
                        DynamicObject dynamicObject = objectDynamicObjectEntry.getValue();
                        Boolean ispreset = dynamicObject.getBoolean("ispreset");
                        if (ispreset) {
                            String message = ResManager.loadKDString("预置工具不能删除。",
                                    "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }

                        String source = dynamicObject.getString("source");
                        if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                            String message = ResManager.loadKDString("预置工具不能删除。",
                                    "GaiToolBillListPlugin_10", "ai-gai-plugin", new Object[0]);
                            this.getView().showTipNotification(message);
                            return;
                        }
                    }

                    // 没有预置工具则执行删除
                    DeleteServiceHelper helper = new DeleteServiceHelper();
                    OperateOption option = OperateOption.create();
                    // One deleteOperate call covers all keys, and its result is reported the same
                    // way as the single-card delete.
                    OperationResult result = helper.deleteOperate("gai_tool", pkArrays, option);
                    if (result.isSuccess()) {
                        String message = ResManager.loadKDString("删除成功。",
                                "GaiToolBillListPlugin_5", "ai-gai-plugin", new Object[0]);
                        this.getView().showSuccessNotification(message, 3000);
                    } else {
                        String message = ResManager.loadKDString("删除失败。",
                                "GaiToolBillListPlugin_6", "ai-gai-plugin", new Object[0]);
                        logger.info(message, result.toString());

                        String errorMsg = parseErrorMsg(result.toString());
                        if (!StringUtils.isEmpty(errorMsg)) {
                            this.getView().showErrorNotification(errorMsg);
                        } else {
                            this.getView().showErrorNotification(ResManager.loadKDString("删除失败。",
                                    "GaiToolBillListPlugin_7", "ai-gai-plugin", new Object[0]));
                        }
                    }
                    // After the list refresh, the cache entry is cleared and the 'refresh'
                    // operation is also invoked, which passes through beforeDoOperation's refresh
                    // branch.
                    BillList list = getControl("billlistap");
                    list.setOrderBy("createtime desc");
                    list.refresh();
                    getPageCache().remove(CURRENT_LIST_SELECTE_ROWS_CACHE);
                    this.getView().invokeOperation("refresh");
                }
            } else if (value == MessageBoxResult.Cancel.getValue()) {

            }
        }
    }

    /**
     * 解析返回错误信息的错误文本
     */
    private String parseErrorMsg(String result) {
        // Returns '' unless the text parses as a JSON object holding a non-empty allErrorInfo
        // array; in that case it returns the first entry's message. For example
        // {"allErrorInfo":[{"message":"m1"},{"message":"m2"}]} gives 'm1', and an object without
        // allErrorInfo gives ''.
        String errorMsg = "";
        if (!StringUtils.isEmpty(result)) {
            JSONObject item = JSONObject.parseObject(result);
            if (item != null && item.containsKey("allErrorInfo")) {
                JSONArray allErrorInfo = item.getJSONArray("allErrorInfo");
                if (allErrorInfo != null && !allErrorInfo.isEmpty()) {
                    JSONObject errorItem = allErrorInfo.getJSONObject(0);
                    if (errorItem != null) {
                        errorMsg = errorItem.getString("message");
                    }
                }
            }
        }
        return errorMsg;
    }

    @Override

    public void click(EventObject evt) {
        // Every click registered in registerListener arrives here, and the control key picks the
        // branch.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (StringUtils.equalsIgnoreCase(key, "cardflexpanelap2")) {
            BillList list = getControl("billlistap");
            // The card under the click; nothing opens when the list reports no current row.
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            if (listSelectedRow != null) {
                // 行选中事件跳转到编辑
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                // Loaded fresh, not from cache, to route by source and tool_type.
                // ToolSource.KINGDEE tools open read-only: COSMIC_ACTION in gai_tool_detail with
                // 'id', and RESTful, internal MCP and MCP through PopAppUtils.showFormOnlyOnce.
                // THIRD_OPENAPI opens the gai_tool bill in EDIT status, and the other four types
                // open TOOL_EDIT_FORM_ID in EDIT status. Any other combination opens nothing.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_tool");
                String source = dynamicObject.getString("source");
                String toolType = dynamicObject.getString("tool_type");
                String toolName = dynamicObject.getString("name");
                if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                    // 跳转到只读界面
                    if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                        FormShowParameter fsp = new FormShowParameter();
                        fsp.setFormId("gai_tool_detail");
                        fsp.setCustomParam("id", pkId);
                        fsp.setCaption(toolName);
                        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                        this.getView().showForm(fsp);
                    }else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) 
                        || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
                        || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                        // 内部提供的mcp或者restful api跳转到只读界面
                        Map<String, Object> customParams = new HashMap<>();
                        customParams.put("toolId", dynamicObject.getPkValue());
                        PopAppUtils.showFormOnlyOnce(this.getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
                    }
                } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
                    // 跳转到表单
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setPkId(pkId);
                    bsp.setFormId("gai_tool");
                    bsp.setCaption(toolName);

                    //设置打开方式
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(bsp);
                } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                    // 跳转到编辑界面
                    FormShowParameter lsp = new FormShowParameter();
                    lsp.setCustomParam("toolId", dynamicObject.getPkValue());
                    lsp.setCaption(toolName);
                    lsp.setFormId(TOOL_EDIT_FORM_ID);
                    lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    //设置状态为编辑
                    lsp.setStatus(OperationStatus.EDIT);
                    this.getView().showForm(lsp);
                }
            }
            // Clears the selection after every card click, whether or not a form opened.
            list.selectRows(new int[]{});
        } else if (StringUtils.equalsIgnoreCase(key, "lbl_dd_disable")) {
            // 取消选中事件
            BillList list = getControl("billlistap");
            // Cancels the dropdown: the ordering is set again and the selection cleared, the same
            // as the labelap2 branch.
            list.setOrderBy("createtime desc");
            list.clearSelection();
        } else if (StringUtils.equalsIgnoreCase(key, "lbl_dd_delete")) {
            BillList list = getControl("billlistap");
            // The selected row is read before clearSelection. Its key is stored in
            // CURRENT_SELECTE_ROW_CACHE, and the row is selected again by row key before the
            // refresh.
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            list.clearSelection();

            Object pk = listSelectedRow.getPrimaryKeyValue();
            int rowKey = listSelectedRow.getRowKey();
            getPageCache().put(CURRENT_SELECTE_ROW_CACHE, String.valueOf(pk));
            list.selectRows(rowKey);
            list.refresh();
            //是否被引用
            Integer count = ToolUtils.queryRelationCount(pk);

            // 气泡是否显示
            if (count > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\"智能体/任务流\"引用了此数据，不能被删除。",
                        "GaiToolBillListPlugin_1001", "ai-gai-plugin",
                        new Object[0]), 3000);
                return;
            }

            // A tool that agents or task flows refer to is refused with a tip above and gets no
            // confirm. Only tools without references reach this CARD_DELETE_CONFIRM_ID dialog,
            // whose text names a single bill.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(CARD_DELETE_CONFIRM_ID, this);
            this.getView().showConfirm(ResManager.loadKDString("删除选中的1张单据后将无法恢复，",
                    "GaiToolBillListPlugin_8", "ai-gai-plugin",
                    new Object[0]) + "\n" + ResManager.loadKDString(
                    "确定要删除该记录吗？", "GaiToolBillListPlugin_9",
                    "ai-gai-plugin",
                    new Object[0]), MessageBoxOptions.OKCancel, listener);

        }else if (StringUtils.equalsIgnoreCase(key, "labelap2")) {
            // labelap2 is registered under the local name 'enable', but its click only resets the
            // ordering and clears the selection.
            BillList list = getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.clearSelection();
        }

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Runs before toolbar items fire their operations; cancelling here stops the operation.
        // Delete, and disable of a referenced tool, are moved into confirm dialogs this way.
        super.beforeItemClick(evt);
        String operationKey = evt.getOperationKey();
        if (StringUtils.equalsIgnoreCase(operationKey, "copy")) {
            // Copy needs exactly one selected row: with none it is cancelled silently, and with
            // more than one it is cancelled with a tip.
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            int count = selectedRows.size();
            if (count == 0) {
                evt.setCancel(Boolean.TRUE);
                return;
            }
            if (count > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("不支持批量复制，请重新选择数据。",
                        "GaiToolBillListPlugin_2", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
                return;
            }
            ListSelectedRow row = selectedRows.get(0);
            Object pk = row.getPrimaryKeyValue();
            // The three type and source checks do not return, so a tool that matches two of them
            // shows both tips. Any match cancels the copy.
            DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, "gai_tool");
            String toolType = tool.getString("tool_type");
            if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.AGENT_PRESET.getType())) {
                // 预置工具不支持复制
                this.getView().showTipNotification(ResManager.loadKDString("预置工具不支持复制，请重新选择数据。",
                        "GaiToolBillListPlugin_3", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
            }
            String source = tool.getString("source");
            if (StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                // 预置工具不支持复制
                this.getView().showTipNotification(ResManager.loadKDString("预置工具不支持复制，请重新选择数据。",
                        "GaiToolBillListPlugin_3", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(Boolean.TRUE);
            }
            String type = tool.getString("tool_type");
            if (type.equals(ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
                // open api类型不支持复制
                this.getView().showTipNotification(ResManager.loadKDString("OPEN API工具不支持复制，请重新选择数据。",
                        "GaiToolBillListPlugin_11", "ai-gai-plugin", new Object[0]), 3000);
                evt.setCancel(true);
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, "disable")) {
            // 判断引用关系
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // References for all selected ids are counted in one query. refCountMap is keyed by
            // the id's string form, and a missing id counts as 0. If any tool is referenced, the
            // whole disable is cancelled and only the tools currently enabled ('1') are cached for
            // the confirm. For example, selected 1, 2, 3 with only 2 referenced and 1, 2 enabled
            // caches '1,2'. With no references the platform's disable proceeds unchanged.
            int count = selectedRows.size();
            if (count == 0) {
                evt.setCancel(Boolean.TRUE);
                return;
            }
            Boolean confirm = Boolean.FALSE;
            List<String> ids = new ArrayList<>(0);
            List<Object> toolIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                toolIds.add(row.getPrimaryKeyValue());
            }
            Map<String, Integer> refCountMap = ToolUtils.queryRelationCount(toolIds);
            // A tool missing from the cache load is left out of the cached id list.
            Map<Object, DynamicObject> toolMap = BusinessDataServiceHelper.loadFromCache(toolIds.toArray(), "gai_tool");
            for (ListSelectedRow row : selectedRows) {
                Object toolId = row.getPrimaryKeyValue();
                Integer refCount = refCountMap.getOrDefault(String.valueOf(toolId), 0);
                if (refCount > 0) {
                    confirm = Boolean.TRUE;
                }
                DynamicObject dynamicObject = toolMap.get(toolId);
                if (dynamicObject != null) {
                    String enable = dynamicObject.getString("enable");
                    if (StringUtils.equalsIgnoreCase(enable, String.valueOf(1))) {
                        ids.add(String.valueOf(toolId));
                    }
                }
            }
            if (confirm) {
                // 如果有引用关系
                evt.setCancel(Boolean.TRUE);
                getPageCache().put(CURRENT_LIST_SELECTE_ROWS_CACHE, StringUtils.join(ids.toArray(), ","));
                ConfirmCallBackListener listener = new ConfirmCallBackListener(CARD_DISABLED_CONFIRM_ID, this);
                this.getView().showConfirm(ResManager.loadKDString("智能体/任务流引用了此数据，禁用工具，将影响智能体/任务流正常使用。",
                        "GaiToolBillListPlugin_1002", "ai-gai-plugin",
                        new Object[0]) + "\n" + ResManager.loadKDString(
                        "确认要禁用吗？", "GaiToolBillListPlugin_1003",
                        "ai-gai-plugin",
                        new Object[0]), MessageBoxOptions.OKCancel, listener);
                return;
            }
        } else if (StringUtils.equalsIgnoreCase(operationKey, "delete")) {
            // 判断引用关系
            ListSelectedRowCollection selectedRows = ((IListView) this.getView()).getSelectedRows();
            // Delete is always cancelled here. A referenced tool anywhere in the selection blocks
            // it with a tip; otherwise every selected id is cached and the LIST_DELETE_CONFIRM_ID
            // confirm performs the delete.
            int count = selectedRows.size();
            if (count == 0) {
                evt.setCancel(Boolean.TRUE);
                return;
            }
            Boolean confirm = Boolean.FALSE;
            List<String> ids = new ArrayList<>(0);
            List<Object> toolIds = new ArrayList<>(selectedRows.size());
            for (ListSelectedRow row : selectedRows) {
                toolIds.add(row.getPrimaryKeyValue());
            }
            Map<String, Integer> refCountMap = ToolUtils.queryRelationCount(toolIds);
            for (ListSelectedRow row : selectedRows) {
                Object toolId = row.getPrimaryKeyValue();
                Integer refCount = refCountMap.getOrDefault(String.valueOf(toolId), 0);
                if (refCount > 0) {
                    confirm = Boolean.TRUE;
                }
                ids.add(String.valueOf(toolId));
            }
            if (confirm) {
                evt.setCancel(Boolean.TRUE);
                this.getView().showTipNotification(ResManager.loadKDString("\"智能体/任务流\"引用了此数据，不能被删除。",
                        "GaiToolBillListPlugin_1001", "ai-gai-plugin",
                        new Object[0]), 3000);
                return;
            } else {
                // 如果没有引用关系则可以删除
                evt.setCancel(Boolean.TRUE);
                getPageCache().put(CURRENT_LIST_SELECTE_ROWS_CACHE, StringUtils.join(ids.toArray(), ","));

                // 增加二次确认提示
                ConfirmCallBackListener listener = new ConfirmCallBackListener(LIST_DELETE_CONFIRM_ID, this);
                // The count in the message is the number of cached ids; three selected rows put 3
                // into the text.
                this.getView().showConfirm(ResManager.loadKDString("删除选中的%1$s张单据后将无法恢复，\n确定要删除该记录吗？",
                        "GaiToolBillListPlugin_15176001", "ai-gai-plugin", new Object[]{ids.size()}),
                        MessageBoxOptions.OKCancel, listener);
            }
        }
    }

    /**
     * 处理超链接
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Handles only the number, agentcount and processcount links. Each branch that opens a
        // form cancels the default link action, and every link click ends with the selection
        // cleared.
        super.billListHyperLinkClick(args);
        String fieldName = args.getFieldName();
        if (fieldName.equalsIgnoreCase("number")) {
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            // Routing for the number link mirrors the card click: ToolSource.KINGDEE tools open
            // read-only, THIRD_OPENAPI opens as the gai_tool bill, and the other four types open
            // in TOOL_EDIT_FORM_ID. All of them go through showForm(IFormView, ...), which adds
            // the app id for every form except gai_tool.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, "gai_tool");
            String source = dynamicObject.getString("source");
            String toolType = dynamicObject.getString("tool_type");
            if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                // 跳转到只读界面
                args.setCancel(Boolean.TRUE);
                String toolName = dynamicObject.getString("name");
                if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("id", dynamicObject.getPkValue());
                    showForm(this.getView(), "gai_tool_detail", toolName, customParams, pkId);
                }else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) 
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                    // 内部提供的mcp和restful api跳转到只读界面
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("toolId", dynamicObject.getPkValue());
                    showForm(this.getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
                }

            } else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())){
                args.setCancel(Boolean.TRUE);
                // 跳转到表单
                String toolName = dynamicObject.getString("name");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("id", dynamicObject.getPkValue());
                showForm(this.getView(), "gai_tool", toolName, customParams, pkId);
            }else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())
                    || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
                // 跳转到编辑界面
                args.setCancel(Boolean.TRUE);
                String toolName = dynamicObject.getString("name");
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("toolId", dynamicObject.getPkValue());
                showForm(this.getView(), TOOL_EDIT_FORM_ID, toolName, customParams, pkId);
            }
        } else if (fieldName.equalsIgnoreCase("agentcount")) {
            ListSelectedRow currentSelectedRowInfo = ((BillList) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent())
                    .getSource()).getCurrentSelectedRowInfo();
            // The primary key is cast to Long, so this branch depends on gai_tool keys being Long
            // values.
            Long toolId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            Set<Long> toolIds = new HashSet<>(1);
            toolIds.add(toolId);
            // The referring agents come from ToolUtils.queryRelationAgentDetail. With none, the
            // link is still cancelled and nothing opens.
            List<Map<String, Object>> maps = ToolUtils.queryRelationAgentDetail(toolId);
            if (maps != null && !maps.isEmpty()) {
                showForm(maps, "bos_list", "gai_agent");
            }
            args.setCancel(true);
        } else if (fieldName.equalsIgnoreCase("processcount")) {
            ListSelectedRow currentSelectedRowInfo = ((BillList) ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent())
                    .getSource()).getCurrentSelectedRowInfo();
            Long toolId = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
            Set<Long> toolIds = new HashSet<>(1);
            toolIds.add(toolId);
            // getRefData groups references by the tool id as a string, so the Long key goes
            // through toString before the lookup. The processes open in the template tree list.
            Map<String, List<Map<String, Object>>> mapProcessRef = ToolUtils.getRefData(toolIds, "gai_process");
            if (mapProcessRef.containsKey(toolId.toString())) {
                List<Map<String, Object>> maps = mapProcessRef.get(toolId.toString());
                if (maps != null && !maps.isEmpty()) {
                    showForm(maps, "bos_templatetreelist", "gai_process");
                }
            }
            args.setCancel(true);
        }


        BillList list = getControl("billlistap");
        list.selectRows(new int[]{});

    }

    /**
     * Opens a billFormid list whose 'ids' custom parameter holds the referring records. The page
     * id is cached under billFormid plus the list's text, for example 'gai_agent[5, 9]', so
     * opening the same set again reuses the cached page id.
     */
    private void showForm(List<Map<String, Object>> maps, String formId, String billFormid) {
        List<Long> listIds = new ArrayList<>();
        if (maps != null && maps.size() > 0) {
            for (Map<String, Object> map : maps) {
                // Each map must hold a Long under 'id'; any other number type fails the cast.
                listIds.add((Long) map.get("id"));
            }
        }
        ListShowParameter billShowParameter = new ListShowParameter();
        billShowParameter.setBillFormId(billFormid);
        billShowParameter.setCustomParam("ids", listIds.toArray(new Long[] {}));
        StringBuilder sb = new StringBuilder();
        sb.append(billFormid);
        sb.append(listIds);
        String pageIdTag = sb.toString();
        String pageId = getPageCache().get(pageIdTag);
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(pageId)) {
            billShowParameter.setPageId(pageId);
        }
        getPageCache().put(pageIdTag, billShowParameter.getPageId());

        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(billShowParameter);
    }

    /**
     * 卡片列表配置
     */
    @Override
    public void onInitCardListConfig(ToolCardListConfig config) {
        // 平台固定刷新按钮

        FlexPanelAp flexPanelAp = new FlexPanelAp();
        // 设置组件标识
        flexPanelAp.setId("carditem_refresh");
        // Builds the card view's header: a clickable refresh panel and a 'new' bar item, both
        // linked by operation key to beforeDoOperation, then the type radio buttons and the group
        // buttons. The panel key matches the custom style set in initViewSwitchStyle.
        flexPanelAp.setKey("carditem_refresh");

        // 设置组件样式
        flexPanelAp.setHeight(new LocaleString("28px"));
        flexPanelAp.setWidth(new LocaleString("28px"));
        flexPanelAp.setBackColor("#D5E1FF");
        flexPanelAp.setAlignItems("center");
        flexPanelAp.setAlignContent("center");
        flexPanelAp.setJustifyContent("center");
        // 设置点击的operationKey，和其他按钮的逻辑一样
        flexPanelAp.setOperationKey("refresh");
        // Without setClickable the panel would not fire its 'refresh' operation key.
        flexPanelAp.setClickable(true);
        // 设置样式
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        style.setMargin(margin);
        flexPanelAp.setStyle(style);

        // 创建图片，设置图片大小。图片可以自己做也可以用平台图标
        ImageAp imageRefresh = new ImageAp();
        imageRefresh.setId("image_refresh");
        imageRefresh.setKey("image_refresh");
        imageRefresh.setImageKey("/icons/pc/other/refresh_16_16.png");
        imageRefresh.setImgHeight("16px");
        imageRefresh.setImgHeight("16px");

        String refreshTool = ResManager.loadKDString("刷新", "GaiToolBillListPlugin_16",
                "ai-gai-plugin", new Object[0]);

        imageRefresh.setName(new LocaleString(refreshTool));
        flexPanelAp.setName(new LocaleString(refreshTool));
        // 把图片添加到面板中
        flexPanelAp.getItems().add(imageRefresh);
        config.getPanels().add(flexPanelAp);



        // 卡片上头部默认工具条
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        // Operation key 'new' is intercepted by beforeDoOperation, which opens the
        // create-selection form.
        newItem.setOperationKey("new");

        String addTool = ResManager.loadKDString("新增工具", "GaiToolBillListPlugin_15",
                "ai-gai-plugin", new Object[0]);
        newItem.setName(new LocaleString(addTool));
        config.getBarItems().add(newItem);


        // 单选按钮

        String allType = ResManager.loadKDString("全部", "GaiToolBillListPlugin_12",
                "ai-gai-plugin", new Object[0]);

        // Type filter buttons: 'radio_btn_all' clears the type filter, and the other four each
        // limit tool_type to one ToolConstant type in onRadioButtonCheckFilter. These keys must
        // match the keys checked there.
        ToolRadioButtonAp radioButtonAp = new ToolRadioButtonAp(
                "radio_btn_all", new LocaleString(allType), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String internalMcpName = ResManager.loadKDString("系统OpenAPI", "GaiToolBillListPlugin_17",
                "ai-gai-plugin", new Object[0]);

        radioButtonAp = new ToolRadioButtonAp(
                "radio_btn_internal_mcp", new LocaleString(internalMcpName), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        
        String mcpToolName = ResManager.loadKDString("外部MCP", "GaiToolBillListPlugin_18",
                "ai-gai-plugin", new Object[0]);

        radioButtonAp = new ToolRadioButtonAp(
                "radio_btn_mcp", new LocaleString(mcpToolName), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String restfulApiName = ResManager.loadKDString("RESTful API", "GaiToolBillListPlugin_19",
                "ai-gai-plugin", new Object[0]);

        radioButtonAp = new ToolRadioButtonAp(
                "radio_btn_restful_api", new LocaleString(restfulApiName), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String cosmicActionName = ResManager.loadKDString("自定义操作", "GaiToolBillListPlugin_20",
                "ai-gai-plugin", new Object[0]);

        radioButtonAp = new ToolRadioButtonAp(
                "radio_btn_cosmic_action", new LocaleString(cosmicActionName), "");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // 设置默认选中全部按钮
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");

        // 添加按钮
        config.getToolGroupButtonGroup().addButtons(this.createGroupButtons());
        // The group buttons come from createGroupButtons, which also stores the overflow groups in
        // the page cache; 'allgroup' starts checked.
        config.getToolGroupButtonGroup().setCurrentCheckButtonKey("allgroup");

    }

    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        // 这是一个回调方法，当选中按钮后触发，可以在这里设置当前查询条件

        // 当点击的是全部按钮时，当前按钮过滤条件为空
        String key = radioButtonFilterEvent.getCurrentCheckKey();
        // Type radio buttons and group buttons both come through here. A type key adds a tool_type
        // filter to the event and caches it; 'allgroup' and the catch-all group branch re-send the
        // custom control data and manage the group cache. The two caches are separate, so a type
        // filter and a group filter can both apply in setCustomFilter. Clearing only the type
        // cache leaves any chosen group filter in force.
        if (StringUtils.equalsIgnoreCase(key, "radio_btn_all")) {
            // 清除当前缓存工具
            getPageCache().remove(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_internal_mcp")) {
            // 动态创建过滤条件设置给到扩展参数
            QFilter filter = new QFilter("tool_type", "=", ToolConstant.ToolType.INTERNAL_MCP.getType());
            cacheToolTypeButtonFilter(filter);
            // The filter goes onto the event for the current query and into the cache for later
            // setFilter calls.
            radioButtonFilterEvent.getFilters().add(filter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_mcp")) {
            // 动态创建过滤条件设置给到扩展参数
            QFilter mcpFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.MCP_TOOL.getType());
            cacheToolTypeButtonFilter(mcpFilter);
            radioButtonFilterEvent.getFilters().add(mcpFilter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_restful_api")) {
            // 动态创建过滤条件设置给到扩展参数
            QFilter restfulFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.RESTFUL_API.getType());
            cacheToolTypeButtonFilter(restfulFilter);
            radioButtonFilterEvent.getFilters().add(restfulFilter);
        } else if (StringUtils.equalsIgnoreCase(key, "radio_btn_cosmic_action")) {
            // 动态创建过滤条件设置给到扩展参数
            QFilter cosmicActionFilter = new QFilter("tool_type", "=", ToolConstant.ToolType.COSMIC_ACTION.getType());
            cacheToolTypeButtonFilter(cosmicActionFilter);
            radioButtonFilterEvent.getFilters().add(cosmicActionFilter);
        } else if (StringUtils.equalsIgnoreCase(key, "allgroup")) {
            // 点击【全部】
            getPageCache().remove(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
            // 'allgroup' removes only the group filter and sends the overflow list to the custom
            // control again.
            initCtlCustomControl();
        } else{
            // 点击具体的分类
            initCtlCustomControl();
            // Any other key is taken as a group id, because createGroupButtons sets each group
            // button's key to the group's numeric id; '42' gives the filter group = 42. A key that
            // is not a number makes parseLong throw.
            String groupId = radioButtonFilterEvent.getCurrentCheckKey();
            QFilter groupFilter = new QFilter("group", "=", Long.parseLong(groupId));
            radioButtonFilterEvent.getFilters().add(groupFilter);
            cacheToolGroupButtonFilter(groupFilter);
        }

    }

    @Override
    public void onClearCheckButton() {
        // Drops the cached group filter; the type filter cache is left as it is.
        getPageCache().remove(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
    }

    /**
     * Rebuilds the cached type and group filters from their serialized strings and appends them to
     * the event, so the choices made earlier are applied again on each card-mode setFilter.
     */
    private void setCustomFilter(SetFilterEvent e) {
        String toolTypeCache = getPageCache().get(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
        if (!StringUtils.isEmpty(toolTypeCache)) {
            QFilter filter = QFilter.fromSerializedString(toolTypeCache);
            e.getQFilters().add(filter);
        }

        String toolGroupCache = getPageCache().get(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY);
        if (!StringUtils.isEmpty(toolGroupCache)) {
            QFilter filter = QFilter.fromSerializedString(toolGroupCache);
            e.getQFilters().add(filter);
        }
    }

    /**
     * Serialized with toSerializedString so that setCustomFilter can restore it with
     * QFilter.fromSerializedString.
     */
    private void cacheToolTypeButtonFilter(QFilter filter) {
        getPageCache().put(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, filter.toSerializedString());
    }

    /**
     * 缓存当前业务分类过滤条件
     */
    private void cacheToolGroupButtonFilter(QFilter filter) {
        getPageCache().put(CURRENT_TOOL_GROUP_BUTTON_FILTER_CACHE_KEY, filter.toSerializedString());
    }

    /**
     * Loads the top-level tool groups (parent 0) and returns an 'allgroup' button plus one button
     * for each group. The first MAX_GROUP_SIZE groups in map iteration order become buttons; the
     * rest go into a JSON array of {label: name, value: id} for initCtlCustomControl. With 10
     * groups, 'allgroup' and 7 buttons are returned and 3 entries are cached; with 7 or fewer an
     * empty array is cached.
     */
    private List<ToolRadioButtonAp> createGroupButtons() {
        QFilter filter = new QFilter("parent", "=", 0L);
        Map<Object, DynamicObject> groups = BusinessDataServiceHelper.loadFromCache("gai_tool_group", new QFilter[]{filter});
        List<ToolRadioButtonAp> buttonAps = new ArrayList<>(0);
        ToolRadioButtonAp button = null;
        // One Style instance is shared by all the returned buttons, giving each a 12px right and
        // bottom margin.
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("12px");
        margin.setBottom("12px");
        style.setMargin(margin);



        // 添加【全部】分类单选
        ToolRadioButtonAp allGroupButton = new ToolRadioButtonAp("allgroup", new LocaleString(ResManager.loadKDString(
                "全部", "GaiToolBillListPlugin_13885616",
                "ai-gai-plugin", new Object[0])), "");
        allGroupButton.setId("allgroup");
        allGroupButton.setRadius("16px");
        allGroupButton.setFontSize(14);
        allGroupButton.setStyle(style);
        buttonAps.add(allGroupButton);

        int count = 0;
        JSONArray moreGroups = new JSONArray(0);
        for (Map.Entry<Object, DynamicObject> entry : groups.entrySet()) {
            count++;
            button = new ToolRadioButtonAp(entry.getValue().getString("number"), new LocaleString(entry.getValue().getString("name")), "");
            button.setId(entry.getValue().getString("number"));
            button.setName(new LocaleString(entry.getValue().getString("name")));
            // The key is replaced with the group id after construction; onRadioButtonCheckFilter
            // parses that key, while the group number serves only as the button id.
            button.setKey(String.valueOf(entry.getValue().getLong("id")));
            button.setRadius("16px");
            button.setFontSize(14);
            button.setStyle(style);

            if (count <= MAX_GROUP_SIZE) {
                buttonAps.add(button);
            } else {
                JSONObject group = new JSONObject();
                group.put("label", entry.getValue().getString("name"));
                group.put("value", String.valueOf(entry.getValue().getLong("id")));
                moreGroups.add(group);
            }
        }
        // 缓存到工具分类当前页面缓存
        if (getPageCache() != null) {
            // Written on every call, so a reload with fewer groups replaces the previous overflow
            // list.
            getPageCache().put(CURRENT_TOOL_GROUP_BUTTON_MORE_CACHE_KEY, moreGroups.toJSONString());
        }
        return buttonAps;
    }


    /**
     * Pushes data to the custom control; the cast result is used directly, so the control must
     * exist on the form.
     */
    protected void sendToVue(Object data) {
        CustomControl custom = (CustomControl) getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }

    @Override
    public void setFilter(SetFilterEvent e) {

        // Card filtering applies only when the page cache entry 'ListMode' equals 'Card' in any
        // case. The enable and createtime filters are then dropped and the cached type and group
        // filters added.
        String curListMode = getPageCache().get("ListMode");
        if (!StringUtils.isEmpty(curListMode)) {
            if (StringUtils.equalsIgnoreCase(curListMode, "Card")) {
                List<QFilter> filters = e.getQFilters();
                List<QFilter> newFilters = new ArrayList<>(0);
                if (filters != null) {
                    // 卡片视图下去掉启用状态和创建时间的过滤条件
                    for (QFilter item : filters) {
                        String property = item.getProperty();
                        if (!StringUtils.equalsIgnoreCase(property, "enable")
                                && !StringUtils.equalsIgnoreCase(property, "createtime")) {
                            newFilters.add(item);
                        }
                    }

                    // The kept filters are written back into the list the event holds, so later
                    // additions go to that same list.
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newFilters);

                    // 设置卡片过滤条件
                    setCustomFilter(e);

                    logger.info
                            ("tools filters:{}", JSONObject.toJSONString(e.getQFilters()));
                }
            }
        }

        // 海外不显示预置工具
        if (VersionCompatibilityUtils.isOverSeaProduct()) {
            // In the overseas product, preset tools are filtered out unless the
            // OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA parameter equals EnableEnum.YES. This check
            // runs in both views.
            String allow = GaiParamConfigService.getConfigValue(ParamConfigEnum.OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA.getId());
            if (!StringUtils.equalsIgnoreCase(allow, EnableEnum.YES.getKeyStr())) {
                QFilter filter = new QFilter("ispreset", "=", false);
                e.getQFilters().add(filter);
            }
        }

        logger.info
                ("tools filters:{}", JSONObject.toJSONString(e.getQFilters()));
        super.setFilter(e);
    }

    /**
     * 获取客户端访问地址，去掉末尾的斜杠
     */
    private static String getHost() {
        // A trailing '/' is removed so that paths starting with '/' can be appended: 'ctx/' plus
        // '/x.png' gives 'ctx/x.png'.
        String host = RequestContext.get().getClientFullContextPath();
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
        // Sets newest-first ordering again before every bind, so each data load keeps that order.
        BillList list = getControl("billlistap");
        list.setOrderBy("createtime desc");

    }

    /**
     * Installed by beforeCreateListDataProvider. listModel carries the ListModel show parameter
     * and decides how zero reference counts are shown.
     */
    public static class BillListDataProvider extends ListDataProvider {

        private String listModel;

        public String getListModel() {
            return listModel;
        }

        public void setListModel(String listModel) {
            this.listModel = listModel;
        }

        @Override
        public List<ListField> getListFields() {
            // Adds a bitindex field to the list fields so that getData can store the combined
            // reference count in each row.
            ListField field = new ListField("bitindex");
            field.setListFieldKey("bitindex");
            field.setFieldName("bitindex");
            field.setEntityName("gai_tool");

            List<ListField> listFields = super.getListFields();
            listFields.add(field);
            return listFields;
        }

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            // Loads the page through the platform, then changes the rows in place and returns the
            // same collection.
            DynamicObjectCollection rows = super.getData(start, limit);
            final List<DynamicObject> dynamicObjects = new ArrayList<>(0);

            // 收集来源为空或自定义工具的创建人
            Set<Object> userIds = new HashSet<>();
            // Creator ids are gathered first, so all user pictures load in one bos_user query
            // instead of one query per row.
            for (DynamicObject dynamicObject : rows) {
                String source = dynamicObject.getString("source");
                if (StringUtils.isEmpty(source) || StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.CUSTOMIZE.getSource())) {
                    DynamicObject creator = dynamicObject.getDynamicObject("creator");
                    if (creator != null) {
                        userIds.add(creator.getPkValue());
                    }
                }
            }

            Map<Object, DynamicObject> userMap = new HashMap<>(0);
            if (!userIds.isEmpty()) {
                QFilter userFilter = new QFilter("id", "in", userIds);
                userMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                        "id,name,picturefield", new QFilter[]{userFilter});
            }

            // Template for rows without a creator: a clone of the current user has its picture and
            // name replaced, so such a row still shows a creator placeholder.
            DynamicObject currentUserTemplate = UserServiceHelper.getCurrentUser("picturefield");
            Map<Object, DynamicObject> finalUserMap = userMap;
            rows.stream().forEach(new Consumer<DynamicObject>() {
                @Override
                public void accept(DynamicObject dynamicObject) {
                    String source = dynamicObject.getString("source");
                    // ToolSource.KINGDEE tools show a fixed image and the source's display name as
                    // the creator. A picture path starting with '/kingdee' is made absolute with
                    // getHost.
                    if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
                        String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";
                        DynamicObject creator = dynamicObject.getDynamicObject("creator");
                        if (creator != null) {
                            // Changes go to a clone of the creator, which is then set on the row,
                            // so the loaded creator object keeps its own picture and name.
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                            newCreator.set("picturefield", url);
                            newCreator.set("name", ToolConstant.ToolSource.KINGDEE.getName());
                            dynamicObject.set("creator", newCreator);
                        } else {

                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUserTemplate);
                            newCreator.set("picturefield", url);
                            newCreator.set("name", ToolConstant.ToolSource.KINGDEE.getName());
                            dynamicObject.set("creator", newCreator);
                        }

                        String picture = dynamicObject.getString("picture");
                        if (!StringUtils.isEmpty(picture) && picture.startsWith("/kingdee")) {
                            String toolPicture = getHost() + picture;
                            dynamicObject.set("picture", toolPicture);
                        }
                    } else if (StringUtils.isEmpty(source) || StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.CUSTOMIZE.getSource())) {
                        // 来源为空或自定义的工具处理创建人头像
                        DynamicObject creator = dynamicObject.getDynamicObject("creator");
                        // Tools with an empty or CUSTOMIZE source keep their creator's name and
                        // take the picture from the batch-loaded bos_user map; a creator missing
                        // from the map gets a null picture. A row without a creator gets a
                        // blank-named placeholder with a fixed image.
                        if (creator != null) {
                            Object uid = creator.getPkValue();
                            DynamicObject bosUser = finalUserMap.get(uid);
                            String pictureUrl = bosUser != null ? bosUser.getString("picturefield") : null;
                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(creator);
                            newCreator.set("picturefield", pictureUrl);
                            dynamicObject.set("creator", newCreator);
                        } else {

                            CloneUtils cloneUtils = new CloneUtils(false, true);
                            DynamicObject newCreator = (DynamicObject) cloneUtils.clone(currentUserTemplate);
                            String url = getHost() + "/kingdee/gai/images/pc/tool/gai_tool_customize.png";
                            newCreator.set("picturefield", url);
                            newCreator.set("name", "");
                            dynamicObject.set("creator", newCreator);
                        }

                    }

                    // Every row, whatever its source, is collected for the count step below.
                    dynamicObjects.add(dynamicObject);
                }
            });

            List<Object> toolIds = dynamicObjects.stream().map(new Function<DynamicObject, Object>() {
                @Override
                public Object apply(DynamicObject dynamicObject) {
                    return dynamicObject.getPkValue();
                }
            }).collect(Collectors.toList());

            if (toolIds != null && !toolIds.isEmpty()) {
                // Counts are keyed by the tool id string, each with 'agent' and 'process' entries.
                // In 'list' mode a zero count is shown as '', otherwise as a number. bitindex gets
                // the sum, so 2 agents and 3 processes give 5. A tool with no entry gets 0 for
                // both counts, and its bitindex is left unset.
                Map<String, Map<String, Integer>> countMap = ToolUtils.querySingleRelationCount(toolIds);
                dynamicObjects.stream().forEach(new Consumer<DynamicObject>() {
                    @Override
                    public void accept(DynamicObject dynamicObject) {
                        String toolId = String.valueOf(dynamicObject.getPkValue());
                        Map<String, Integer> map = countMap.get(toolId);
                        if (map != null) {
                            Integer agentCount = map.get("agent");
                            Integer processCount = map.get("process");
                            if (!StringUtils.isEmpty(getListModel()) &&
                                    StringUtils.equalsIgnoreCase(getListModel(), "list")) {
                                dynamicObject.set("agentcount", agentCount != 0 ? agentCount : "");
                                dynamicObject.set("processcount", processCount != 0 ? processCount : "");
                            } else {
                                dynamicObject.set("agentcount", agentCount);
                                dynamicObject.set("processcount", processCount);
                            }
                            dynamicObject.set("bitindex", agentCount + processCount);
                        } else {
                            dynamicObject.set("agentcount", 0);
                            dynamicObject.set("processcount", 0);
                        }
                    }
                });
            }
            return rows;
        }
    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 根据视图参数设置当前视图
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Replaces the default provider so that rows get the changes made in BillListDataProvider.
        // The ListModel show parameter is passed along, and it is null when the form was opened
        // without it.
        String listModel = (String) formShowParameter.getCustomParam("ListModel");
        BillListDataProvider provider = new BillListDataProvider();
        provider.setListModel(listModel);
        args.setListDataProvider(provider);
    }

    /**
     * gai_tool opens as a bill in EDIT status by primary key and ignores customParams. Any other
     * form id opens as a plain form inside the 'gai' app, and the app id is also put into
     * customParams, which changes the caller's map. Both kinds open in a new main tab through this
     * plugin's view.
     */
    public void showForm(IFormView formView, String formId, String caption, Map<String, Object> customParams, Object pkValue) {

        if ("gai_tool".equals(formId)) {
            BillShowParameter bsp = new BillShowParameter();
            bsp.setPkId(pkValue);
            bsp.setFormId("gai_tool");
            bsp.setCaption(caption);

            //设置打开方式
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setStatus(OperationStatus.EDIT);
            this.getView().showForm(bsp);
        } else {
            String appNumber = "gai";
            // Looks up the app id of 'gai' in the app metadata cache.
            String appId = AppMetadataCache.getAppInfo(appNumber).getAppId();
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId(formId);
            formShowParameter.setAppId(appId);
            if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(caption)) {
                formShowParameter.setCaption(caption);
            }
            customParams.put("appid", appId);
            formShowParameter.setCustomParams(customParams);
            formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Before the page data is packaged, PictureAvatarService updates the 'picture' field of
        // the gai_tool rows from the picture library.
        PictureAvatarService.updatePictureFromPictureLib(e.getPageData(), "gai_tool", "gai_tool", "picture");
    }
}
