/*
 * Drives a card-style list of assistant configuration records. onInitCardListConfig builds a "new"
 * toolbar item and four type radio buttons. The chosen button becomes a QFilter on "type", which
 * is cached as JSON in the page cache so that setFilter can reapply it on every reload. Card
 * clicks, row hyperlinks and the New operation all open records through showBill, whose close
 * callback refreshes the list. A custom data provider patches each fetched row's picture and
 * introduce values. In card mode, setFilter also drops createtime filters and adds an enable
 * filter taken from the statusfilter field.
 */
package kd.ai.gai.plugin.ass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.util.GaiAssPictureHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.ai.gai.plugin.control.RadioButtonAp;
import kd.ai.gai.plugin.list.CardListConfig;
import kd.ai.gai.plugin.list.ICardListListener;
import kd.ai.gai.plugin.list.RadioButtonFilterEvent;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.New;
import kd.bos.list.BillList;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 助手单据列表插件
 */
public class GaiAssBillListPlugin extends AbstractListPlugin implements ICardListListener {
    private static final Log logger = LogFactory.getLog(GaiAssBillListPlugin.class);

    /**
     * Page-cache key for the current radio filter, stored as a JSON map of property, cp and value;
     * when the key is absent, no type filter is applied.
     */
    private static final String CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY = "CURRENT_RADIO_BUTTON_FILTER";
    /**
     * 官方
     */
    private static final String OFFICIAL_VALUE = "A";
    /**
     * 自定义
     */
    private static final String CUSTOMIZATION = "B";
    /**
     * h5
     */
    private static final String H5 = "C";

