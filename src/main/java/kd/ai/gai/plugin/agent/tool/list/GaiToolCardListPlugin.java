/*
 * Switches a list form between a card view and a grid view and applies card-mode filters built
 * from a cached configuration. The configuration starts from defaults, is completed by the first
 * plugin on the form that listens for card-list events, and is stored as JSON in the page cache so
 * that later requests read it back rather than rebuilding it. Form events register listeners, emit
 * metadata for the title, toolbar, filter buttons and group buttons, and map their keys to runtime
 * controls. Clicks, search, paging, custom events and refresh each rebuild the card filters and
 * then refresh the list. The page cache also holds the current mode, the paging for each mode, the
 * quick-search filter and a manually chosen group.
 */
package kd.ai.gai.plugin.agent.tool.list;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.plugin.common.FormPulginUtil;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.list.ICardListListener;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.Plugin;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.ActiveViewEvent;
import kd.bos.form.control.events.ActiveViewListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PagerClickEvent;
import kd.bos.form.events.PagerClickListener;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.QueryExceedMaxCountEvent;
import kd.bos.list.events.QueryExceedMaxCountListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;

public class GaiToolCardListPlugin extends AbstractListPlugin implements ActiveViewListener, SearchEnterListener, QueryExceedMaxCountListener, PagerClickListener {

    /**
     * Listener found among the view's plugins; it is kept after the first successful lookup, but a
     * null result is not, so the search repeats on every call while no plugin matches.
     */
    private IToolCardListListener iCardListListener;

    private static final Log logger = LogFactory.getLog(GaiToolCardListPlugin.class);

    /**
     * Name of the custom event whose argument is a group key to filter by.
     */
    private static final String CUSTOM_EVENT_CHECK_GROUP = "check_tool_group";
    /**
     * Page-cache key holding the manually chosen group key, applied as an extra "group" filter in
     * card mode.
     */
    private static final String CardMode_MoreGroupFilter = "CardMode_MoreGroupFilter";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    /**
     * Walks the view's plugins in order and uses the first one that implements either listener
     * interface; a plain ICardListListener is wrapped through IToolCardListListener.of.
     */
    private IToolCardListListener getCardListListener() {
        if (iCardListListener != null)
            return iCardListListener;
        FormViewPluginProxy pluginProxy = getView().getService(FormViewPluginProxy.class);
        List<IFormPlugin> plugins = pluginProxy.getPlugIns();
        for (IFormPlugin plugin : plugins) {
            if (plugin instanceof IToolCardListListener) {
                iCardListListener = (IToolCardListListener) plugin;
                break;
            } else if (plugin instanceof ICardListListener) {
                iCardListListener = IToolCardListListener.of((ICardListListener) plugin);
                break;
            }
        }
        return iCardListListener;
    }

    /**
     * Looks in the form configuration's plugin class names rather than in the view's live plugins,
     * and creates a new listener instance on every call. ICardListListener is tested before
     * IToolCardListListener here, so a class implementing both is wrapped through of. Classes that
     * cannot be loaded are logged and skipped, and null is returned when nothing matches.
     */
    private IToolCardListListener getCardListListener(ListShowParameter listShowParameter) {
        List<Plugin> pluginList = listShowParameter.getFormConfig().getPlugins();
        for (Plugin plugin : pluginList) {
            try {
                Class<?> clazz = Class.forName(plugin.getClassName());
                if (ICardListListener.class.isAssignableFrom(clazz)) {
                    return IToolCardListListener.of((ICardListListener) TypesContainer.createInstance(clazz));
                }
                if (!IToolCardListListener.class.isAssignableFrom(clazz))
                    continue;
                IToolCardListListener listener = (IToolCardListListener) TypesContainer.createInstance(clazz);
                return listener;
            } catch (ClassNotFoundException ex) {
                logger.error(ex);
            }
        }
        return null;
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Hands the bill form id of the list being shown to the custom control as a one-entry map
        // under "formId".
        String formId = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        CustomControl control = this.getControl("customcontrolap");
        Map<String, String> data = new HashMap<>();
        data.put("formId", formId);
        control.setData(data);
    }

