/*
 * Backs a tool-picker form. It queries enabled gai_tool records filtered by type tab, group,
 * keyword and API-name match, pages the results, and pushes each page as JSON to a front-end
 * custom control. Filters, page number, page size and the running selection are kept as strings in
 * the page cache. Each handler rebuilds its QFilter from that cache, then calls buildEntryData and
 * sendToVue. beforeBindData caches the API-name map that search reads, and afterCreateNewData
 * stores the caller's selection and loads the first page. Front-end events add or remove
 * operations, and the selection is returned to the parent when the page closes.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.CtlSchemaInfo;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.ext.metadata.form.control.CustomControlAp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Listens for search-box Enter through search(), and acts as click listener for the fixed tab and
 * paging buttons and for the group buttons created at runtime.
 */
public class GaiToolSelectCustomPlugin extends AbstractFormPlugin implements SearchEnterListener {
    private static final Log logger = LogFactory.getLog(GaiToolSelectCustomPlugin.class);

    private static final String FORM_ID = "gai_tool_select_custom";

    /** 页面按钮标识 */
    private static final String lastpage = "last_page";

    /**
     * Control keys of the paging buttons, the type tabs and the "all groups" button; click
     * compares incoming control keys against these case-insensitively.
     */
    private static final String nextpage = "next_page";
    private static final String alltype = "all_type";
    private static final String inmcp = "internal_mcp";
    private static final String outmcp = "mcp_tool";
    private static final String restfulapi = "restful_api";
    private static final String cosmicaction = "cosmic_action";
    private static final String allgroup = "all_group";
    /**
     * Keys of the secondary filter panels whose visibility click toggles when the type tab
     * changes.
     */
    private static final String secondFilter = "second_filter";
    private static final String groupFilter = "group_filter";
    /**
     * Container that receives the runtime group buttons and the group dropdown control.
     */
    private static final String groupPanelap = "group_panelap";
    private static final String pagecount = "page_count";
    private static final String typecombo = "type_combo";

    /** 工具基本信息维护页面标识 */
    private static final String TOOL_BASIC_INFO_FORM_ID = "gai_tool_info";

    // 自定义控件标识
    protected static final String CTL_CUSTOMCONTROLAP = "customcontrolap";
    /**
     * Key of the dropdown custom control that lists the groups beyond the first seven;
     * buildGroupCombo fills or hides it.
     */
    protected static final String CTL_GROUP_CUSTOM = "group_custom";
    // 前端自定义传参标识
    // 选择工具
    private static final String CUSTOM_EVENT_SELECT_TOOL = "select_tool";
    // 移除工具配置
    private static final String CUSTOM_EVENT_REMOVE_TOOL = "remove_tool";
    // 关键词检索
    private static final String CUSTOM_EVENT_SEARCH_TOOL = "search_tool";
    // 查看工具详情
    private static final String CUSTOM_EVENT_CHECK_TOOL = "check_tool";
    // 工具分组标识
    private static final  String CUSTOM_EVENT_SELECT_GROUP = "group_select";
    /** 缓存 key */
    private static final String CACHE_KEY_TOOL_LIST = "toolListData";
    /**
     * Selection cache: a JSON array of {toolId, operations} objects, where operations is a
     * comma-joined list of operation ids.
     */
    private static final String CACHE_KEY_SELECT_CONFIG = "selectedToolConfig";
    /**
     * Filter cache keys. The keyword and API-interface entries hold QFilter serialized strings,
     * the type entry holds a QFilter toString text parsed back by getTypeFilter, and the group
     * entry holds a bare group id.
     */
    private static final String CACHE_KEY_KEYWORD_QFIELTER = "KeywordQFilterCache";

    private static final String CACHE_KEY_TYPE_QFIELTER = "TypeQFilterCache";
    private static final String CACHE_KEY_GROUP_QFIELTER = "GroupQFilterCache";
    private static final String CACHE_KEY_APP_QFIELTER = "AppQFilterCache";
    /**
     * Current page index (starting at 0) and page size, both stored as decimal strings.
     */
    private static final String CACHE_KEY_PAGE = "pageCache";
    private static final String CACHE_KEY_SIZE = "sizeCache";
    /**
     * Schema name, ISV and module id passed to CtlSchemaInfo so the group dropdown is bound to
     * that front-end component package.
     */
    private static final String ctlSchema = "ai-common-components";

    private static final String isvId = "kingdee";

    private static final String moduleId = "gai";

    /** 页面类型 */
    private static final List<String> allTypeArray = Arrays.asList(alltype, inmcp, outmcp, restfulapi, cosmicaction);

    /** 是否点击确定 */
    private Boolean finishSelected = true;

    /**
     * Holds the JSON of a map from a tool's API-name set to its tool id, built in initToolNameRef
     * and read back in search.
     */
    private static final String CACHE_KEY_TOOL_NAME_REF = "_" + "CACHE_KEY_TOOL_NAME_REF" + "_";
    /**
     * Serialized "id in (...)" filter for tools whose API names matched the last keyword;
     * orApiInterfaceFilter and searchByType re-OR it into later queries.
     */
    private static final String CACHE_KEY_API_INTERFACE_QFIELTER = "ApiInterfaceQFilterCache";
    /**
     * JSON array of group button keys (including all_group), used to recognise group button clicks
     * and to reset their colours.
     */
    private static final String CURRENT_TOOL_GROUP_BUTTON_CACHE_KEY = "CurrentToolGroupButtonCache";

    /**
     * Registers groupPanelap as a custom-control container before the base initialization runs, so
     * the platform asks loadCustomControlMetas for its items.
     */
    @Override
    public void initialize() {
        // The platform call takes an array, so further dynamic containers can be listed here.
        getView().addCustomControls(new String[] { groupPanelap });
        super.initialize();
    }

    /**
     * desc : 动态创建分组标签按钮和分组下拉控件
     */
    private List<Map<String, Object>> createGroups() {
        // 创建服务组按钮
        List<Map<String, Object>> items = new ArrayList<>(0);
        // Builds the metadata for the group panel: one entry per button from createGroupButtons,
        // followed by the dropdown custom control placed after them with a 20px right margin.
        List<ButtonAp> buttonAps = createGroupButtons();
        buttonAps.stream().forEach(buttonAp -> {
            items.add(buttonAp.createControl());
        });
        // 客户端自定义控件
        CustomControlAp customControlAp = new CustomControlAp();
        // Id and key are both CTL_GROUP_CUSTOM, so getControl(CTL_GROUP_CUSTOM) in buildGroupCombo
        // finds this control.
        customControlAp.setId(CTL_GROUP_CUSTOM);
        customControlAp.setKey(CTL_GROUP_CUSTOM);
        customControlAp.setParentId(groupPanelap);
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("20px");
        style.setMargin(margin);
        customControlAp.setStyle(style);
        // The schema name is passed twice as given, followed by the ISV id and module id
        // constants.
        CtlSchemaInfo ctlSchemaInfo =
                new CtlSchemaInfo(ctlSchema, ctlSchema, isvId, moduleId);
        customControlAp.setCtlSchemaInfo(ctlSchemaInfo);
        items.add(customControlAp.createControl());
        return items;
    }