    private static final String GAI_ASSISTANT_TYPE_CHOOSE = "gai_assistant_create";
    /**
     * Action id checked in closedCallBack; return data under this id opens the config form in edit
     * mode.
     */
    private static final String RELEASE_CHANNEL_CALLBACK = "release_channel_callback";
    /**
     * Action id given to every config form opened from this list; when that form closes,
     * closedCallBack calls updateView.
     */
    private static final String ASSISTANT_CONFIG_CALLBACK = "assistant_config_callback";
    /**
     * Form id and entity name of the assistant configuration; it is used for showing forms,
     * loading records and picture lookup.
     */
    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置单据列表标题
        getView().setFormTitle(new LocaleString(ResManager.loadKDString("助手列表", "GaiAssBillPlugin_1", "ai-gai-plugin")));
    }

    /**
     * Registers this plugin as the click listener for the card panel and three labels; click then
     * branches on the control key.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container billList = this.getView().getControl("cardflexpanelap4");
        billList.addClickListener(this);
        Label disable = (Label) getView().getControl("lbl_dd_disable");
        disable.addClickListener(this);
        Label delete = (Label) getView().getControl("lbl_dd_delete");
        delete.addClickListener(this);
        Label labelap2 = (Label) getControl("labelap2");
        labelap2.addClickListener(this);
    }
    @Override
    public void listRowClick(ListRowClickEvent evt) {
        super.listRowClick(evt);
    }
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A card click opens the record under the current selection. The selection is then cleared
        // whether or not a row was found.
        if (StringUtils.equalsIgnoreCase(key, "cardflexpanelap4")) {
            // 获取列表选中信息
            BillList list = (BillList) this.getControl("billlistap");
            ListSelectedRow listSelectedRow = list.getCurrentSelectedRowInfo();
            // getCurrentSelectedRowInfo can be null when no row is selected, and then no form
            // opens.
            if (listSelectedRow != null) {
                Object pkId = listSelectedRow.getPrimaryKeyValue();
                showBill(pkId);
            }
            list.selectRows(new int[0]);
        }else if(StringUtils.equalsIgnoreCase(key, "lbl_dd_disable")|| StringUtils.equalsIgnoreCase(key, "labelap2")){
            BillList list = (BillList) this.getControl("billlistap");
            list.selectRows(new int[0]);
        }
    }

    /**
     * Opens the config form in a new main tab. A non-null pkId loads the record and opens it in
     * EDIT, with the caption set from name and the chooseType custom parameter set from type. A
     * null pkId opens ADDNEW.
     */
    public void showBill(Object pkId) {
        final BillShowParameter bsp = new BillShowParameter();
        bsp.setPkId(pkId);

        bsp.setFormId(GAI_GPT_ASSISTANT_CONFIG);
        // The page id is derived from the main view, the form id and the key as text;
        // concatenating with "" turns a null key into the text "null".
        bsp.setPageId(ShowFormUtil.getBillPageId(this.getView().getMainView(),bsp.getFormId(),bsp.getPkId()+""));
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (pkId != null && pkId != "") {
            // 编辑
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(pkId, GAI_GPT_ASSISTANT_CONFIG);
            String name = dynamicObject.getString("name");
            bsp.setCaption(name);
            bsp.setCustomParam("chooseType", dynamicObject.getString("type"));
            bsp.setStatus(OperationStatus.EDIT);
        } else {
            // 新增
            bsp.setStatus(OperationStatus.ADDNEW);
        }
        // This callback makes closedCallBack refresh the list after the form closes.
        bsp.setCloseCallBack(new CloseCallBack(this, ASSISTANT_CONFIG_CALLBACK));
        this.getView().showForm(bsp);
    }

    /**
     * Row hyperlinks open the same form through showBill; setCancel(true) stops the list's own
     * link handling.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        Object pkId = linkClickEvent.getCurrentRow().getPrimaryKeyValue();
        showBill(pkId);
        args.setCancel(true);

    }

    /**
     * The toolbar item is bound to operation key "new", which beforeDoOperation intercepts. The
     * radio button keys are the cases switched on in onRadioButtonCheckFilter, and "all" starts
     * checked.
     */
    @Override
    public void onInitCardListConfig(CardListConfig config) {
        // 新增
        BarItemAp newItem = new BarItemAp();
        newItem.setId("carditem_new");
        newItem.setKey("carditem_new");
        newItem.setOperationKey("new");
        String addAsisstant = ResManager.loadKDString("新增助手", "GaiAssBillListPlugin_0", "ai-gai-plugin");
        newItem.setName(new LocaleString(addAsisstant));
        config.getBarItems().add(newItem);

        String all = ResManager.loadKDString("全部", "GaiAssBillListPlugin_1", "ai-gai-plugin");
        RadioButtonAp radioButtonAp = new RadioButtonAp("radio_btn_all", new LocaleString(all),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String sideBar = ResManager.loadKDString("侧边栏", "GaiAssBillListPlugin_2", "ai-gai-plugin");
        radioButtonAp = new RadioButtonAp("radio_btn_kingdee", new LocaleString(sideBar),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // The H5 label is fixed text and is not loaded through ResManager.
        radioButtonAp = new RadioButtonAp("radio_btn_h5", new LocaleString("H5"),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        String custom = ResManager.loadKDString("自定义", "GaiAssBillListPlugin_3", "ai-gai-plugin");
        radioButtonAp = new RadioButtonAp("radio_btn_custom", new LocaleString(custom),"");
        config.getFilterRadioButtonGroup().addButton(radioButtonAp);

        // 默认全部
        config.getFilterRadioButtonGroup().setCurrentCheckButtonKey("radio_btn_all");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Any New operation is cancelled and replaced by showBill(null), so the config form opens
        // in ADDNEW in a new tab.
        if (args.getSource() instanceof New) {
            showBill(null);
            args.setCancel(true);
        }
    }

    /**
     * Each type button adds its filter to the event and also caches it, so that setFilter can add
     * it again on later loads. "All" removes the cached filter and adds none. An unknown key
     * leaves the cache as it was.
     */
    @Override
    public void onRadioButtonCheckFilter(RadioButtonFilterEvent radioButtonFilterEvent) {
        switch (radioButtonFilterEvent.getCurrentCheckKey()) {
            case "radio_btn_all":
                getPageCache().remove(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
                break;
            case "radio_btn_kingdee":
                QFilter filter = new QFilter("type", "=", OFFICIAL_VALUE);
                cacheRadioButtonFilter(filter);
                radioButtonFilterEvent.getFilters().add(filter);
                break;
            case "radio_btn_custom":
                QFilter customFilter = new QFilter("type", "=", CUSTOMIZATION);
                cacheRadioButtonFilter(customFilter);
                radioButtonFilterEvent.getFilters().add(customFilter);
                break;
            case "radio_btn_h5":
                QFilter h5Filter = new QFilter("type", "=", H5);
                cacheRadioButtonFilter(h5Filter);
                radioButtonFilterEvent.getFilters().add(h5Filter);
                break;
            default:break;
        }

    }

    /**
     * Only property, comparison operator and value are kept, because setFilter rebuilds a QFilter
     * from these three; for example, the custom button caches
     * {"property":"type","cp":"=","value":"B"}.
     */
    private void cacheRadioButtonFilter(QFilter filter) {
        Map<String, Object> map = new HashMap<>();
        map.put("property", filter.getProperty());
        map.put("cp", filter.getCP());
        map.put("value", filter.getValue());
        getPageCache().put(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY, JSON.toJSONString(map));
    }

    /**
     * Rewrites the filters only when the page cache holds ListMode "Card" (compared without case);
     * in other modes the event passes through unchanged apart from the log line.
     */
    @Override
    public void setFilter(SetFilterEvent e) {

        String curListMode = getPageCache().get("ListMode");
        if(!StringUtils.isEmpty(curListMode) && StringUtils.equalsIgnoreCase(curListMode,"Card")){

            // A statusfilter of "-1" or blank becomes enable in {"1","0"}, and any other value
            // becomes enable equal to that value; for example, "1" gives enable = "1". A null
            // value adds no enable filter.
            Object statusFilter = this.getModel().getValue("statusfilter");
            QFilter enable = null;
            if (statusFilter != null) {
                String statusFilterStr = statusFilter.toString();
                if(StringUtils.equalsIgnoreCase(statusFilterStr,"-1")||StringUtils.isBlank(statusFilterStr)){
                    String enableFilter[]=new String[]{"1","0"};
                    enable = new QFilter("enable", "in", enableFilter);

                }else {
                     enable = new QFilter("enable", "=", statusFilterStr);
                }
            }

            String filterJson = getPageCache().get(CURRENT_RADIO_BUTTON_FILTER_CACHE_KEY);
            if(!StringUtils.isEmpty(filterJson)){

                // The cached JSON is parsed back into a map, and value comes back as whatever type
                // fastjson yields, which is a string for the type filters cached here.
                Map<String, Object> mapFilter = JSON.parseObject(filterJson, Map.class);
                QFilter radioFilter = new QFilter((String) mapFilter.get("property"),(String)mapFilter.get("cp"),mapFilter.get("value"));
                List<QFilter> filters = e.getQFilters();
                List<QFilter> newFilters = new ArrayList<>(0);
                // When the event holds a filter list, createtime filters are removed and the
                // others are kept in order; then the radio filter and any enable filter are
                // appended. If the list is null, nothing is rewritten.
                if(filters!=null){
                    for(QFilter item:filters){
                        String property = item.getProperty();
                        // 去掉创建时间过滤
                        if(!StringUtils.equalsIgnoreCase(property,"createtime")){
                            newFilters.add(item);
                        }
                    }
                    // The event's own list is edited in place, so super.setFilter sees the
                    // rewritten filters.
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newFilters);
                    e.getQFilters().add(radioFilter);
                    if(enable!=null){
                        e.getQFilters().add(enable);
                    }
                    logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
                }
            }else{
                // With no cached radio filter, because "all" was chosen or no button has been
                // picked yet, only the createtime removal and the enable filter apply.
                List<QFilter> filters = e.getQFilters();
                List<QFilter> newFilters = new ArrayList<>(0);
                if(filters!=null){
                    for(QFilter item:filters){
                        String property = item.getProperty();
                        // 去掉创建时间过滤
                        if(!StringUtils.equalsIgnoreCase(property,"createtime")){
                            newFilters.add(item);
                        }
                    }
                    e.getQFilters().clear();
                    e.getQFilters().addAll(newFilters);
                    if(enable!=null){
                        e.getQFilters().add(enable);
                    }
                    logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
                }
            }
        }
        logger.info("tools filters:{}",JSON.toJSONString(e.getQFilters()));
        // The base handling runs last, after the rewrite.
        super.setFilter(e);
    }
    /**
     * Post-processes each page of rows from the base provider and returns the same collection,
     * changed in place.
     */
    public static class BillListDataProvider extends ListDataProvider {
        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // 处理picture字段，如果是官方助手，picture字段为空，使用默认图片
            rows.forEach(dynamicObject -> {
                String type = dynamicObject.getString("type");
                Object picture = dynamicObject.get("picture");
                // A picture containing the ${host} placeholder is rewritten by replaceHost. The
                // local picture variable still holds the old text, so the empty checks below test
                // the original value.
                if(picture!=null&&((String)picture).contains("${host}")){
                    dynamicObject.set("picture", GaiAssPictureHelper.replaceHost((String)picture));
                }
                // Type "A" with no picture gets the 48x48 icon. An empty type or "B" with no
                // picture gets the tool avatar. Any other type, such as "C", keeps its empty
                // picture. The type comparisons ignore case.
                if (!StringUtils.isEmpty(type) && StringUtils.equalsIgnoreCase(type, OFFICIAL_VALUE)) {
                    if (picture == null ||StringUtils.isEmpty((String)picture) ) {
                        dynamicObject.set("picture",  GaiUtils.getHost() + "/kingdee/gai/images/pc/icon/Cosmic_48_48.png");
                    }
                }else if (StringUtils.isEmpty(type)|| StringUtils.equalsIgnoreCase(type, CUSTOMIZATION)) {
                    if (picture == null ||StringUtils.isEmpty((String)picture) ) {
                        dynamicObject.set("picture",  GaiUtils.getHost() + "/kingdee/gai/images/pc/tool/avatar.png");
                    }
                }

                // A non-empty introduce gets a newline appended each time the row is fetched.
                String introduce = dynamicObject.getString("introduce");
                if(StringUtils.isNotEmpty(introduce)){
                    dynamicObject.set("introduce", introduce+"\n");
                }
            });
            return rows;
        }
    }
    /**
     * Installs BillListDataProvider, so every list load passes through its getData.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        args.setListDataProvider(new BillListDataProvider());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // For the release-channel callback, the return data is parsed as JSON. Its pkId, its
        // chooseType and the whole object are passed to an edit-mode config form with the refresh
        // callback. Null return data does nothing.
        String actionId = e.getActionId();
        if (RELEASE_CHANNEL_CALLBACK.equals(actionId)) {
            Object returnData = e.getReturnData();
            if (returnData != null) {
                JSONObject jsonObject = JSON.parseObject(returnData.toString());
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId(GAI_GPT_ASSISTANT_CONFIG);
                showParameter.setPkId(jsonObject.get("pkId"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setBillStatus(BillOperationStatus.EDIT);
                showParameter.setCustomParam("chooseParams", jsonObject);
                showParameter.setCloseCallBack(new CloseCallBack(this, ASSISTANT_CONFIG_CALLBACK));
                showParameter.setCustomParam("chooseType", jsonObject.getString("chooseType"));
                getView().showForm(showParameter);
            }
        }
        // Runs for every config form opened from this list on any close, without checking the
        // return data.
        if (ASSISTANT_CONFIG_CALLBACK.equals(actionId)) {
            // 刷新列表
            getView().updateView();
        }
    }

    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        // Hands the packaged page data to PictureAvatarService, giving the config entity as both
        // ids and "picture" as the field.
        PictureAvatarService.updatePictureFromPictureLib(e.getPageData(),GAI_GPT_ASSISTANT_CONFIG,GAI_GPT_ASSISTANT_CONFIG,"picture");
    }
}