    /**
     * 获取默认配置，提供默认数据初始化
     *
     * @return 默认配置
     */
    private ToolCardListConfig getDefaultConfig() {
        // Empty bar item list and two empty button groups, so callers can iterate them before any
        // listener adds entries.
        ToolCardListConfig cardListConfig = new ToolCardListConfig();
        cardListConfig.setBarItems(new ArrayList<>());
        cardListConfig.setFilterRadioButtonGroup(new ToolRadioButtonGroup());
        cardListConfig.setToolGroupButtonGroup(new ToolRadioButtonGroup());
        return cardListConfig;
    }

    /**
     * 获取CardListConfig配置，初始化时优先取缓存，若无，则调用初始化方法获取
     *
     * @return 配置信息
     */
    private ToolCardListConfig getCardListConfig() {
        // The cached JSON wins: once stored, the listener's onInitCardListConfig is not called
        // again for this page, and every change must be written back through setCardListConfig to
        // persist.
        String sConfig = getPageCache().get("CardListConfig");
        if (StringUtils.isNotEmpty(sConfig)) {
            return JSON.parseObject(sConfig, ToolCardListConfig.class);
        }

        // 获取默认值
        ToolCardListConfig cardListConfig = getDefaultConfig();
        cardListConfig.setTitle(getView().getFormShowParameter().getFormConfig().getCaption());
        IToolCardListListener iCardListListener = getCardListListener();
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        // Stores the new configuration right away so that later calls in this page reuse it.
        setCardListConfig(cardListConfig);
        return cardListConfig;
    }

    /**
     * 缓存CardListConfig配置
     *
     * @param config 配置信息
     */
    private void setCardListConfig(ToolCardListConfig config) {
        // Serialises the whole configuration, including the currently checked button keys, which
        // setCardFilter later reads back.
        getPageCache().put("CardListConfig", JSON.toJSONString(config));
    }

    /**
     * 初始化卡片视图配置
     *
     * @param listShowParameter 列表显示参数
     * @return 配置信息
     */
    private ToolCardListConfig getCardListConfig(ListShowParameter listShowParameter) {
        // Builds the same defaults as the cached path, but from the show parameter and its plugin
        // classes, and never writes the result to the page cache.
        ToolCardListConfig cardListConfig = getDefaultConfig();
        cardListConfig.setTitle(listShowParameter.getFormConfig().getCaption());
        IToolCardListListener iCardListListener = getCardListListener(listShowParameter);
        if (iCardListListener != null) {
            iCardListListener.onInitCardListConfig(cardListConfig);
        }
        return cardListConfig;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList list = this.getControl("billlistap");
        list.addActiveViewListener(this);
        list.addQueryExceedMaxCountListener(this);
        list.addPagerClickListener(this);

        Search search = this.getView().getControl("card_searchap");
        search.addEnterListener(this);

        // Reading the configuration here may build and cache it for the first time.
        ToolCardListConfig config = getCardListConfig();
        // Each filter-button and group-button key gets a click listener so that click() receives
        // their presses.
        List<String> filterBtnKeys = new ArrayList<>(0);
        List<ToolRadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            filterBtnKeys.add(radioButtonAp.getKey());
        }
        addClickListeners(filterBtnKeys.toArray(new String[0]));