    /**
     * desc : 获取分组标签按钮
     */
    private List<ButtonAp> createGroupButtons() {

        // 顶层标签
        QFilter filter = new QFilter("parent", "=", 0L);
        // 从缓存获取分组
        Map<Object, DynamicObject> groups =
                BusinessDataServiceHelper.loadFromCache("gai_tool_group", new QFilter[] { filter });
        // Loads top-level groups (parent = 0) and turns at most seven of them into pill buttons,
        // preceded by an "all" button; all buttons share one Style object.
        List<ButtonAp> buttonAps = new ArrayList<>(0);
        ButtonAp button = null;
        Style style = new Style();
        Margin margin = new Margin();
        margin.setRight("10px");
        style.setMargin(margin);
        Padding padding = new Padding();
        padding.setRight("16px");
        padding.setLeft("16px");

        style.setPadding(padding);
        // Collects every button key created here so later handlers can tell a group click from
        // other clicks.
        Set<String> allGroupArray = new HashSet<>(0);
        allGroupArray.add(allgroup);
        // The "all" button uses all_group as both id and key, and gets a localized caption loaded
        // through ResManager.
        ButtonAp allGroupButton = new ButtonAp();
        allGroupButton.setId(allgroup);
        allGroupButton.setName(new LocaleString(ResManager
            .loadKDString("全部", "GaiToolSelectCustomPlugin_13885624", "ai-gai-plugin", new Object[0])));
        allGroupButton.setKey(allgroup);
        allGroupButton.setHeight(new LocaleString("28px"));
        allGroupButton.setParentId(groupPanelap);
        allGroupButton.setForeColor("#212121");
        allGroupButton.setBackColor("#F5F8FE");
        allGroupButton.setRadius("16px");
        allGroupButton.setStyle(style);
        buttonAps.add(allGroupButton);
        // Counts group buttons created; with 10 groups, entries 1 to 7 become buttons and the loop
        // breaks before the eighth, which buildGroupCombo puts into the dropdown instead.
        int i = 0;
        for (Map.Entry<Object, DynamicObject> entry : groups.entrySet()) {
            // 最多展示7个分组按钮
            if (i == 7) {
                // Stops at seven so the panel never shows more than eight buttons including "all".
                break;
            }
            button = new ButtonAp();
            // The group number serves as both button id and key, so a click delivers the group
            // number that searchByGroup looks up.
            button.setId(entry.getValue().getString("number"));
            button.setName(new LocaleString(entry.getValue().getString("name")));
            button.setKey(entry.getValue().getString("number"));
            button.setParentId(groupPanelap);
            button.setForeColor("#212121");
            button.setBackColor("#F5F8FE");
            button.setRadius("16px");
            button.setStyle(style);
            buttonAps.add(button);
            // Records the key so onGetControl can rebuild a Button for it on later requests.
            allGroupArray.add(entry.getValue().getString("number"));
            i++;
        }
        // Writes the key list only when a page cache is available; both loadCustomControlMetas and
        // beforeBindData call this method.
        if (getPageCache() != null) {
            getPageCache().put(CURRENT_TOOL_GROUP_BUTTON_CACHE_KEY, JSONObject.toJSONString(allGroupArray));
        }
        return buttonAps;
    }

