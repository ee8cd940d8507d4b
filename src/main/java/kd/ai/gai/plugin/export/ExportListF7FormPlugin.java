/*
 * Extends the standard F7 list so that the chosen records are reported to a SelectService on a
 * main page named by the caller. This happens whenever the checked rows change or items are
 * dropped from the selected-items panel. Row ids are read from the list's entry state and
 * converted to the bill's primary key type before being sent. Double-clicking a row is cancelled,
 * and clicking a hyperlink looks up the bill's main export option to decide how the bill opens.
 */
package kd.ai.gai.plugin.export;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Predicate;

import kd.ai.gai.plugin.export.objects.OpenBillStyle;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.plugin.list.StandardF7FormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.IListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 说明：F7下拉列表插件，选择
 */
public class ExportListF7FormPlugin extends StandardF7FormPlugin implements IListPlugin, SelectRowsEventListener, ListRowClickListener, F7SelectedListRemoveListener {
    /**
     * Control key of the bill list whose checked rows are reported.
     */
    private static final String BILLLISTAP = "billlistap";
    /**
     * Control key of the panel listing the picked items, whose removal events are handled here.
     */
    private static final String SELECTEDLISTAP = "f7selectedlistap";

    @Override
    public void initialize() {
        super.initialize();
        // The selection listener is added in initialize, while the double-click and removal
        // listeners are added in registerListener; all of them call back into this class.
        BillList billList = (BillList)getView().getControl(BILLLISTAP);
        billList.addSelectRowsListener(this);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = (BillList)this.getView().getControl(BILLLISTAP);
        billList.addListRowDoubleClickListener(this);
        F7SelectedList f7selectedlist = (F7SelectedList)this.getView().getControl(SELECTEDLISTAP);
        f7selectedlist.addF7SelectedListRemoveListener(this);
        // Removing one item and removing all both arrive at RemoveClick, and OnRemove treats a
        // null parameter as removing everything.
        f7selectedlist.addF7SelectedListRemoveAllListener(this);
    }
    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // Cancelling the event stops the list's default double-click handling, so double-clicking
        // a row has no effect of its own.
        evt.setCancel(true);
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The export option is found by matching its tablename to the form id of the bill shown in
        // this list, restricted to main options.
        String billId = ((ListView)this.getView()).getBillFormId();
        QFilter [] filters = new QFilter[] {
                new QFilter("tablename","=",billId),
                new QFilter("ismain","=",true)
        };
        DynamicObjectCollection col = QueryServiceHelper.query("gai_export_options","billopenstyle",filters);
        // Exactly one matching option is required. With none or several, an error is shown and the
        // hyperlink's default handling is left in place.
        if(col.size() == 0){
            this.getView().showErrorNotification(ResManager.loadKDString("未找到导出配置方案。","ExportListF7FormPlugin_auto_1","ai-gai-plugin"));
            return;
        }
        if(col.size()>1){
            this.getView().showErrorNotification(ResManager.loadKDString("%1$s导出配置方案>1。","ExportListF7FormPlugin_auto_2","ai-gai-plugin", billId));
            return;
        }
        // DEFAULT opens the bill through the view operation, refreshes the list while keeping the
        // checked rows, and cancels the built-in link handling. BYPLUGIN lets the built-in
        // handling run. CANCEL runs view and cancels without refreshing.
        OpenBillStyle openBillByPlugin = OpenBillStyle.from(col.get(0).getString("billopenstyle"));
        switch (openBillByPlugin){
            case DEFAULT: // 标准打开单据
                this.getView().invokeOperation("view");
                ((ListView) this.getView()).refreshWithSelected();
                args.setCancel(true);
                break;
            case BYPLUGIN: // 插件打开单据,按系统默认的方式打开
                // 按系统默认的方式打开单据不做任何处理
                break;
            case CANCEL: // 取消
                this.getView().invokeOperation("view");
                args.setCancel(true);
                break;
            // Any other style value stops the click with a business exception.
            default: throw new KDBizException(ResManager.loadKDString("未定义的打开方式","ExportListF7FormPlugin_auto_3","ai-gai-plugin"));
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        SelectRowsEventListener.super.selectRowsChange(evt);
        // A change in the checked rows resends the full selection, with no id filtered out.
        OnSelected(null);
    }

    private void OnSelected(Predicate<Object> filter) {
        // The caller passes the page id of the main page, and the SelectService is looked up on
        // that page's view.
        String mainPageId = this.getView().getFormShowParameter().getCustomParam("mainpage");
        SelectService svc = this.getView().getView(mainPageId).getService(SelectService.class);

        BillList billList = (BillList)this.getControl(BILLLISTAP);
        // selDatas holds one list per checked row, whose first element is taken as the row's
        // primary key; a value of any other shape sends nothing.
        Object selDatas = billList.getEntryState().get("selDatas");
        if(selDatas instanceof List){
            Object[] ids = getSelectedIds((List<Object>)(billList.getEntryState().get("selDatas")),filter);
            // The ids are sent before the size check, so more than 100 still reach the service;
            // the tip only warns.
            svc.onSelected(this.getView().getPageId(), ids );
            if(ids.length > 100){
                this.getView().showTipNotification(ResManager.loadKDString("最多导出100条数据，请去掉一些数据或分批次导出。","ExportListF7FormPlugin_auto_4","ai-gai-plugin"));
            }
        }
    }

    /**
     * The filter marks ids to drop. For a single removal, only the id whose text equals the
     * removed id is dropped, so removing 42 from [17, 42] sends [17]. With a null id, every id
     * with non-empty text is dropped, which empties the selection.
     */
    private void OnRemove(Object id){
        if(id == null){
            OnSelected(getId -> StringUtils.isNotEmpty(getId.toString()));
        }else {
            OnSelected(getId -> getId.toString().equals(id.toString()));
        }
    }

    private Object[] getSelectedIds(List<Object> selDatas,Predicate<Object> filter) {
        // The bill's primary key type decides how each raw id is converted, so the ids are sent in
        // the key's own type.
        Class<?> clazz = EntityMetadataCache.getDataEntityType(((ListView)this.getView()).getBillFormId()).getPrimaryKey().getPropertyType();
        List<Object> ret = new ArrayList<>(selDatas.size());
        for (Object selData : selDatas) {
            List<Object> row = ( List<Object>)selData;
            Object reti = cast(row.get(0), clazz);
            // A null filter keeps every id, and the order of the checked rows is kept.
            if(filter != null && filter.test(reti))
                continue;
            ret.add(reti);
        }
        return ret.toArray();
    }

    /**
     * Values already of the key type pass through unchanged. Otherwise only String and long keys
     * are handled: with a long key, both the string "123" and the Integer 123 become the Long 123
     * through their text. Any other key type throws.
     */
    private Object cast(Object v, Class<?> clazz) {
        if(v == null)
            return null;
        if(clazz.isAssignableFrom(v.getClass()))
            return v;
        if(clazz.equals(String.class)){
            return String.valueOf(v);
        }
        if(clazz.equals(long.class) || clazz.equals(Long.class)){
            return Long.valueOf(String.valueOf(v));
        }
        throw new RuntimeException("unsupported type");
    }

    @Override
    public void listboxClick(ListboxEvent event) {
        super.listboxClick(event);
    }

    @Override
    public void RemoveClick(F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {
        System.out.println("RemoveClick");
        Object id = f7SelectedListRemoveEvent.getParam();
        OnRemove(id);
    }
}
