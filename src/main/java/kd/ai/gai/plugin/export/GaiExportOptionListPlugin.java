/*
 * Runs the tree list of export options, where a leaf group picked in the tree receives new option
 * records imported from business entities or database tables. A toolbar item opens the matching
 * picker, and closedCallBack, routed by the ACTIONID constants, builds one record per pick and
 * saves the whole batch. Entity imports pre-fill each export field's row with the entity's fields
 * of the matching type, while table imports leave the rows empty. Each new record's group comes
 * from the tree's current node id through getSelectedExportGroupId, and tree nodes are ordered by
 * number on refresh.
 */
package kd.ai.gai.plugin.export;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.SettableFieldType;
import kd.ai.gai.plugin.export.utils.ArrayUtils;
import kd.ai.gai.plugin.export.utils.ShowUtils;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

public class GaiExportOptionListPlugin extends AbstractTreeListPlugin implements ClickListener {

    /**
     * Action ids set on the two pickers' callbacks; closedCallBack compares against them to choose
     * its branch.
     */
    private final static String ACTIONID_SELECTENTITIES="selectentity_closedCallBack";
    private final static String ACTIONID_SELECTTABLE="selectTale_closedCallBack";

    @Override
    public void registerListener(EventObject evt){
        addClickListeners(new String[]{GaiExportOptionConst.BAR_IMPORTENTITY});
    }