    /**
     * Supplies the items for the groupPanelap container registered in initialize.
     */
    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // The map id must match the container key so the platform attaches the generated items to
        // groupPanelap.
        Map<String, Object> mapHead = new HashMap<>();
        mapHead.put("id", groupPanelap);
        mapHead.put("items", createGroups());
        e.getItems().add(mapHead);
    }

    /**
     * Adds the group buttons as runtime controls and indexes them so getControl can resolve their
     * keys, then prepares the API-name lookup used by keyword search.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Container groupFilterContainer = (Container)this.getView().getControl(groupPanelap);
        // 构建服务组标签
        List<ButtonAp> buttonAps = createGroupButtons();
        // Each call rebuilds the button list, which also rewrites the cached key list.
        buttonAps.stream().forEach(buttonAp -> {
            groupFilterContainer.getItems().add(buttonAp.buildRuntimeControl());
        });
        // Without indexing, getControl for the new button keys would not find these controls.
        this.getView().createControlIndex(groupFilterContainer.getItems());
        // 初始化工具名称映射关系
        this.initToolNameRef();
    }

    /**
     * 初始化工具名称映射关系
     */
    private void initToolNameRef() {
        // 过滤条件
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Only internal MCP, external MCP and RESTful API tools are indexed; cosmic actions have
        // no API list here and match by number or name only.
        List<String> toolTypes = Arrays.asList(inmcp, outmcp, restfulapi);
        // Builds a map whose key is the set of API names of one tool and whose value is that
        // tool's id; search uses it to find tools by API name.
        QFilter toolTypeFilter = new QFilter("tool_type", "in", toolTypes);
        enableFilter.and(toolTypeFilter);
        // 从缓存获取工具
        Map<Object, DynamicObject> tools =
                BusinessDataServiceHelper.loadFromCache("gai_tool", "id,name,number,tool_type,picture,description,config_tag", new QFilter[] { enableFilter });
        // 构建key:工具及接口名称(MCP多个excuteFunction为一个工具) value:工具id
        Map<Set<String>, String> toolRefMap = new HashMap<>(0);
        List<String> ids = new ArrayList<>(0);
        // No enabled tools leaves the map empty, and search then skips the API-name branch.
        if (null != tools && !tools.isEmpty()){
            tools.forEach((key, tool) -> {
                String toolConfigTag = tool.getString("config_tag");//工具配置
                String type = tool.getString("tool_type");//工具类型
                String toolId = String.valueOf(key);//工具id
                // Tools without config_tag, or with an empty apiList, get no entry.
                if (!StringUtils.isEmpty(toolConfigTag)){
                    JSONObject configTag = JSONObject.parseObject(toolConfigTag);
                    // Each apiList element carries a multilingual name that MLUtils resolves to
                    // the current language.
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && 0 < apiList.size()){
                        // One name set per tool. For example, a RESTful tool with APIs A (enable
                        // 1) and B (enable 0) yields the key {A} mapped to its id.
                        Set<String> toolKey = new HashSet<>(0);
                        for (int j = 0; j < apiList.size(); j++) {
                            JSONObject api = apiList.getJSONObject(j);
                            String name = MLUtils.getLocaleValue(api.get("name"));
                            String enable = api.getString("enable");//接口可用
                            // RESTful API and external MCP entries count only when their enable
                            // flag is "1", compared case-insensitively.
                            if (StringUtils.equalsIgnoreCase(type, restfulapi) ||  StringUtils.equalsIgnoreCase(type, outmcp)){
                                if (StringUtils.equalsIgnoreCase(enable, "1")){
                                    toolKey.add(name);
                                    ids.add(toolId);
                                }
                            }else {
                                // 内部MCP无可用参数始终可用
                                toolKey.add(name);
                                ids.add(toolId);
                            }
                        }
                        // A tool whose APIs are all disabled adds no key, so a keyword cannot
                        // reach it through API names.
                        if (!toolKey.isEmpty()){
                            toolRefMap.put(toolKey, toolId);
                        }
                    }
                }
            });
        }
        // The map is stored as fastjson text with set-valued keys; search parses it back using a
        // TypeReference of the same shape.
        this.getPageCache().put(CACHE_KEY_TOOL_NAME_REF, JSONObject.toJSONString(toolRefMap));
    }

    /**
     * Returns the group button keys cached by createGroupButtons, or an empty set if none were
     * cached.
     */
    private Set<String> getAllGroupArray(){
        String groupStr = this.getPageCache().get(CURRENT_TOOL_GROUP_BUTTON_CACHE_KEY);
        // A missing entry yields an empty set, so onGetControl creates no buttons and click does
        // not treat the key as a group.
        if (StringUtils.isNotEmpty(groupStr)){
            List<String> allGroupArray = JSONArray.parseArray(groupStr, String.class);
            Set<String> ararys = new HashSet<>(allGroupArray);
            return ararys;
        }
        return new HashSet<>(0);
    }

    /**
     * Dynamic group buttons exist only as runtime controls; this supplies a Button wired to this
     * plugin whenever the platform asks for one of their keys, so clicks reach click().
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        Set<String> allGroupArray = getAllGroupArray();
        // Fixed controls fall through to the base handling because their keys are not in the
        // cached group set.
        if (allGroupArray.contains(e.getKey()) ) {
            Button button = new Button();
            button.setKey(e.getKey());
            button.setView(this.getView());
            button.addClickListener(this);
            e.setControl(button);
        }
    }

    /**
     * Runs when the page opens: it disables "previous", highlights the "all" tab and group, stores
     * the caller's selection, fills the group dropdown and loads the first unfiltered page.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = getView().getFormShowParameter();
        // The parent passes its current selection as a fastjson JSONArray under
        // selected_tool_config; the cast assumes that type.
        JSONArray selectedToolConfig = (JSONArray)parameter.getCustomParam("selected_tool_config");
        // The page starts at index 0, so there is no previous page.
        this.getView().setEnable(false, new String[]{lastpage});
        setSelectedButtonColor(alltype);
        setSelectedButtonColor(allgroup);
        // Without an incoming selection, the cache stays empty and every tool and operation shows
        // as unselected.
        if(null != selectedToolConfig) {
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedToolConfig.toJSONString());
        }
        // Must run before searchByType so the dropdown shows when the first results arrive.
        buildGroupCombo();
        // "all" is the sentinel that searchByType treats as no type filter.
        searchByType("all");
    }

    /**
     * 构建下拉标签
     */
    private void buildGroupCombo(){
        // 顶层标签
        QFilter filter = new QFilter("parent", "=", 0L);
        // 从缓存获取分组
        Map<Object, DynamicObject> groups =
                BusinessDataServiceHelper.loadFromCache("gai_tool_group", new QFilter[] { filter });
        // 从第8个标签开始放入下拉
        if (groups.size() > 7){
            // Sends an init message to the dropdown control with options for every top-level group
            // after the first seven; if seven or fewer exist, the dropdown is hidden.
            JSONObject initData = new JSONObject();
            JSONObject data = new JSONObject();
            // Names the front-end component and the event key (group_select) that customEvent
            // receives when the user picks an option.
            data.put("component", "tag_select");
            JSONObject params = new JSONObject();
            params.put("invokeKey", CUSTOM_EVENT_SELECT_GROUP);
            JSONArray jsonArray = new JSONArray();
            // Skips the first seven entries, which createGroupButtons already shows as buttons;
            // with 9 groups, entries 8 and 9 become the two options.
            int i = 0;
            for (Map.Entry<Object, DynamicObject> entry : groups.entrySet()) {
                if (i < 7){
                    i++;
                    continue;
                }
                JSONObject param = new JSONObject();
                param.put("label", entry.getValue().getString("name"));
                param.put("value", entry.getValue().getString("number"));
                jsonArray.add(param);
            }
            params.put("options", jsonArray);
            data.put("params", params);
            initData.put("type", "init");
            initData.put("data", data);
            // A fresh timestamp makes each init message differ from the last one, even when the
            // options are the same.
            initData.put("timestamp", new Date().getTime());
            CustomControl custom = (CustomControl)this.getView().getControl(CTL_GROUP_CUSTOM);
            custom.setData(initData);
        }else {
            // With seven or fewer groups every group already has a button, so the dropdown is
            // hidden.
            this.getView().setVisible(false, new String[]{CTL_GROUP_CUSTOM});
        }
    }

    /**
     * desc : 传递前端数据
     *
     * @param data
     */
    protected void sendToVue(final Object data) {
        // Pushes data to the main results control: either a page of tool cards (a JSONArray) or a
        // selection acknowledgement (a JSONObject with selected and btnId).
        CustomControl custom = (CustomControl)this.getView().getControl(CTL_CUSTOMCONTROLAP);
        custom.setData(data);
    }


    /**
     * desc : 自定义事件
     *
     * @param evt
     */
    @Override
    public void customEvent(CustomEventArgs evt) {
        // Events raised by the front-end control; each name maps to one handler and unknown names
        // are ignored.
        String eventName = evt.getEventName();
        String eventArgs = evt.getEventArgs();
        switch (eventName) {
            // eventArgs is JSON carrying toolId, operationId and btnId; btnId is echoed back so
            // the front end can mark the right button.
            case CUSTOM_EVENT_SELECT_TOOL:
                JSONObject params = JSONObject.parseObject(eventArgs);
                Long toolId = params.getLong("toolId");
                String operationId =  params.getString("operationId");
                String btnId =  params.getString("btnId");
                buildSelectedToolConfig(toolId, operationId, btnId);
                // 关闭界面
                if (isProcess()){
                    this.getView().close();
                }
                break;
            case CUSTOM_EVENT_REMOVE_TOOL:
                JSONObject removeParams = JSONObject.parseObject(eventArgs);
                // 处理移除工具配置
                removeSelectedToolConfig(removeParams);
                break;
            // Re-runs the current cached filters at the current page; the event arguments are not
            // read.
            case CUSTOM_EVENT_SEARCH_TOOL:
                // 处理搜索
                refreshData();
                break;
            // Returns the tool record to the parent instead of a selection and closes the page.
            case CUSTOM_EVENT_CHECK_TOOL:
                JSONObject checkparams = JSONObject.parseObject(eventArgs);
                // 查看工具详情
                openToolDetail(checkparams.getLong("toolId"));
                break;
            // Here eventArgs is the raw group number from the dropdown option value, not JSON.
            case CUSTOM_EVENT_SELECT_GROUP:
                // Dropdown groups have no button, so searchByGroup's colour updates only affect
                // the cached button keys plus this number.
                String number = eventArgs;
                Set<String> allGroupArray = getAllGroupArray();
                // 根据服务组搜索
                searchByGroup(number, allGroupArray);
                break;
            default:
                break;
        }
    }

    /**
     * desc : 刷新分页
     */
    private void refreshData(){
        // Repeats the last search with every cached filter and the cached page and size; paging,
        // page-size changes and the search_tool event use it.
        JSONArray selectedToolConfig = null;
        if(null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        // 根据筛选条件搜索
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Each cached filter is ANDed onto enable = 1 only if present, so removing a cache entry
        // drops that condition.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))){
            qFilter.and(getKeywordFilter());
        }
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))){
            qFilter.and(getTypeFilter());
        }
        // App and group ids are used as the cached strings, without numeric conversion.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_APP_QFIELTER))){
            qFilter.and(new QFilter("app", "=", getPageCache().get(CACHE_KEY_APP_QFIELTER)));
        }
        // The group condition is applied here and inside the API-name branch added next.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))){
            qFilter.and(new QFilter("group", "=", getPageCache().get(CACHE_KEY_GROUP_QFIELTER)));
        }
        // Adds the API-name matches as an OR branch, restricted to the same type and group.
        orApiInterfaceFilter(qFilter);
        // The selection is passed in so each card can show which tool or operation is already
        // chosen.
        JSONArray array = buildEntryData(qFilter, selectedToolConfig);
        this.sendToVue(array);
    }

    /**
     * desc : 按钮点击：分页、工具类型及分组切换
     *
     * @param evt
     */
    @Override
    public void click(EventObject evt) {
        // Handles paging buttons, type tabs and group buttons; every branch except paging resets
        // to page 0 before querying.
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Read before any branch so group clicks can be recognised and group buttons recoloured.
        Set<String> allGroupArray = getAllGroupArray();
        // Previous page: decrements the cached index, disabling the button on reaching 0. For
        // example, page 1 becomes 0 and "previous" turns off.
        if (StringUtils.equalsIgnoreCase(key, lastpage)) {
            // 上一页
            int page = getPage();
            // The button is disabled at 0, so the index does not go below zero through this path.
            if (--page == 0) {
                this.getView().setEnable(false, new String[]{lastpage});
            }
            getPageCache().put(CACHE_KEY_PAGE, String.valueOf(page));
            refreshData();
        } else if (StringUtils.equalsIgnoreCase(key, nextpage)) {
            // 下一页
            int page = getPage();
            // Incrementing from any index of 0 or more gives at least 1, so "previous" is always
            // enabled here; buildEntryData decides whether "next" stays enabled.
            if (++page > 0) {
                this.getView().setEnable(true, new String[]{lastpage});
            }
            // The new index is stored before refreshData, which reads it through getPage.
            getPageCache().put(CACHE_KEY_PAGE, String.valueOf(page));
            refreshData();
        } else if (StringUtils.equalsIgnoreCase(key, alltype)) {
            // 重置分页器
            resetPage();
            // 设置按钮选择
            setSelectedButtonColor(alltype);
            // 将其他按钮的默认设置出来
            for (String unselectedKey : allTypeArray) {
                // Resets the colours of the other four type tabs; group button colours are left as
                // they are in this branch.
                if (!StringUtils.equalsIgnoreCase(unselectedKey, alltype)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // 清空二级过滤条件
            clearSecondFilter();
            // 展示二级筛选
            this.getView().setVisible(true, new String[]{secondFilter, groupFilter});
            // Drops the type filter; the keyword and API-name caches survive, as clearSecondFilter
            // does not touch them.
            searchByType("all");
        } else if (StringUtils.equalsIgnoreCase(key, inmcp) || StringUtils.equalsIgnoreCase(key, cosmicaction)){
            // 重置分页器
            resetPage();
            // 设置按钮选择
            setSelectedButtonColor(key);
            // 将其他按钮的默认设置出来
            for (String unselectedKey : allTypeArray) {
                if (!StringUtils.equalsIgnoreCase(unselectedKey, key)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // Switching to internal MCP or cosmic action also resets the group selection to "all".
            setSelectedButtonColor(allgroup);
            // 将其他按钮的默认设置出来
            for (String unselectedKey : allGroupArray) {
                // Every cached group key except all_group is reset to the unselected colours.
                if (!StringUtils.equalsIgnoreCase(unselectedKey, allgroup)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // 重新构建分组
            buildGroupCombo();
            // 清空二级过滤条件
            clearSecondFilter();
            // 展示二级筛选
            this.getView().setVisible(true, new String[]{secondFilter});
            // The key doubles as the tool_type value, so the tab key must equal the stored type
            // string.
            searchByType(key);
        } else if (StringUtils.equalsIgnoreCase(key, outmcp) || StringUtils.equalsIgnoreCase(key, restfulapi)) {
            // 重置分页器
            resetPage();
            // 设置按钮选择
            setSelectedButtonColor(key);
            // 将其他按钮的默认设置出来
            for (String unselectedKey : allTypeArray) {
                if (!StringUtils.equalsIgnoreCase(unselectedKey, key)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // 将服务组按钮的默认设置出来
            setSelectedButtonColor(allgroup);
            // 将其他按钮的默认设置出来
            for (String unselectedKey : allGroupArray) {
                if (!StringUtils.equalsIgnoreCase(unselectedKey, allgroup)){
                    setUnSelectedButtonColor(unselectedKey);
                }
            }
            // External MCP and RESTful API tabs also show the group filter panel, unlike the
            // internal MCP and cosmic action tabs.
            buildGroupCombo();
            // 清空二级过滤条件
            clearSecondFilter();
            // 展示二级筛选
            this.getView().setVisible(true, new String[]{secondFilter, groupFilter});
            // Re-applied after the visibility change so "all groups" remains highlighted.
            setSelectedButtonColor(allgroup);
            // clearSecondFilter already removed the group cache, so the group filter is "all" for
            // this query.
            searchByType(key);
        }else if ("all_group".equalsIgnoreCase(key) || allGroupArray.contains(key)){
            // Group click: refreshes the dropdown and filters by the clicked group, keeping the
            // current type and keyword filters.
            buildGroupCombo();
            // Adds all_group to the set so it is included in the colour reset when a specific
            // group is chosen.
            allGroupArray.add(allgroup);
            // 根据服务组搜索
            searchByGroup(key, allGroupArray);
        }
    }

    /**
     * 根据工具组搜索
     * @param key
     * @param allGroupArray
     */
    private void searchByGroup(String key, Set<String> allGroupArray) {
        // 将当前按钮设置选中
        setSelectedButtonColor(key);
        // 将其他按钮的默认设置出来
        for (String unselectedKey : allGroupArray) {
            // Resets every other group button; when the number came from the dropdown, all buttons
            // including "all" are reset.
            if (!StringUtils.equalsIgnoreCase(unselectedKey, key)){
                setUnSelectedButtonColor(unselectedKey);
            }
        }
        // A new group always restarts at page 0.
        resetPage();
        JSONArray selectedToolConfig = null;
        if(null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        // 根据筛选条件搜索工具
        QFilter qfilter = new QFilter("enable", "=", "1");
        // "All groups" removes the cached group id, so later refreshes stop filtering by group.
        if (StringUtils.equalsIgnoreCase(key, allgroup)){
            getPageCache().remove(CACHE_KEY_GROUP_QFIELTER);
        } else {
            // Strips a "btn_" prefix, if present, so the remainder is looked up as the group
            // number.
            key = key.replace("btn_", "");
            DynamicObject toolGroup =
                    BusinessDataServiceHelper.loadSingleFromCache("gai_tool_group", "id", new QFilter("number", "=", key).toArray());
            // If no group has that number, the front end gets an empty list and the cached filters
            // are left untouched.
            if (null == toolGroup){
                // 直接返回
                this.sendToVue(new JSONArray());
                // Returns before paging and selection are touched, so the next/previous state
                // stays as resetPage left it.
                return;
            }else {
                // The group condition uses the numeric id, and the same id is cached as a string
                // for later refreshes.
                qfilter.and(new QFilter("group", "=", toolGroup.getLong("id")));
                getPageCache().put(CACHE_KEY_GROUP_QFIELTER, toolGroup.getString("id"));
            }
        }
        // Keyword and type filters from earlier actions still apply inside the chosen group.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))){
            qfilter.and(getKeywordFilter());
        }
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))){
            QFilter typeQFilter = getTypeFilter();
            qfilter.and(typeQFilter);
        }
        // The API-name matches are also limited to this group, because the group id was cached
        // just above.
        orApiInterfaceFilter(qfilter);
        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        this.sendToVue(jsonArray);
    }

    /**
     * Rebuilds the API-name branch with the current type and group, and ORs it into qFilter.
     * Without that, tools reached through this OR would show regardless of tab and group.
     */
    private void orApiInterfaceFilter(QFilter qFilter) {
        // Does nothing unless a keyword search cached API-name matches.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_API_INTERFACE_QFIELTER))){
            QFilter apiFilter = getApiInterfaceFilter();
            if (null != apiFilter){
                QFilter typeQFilter = getTypeFilter();
                if (null != typeQFilter){
                    apiFilter.and(typeQFilter);
                }
                String gstr = getPageCache().get(CACHE_KEY_GROUP_QFIELTER);
                if (StringUtils.isNotEmpty(gstr)){
                    // The cached group id is parsed to a long for this condition.
                    QFilter gfilter = new QFilter("group", "=", Long.parseLong(gstr));
                    apiFilter.and(gfilter);
                }
                qFilter.or(apiFilter);
            }
        }
    }

    /**
     * 清空二级过滤条件
     */
    private void clearSecondFilter() {
        // Removes the type, app and group conditions; the keyword, API-name, page and selection
        // caches remain.
        getPageCache().remove(CACHE_KEY_TYPE_QFIELTER);
        getPageCache().remove(CACHE_KEY_APP_QFIELTER);
        getPageCache().remove(CACHE_KEY_GROUP_QFIELTER);
    }

    /**
     * desc : 设置按钮选择
     *
     * @param btnkey
     */
    private void setSelectedButtonColor(String btnkey) {
        // Applies the highlighted colours and radius to one control through metadata update, then
        // refreshes that control on the client.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#FFFFFF");
        map.put("bc", "#5582F3");
        map.put("rd", "16px");
        // updateView is needed after the metadata change for the client to redraw the button.
        this.getView().updateControlMetadata(btnkey, map);
        this.getView().updateView(btnkey);
    }

    /**
     * 设置未选中时的按钮颜色
     *
     * @param btnkey
     */
    private void setUnSelectedButtonColor(String btnkey) {
        // Same three values that createGroupButtons gives new buttons, so this restores a button's
        // initial look.
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "#212121");
        map.put("bc", "#F5F8FE");
        map.put("rd", "16px");
        this.getView().updateControlMetadata(btnkey, map);
        this.getView().updateView(btnkey);
    }

    /**
     * desc : 重置分页
     */
    private void resetPage(){
        // 重置分页器
        getPageCache().put(CACHE_KEY_PAGE, "0");
        // Page 0 has no previous page; "next" is re-enabled until buildEntryData finds there is no
        // further page.
        this.getView().setEnable(false, new String[]{lastpage});
        this.getView().setEnable(true, new String[]{nextpage});
    }

    /**
     * desc : 获取当前页码
     */
    private int getPage() {
        // A missing page entry is treated as 0 and written back so later reads agree.
        if (null == getPageCache().get(CACHE_KEY_PAGE)) {
            getPageCache().put(CACHE_KEY_PAGE, String.valueOf(0));
            return 0;
        }
        // The value is parsed as an int; it is written only by this class as a decimal string.
        return Integer.parseInt(getPageCache().get(CACHE_KEY_PAGE));
    }

    /**
     * desc : 获取分页大小
     */
    private int getSize() {
        // Defaults to 10 rows per page until the page-count field changes it.
        if (null == getPageCache().get(CACHE_KEY_SIZE)) {
            getPageCache().put(CACHE_KEY_SIZE, String.valueOf(10));
            return 10;
        }
        return Integer.parseInt(getPageCache().get(CACHE_KEY_SIZE));
    }

    /**
     * Runs the query for the cached page and size, sets the "next" button state, and converts each
     * tool into a card with its selectable APIs and selection flags.
     */
    private  JSONArray buildEntryData(QFilter qFilter, JSONArray selectedArray){
        // 海外版未允许查看预置数据时过滤预置工具
        if (VersionCompatibilityUtils.isOverSeaProduct()) {
            // 是否支持预置数据
            String allow = GaiParamConfigService
                    .getConfigValue(ParamConfigEnum.OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA.getId());
            // On the overseas product, preset tools are excluded unless the parameter explicitly
            // allows them; this mutates the caller's filter.
            if(!StringUtils.equalsIgnoreCase(allow, EnableEnum.YES.getKeyStr())) {
                qFilter.and(new QFilter("ispreset", "=", false));
            }
        }

        // Default image path, used when a tool has no picture of its own.
        String url = this.getHost() + "/kingdee/gai/images/pc/tool/gai_tool_kingdee_square.png";
        // Page and size come from the cache, so callers set or reset them before calling this.
        int size = getSize();
        int page = getPage();
        Map<Long, JSONObject> selectedToolMap = new HashMap<>();
        // A non-empty selection is written back to the cache and indexed by toolId;
        // Collectors.toMap throws IllegalStateException on two entries with the same toolId.
        if (null != selectedArray && selectedArray.size() > 0){
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());
            // Each selection entry is assumed to be a JSONObject with a toolId; a null toolId key
            // would fail here.
            selectedToolMap = selectedArray.stream().collect(Collectors.toMap(v -> ((JSONObject)v).getLong("toolId"), v->(JSONObject)v));
        }
        // Sorted by modifytime and then id, both descending; the id tie-breaker gives a stable
        // order between the two queries below.
        DynamicObject[] dynamicObjects =  BusinessDataServiceHelper.load("gai_tool", "id,name,number,tool_type,picture,description,config_tag", qFilter.toArray(),
                String.format("%s desc, id desc", "modifytime"), page, size);
        // 分页器
        if (dynamicObjects.length < getSize()){
            // A short page means this is the last one. For example, with size 10 and 7 rows
            // returned, "next" turns off.
            this.getView().setEnable(false, new String[]{nextpage});
        }else{
            // A full page may still be the last one, so a second id-only query for page + 1
            // decides whether "next" stays enabled.
            DynamicObject[] lastArray =
                    BusinessDataServiceHelper.load("gai_tool", "id", qFilter.toArray(),
                            String.format("%s desc, id desc", "modifytime"), page +1, size);
            // Exactly size rows in total: the probe is empty and "next" is disabled.
            if(lastArray.length == 0){
                this.getView().setEnable(false, new String[]{nextpage});
            }else{
                this.getView().setEnable(true, new String[]{nextpage});
            }
        }

        // 设置前端结果
        JSONArray resultArray = new JSONArray();
        // Builds one card per loaded tool, in query order.
        for (int i = 0; i < dynamicObjects.length; i++) {
            JSONObject toolObject = new JSONObject();
            // 设置工具数据
            DynamicObject tool = dynamicObjects[i];
            String type = tool.getString("tool_type");
            JSONObject configTag = null;
            // config_tag holds the tool's JSON configuration; an empty value leaves the API list
            // empty.
            if (StringUtils.isNotEmpty(tool.getString("config_tag"))){
                configTag = JSONObject.parseObject(tool.getString("config_tag"));
            }
            // 选择标签
            JSONObject selectedInfo = null;
            // selectedInfo is the tool's selection entry, or null when the tool is not selected.
            if (selectedToolMap.size() > 0 && selectedToolMap.containsKey(tool.getLong("id"))){
                selectedInfo = selectedToolMap.get(tool.getLong("id"));
            }
            // 判断图片是否为空 若为空则使用默认图片 则辅助前缀
            String picture = StringUtils.isNotEmpty(tool.getString("picture")) ?  tool.getString("picture") : url;
            // Relative image paths under the tool image folder are given the host prefix.
            if (picture.contains("/kingdee/gai/images/pc/tool/") && !picture.contains(this.getHost())){
                picture = this.getHost() + picture;
            }
            // The account id is appended as a kdcdc query parameter unless the URL already
            // contains kdcdc. For example, "/x.png" becomes "/x.png?kdcdc=" followed by the
            // account id.
            if (!picture.contains("kdcdc")){
                // The account id comes from the current request context.
                RequestContext rc = RequestContext.get();
                picture = String.format("%s%s%s", picture, "?kdcdc=", rc.getAccountId());
            }
            toolObject.put("toolPicture", picture);
            toolObject.put("toolName", tool.getString("name"));
            toolObject.put("toolId", tool.getString("id"));
            toolObject.put("toolType", type);
            toolObject.put("toolNumber", tool.getString("number"));
            toolObject.put("toolDescription", tool.getString("description"));
            JSONArray apiArray = new JSONArray();
            // API-based tool types carry selection per operation, so the tool-level selected flag
            // is null and each API entry has its own flag.
            if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.RESTFUL_API.getType())){
                // RESTful API按单个操作选择
                toolObject.put("selected", null);
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null){
                    // The comma-joined operations become a set. For example, "op1,op2" gives {op1,
                    // op2} for the membership checks in setEntryApiDetail.
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                // restfulapi获取接口列表
                if (configTag != null){
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0){
                        // The index is 1-based while apiList is read at j-1, so every element from
                        // 0 to size-1 is visited.
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j-1);
                            String operationId = api.getString("operationId");
                            // RESTful api 需要判断可用性
                            String enable = api.getString("enable");
                            // RESTful operations are listed only when enable is exactly "1";
                            // disabled ones cannot be picked.
                            if ("1".equals(enable)){
                                setEntryApiDetail(apiInfo, api, operationId, selectedOperationIds);
                                apiInfo.put("operationId", api.getString("operationId"));
                                apiArray.add(apiInfo);
                            }

                        }
                    }
                }
            }else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.MCP_TOOL.getType())){
                // MCP按单个操作选择
                toolObject.put("selected", null);
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null){
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if (configTag != null){
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0){
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j-1);
                            String operationId = api.getString("operationId");
                            // MCP api 同样需要判断可用性
                            String enable = api.getString("enable");
                            // External MCP uses the same rule: enable must be exactly "1".
                            if ("1".equals(enable)){
                                setEntryApiDetail(apiInfo, api, operationId, selectedOperationIds);
                                apiInfo.put("operationId", api.getString("operationId"));
                                apiArray.add(apiInfo);
                            }
                        }
                    }
                }
            }  else if (StringUtils.equalsIgnoreCase(type, ToolConstant.ToolType.INTERNAL_MCP.getType())){
                // 内部MCP按单个操作选择
                toolObject.put("selected", null);
                // Internal MCP entries are identified by openApiId instead of operationId, and
                // that id is also what selection stores for them.
                Set<String> selectedOperationIds = null;
                if (selectedInfo != null){
                    selectedOperationIds = Arrays.stream(selectedInfo.getString("operations").split(",")).collect(Collectors.toSet());
                }
                if (configTag != null){
                    JSONArray apiList = configTag.getJSONArray("apiList");
                    if (null != apiList && apiList.size() > 0){
                        for (int j = 1; j <= apiList.size(); j++) {
                            JSONObject apiInfo = new JSONObject();
                            JSONObject api = apiList.getJSONObject(j-1);
                            // MCP api 同样需要判断可用性
                            String operationId = api.getString("openApiId");
                            // Entries with no enable flag count as enabled, which matches
                            // initToolNameRef's handling of internal MCP.
                            String enable = api.getString("enable");
                            // Unlike the other two types, the comparison here ignores case.
                            if (StringUtils.isEmpty(enable) || StringUtils.equalsIgnoreCase(enable, "1")){
                                setEntryApiDetail(apiInfo, api, operationId, selectedOperationIds);
                                apiInfo.put("operationId", api.getString("openApiId"));
                                apiArray.add(apiInfo);
                            }
                        }
                    }
                }
            }else {
                // Tools without an API list, such as cosmic actions, are selected as a whole: true
                // exactly when a selection entry exists for the tool.
                toolObject.put("selected", selectedInfo != null);
            }
            // apiCount counts only the listed (enabled) entries, not the raw apiList size.
            toolObject.put("apiCount", apiArray.size());
            toolObject.put("apiList", apiArray);
            resultArray.add(toolObject);
        }
        // Caches the last rendered page; the list is written here and not read back within this
        // class.
        getPageCache().put(CACHE_KEY_TOOL_LIST, resultArray.toJSONString());
        return resultArray;
    }

    /**
     * 设置API信息
     * @param apiInfo
     * @param api
     * @param operationId
     * @param selectedOperationIds
     */
    private static void setEntryApiDetail(JSONObject apiInfo, JSONObject api, String operationId,
        Set<String> selectedOperationIds) {
        // Resolves the multilingual name and description to the current language for display.
        apiInfo.put("apiName", MLUtils.getLocaleValue(api.get("name")));
        apiInfo.put("apiDescription", MLUtils.getLocaleValue(api.get("description")));
        // Selected only when the tool has a selection entry and its operations include this id; a
        // null set means nothing is selected.
        apiInfo.put("selected", null != selectedOperationIds && selectedOperationIds.contains(operationId));
    }

    /**
     * desc : 返回父页面
     *
     * @param e
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        // Returns the selection on every close unless openToolDetail cleared the flag to return a
        // tool record instead.
        if (finishSelected){
            setReturnData();
        }
    }

    /**
     * desc : 设置返回的数据数据
     */
    private void setReturnData() {
        // With no cached selection, nothing is returned to the parent.
        if(null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)){
            String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);
            JSONArray jsonArray = JSONArray.parseArray(selectedToolConfig);
            this.getView().returnDataToParent(jsonArray);
        }

    }

    /**
     * desc : 构建输入参数JSON
     *
     * @param inputParams
     * @param inputArrays
     */
    private void buildParamJson(JSONObject inputParams,JSONArray inputArrays){
        // Recursively converts a parameter list into a JSON object keyed by paramName. For
        // example, {paramName: ids, paramType: Array, items: {paramType: string}} becomes ids:
        // {type: array, items: {type: string}}.
        for (Object obj:inputArrays){
            JSONObject in = (JSONObject) obj;
            JSONObject inputParam = new JSONObject();
            String paramType = in.getString("paramType");
            // paramType 为空 则不进行添加
            if (kd.bos.dataentity.utils.StringUtils.isEmpty(paramType)) {
                continue;
            }
            // 判断类型是否为数组
            if (StringUtils.lowerCase(paramType).contains("array")){
                // Any type whose lower-cased name contains "array" is emitted as array, and its
                // element type comes from items.paramType.
                inputParam.put("type", "array");
                JSONObject  items = new JSONObject();
                JSONObject itemObj = in.getJSONObject("items");
                // Array entries must carry an items object, as it is dereferenced without a null
                // check.
                items.put("type",itemObj.getString("paramType"));
                // Element-level properties are converted recursively into items.properties.
                if (itemObj.containsKey("properties") && itemObj.getJSONArray("properties").size() > 0){
                    JSONObject properties = new JSONObject();
                    buildParamJson(properties, itemObj.getJSONArray("properties"));
                    items.put("properties", properties);
                }
                inputParam.put("items",items);

            }else {
                // Scalar and object parameters keep their own type name and paramDesc.
                inputParam.put("type",paramType);
                inputParam.put("desc", in.getString("paramDesc"));
            }
            // Nested properties on the parameter itself are also recursed, for arrays as well as
            // other types.
            if (in.containsKey("properties") && in.getJSONArray("properties").size() > 0){
                JSONObject properties = new JSONObject();
                buildParamJson(properties, in.getJSONArray("properties"));
                inputParam.put("properties", properties);
            }
            // A later entry with the same paramName replaces an earlier one.
            inputParams.put(in.getString("paramName"), inputParam);
        }
    }


    /**
     * desc : 基本信息维护页面回调
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Handles the result of the tool basic info dialog opened by afterDoOperation or by the
        // edit branch below.
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // Only this callback id is handled; other callbacks are left to the base class.
        if (StringUtils.equalsIgnoreCase("edit_tool_basic_info_callback", actionId)) {
            JSONObject toolInfo = (JSONObject)returnData;
            if (null != toolInfo) {
                // radiogroupfield is the tool type chosen in the dialog, and confirm holds the
                // user's choice: ok or edit.
                String type = toolInfo.getString("radiogroupfield");
                // OpenAPI 点击确认 新标签页进入统一维护页面
                if (type.equals("open_api") && toolInfo.getString("confirm").equals("ok")) {
                    // An OpenAPI tool confirmed with ok opens a new gai_tool bill in a new main
                    // tab, seeded with the dialog data.
                    BillShowParameter bsp = new BillShowParameter();
                    bsp.setFormId("gai_tool");
                    bsp.setCustomParam("toolbasicinfo", toolInfo);
                    // The tool bill opens in a new tab while this picker stays open.
                    bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    bsp.setStatus(OperationStatus.ADDNEW);
                    this.getView().showForm(bsp);
                }else if (toolInfo.getString("confirm").equals("ok")){
                    // 关闭父页面. beforeClosed then returns the selection in place of this tool info:
                    // the parent pages take a selection array or a tool record, not the tool info.
                    this.getView().returnDataToParent(returnData);
                    // The returned tool info is set for the parent first, then the picker closes.
                    this.getView().close();
                }else if (toolInfo.getString("confirm").equals("edit")){
                    // Restful api/MCP进入自定义工具统一基本信息维护页
                    FormShowParameter lsp = new FormShowParameter();
                    // The basic info form reads "toolObject" as a JSONObject with multilingual name and description.
                    JSONObject toolObject = new JSONObject();
                    // Re-opens the basic info dialog pre-filled with the entered values, with the
                    // same callback id, so editing can repeat until the user confirms.
                    toolObject.put("picture", toolInfo.getString("picture"));
                    // Plain strings from the dialog are wrapped as a one-language map keyed by the
                    // current language.
                    toolObject.put("name", new JSONObject().fluentPut(ResManager.getLanguage(), toolInfo.getString("name")));
                    toolObject.put("description", new JSONObject().fluentPut(ResManager.getLanguage(), toolInfo.getString("description")));
                    toolObject.put("tool_type", toolInfo.getString("radiogroupfield"));
                    lsp.setCustomParam("toolObject", toolObject);
                    lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
                    lsp.getOpenStyle().setShowType(ShowType.Modal);
                    lsp.setShowTitle(true);
                    // Using the same callback id routes the next result back into this method.
                    lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
                    this.getView().showForm(lsp);
                }
            }
        }
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // The addnewtool operation opens an empty basic info dialog; its result arrives in
        // closedCallBack.
        if ("addnewtool".equals(e.getOperateKey())) {
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId(TOOL_BASIC_INFO_FORM_ID);
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setShowTitle(true);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_tool_basic_info_callback"));
            this.getView().showForm(lsp);
        }
    }


    /**
     * desc : 事件监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        // Wires the static controls: the search box, the two paging buttons and the five type
        // tabs. Group buttons are wired in onGetControl instead.
        super.registerListener(e);
        // The form must contain controls with these keys, since each cast result is used without a
        // null check.
        Search search = (Search)this.getView().getControl("searchap");
        // 注册搜索的事件
        search.addEnterListener(this);
        // 注册分页事件
        Button lastPage = (Button)this.getView().getControl(lastpage);
        // Both paging buttons share click(), which tells them apart by key.
        lastPage.addClickListener(this);
        Button nextPage = (Button)this.getView().getControl(nextpage);
        nextPage.addClickListener(this);
        // 工具标签按钮
        Button allType = (Button)this.getView().getControl(alltype);
        // The five type tabs also route through click().
        allType.addClickListener(this);
        Button inMcp = (Button)this.getView().getControl(inmcp);
        inMcp.addClickListener(this);
        Button outMcp = (Button)this.getView().getControl(outmcp);
        outMcp.addClickListener(this);
        Button restfulApi = (Button)this.getView().getControl(restfulapi);
        restfulApi.addClickListener(this);
        Button cosmicAction = (Button)this.getView().getControl(cosmicaction);
        cosmicAction.addClickListener(this);
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData data = e.getChangeSet()[0];
        // Changing the type combo resets paging and filters by the chosen type value.
        if (StringUtils.equalsIgnoreCase(name, typecombo)) {
            // 重置分页
            resetPage();
            // The combo value is passed as a tool_type; searchByType treats the value "all" as no
            // type filter.
            String type = (String)this.getModel().getValue(typecombo);
            searchByType(type);
        } else if (StringUtils.equalsIgnoreCase(name, pagecount)) {
           // 设置分页数量
            String size = (String)this.getModel().getValue(pagecount);
            // The page size is cached as the combo's string value, which getSize parses as an int.
            getPageCache().put(CACHE_KEY_SIZE, size);
            // A new size restarts at page 0, then re-runs the cached filters.
            resetPage();
            refreshData();
        }
    }

    /**
     * Queries by a tool type and caches that type condition, keeping the keyword and API-name
     * filters but not the group filter.
     */
    private void searchByType(String type){
        JSONArray selectedToolConfig = null;
        if(null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        // 根据筛选条件搜索工具
        QFilter qfilter = new QFilter("enable", "=", "1");
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER))){
            qfilter.and(getKeywordFilter());
        }
        // An empty value or "all" removes the cached type filter so later refreshes do not filter
        // by type.
        if (StringUtils.isNotEmpty(type) && !type.equals("all")){
            QFilter typeQFilter = new QFilter("tool_type", "=", type);
            qfilter.and(typeQFilter);
            // Caches the filter's toString text, which getTypeFilter parses back instead of a
            // serialized QFilter.
            getPageCache().put(CACHE_KEY_TYPE_QFIELTER, typeQFilter.toString());
        }else {
            // With no type, cached type conditions from earlier tabs are dropped here.
            getPageCache().remove(CACHE_KEY_TYPE_QFIELTER);
        }
        // API-name matches are re-added as an OR branch limited to the new type; unlike
        // orApiInterfaceFilter, no group condition is added.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_API_INTERFACE_QFIELTER))){
            QFilter apiFilter = getApiInterfaceFilter();
            QFilter typeFilter = getTypeFilter();
            if (apiFilter != null){
                if (typeFilter != null){
                    // When a type filter is cached, the API branch is ANDed with it, so API-name
                    // matches of other types stay hidden.
                    qfilter.or(apiFilter.and(typeFilter));
                }else {
                    qfilter.or(apiFilter);
                }
            }
        }
        // The caller has already reset or set the page before this query runs.
        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        this.sendToVue(jsonArray);
    }


    /**
     * desc : 获取工具类型过滤
     */
    private QFilter getTypeFilter() {
        // Rebuilds the type filter from its cached text, or returns null when none is cached.
        String s = this.getPageCache().get(CACHE_KEY_TYPE_QFIELTER);
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(s)) {
            // Removes parentheses, then splits on "OR" so each part becomes one condition joined
            // by or.
            String[] ors = s.replaceAll("\\(", "").replaceAll("\\)", "").split("OR");
            for (String filterStr : ors) {
                String[] split;
                String qcp;
                // The operator is chosen once from the whole string: like if "like" appears
                // anywhere, otherwise =.
                if (s.contains("like")) {
                    split = filterStr.split("like");
                    qcp = "like";
                }else {
                    split = filterStr.split("=");
                    qcp = "=";
                }
                if (null == qFilter) {
                    // For a part such as tool_type = 'mcp_tool', the split on = gives the field
                    // text and a value from which quotes are removed and trimmed, giving mcp_tool.
                    qFilter = new QFilter(split[0], qcp, split[1].replaceAll("'", "").trim());
                } else {
                    qFilter.or(split[0], qcp, split[1].replaceAll("'", "").trim());
                }
            }
        }
        return qFilter;
    }

    /**
     * desc : 获取缓存检索条件
     */
    private QFilter getKeywordFilter() {
        // Returns null when no keyword is cached; callers check the cache first before ANDing the
        // result.
        String s = this.getPageCache().get(CACHE_KEY_KEYWORD_QFIELTER);
        QFilter qFilter = null;
        if (StringUtils.isNotEmpty(s)) {
            // Restores the keyword filter that search() stored in serialized form. It is two
            // "like" clauses joined by OR: number like '%text%' OR name like '%text%'.
            qFilter = QFilter.fromSerializedString(s);
        }
        return qFilter;
    }

    /**
     * 获取接口Filter
     * @return
     */
    private QFilter getApiInterfaceFilter() {
        // Returns the cached "id in (...)" filter of API-name matches, or null when the last
        // search had no text or no matches.
        String s = this.getPageCache().get(CACHE_KEY_API_INTERFACE_QFIELTER);
        if (StringUtils.isNotEmpty(s)) {
            QFilter qFilter = QFilter.fromSerializedString(s);
            return qFilter;
        }
        // Null tells callers to skip the OR branch.
        return null;
    }

    /**
     *【内部方法】获取Web服务器的host地址
     *
     * @return
     */
    private static String getHost() {
        // Drops a trailing slash from the client context path so that appended paths starting with
        // "/" do not produce a double slash.
        String host = RequestContext.get().getClientFullContextPath();
        // An empty or null path is returned unchanged.
        if (!StringUtils.isEmpty(host) && host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    /**
     * 是否是工作流节点. The is_process custom param switches the page to single pick for a process node.
     */
    private boolean isProcess() {
        // Any non-Boolean value, including a string "true", counts as not a process node.
        Object isProcess = this.getView().getFormShowParameter().getCustomParam("is_process");
        // Only a Boolean true enables single-pick mode.
        return isProcess instanceof Boolean && (Boolean)isProcess;
    }

    /**
     * desc : 构建工具配置
     *
     *
     * @param toolId
     * @param operationId
     * @param btnId
     */
    private void buildSelectedToolConfig(Long toolId, String operationId, String btnId){
        // Adds an operation to the tool's selection entry, or creates the entry, then caches the
        // selection and acknowledges the button.
        String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);
        // In process mode the earlier selection is discarded, so the result holds only this one
        // pick.
        if (isProcess()){
            selectedToolConfig = null;
        }
        JSONArray selectedArray;
        // An existing selection is extended in place; an empty cache starts a new array.
        if (StringUtils.isNotEmpty(selectedToolConfig)){
            selectedArray = JSONArray.parseArray(selectedToolConfig);
            // Finds entries for this toolId; entries with no toolId would throw here, since equals
            // is called on the value read from each entry.
            List<JSONObject> configList = selectedArray.stream().filter(v -> ((JSONObject)v).getLong("toolId").equals(toolId)).map(v -> (JSONObject)v).collect(
                Collectors.toList());
            if (null != configList && configList.size() > 0){
                String operations = configList.get(0).getString("operations");
                // Appends with a comma. For example, operations "a" plus b gives "a,b"; an empty
                // value gives just "b".
                configList.get(0).put("operations", StringUtils.isNotEmpty(operations) ? operations + "," + operationId : operationId);

            }else {
                // A tool not yet selected gets its own entry with this single operation.
                JSONObject config = new JSONObject();
                config.put("toolId", toolId);
                config.put("operations", operationId);
                selectedArray.add(config);
            }
        }else {
            // Also reached in process mode, giving a one-element array.
            selectedArray = new JSONArray();
            JSONObject config = new JSONObject();
            config.put("toolId", toolId);
            config.put("operations", operationId);
            selectedArray.add(config);
        }
        // The cache now holds the updated selection, which beforeClosed returns and buildEntryData
        // uses to mark cards.
        getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("selected", true);
        jsonObject.put("btnId", btnId);
        // Only an acknowledgement is sent here; the result list is not re-rendered.
        this.sendToVue(jsonObject);
    }

    /**
     * desc : 删除工具配置
     *
     * @param params
     */
    private void removeSelectedToolConfig(JSONObject params) {
        // Removes one operation from the tool's selection entry, dropping the whole entry when it
        // was the only one.
        Long toolId = params.getLong("toolId");
        String btnId =  params.getString("btnId");
        String operationId =  params.getString("operationId");
        // With no cached selection nothing changes, but the acknowledgement is still sent.
        String selectedToolConfig = getPageCache().get(CACHE_KEY_SELECT_CONFIG);
        if (StringUtils.isNotEmpty(selectedToolConfig)) {
            JSONArray selectedArray = JSONArray.parseArray(selectedToolConfig);
            // Only the first entry for the tool is edited.
            List<JSONObject> configList = selectedArray.stream().filter(v -> ((JSONObject) v).getLong("toolId").equals(toolId)).map(v -> (JSONObject) v).collect(Collectors.toList());
            if (null != configList && configList.size() > 0 && StringUtils.isNotEmpty(operationId) && StringUtils.isNotEmpty(configList.get(0).getString("operations")) ){
                String operations = configList.get(0).getString("operations");
                // Exact match removes the entry. For example, operations "a" with operationId a
                // removes the tool from the selection.
                if (operations.equals(operationId)){
                    selectedArray.remove(configList.get(0));
                }else {
                    // 按逗号拆分后移除对应操作，末尾的操作也能被移除
                    operations = Arrays.stream(operations.split(",")).filter(v -> !v.equals(operationId))
                            .collect(Collectors.joining(","));
                    // For example, "a,b,c" with operationId b becomes "a,c"; an id that is not
                    // present leaves the list unchanged.
                    configList.get(0).put("operations", operations);
                }
            }
            // Written back even when nothing matched, which keeps the cache equal to the parsed
            // array.
            getPageCache().put(CACHE_KEY_SELECT_CONFIG, selectedArray.toJSONString());
            }
        // Tells the front end to show the button identified by btnId as unselected.
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("selected", false);
        jsonObject.put("btnId", btnId);
        this.sendToVue(jsonObject);
        }

    /**
     * desc : 打开工具详情页
     *
     * @param toolId
     */
    private void openToolDetail(Long toolId) {
        // Loads the full tool record by id from cache and hands it to the parent.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(toolId, "gai_tool");
        this.getView().returnDataToParent(dynamicObject);
        // Clearing the flag stops beforeClosed from replacing the tool record with the selection.
        finishSelected = false;
        this.getView().close();
    }

    /**
     * desc : 搜索
     *
     * @param event
     */
    @Override
    public void search(SearchEnterEvent event) {
        //重置分页
        resetPage();
        // Keyword search: resets paging, ANDs the cached type, app and group filters, then matches
        // the text against number or name, or against API names through the cached map.
        String text = event.getText();
        QFilter qfilter = new QFilter("enable", "=", "1");
        // The group id is parsed as a long here, matching orApiInterfaceFilter.
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_TYPE_QFIELTER))){
            qfilter.and(getTypeFilter());
        }
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_APP_QFIELTER))){
            qfilter.and(new QFilter("app", "=", getPageCache().get(CACHE_KEY_APP_QFIELTER)));
        }
        if (StringUtils.isNotEmpty(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))){
            qfilter.and(new QFilter("group", "=", Long.parseLong(getPageCache().get(CACHE_KEY_GROUP_QFIELTER))));
        }
        // Empty text clears both keyword caches so later refreshes show everything that matches
        // the other filters.
        if (StringUtils.isNotEmpty(text)){
            // 设置检索的filter条件
            QFilter keywordQfilter = new QFilter("number", "like", "%"+text+"%").or(new QFilter("name", "like", "%"+text+"%"));
            qfilter.and(keywordQfilter);
            // 自定义工具API查询
            String json = this.getPageCache().get(CACHE_KEY_TOOL_NAME_REF);
            // Reads the map cached by initToolNameRef; beforeBindData must have run, or the map is
            // null and this branch is skipped.
            Map<Set<String>, String> toolRefMap = JSONObject.parseObject(json, new TypeReference<Map<Set<String>, String>> (){});
            if (null != toolRefMap && !toolRefMap.isEmpty()){
                Set<Long> toolIds = new HashSet<>(0);
                // Tools whose API names contain the text are collected. For example, text "query"
                // matches a tool with an API named queryOrder; the match is case-sensitive.
                for (Map.Entry<Set<String>, String> entry : toolRefMap.entrySet()) {
                    Set<String> nameSets = entry.getKey();
                    List<String> matchResults =
                            nameSets.parallelStream().filter(StringUtils::isNotEmpty).filter(v -> v.contains(text)).collect(Collectors.toList());
                    // One matching API name is enough to include the tool.
                    if (!matchResults.isEmpty()){
                        toolIds.add(Long.parseLong(entry.getValue()));
                    }
                }
                // Without matches, no API-interface filter is cached for this text, so one from an
                // earlier search stays.
                if (!toolIds.isEmpty()){
                    QFilter ids = new QFilter("id", "in", toolIds);
                    // Cached before the type and group conditions are added, so later refreshes
                    // re-apply their own current type and group.
                    this.getPageCache().put(CACHE_KEY_API_INTERFACE_QFIELTER, ids.toSerializedString());
                    // 叠加类型过滤
                    QFilter typeFilter = getTypeFilter();
                    String gstr = getPageCache().get(CACHE_KEY_GROUP_QFIELTER);
                    if (StringUtils.isNotEmpty(gstr)){
                        // Limits API-name matches to the selected group, the same way the main
                        // branch is limited.
                        ids.and(new QFilter("group", "=", Long.parseLong(gstr)));
                    }
                    if (typeFilter != null){
                        // The API branch is ORed with the keyword branch, so a tool appears when
                        // its number, name or an API name matches.
                        qfilter.or(ids.and(typeFilter));
                    }else {
                        qfilter.or(ids);
                    }
                }
            }
            // 缓存关键词过滤条件
            this.getPageCache().put(CACHE_KEY_KEYWORD_QFIELTER, keywordQfilter.toSerializedString());

        }else {
            // Both keyword-related caches are cleared together so no stale API-name branch is
            // re-added later.
            getPageCache().remove(CACHE_KEY_KEYWORD_QFIELTER);
            this.getPageCache().remove(CACHE_KEY_API_INTERFACE_QFIELTER);
        }

        JSONArray selectedToolConfig = null;
        if(null != getPageCache().get(CACHE_KEY_SELECT_CONFIG)) {
            selectedToolConfig = JSONArray.parseArray(getPageCache().get(CACHE_KEY_SELECT_CONFIG));
        }
        // Uses the selection cached so far, so already-picked tools and operations stay marked in
        // the new results.
        JSONArray jsonArray = buildEntryData(qfilter, selectedToolConfig);
        this.sendToVue(jsonArray);
    }
}