        List<String> toolGroupFilterBtnKeys = new ArrayList<>(0);
        List<ToolRadioButtonAp> toolGroupButtonApList = config.getToolGroupButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : toolGroupButtonApList) {
            toolGroupFilterBtnKeys.add(radioButtonAp.getKey());
        }
        addClickListeners(toolGroupFilterBtnKeys.toArray(new String[0]));

        // The vector control switches to grid mode when clicked, handled at the end of click().
        Vector listswitch = this.getControl("vectoraplist");
        listswitch.addClickListener(this);
    }

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        // 添加标题、toolbar、过滤按钮、分组过滤按钮
        super.loadCustomControlMetas(e);

        // The event source is taken to be the list show parameter, so the configuration is built
        // from its plugin classes.
        ToolCardListConfig config = getCardListConfig((ListShowParameter) e.getSource());


        // 标题部分
        Map<String, Object> mapTitle = new HashMap<>();
        mapTitle.put("id", "card_lbl_title");
        mapTitle.put("caption", config.getTitle());
        e.getItems().add(mapTitle);

        // toolbar部分
        ToolbarAp toolbarAp = new ToolbarAp();
        toolbarAp.setId("mytoolbarap");
        toolbarAp.setKey("mytoolbarap");
        // Panels are added before bar items, so they appear first in the toolbar.
        for (ControlAp panelAp : config.getPanels()) {
            toolbarAp.getItems().add(panelAp);
        }
        List<BarItemAp> barItemApList = config.getBarItems();
        for (BarItemAp barItemAp : barItemApList) {
            toolbarAp.getItems().add(barItemAp);
        }

        Map<String, Object> mapToolBar = new HashMap<>();
        mapToolBar.put("id", "card_toolbarap");
        // Only the "items" list of the generated toolbar metadata is sent, placed into the
        // existing control with id card_toolbarap.
        mapToolBar.put("items", toolbarAp.createControl().get("items"));
        e.getItems().add(mapToolBar);

        // 添加过滤按钮的容器
        FlexPanelAp flexPanelAp = new FlexPanelAp();
        flexPanelAp.setId("myflexpanelap");
        flexPanelAp.setKey("myflexpanelap");
        List<ToolRadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
        for (RadioButtonAp radioButtonAp : radioButtonApList) {
            flexPanelAp.getItems().add(radioButtonAp);
        }

        Map<String, Object> mapfilterButton = new HashMap<>();
        mapfilterButton.put("id", "card_filterbtn_container");
        // Filter radio buttons are rendered inside the existing card_filterbtn_container through
        // the items of a temporary flex panel.
        mapfilterButton.put("items", flexPanelAp.createControl().get("items"));
        e.getItems().add(mapfilterButton);

        // 添加toolGroup过滤按钮
        List<ToolRadioButtonAp> toolGroupButtonApList = config.getToolGroupButtonGroup().getButtonApList();
        // Group buttons are added to groupflexap one by one from each button's own metadata, with
        // no panel in between.
        List<Map<String, Object>> items = new ArrayList<>(0);
        for (RadioButtonAp radioButtonAp : toolGroupButtonApList) {
            items.add(radioButtonAp.createControl());
        }

        Map<String, Object> groupfilterButton = new HashMap<>();
        groupfilterButton.put("id", "groupflexap");
        groupfilterButton.put("items", items);
        e.getItems().add(groupfilterButton);
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        // Gives each configured key a runtime control so its clicks can be routed back to this
        // plugin.
        ToolCardListConfig config = getCardListConfig();

        // 添加按钮
        BarItemAp barItemAp = config.getBarItem(e.getKey());
        if (barItemAp != null) {
            Button button = new Button();
            button.setKey(barItemAp.getKey());
            button.setOperationKey(barItemAp.getOperationKey());
            // Only bar-item buttons and panel containers get an item click listener; radio and
            // group buttons rely on the click listeners added in registerListener.
            button.addItemClickListener(this);
            button.setView(this.getView());
            e.setControl(button);
        }

        // 添加radio按钮
        RadioButtonAp radioButtonAp = config.getRadioButton(e.getKey());
        if (radioButtonAp != null) {
            Button button = new Button();
            button.setKey(radioButtonAp.getKey());
            button.setOperationKey(radioButtonAp.getOperationKey());
            button.setView(this.getView());
            e.setControl(button);
        }

        // 添加分组按钮
        RadioButtonAp toolGroupButtonAp = config.getToolGroupButton(e.getKey());
        if (toolGroupButtonAp != null) {
            Button button = new Button();
            button.setKey(toolGroupButtonAp.getKey());
            button.setOperationKey(toolGroupButtonAp.getOperationKey());
            button.setView(this.getView());
            e.setControl(button);
        }

        // 添加容器
        FlexPanelAp flexPanelAp = config.getPanelItem(e.getKey());
        if (flexPanelAp != null) {
            Container container = new Container();
            container.setKey(flexPanelAp.getKey());
            container.setOperationKey(flexPanelAp.getOperationKey());
            container.addItemClickListener(this);
            container.setView(this.getView());
            e.setControl(container);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A missing mode in the page cache marks the first bind, and only then is the starting
        // mode chosen.
        if (getCurrentListMode() == null) {
            // 第一次进入，根据默认视图判断展现列表还是卡片
            BillList list = this.getControl("billlistap");
            // A default view of "gridview" opens the grid; any other value, including null, opens
            // the card view.
            if (list.getDefaultView() != null && list.getDefaultView().equals("gridview")) {
                switchListMode(ListMode.List);
            } else {
                switchListMode(ListMode.Card);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // The key may match a filter button, a group button or the vector control, and each match
        // is handled independently.
        ToolCardListConfig config = getCardListConfig();
        // 单选按钮菜单处理过滤
        RadioButtonAp radioButtonAp = config.getRadioButton(key);
        if (radioButtonAp != null) {
            List<ToolRadioButtonAp> radioButtonApList = config.getFilterRadioButtonGroup().getButtonApList();
            // The new checked key is saved before setCardFilter runs, because setCardFilter reads
            // the configuration back from the cache.
            config.getFilterRadioButtonGroup().setCurrentCheckButtonKey(radioButtonAp.getKey(), radioButtonApList);
            setCardListConfig(config);
            setCardFilter();
            BillList list = this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.refresh();
            // 更新控件
            ToolRadioButtonGroup radioButtonGroup = config.getFilterRadioButtonGroup();
            // Sends the changed checked state back to the client controls after the refresh.
            config.getFilterRadioButtonGroup().updateControlMetadata(this.getView(), radioButtonGroup);
        }

        // 分组按钮处理过滤
        RadioButtonAp toolGroupButtonAp = config.getToolGroupButton(key);
        if (toolGroupButtonAp != null) {
            List<ToolRadioButtonAp> radioButtonApList = config.getToolGroupButtonGroup().getButtonApList();
            config.getToolGroupButtonGroup().setCurrentCheckButtonKey(toolGroupButtonAp.getKey(), radioButtonApList);
            // Choosing a group button drops any manually chosen group so the two group filters are
            // not combined.
            getPageCache().remove(CardMode_MoreGroupFilter);
            setCardListConfig(config);
            setCardFilter();
            BillList list = this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            list.refresh();
            // 更新控件
            ToolRadioButtonGroup radioButtonGroup = config.getToolGroupButtonGroup();
            config.getToolGroupButtonGroup().updateControlMetadata(this.getView(), radioButtonGroup);
        }

        // Compared without case, so a key such as "VectorApList" also switches to grid mode.
        if (key.equalsIgnoreCase("vectoraplist")) {
            switchListMode(ListMode.List);
        }
    }

    @Override
    public void search(SearchEnterEvent searchEnterEvent) {
        if (StringUtils.isNotEmpty(searchEnterEvent.getText())) {
            // Non-empty text becomes a full-text like filter over the search's field names, cached
            // in serialised form; empty text clears it.
            QFilter qFilter = QFilter.ftlike(searchEnterEvent.getText(), searchEnterEvent.getFieldNames().toArray(new String[]{}));
            getPageCache().put("CardMode_QuickSearchFilter", qFilter.toSerializedString());
        } else {
            getPageCache().remove("CardMode_QuickSearchFilter");
        }
        // The cached search only reaches the query in card mode, because setCardFilter returns at
        // once in any other mode.
        setCardFilter();
        BillList list = this.getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.refresh();
    }

    @Override
    public void activeView(ActiveViewEvent activeViewEvent) {
        // Any view other than "gridview" selects the card mode.
        if (activeViewEvent.getView().equals("gridview")) {
            switchListMode(ListMode.List);
        } else {
            switchListMode(ListMode.Card);
        }
    }

    /**
     * Reads the mode name stored by setCurrentListMode; null means no mode has been chosen yet on
     * this page.
     */
    private ListMode getCurrentListMode() {
        String curListMode = getPageCache().get("ListMode");
        if (StringUtils.isNotEmpty(curListMode)) {
            return ListMode.valueOf(curListMode);
        }
        return null;
    }

    private void setCurrentListMode(ListMode listMode) {
        getPageCache().put("ListMode", listMode.name());
    }

    private void switchListMode(ListMode listMode) {
        // Nothing happens when the requested mode is already active, so repeated view events do
        // not reset paging.
        ListMode curMode = getCurrentListMode();
        if (curMode != null && curMode == listMode)
            return;
        // The mode is stored before the branch runs, because setCardFilter applies filters only
        // when the cached mode is Card.
        setCurrentListMode(listMode);
        switch (listMode) {
            case List: {
                // 工具管理列表需跳转到模板树型列表
                ListView listView = (ListView) getView();
                String billFormId = listView.getBillFormId();
                // For the tool form the grid mode is shown by opening bos_templatetreelist in the
                // current form with ListModel set to "list", skipping the paging and style
                // changes; the refresh below still runs.
                if (GaiFormIdEnum.GAI_TOOL.getId().equalsIgnoreCase(billFormId)) {
                    ListShowParameter lsp = new ListShowParameter();
                    lsp.setBillFormId(billFormId);
                    lsp.setFormId("bos_templatetreelist");
                    lsp.getOpenStyle().setShowType(ShowType.InCurrentForm);
                    lsp.setCustomParam("ListModel", "list");
                    this.getView().showForm(lsp);
                    break;
                }
                // A null previous mode means this is the first switch on the page, so no other
                // mode's paging is saved.
                setListModePageInfo(curMode == null);
                setListModeStyle();
                break;
            }
            case Card: {
                // 重新设置过滤信息
                setCardFilter();
                setCardModePageInfo(curMode == null);
                setCardModeStyle();
                break;
            }
            default: {
                break;
            }
        }
        BillList list = this.getControl("billlistap");
        list.setOrderBy("createtime desc");
        list.refresh();
    }

    /**
     * Default card paging is 12 rows on page 1. When switching from the grid, the grid's page and
     * row count are saved under List-* and the earlier Card-* values are restored, so grid page 3
     * with 10 rows leaves List-pageIndex=3 and List-pageRow=10 and opens the card view at its own
     * saved page.
     */
    private void setCardModePageInfo(boolean bFirstLoad) {
        BillList list = this.getControl("billlistap");
        int pageRow = 12;
        int pageIndex = 1;
        if (!bFirstLoad) {
            getPageCache().put("List-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            getPageCache().put("List-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            if (getPageCache().get("Card-pageIndex") != null) {
                // Card-pageRow is read without its own check; both Card-* keys are always written
                // together in setListModePageInfo.
                pageIndex = Integer.parseInt(getPageCache().get("Card-pageIndex"));
                pageRow = Integer.parseInt(getPageCache().get("Card-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    /**
     * The mirror of setCardModePageInfo with a default of 10 rows. On the first load the control's
     * current row count is kept and only the page is reset to 1.
     */
    private void setListModePageInfo(boolean bFirstLoad) {
        BillList list = this.getControl("billlistap");
        int pageRow = 10;
        int pageIndex = 1;
        if (bFirstLoad) {
            pageRow = list.getEntryState().getPageRows();
        } else {
            getPageCache().put("Card-pageIndex", String.valueOf(list.getEntryState().getCurrentPageIndex()));
            getPageCache().put("Card-pageRow", String.valueOf(list.getEntryState().getPageRows()));
            if (getPageCache().get("List-pageIndex") != null) {
                pageIndex = Integer.parseInt(getPageCache().get("List-pageIndex"));
                pageRow = Integer.parseInt(getPageCache().get("List-pageRow"));
            }
        }
        list.getEntryState().setPageRows(pageRow);
        list.getEntryState().setCurrentPageIndex(pageIndex);
    }

    private void setListModeStyle() {
        // Both style methods set the same four control keys with opposite values: grid mode hides
        // the card header, card mode hides flexpanelap and adds the card layout rules to the list.
        StringBuilder sbStyle = new StringBuilder();
        sbStyle.append("${ background-color: #E2E7EF; }");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }

    private void setCardModeStyle() {
        StringBuilder sbStyle = new StringBuilder();
        // Card mode uses a gradient background based on a theme colour variable in place of the
        // grid mode's flat colour.
        sbStyle.append("${ background-image: linear-gradient(180deg, var(--theme-color-level3) 0%, #FFFFFF 50%); }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_container_all", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${}");
        FormPulginUtil.setCustomStyle(this.getView(), "flex_card_header", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        sbStyle.append("${ display:none; }\n");
        FormPulginUtil.setCustomStyle(this.getView(), "flexpanelap", sbStyle.toString());
        sbStyle.delete(0, sbStyle.length());
        // Every rule starts with "$", which stands for the target control, as in the other style
        // strings.
        sbStyle.append("$+div{ margin-top:-8px; margin-right:54px;}\n");
        sbStyle.append("$ { margin-left: 28px;\nmargin-right: 40px; }\n");
        sbStyle.append("$ div.x-Dtok1y>div { background-color: transparent!important; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU { height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div._17unDfqU>div { height: 100%; }\n");
        sbStyle.append("$ div#view-container {  height: 100%; }\n");
        sbStyle.append("$ div.x-Dtok1y>div.oCkmDxX5 > div:first-of-type { visibility: hidden; }\n");
        sbStyle.append("$ .x-Dtok1y:last-of-type { flex-direction: column-reverse; }\n");

        FormPulginUtil.setCustomStyle(this.getView(), "billlistap", sbStyle.toString());
    }

    @Override
    public void queryExceedMaxCount(QueryExceedMaxCountEvent queryExceedMaxCountEvent) {
        // Reapplies the card filters whenever the list reports that the query exceeded its maximum
        // count.
        setCardFilter();
    }

    @Override
    public void pagerClick(PagerClickEvent pagerClickEvent) {
        // Paging issues a new query, so the card filters are set again before it runs.
        setCardFilter();
    }

    /**
     * 根据当前选择的按钮，设置过滤条件
     */
    private void setCardFilter() {
        // In grid mode the list's own filters are left alone.
        if (getCurrentListMode() != ListMode.Card) {
            return;
        }
        BillList list = this.getControl("billlistap");

        // Server-side filters are reset to just the cached quick-search filter, so filters from
        // earlier calls never build up.
        list.getQueryFilterParameter().getQFilters().clear();
        String quickSearchFilterString = getPageCache().get("CardMode_QuickSearchFilter");
        if (StringUtils.isNotEmpty(quickSearchFilterString)) {
            QFilter quickSearchFilter = QFilter.fromSerializedString(quickSearchFilterString);
            list.getQueryFilterParameter().getQFilters().add(quickSearchFilter);
        }

        // Client filters are rebuilt in order: the checked filter button, then the checked group
        // button, then the manually chosen group.
        list.getClientQueryFilterParameter().getQFilters().clear();
        ToolCardListConfig config = getCardListConfig();

        // 处理当前的单选筛选
        RadioButtonFilterEvent radioButtonFilterEvent = new RadioButtonFilterEvent(config.getRadioButton(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey()));
        radioButtonFilterEvent.setFilters(new ArrayList<>());
        radioButtonFilterEvent.setCurrentCheckKey(config.getFilterRadioButtonGroup().getCurrentCheckButtonKey());
        IToolCardListListener cardListListener = getCardListListener();
        if (cardListListener != null) {
            cardListListener.onRadioButtonCheckFilter(radioButtonFilterEvent);
        }
        if (!radioButtonFilterEvent.getFilters().isEmpty())
            list.getClientQueryFilterParameter().getQFilters().addAll(radioButtonFilterEvent.getFilters());

        // 再处理分组筛选
        ToolRadioButtonAp currentCheckBtn = config.getToolGroupButton(config.getToolGroupButtonGroup().getCurrentCheckButtonKey());
        // The group step runs only when the stored checked key resolves to a configured group
        // button.
        if (currentCheckBtn != null) {
            RadioButtonFilterEvent toolGroupButtonFilterEvent = new RadioButtonFilterEvent(currentCheckBtn);
            toolGroupButtonFilterEvent.setFilters(new ArrayList<>());
            toolGroupButtonFilterEvent.setCurrentCheckKey(config.getToolGroupButtonGroup().getCurrentCheckButtonKey());
            // 选择全部分组时，清除更多分组过滤
            if ("allgroup".equalsIgnoreCase(config.getToolGroupButtonGroup().getCurrentCheckButtonKey())) {
                getPageCache().remove(CardMode_MoreGroupFilter);
            }
            if (cardListListener != null) {
                cardListListener.onRadioButtonCheckFilter(toolGroupButtonFilterEvent);
            }
            if (!toolGroupButtonFilterEvent.getFilters().isEmpty())
                list.getClientQueryFilterParameter().getQFilters().addAll(toolGroupButtonFilterEvent.getFilters());
        }
        // 手动添加分组过滤
        String moreGroupFilterString = getPageCache().get(CardMode_MoreGroupFilter);
        if (!StringUtils.isEmpty(moreGroupFilterString)) {
            // The cached group key must parse as a long; a non-numeric key throws
            // NumberFormatException here.
            QFilter groupFilter = new QFilter("group", "=", Long.parseLong(moreGroupFilterString));
            list.getClientQueryFilterParameter().getQFilters().add(groupFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        // The event argument holds the group key; unknown event names are ignored.
        String eventName = evt.getEventName();
        String groupKey = evt.getEventArgs();
        switch (eventName) {
            case CUSTOM_EVENT_CHECK_GROUP:
                filterByMoreGroup(groupKey);
                break;
            default:
                break;
        }
    }

    /**
     * Caches the chosen group, then clears the checked group button, both in the configuration and
     * in every button's checked flag, so only the manual group filter narrows the list.
     */
    private void filterByMoreGroup(String groupKey) {
        getPageCache().put(CardMode_MoreGroupFilter, groupKey);
        ToolCardListConfig config = getCardListConfig();
        if (config != null) {
            config.getToolGroupButtonGroup().setCurrentCheckButtonKey(null);
            IToolCardListListener cardListListener = getCardListListener();
            if (cardListListener != null) {
                // Lets the listener react to the group buttons being cleared.
                cardListListener.onClearCheckButton();
            }

            ToolRadioButtonGroup radioButtonGroup = config.getToolGroupButtonGroup();
            List<ToolRadioButtonAp> toolGroupButtonList = radioButtonGroup.getButtonApList();
            for (ToolRadioButtonAp item : toolGroupButtonList) {
                item.setChecked(false);
            }
            radioButtonGroup.updateControlMetadata(this.getView(), radioButtonGroup);
            // Saved before setCardFilter runs so that it reads the cleared group selection.
            setCardListConfig(config);
        }
        BillList list = this.getControl("billlistap");
        // 刷新列表
        list.setOrderBy("createtime desc");
        // The filter is rebuilt before refresh so the new group filter reaches the query.
        setCardFilter();
        list.refresh();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // 刷新时重新设置过滤条件
        if ("refresh".equals(e.getOperateKey())) {
            BillList list = this.getControl("billlistap");
            list.setOrderBy("createtime desc");
            setCardFilter();
            list.refresh();
        }
    }

    /**
     * Stored in the page cache by name and read back with valueOf, so renaming a constant breaks
     * modes already cached for an open page.
     */
    private enum ListMode {
        List,
        Card
    }
}