    private final Log log = LogFactory.getLog(GaiExportOptionListPlugin.class);
    @Override
    public void itemClick(ItemClickEvent evt){
        String itemKey = evt.getItemKey();
        if(itemKey.equals(GaiExportOptionConst.BAR_IMPORTENTITY) || itemKey.equals(GaiExportOptionConst.BAR_IMPORTTABLE) ){
            // The checks run in order: a group must be selected and must not be the root node,
            // then it must be a leaf. On failure a tip is shown and no picker opens.
            if(this.isRootNode() || this.getSelectedExportGroupId() == null ){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择导出对象分组，不可以是[全部]。", "GaiExportOptionListPlugin_auto_1", "ai-gai-plugin", new Object[0]));
                return ;
            }
            if(!this.isLeafGroup()){
                this.getView().showTipNotification(ResManager.loadKDString("仅叶子节点的功能分组可以设置导出实体或者表。", "GaiExportOptionListPlugin_auto_2", "ai-gai-plugin", new Object[0]));
                return ;
            }
           // Any item that passes the guards and is not the entity import item opens the table
           // picker.
           if(itemKey.equals(GaiExportOptionConst.BAR_IMPORTENTITY)){
                this.selectEntites();
            }else{
               this.selectTable();
           }
        }

    }
    /**
     * The table picker returns a map with "tables" and "routeKey", handled in the
     * ACTIONID_SELECTTABLE branch.
     */
    private void selectTable(){
        String bdid = GaiExportOptionConst.BDID_TABLE;
        ShowUtils.showForm(
                bdid,
                ResManager.loadKDString("选择数据表", "GaiExportOptionListPlugin_auto_3", "ai-gai-plugin", new Object[0]),
                new CloseCallBack(this, ACTIONID_SELECTTABLE),
                this.getView());
    }
    /**
     * The lambda configures the metadata list before it opens. The filter on modeltype allows only
     * BillFormModel and BaseFormModel entries, and each selected row's number is later used as the
     * entity id.
     */
    private void selectEntites(){
        String bdid = GaiExportOptionConst.BDID_METADATA;
        ShowUtils.showList(bdid,"bos_devp_formtreelistf7",
                this.getView(),
                (ListShowParameter listShowParameter)->{
                    listShowParameter.setCustomParam( "nodeid", "0US08OA65R47");
                    listShowParameter.setCustomParam( "onlyvisible", false);
                    listShowParameter.setCustomParam("onlydeployed", false);
                    List<QFilter> qFilters = listShowParameter.getListFilterParameter().getQFilters();
                    qFilters.add(QFilter.or(new QFilter("modeltype", "=", "BillFormModel"),new QFilter("modeltype", "=", "BaseFormModel")));
                    listShowParameter.setShowTitle(false);
                    listShowParameter.setCaption(ResManager.loadKDString("选择业务实体", "GaiExportOptionListPlugin_auto_4", "ai-gai-plugin", new Object[0]));
                    listShowParameter.setCloseCallBack(new CloseCallBack(this, ACTIONID_SELECTENTITIES));
                });
    }
    @Override
    public void refreshNode(RefreshNodeEvent evt){
        TreeListModel treeModel = (TreeListModel) this.getTreeModel();
        // Puts the "number" field into the tree query's order parameter before nodes load.
        treeModel.getQueryParas().put("order", "number");
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt){
        // The base tree list plugin handles the callback first; the branches below add behaviour
        // only for this plugin's two action ids.
        super.closedCallBack(evt);
        if(evt.getActionId().equals(ACTIONID_SELECTENTITIES) ){
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)evt.getReturnData();
            DynamicObject[] settableFields = ExportFields.getExportFields();
            // Each selected entity yields at most one record, and all of them are saved in one
            // call before the list refreshes; an empty or null selection changes nothing.
            if(selectedRows != null && selectedRows.size() > 0 ) {
                MainEntityType configEntityType = this.getMainEntityType();
                List<DynamicObject> allDyns = new ArrayList<>(selectedRows.size());
                for(ListSelectedRow selectedRow :selectedRows){
                    String number = selectedRow.getNumber();
                    List<DynamicObject> dyns = setTableConfigByEntity(configEntityType,settableFields,number);
                    allDyns.addAll(dyns);
                }
                BusinessDataServiceHelper.save(configEntityType,allDyns.toArray());
                ListView view = (ListView)this.getView();
                view.refresh();
            }
        }
        else if(evt.getActionId().equals(ACTIONID_SELECTTABLE) ) {

            Map<String,Object> ret= (Map<String,Object>)evt.getReturnData();
            if(ret != null && ret.containsKey("tables")) {
                String routeKey = (String) ret.get("routeKey");
                List<String> tables = (List<String>) ret.get("tables");
                // Any table name longer than 30 characters throws before a record is built, so one
                // bad name aborts the whole import and nothing is saved.
                for (String table : tables) {
                    if (table.length() > 30)
                        throw new IllegalArgumentException(ResManager.loadKDString("表名%1$s长度不能超过30个字符,请选择合规的表。",
                                "GaiExportOptionListPlugin_auto_5", "ai-gai-plugin", new Object[] { table }));}
                if (tables != null ) {
                    if(tables.size() > 0){
                        DynamicObject[] settableFields = ExportFields.getExportFields();
                        MainEntityType configEntityType = this.getMainEntityType();
                        List<DynamicObject> allDyns = new ArrayList<>(tables.size());
                        for (String table : tables) {
                            // Each table record uses the table name as number, table name and
                            // display name, and takes the picker's routeKey. It is enabled, gets
                            // status "A" and TABLE mode, and every export field gets a row with an
                            // empty field list.
                            DynamicObject dyn = (DynamicObject)configEntityType.createInstance();
                            dyn.set("routekey",routeKey);
                            dyn.set("number", table);
                            dyn.set(GaiExportOptionConst.FIELD_TABLENAME, table);
                            dyn.set("name", table);
                            dyn.set("group", this.getSelectedExportGroupId());
                            dyn.set("enable", 1);
                            dyn.set("status", "A");
                            dyn.set("creator", RequestContext.get().getUid());
                            dyn.set("exportmode", ExportMode.to(ExportMode.TABLE));
                            DynamicObjectCollection col = dyn.getDynamicObjectCollection(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);
                            for (DynamicObject ft : settableFields) {
                                DynamicObject dynEntry = col.addNew();
                                dynEntry.set("exportfield", ft.getPkValue());
                                dynEntry.set(GaiExportOptionConst.ENTRY_FIELDNAMES, "");
                            }
                            allDyns.add(dyn);}
                        BusinessDataServiceHelper.save(configEntityType, allDyns.toArray());
                        ListView view = (ListView) this.getView(); view.refresh();}}
            }
        }
    }
    /**
     * The node id is cast to String; isLeafGroup parses the same id as a long.
     */
    private String getSelectedExportGroupId(){
        ListView view = (ListView)this.getView();
        return (String) view.getTreeListView().getTreeModel().getCurrentNodeId();
    }
    /**
     * Requires exactly one matching group row and returns false otherwise, so an unknown id counts
     * as non-leaf. itemClick rejects null and the root id before calling this, so the parse never
     * sees the root's non-numeric id.
     */
    private boolean isLeafGroup(){
        ListView view = (ListView)this.getView();
        String groupId = (String) view.getTreeListView().getTreeModel().getCurrentNodeId();
        DynamicObjectCollection col = QueryServiceHelper.query("gai_export_treegroup","isleaf",new QFilter[]{new QFilter("id","=",Long.parseLong(groupId))});
        if(col.size() == 1){
            return col.get(0).getBoolean("isleaf");
        }
        return false;
    }
    private boolean isRootNode(){
        String rootId="8609760E-EF83-4775-A9FF-CCDEC7C0B689";//根节点
        return rootId.equals(this.getSelectedExportGroupId());
    }

    /**
     * New records are instances of the list's own bill form type, so they show up in this list
     * after refresh.
     */
    private MainEntityType getMainEntityType(){
        ListView view = (ListView)this.getView();
        String billId = view.getBillFormId();
        return EntityMetadataCache.getDataEntityType(billId);
    }

    /**
     * Builds one ENTITY-mode record whose number and table name are the entity's name and whose
     * name is its display name. For each export field, its "fieldtype" is mapped by
     * SettableFieldType.from, and filter picks the matching names from all the entity's fields,
     * joined into that row's field list. The result holds 0 or 1 records.
     */
    private List<DynamicObject> setTableConfigByEntity(MainEntityType configEntityType, DynamicObject[] settableFields,String entityId){
        ExportFields.getExportFieldTypeByDynamicObjects(settableFields);

        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(entityId);
        // An entity type with an empty alias yields no record, so that selection is skipped
        // silently.
        if(StringUtils.isEmpty(dataEntityType.getAlias()))
            return new ArrayList<>();
        DynamicObject dyn = (DynamicObject)configEntityType.createInstance();
        dyn.set("number",dataEntityType.getName());
        dyn.set(GaiExportOptionConst.FIELD_TABLENAME, dataEntityType.getName());
        dyn.set("name",dataEntityType.getDisplayName());
        dyn.set("group",this.getSelectedExportGroupId());
        dyn.set("enable",1);
        dyn.set("status","A");
        dyn.set("creator", RequestContext.get().getUid());
        dyn.set("exportmode", ExportMode.to(ExportMode.ENTITY));
        List<DynamicObject> dyns = new ArrayList<>();
        DynamicObjectCollection col = dyn.getDynamicObjectCollection(GaiExportOptionConst.ENTRY_EXPORTOPTIONS);

        Collection< IDataEntityProperty> properties = dataEntityType.getAllFields().values();
        for(DynamicObject ft:settableFields){
            String fieldType = (String) ft.get("fieldtype");
            SettableFieldType fieldType2 = SettableFieldType.from(fieldType);

            List<String> fieldNames = SettableFieldType.filter(fieldType2,properties);

            DynamicObject dynEntry = col.addNew();
            dynEntry.set("exportfield", ft.getPkValue());
            dynEntry.set(GaiExportOptionConst.ENTRY_FIELDNAMES, ArrayUtils.join(fieldNames));
        }
        dyns.add(dyn);
        return dyns;
    }

    /**
     * Joins with commas and no spaces, so ["a","b","c"] becomes "a,b,c"; null or empty input gives
     * "".
     */
    private String listToString(List<String> items){
        if(items != null && items.size() != 0){
            StringBuilder sb= new StringBuilder();
            sb.append(items.get(0));
            for(int i =1;i<items.size();i++){
                sb.append(",").append(items.get(i));
            }
            return sb.toString();
        }
        return "";
    }
    /**
     * The stream is saved to the temp file cache under the given name, and the returned URL is
     * opened in the view.
     */
    private void exportFile(InputStream ins, String sqlFileName){
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(sqlFileName, ins,5000);
        this.getView().openUrl(url);
    }
}
