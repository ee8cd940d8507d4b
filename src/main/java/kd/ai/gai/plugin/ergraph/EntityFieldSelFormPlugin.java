package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.nl2api.enumtype.DataSourceTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.FieldTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.UploadTypeEnum;
import kd.ai.gai.core.nl2api.enumtype.XtypeEnum;
import kd.ai.gai.core.nl2api.model.DataSourceMetadata;
import kd.ai.gai.core.nl2api.model.Entity;
import kd.ai.gai.core.nl2api.model.EntityCatalog;
import kd.ai.gai.core.nl2api.model.Field;
import kd.ai.gai.core.nl2api.model.FieldInfo;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.ValueTextItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.F7SelectedList;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;
import kd.bos.list.events.F7SelectedListSortEvent;
import kd.bos.list.events.F7SelectedListSortListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizCloudServiceHelp;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

/**
 * 实体选择插件
 **/
public class EntityFieldSelFormPlugin extends BaseFormPlugin implements TreeNodeQueryListener, TreeNodeClickListener
,BeforeBindDataListener, F7SelectedListRemoveListener, F7SelectedListSortListener, RowClickEventListener {
    // 业务对象类型的分隔符
    public static final String SPLIT_STR_U0001 = "\\u0001";

    public static final String SPLIT_COMMA = ",";

    public static final String DLG_RESULT = "dlgResult";
    /**
     * 工具栏
     */
    public static final String KEY_TOOLBARAP= "toolbarap";

    public static final String ENTITY_NUMBER = "entityNumber";

    public static final String NUMBER = "number";

    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";
    /**
     * 空
     */
    private static final String KEY_FLEX_EMPTY = "flexempty";
    /**
     * 实体结构
     */
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";
    /**
     * 树
     */
    private static final String KEY_FLEX_TREE = "flextree";
    /**
     * 树缺省值
     */
    private static final String KEY_FLEX_TREEEMPTY = "flextreeempty";
    /**
     * 标签
     */
    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";
    private static final String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";

    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";
    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey";
    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX = "selectedFieldList_";
    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX = "allFieldList_";
    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey";
    private static final String CACHE_KEY_IS_INIT = "isInit";
    private static final String CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST = "selectedValueTextItemList";
    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";
    private static final String KEY_SHOW_ENTITY_NUMBER = "showentitynumber";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    public static final String KEY_F7_SELECTEDLISTAP = "f7selectedlistap";

    private static final String ENABLE_ENTITY = "enableEntity";

    public boolean isInit(){
        String isInit = this.getCache().get(CACHE_KEY_IS_INIT);
        return Boolean.parseBoolean(isInit);
    }

    public String getCurrEntityKey(){
        return this.getCache().get(CACHE_KEY_CURR_ENTITY_KEY);
    }
    public List<PlainField> getSelectedPlainFieldList(String entityKey){
        return this.getCache().getAsList(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }
    public List<PlainField> getAllPlainFieldList(String entityKey){
        return this.getCache().getAsList(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class);
    }
    public List<String> getAllEntityKeyList(){
        return this.getCache().getAsList(CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class);
    }
    public List<ValueTextItem> getSelectedValueTextItemList(){
        return this.getCache().getAsList(CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST, ValueTextItem.class);
    }
    private void putEntityToCache(Map<String, String> data, Entity entity){
        JSONObject o = (JSONObject)JSON.toJSON(entity);
        o.remove("children");
        data.put("EntityCache_"+entity.getKey(), o.toJSONString());
    }
    private Entity getEntityFromCache(String entityKey){
        String s = this.getCache().get("EntityCache_"+entityKey);
        if(StringUtils.isEmpty(s)){
            return null;
        }
        return JSON.parseObject(s, Entity.class);
    }
    @Override
    public void initialize() {
        super.initialize();
        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addSelectRowsListener(new SelectRowsEventListener() {

            @Override
            public void selectRowsChange(SelectRowsEvent evt) {

                SelectRowsEventListener.super.selectRowsChange(evt);
                String currEntityKey = getCurrEntityKey();
                final List<PlainField> allPlainFieldList = getAllPlainFieldList(currEntityKey);
                Map<String,PlainField> fieldIdPlainFieldMap = allPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldId, Function.identity(), (key1,key2)->key2));

                final List<Integer> newRows = evt.getNewRows();
                final List<Integer> oldRows = evt.getOldRows();
                if(allPlainFieldList.size() == newRows.size()) {
                    // 全选字段可能带来大量token消耗
                    getView().showTipNotification(
                            ResManager.loadKDString("全选字段，可能带来大量token消耗，请根据实际场景选择字段。", "EntityFieldSelFormPlugin_auto_1",
                                    "ai-gai-plugin"));
                }
                List<Integer> subtractRows = null;
                boolean isAddField = false;
                if(newRows.size()>oldRows.size()){
                    subtractRows = (List<Integer>)CollectionUtils.subtract(newRows,oldRows);
                    isAddField = true;
                }else{
                    subtractRows = (List<Integer>)CollectionUtils.subtract(oldRows,newRows);
                }
                if(CollectionUtils.isNotEmpty(subtractRows)){
                    int row = subtractRows.get(0);
                    // select selectedPlainFieldList by rows
                    List<PlainField> selectedPlainFieldList = new ArrayList<>();
                    if(subtractRows.size() == 1){
                        // 单选操作，反选选中字段
                        EntryData entryData = entryGrid.getEntryData();
                        DynamicObject[] dataEntitys = entryData.getDataEntitys();
                        DynamicObject rowDo = dataEntitys[row];
                        final String fieldId = rowDo.getString("fieldid");
                        selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                        final Optional<PlainField> first = selectedPlainFieldList.stream().filter(plainField -> fieldId.equals(plainField.getFieldId())).findFirst();
                        if(first.isPresent()){
                            selectedPlainFieldList = selectedPlainFieldList.stream().filter(e->!StringUtils.equalsIgnoreCase(e.getFieldId(),fieldId)).collect(Collectors.toList());
                        }else{
                            // add
                            final String fieldKey = rowDo.getString("fieldkey");
                            final String fieldName = rowDo.getString("fieldname");
                            final String fieldType = rowDo.getString("fieldtype");
                            final String refEntityId = rowDo.getString("refentityid");
                            final String refEntityName = rowDo.getString("refentityname");
                            final Map<String, Object> enumKv = fieldIdPlainFieldMap.get(fieldId).getEnumKv();

                            final PlainField plainField = new PlainField();
                            plainField.setFieldId(fieldId);
                            plainField.setFieldKey(fieldKey);
                            plainField.setFieldName(fieldName);
                            plainField.setFieldType(fieldType);
                            plainField.setEntityKey(currEntityKey);
                            plainField.setEnumKv(enumKv);
                            plainField.setRefEntityId(refEntityId);
                            plainField.setRefEntityName(refEntityName);
                            selectedPlainFieldList.add(plainField);
                        }
                    }else if(subtractRows.size() > 1){
                        // 多选操作
                        if(isAddField){
                            // add
                            if(newRows != null && newRows.size() == allPlainFieldList.size()){
                                // 全选操作
                                selectedPlainFieldList = allPlainFieldList;
                            }else{
                                // 部分全选
                                for(int i =0;i<newRows.size();i++){
                                    selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                                }
                            }
                        }else{
                            if(subtractRows.size() == allPlainFieldList.size()){// 全取消选择
                                if(CollectionUtils.isEmpty(newRows)){ // 完全取消选择
                                    selectedPlainFieldList.clear();
                                } else { // 变更选择
                                    selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                }
                            }else{ // 取消选部分选择
                                selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
                                if(CollectionUtils.isNotEmpty(newRows)){
                                    selectedPlainFieldList.clear();
                                    for(int i =0;i<newRows.size();i++){
                                        selectedPlainFieldList.add(allPlainFieldList.get(newRows.get(i)));
                                    }
                                } else {
                                    selectedPlainFieldList = new ArrayList<>();
                                }
                            }
                        }
                    }
                    cacheSelectRowData(row, selectedPlainFieldList);
                }



            }
        });
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        evt.getRow();
    }
    private void cacheSelectRowData(int focusRowIndex, List<PlainField> selectedPlainFieldList) {
        String currEntityKey = getCurrEntityKey();
        this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX+currEntityKey, selectedPlainFieldList);
        Entity entity = getEntityFromCache(currEntityKey);
        if(entity!=null){
            log.info("##### entity:{}",JSONObject.toJSONString(entity));
            // 初始化选中行数据
            this.initEntityFieldData(entity,focusRowIndex);
        }
        showInF7SelectList();

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final TreeView tv = this.getView().getControl(KEY_TREEVIEWAP_MODEL);
        tv.addTreeNodeQueryListener(this);
        tv.addTreeNodeClickListener(this);
        addItemClickListeners(KEY_TOOLBARAP);
        addClickListeners(KEY_BTN_CANCEL, KEY_BTN_OK);
        F7SelectedList f7SelectedList = this.getControl(KEY_F7_SELECTEDLISTAP);
        f7SelectedList.addF7SelectedListRemoveListener(this);
        f7SelectedList.addF7SelectedListRemoveAllListener(this);
        f7SelectedList.addF7SelectedListSortListener(this);

        EntryGrid entryGrid = getControl(KEY_FIELD_ENTRYENTITY);
        entryGrid.addRowClickListener(this);
    }
    private void showInF7SelectList() {
        List<ValueTextItem> valueTextItemList = getSelectedValueTextItemList();
        valueTextItemList.clear();
        F7SelectedList f7SelectedList = this.getControl(KEY_F7_SELECTEDLISTAP);
        final List<String> allEntityKeyList = getAllEntityKeyList();
        for(String entityKey:allEntityKeyList){
            final List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
            if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
                for(PlainField plainField:selectedPlainFieldList){
                    ValueTextItem item = new ValueTextItem(plainField.getFieldId(),plainField.getFieldName());
                    valueTextItemList.add(item);
                }
            }

        }
        f7SelectedList.addItems(valueTextItemList);// 对外面添加Item选择
    }
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl  = (Control)evt.getSource();
        String btnKey = ctl.getKey();
        switch (btnKey){
            case KEY_BTN_OK:
                String entityNumber = getEntityNumber();
                List<String> allEntityKeyList = getAllEntityKeyList();
                List<PlainField> allPlainFieldList = new ArrayList<>();
                for(String entityKey:allEntityKeyList){
                    List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(entityKey);
                    if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
                        allPlainFieldList.addAll(selectedPlainFieldList);
                    }
                }
                if(CollectionUtils.isEmpty(allPlainFieldList)){
                    //    至少选择一个字段。
                    getView().showTipNotification(ResManager.loadKDString("至少选择一个字段。", "BizobjFieldSelDlgFormPlugin_15173821", "ai-gai-plugin"));
                    return;
                }
                // 这里需要自动补充实体ID这个字段
                List<PlainField> newPlainFieldList = checkAndFillEntityIdField(allPlainFieldList);
                final DataSourceMetadata metadata = new DataSourceMetadata();
                // 保存数据源元数据，至外面page
                List<FieldInfo> fieldInfoList = new ArrayList<>();
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setEntityNumber(entityNumber);
                fieldInfo.setPlainFieldList(newPlainFieldList);
                fieldInfoList.add(fieldInfo);
                metadata.setFieldInfoList(fieldInfoList);
                String metadataTag = JSONObject.toJSONString(metadata);
                JSONObject dataJo = new JSONObject();
                dataJo.put(ENTITY_NUMBER,entityNumber);
                dataJo.put("metadata_tag",metadataTag);
                this.getCache().put(DLG_RESULT, dataJo.toJSONString());
                // 关闭当前页
                this.getView().close();
                break;
            default:
                break;
        }
    }

    @NotNull
    private static List<PlainField> checkAndFillEntityIdField(final List<PlainField> allPlainFieldList) {
        List<PlainField> newPlainFieldList = new ArrayList<PlainField>(allPlainFieldList.size());
        List<String> entityIdList = new ArrayList<>(3);
        allPlainFieldList.forEach(plainField -> {
            String refEntityId = plainField.getRefEntityId();
            // 判断是否缺失id字段
            if(!entityIdList.contains(refEntityId)){
                String fieldId = plainField.getFieldId();
                String[] fieldIdArr = fieldId.split("\\.");
                if(!fieldIdArr[fieldIdArr.length-1].equalsIgnoreCase("id")){
                    // 构造id字段
                    String idFieldId = fieldIdArr.length>1?(fieldId.substring(0, fieldId.lastIndexOf('.'))+".id"):"id";
                    // 如果不存在，则添加该实体的id字段，需要放在entity集合中
                    Optional<PlainField> first = allPlainFieldList.stream().filter(field ->idFieldId.equalsIgnoreCase(field.getFieldId())).findFirst();
                    if(!first.isPresent()){
                        PlainField idField = buildIdPlainField(plainField,idFieldId);
                        newPlainFieldList.add(idField);
                        entityIdList.add(refEntityId);
                    }
                }
            }
            newPlainFieldList.add(plainField);

        });
        return newPlainFieldList;
    }

    @NotNull
    private static PlainField buildIdPlainField(final PlainField plainField, final String idFieldId) {
        PlainField idField = new PlainField();
        idField.setFieldId(idFieldId);
        idField.setFieldKey(String.format("%s_id",plainField.getRefEntityId()));
        idField.setFieldName(String.format("%sid",plainField.getRefEntityName()));
        idField.setFieldType(FieldTypeEnum.LONG.getId());
        idField.setRefEntityId(plainField.getRefEntityId());
        idField.setRefEntityName(plainField.getRefEntityName());
        idField.setEntityKey(plainField.getEntityKey());
        return idField;
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
        super.beforeClosed(e);
        getView().returnDataToParent(this.getCache().get(DLG_RESULT));
    }

    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        if(StringUtils.equalsIgnoreCase(name, KEY_BD_ENTITYNUMBER)){
            DynamicObject newDo = (DynamicObject)changeData[0].getNewValue();
            String entityNumber = newDo!=null?newDo.getString(NUMBER):"";
            this.getCache().removeWithKeyPrefix(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX);
            this.loadModelData(entityNumber);
        }else if(StringUtils.equalsIgnoreCase(name, KEY_SHOW_ENTITY_NUMBER)){

        } else if(StringUtils.equalsIgnoreCase(name, "type")){
            String type = (String)changeData[0].getNewValue();
            if(StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.BIZOBJ.getId())){
                this.getModel().setValue("splitchar", SPLIT_STR_U0001);
            }else if(StringUtils.equalsIgnoreCase(type, DataSourceTypeEnum.CSV.getId())){
                this.getModel().setValue("splitchar", SPLIT_COMMA);
            }
        }
    }

    @Override
    public void createNewData(BizDataEventArgs e) {
        super.createNewData(e);
        log.info("");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.getCache().put(CACHE_KEY_IS_INIT,"true");
        FormShowParameter fsp = getView().getFormShowParameter();
        Object enableEntity = fsp.getCustomParam(ENABLE_ENTITY);
        if(enableEntity != null) {
            getView().setEnable((Boolean)enableEntity, KEY_BD_ENTITYNUMBER);
        }
        // 初始化赋值
        String entityNumber = getEntityNumber();
        // 加载实体树
        loadModelData( entityNumber);
        String currEntityKey = getCurrEntityKey();
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        cacheSelectRowData(0, selectedPlainFieldList);
        this.getCache().remove(CACHE_KEY_IS_INIT);
    }

    private String getEntityNumber() {
        FormShowParameter fsp = getView().getFormShowParameter();
        String entityNumber = (String)fsp.getCustomParam(ENTITY_NUMBER);
        DynamicObject entityDo = (DynamicObject)this.getModel().getValue(KEY_BD_ENTITYNUMBER);
        if(entityDo!=null){
            entityNumber = entityDo.getString(NUMBER);
        }
        return entityNumber;
    }


    @Override
    public void treeNodeClick(final TreeNodeEvent treeNodeEvent) {
        String entityKey = (String)treeNodeEvent.getNodeId();
        log.info("#####treeNodeClick entityKey : {}" + entityKey);
        Entity entity = getEntityFromCache(entityKey);
        if(entity!=null){
            log.info("##### entity:{}",JSONObject.toJSONString(entity));
            // 初始化选中行数据
            this.initEntityFieldData(entity,0);
        }
    }

    @Override
    public void queryTreeNodeChildren(final TreeNodeEvent treeNodeEvent) {

    }

    @Override
    public void beforeBindData(final BeforeBindDataEvent beforeBindDataEvent) {

    }

    // remove listener
    @Override
    public void RemoveClick(final F7SelectedListRemoveEvent f7SelectedListRemoveEvent) {

    }
    // sort listener
    @Override
    public void sort(final F7SelectedListSortEvent f7SelectedListSortEvent) {

    }
    private EntityCatalog loadDatasourceModelData(String entityNumber) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        EntityCatalog entityEntityCatalog = new EntityCatalog();
        entityEntityCatalog.setId(entityNumber);
        entityEntityCatalog.setText(mainEntityType.getName());
        entityEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        // 构造子节点
        entityEntityCatalog.setParentid(mainEntityType.getAppId());
        Entity entity = getEntityStructByMainEntityType(entityEntityCatalog, mainEntityType);

        // 构造实体结构
        //  应用
        String bizAppNumber = mainEntityType.getBizAppNumber();
        QFilter filter = new QFilter(NUMBER, "=",bizAppNumber);
        DynamicObject bizAppDo = QueryServiceHelper.queryOne(
                "bos_devportal_bizapp",
                "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,bizcloud,deploystatus,visible",
                filter.toArray());
        String bizAppId = bizAppDo.getString("id");
        String bizCloudId = bizAppDo.getString("bizcloud");
        DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID(bizCloudId);

        EntityCatalog allEntityCatalog = new EntityCatalog();
        allEntityCatalog.setId("0");// 根节点id为0
        allEntityCatalog.setParentid("0");// 根节点parentid为0
        allEntityCatalog.setText(ResManager.loadKDString("全部", "EntityFieldSelFormPlugin_1", "ai-gai-plugin"));
        allEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        allEntityCatalog.setEntity(null);
        allEntityCatalog.setChildren(null);
        List<EntityCatalog> bizCloudEntityCatalogList = new ArrayList<>();

        EntityCatalog bizCloudCatalog = new EntityCatalog();
        bizCloudCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizCloudCatalog.setId(bizCloudDo.getString("id"));
        bizCloudCatalog.setParentid("0");
        bizCloudCatalog.setText(bizCloudDo.getString("name"));
        bizCloudCatalog.setEntity(null);

        List<EntityCatalog> bizAppEntityCatalogList = new ArrayList<>();
        EntityCatalog bizAppEntityCatalog = new EntityCatalog();
        bizAppEntityCatalog.setId(bizAppId);
        bizAppEntityCatalog.setParentid(bizCloudId);
        bizAppEntityCatalog.setText(bizAppDo.getString("name"));
        bizAppEntityCatalog.setXtype(XtypeEnum.CATALOG.getKey());
        bizAppEntityCatalog.setEntity(null);



        List<EntityCatalog> bizObjectList = new ArrayList<>();
        EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
        bizObjectEntityCatalog.setId(entityNumber);
        bizObjectEntityCatalog.setParentid(bizAppId);
        bizObjectEntityCatalog.setText(mainEntityType.getDisplayName().getLocaleValue());
        bizObjectEntityCatalog.setXtype(XtypeEnum.ENTITY.getKey());
        bizObjectEntityCatalog.setEntity(entity);
        bizObjectEntityCatalog.setChildren(null);
        bizObjectList.add(bizObjectEntityCatalog);

        if(!CollectionUtils.isEmpty(bizObjectList)) {
            bizAppEntityCatalog.setChildren(bizObjectList);
            bizAppEntityCatalogList.add(bizAppEntityCatalog);

        }
        if(!CollectionUtils.isEmpty(bizAppEntityCatalogList)) {
            bizCloudCatalog.setChildren(bizAppEntityCatalogList);
        }
        if(!CollectionUtils.isEmpty(bizCloudCatalog.getChildren())) {
            bizCloudEntityCatalogList.add(bizCloudCatalog);
        }
        allEntityCatalog.setChildren(bizCloudEntityCatalogList);

        return allEntityCatalog;
    }

    private void loadModelData( String entityNumber) {
        updateBizObjValue(entityNumber);
        // 根据选择结果加载相应数据
        getView().setVisible(Boolean.FALSE,KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
        if(StringUtils.isNotEmpty(entityNumber)) {
            getView().setVisible(Boolean.FALSE, KEY_FLEX_EMPTY,KEY_FLEX_TREEEMPTY);
            getView().setVisible(Boolean.TRUE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
            EntityCatalog entityCatalog = loadDatasourceModelData( entityNumber);
            TreeView tv = getView().getControl(KEY_TREEVIEWAP_MODEL);
            tv.deleteAllNodes();
            String rootId = entityCatalog.getId();
            TreeNode rootNode = new TreeNode(  null, rootId, ResManager.loadKDString("全部", "ApplicationConfigPlugin_11", "ai-gai-plugin"), Boolean.TRUE);
            rootNode.setIsOpened(true);
            Entity initEntity = null;
            TreeNode initTreeNode = null;
            List<EntityCatalog> bizCloudList = entityCatalog.getChildren();
            Map<String, String> cache = new HashMap<>();
            List<String> allEntityKeyList = new ArrayList<>();
            for(EntityCatalog bizCloudEntityCatalog:bizCloudList){

                TreeNode tn1 = new TreeNode(bizCloudEntityCatalog.getParentid(),bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), Boolean.TRUE);
                tn1.setIcon("kdfont kdfont-jiaoben_yewuyun");
                tn1.setIsOpened(true);
                List<EntityCatalog> appList = bizCloudEntityCatalog.getChildren();
                for(EntityCatalog appEntityCatalog:appList){
                    TreeNode tn2 = new TreeNode(appEntityCatalog.getParentid(),appEntityCatalog.getKey(),appEntityCatalog.getText(),Boolean.TRUE);
                    tn2.setIsOpened(true);
                    tn2.setIcon("kdfont kdfont-yingyongguanli");
                    List<EntityCatalog> entityList = appEntityCatalog.getChildren();
                    for(EntityCatalog entityEntityCatalog:entityList){
                        Entity entity = entityEntityCatalog.getEntity();
                        if(entity == null){
                            continue;
                        }
                        String entityKey = entity.getKey();
                        String entityId = entity.getId();
                        String entityName = entityEntityCatalog.getText();
                        entityName = String.format("%s(%s)",entityName,  entityId);
                        allEntityKeyList.add(entityKey);
                        TreeNode tn3 = new TreeNode(entityEntityCatalog.getParentid(),entityKey,entityName,Boolean.TRUE);
                        tn2.addChild(tn3);
                        tn3.setIsOpened(true);
                        if(initEntity == null){
                            initEntity = entity;
                            initTreeNode = tn3;
                            // 初始化缓存
                            initPlainFieldCache();
                            this.initEntityFieldData(initEntity,0);
                        }
                        entity.setEntityId(entity.getId());
                        putEntityToCache(cache,entity);
                        List<Entity> entityChildrenList = entity.getChildren();
                        if(!CollectionUtils.isEmpty(entityChildrenList)) {
                            for(Entity childrenEntity:entityChildrenList){
                                allEntityKeyList.add(childrenEntity.getKey());
                                childrenEntity.setEntityId(entity.getId());
                                putEntityToCache(cache,childrenEntity);
                                List<Entity> subEntityChildrenList = childrenEntity.getChildren();
                                boolean isParent = !CollectionUtils.isEmpty(childrenEntity.getChildren());
                                String childrenEntityId=childrenEntity.getId();
                                String childrenEntityName=childrenEntity.getName();
                                childrenEntityName=String.format("%s(%s)",childrenEntityName,  childrenEntityId);
                                TreeNode tn4 = new TreeNode(entity.getKey(),childrenEntity.getKey(),childrenEntityName,isParent);
                                tn3.addChild(tn4);
                                tn4.setIsOpened(true);
                                if (!CollectionUtils.isEmpty(subEntityChildrenList)) {
                                    for(Entity subChildrenEntity:subEntityChildrenList){
                                        allEntityKeyList.add(subChildrenEntity.getKey());
                                        subChildrenEntity.setEntityId(entity.getId());
                                        putEntityToCache(cache,subChildrenEntity);
                                        List<Entity> subSubEntityChildrenList = subChildrenEntity.getChildren();
                                        boolean subEntityIsParent = !CollectionUtils.isEmpty(subSubEntityChildrenList);
                                        String subChildrenEntityId=subChildrenEntity.getId();
                                        String subChildrenEntityName=subChildrenEntity.getName();
                                        subChildrenEntityName=String.format("%s(%s)",subChildrenEntityName,  subChildrenEntityId);
                                        TreeNode tn5 = new TreeNode(entity.getKey(),subChildrenEntity.getKey(),subChildrenEntityName,subEntityIsParent);
                                        tn4.addChild(tn5);
                                        tn5.setIsOpened(true);
                                    }
                                }
                            }
                        }
                    }
                    tn1.addChild(tn2);
                }
                rootNode.addChild(tn1);
            }
            this.getCache().put(CACHE_KEY_ALL_ENTITY_KEY_LIST,allEntityKeyList);
            tv.addNode(rootNode);
            tv.setRootVisible(false);
            if(initTreeNode!=null)
                tv.focusNode(initTreeNode);
            this.getCache().put(cache);
            return;
        }
        getView().setVisible(Boolean.FALSE,  KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE);
        getView().setVisible(Boolean.TRUE,   KEY_FLEX_EMPTY,  KEY_FLEX_TREEEMPTY);
    }

    /**
     * 更新实体number
     * @param entityNumber        实体number
     */
    private void updateBizObjValue(String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter(NUMBER, "=", entityNumber).toArray());
            getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }
    /**
     * 初始化缓存
     */
    private void initPlainFieldCache() {
        FormShowParameter fsp = getView().getFormShowParameter();
        String metadataStr = (String)fsp.getCustomParam("metadata_tag");
        if(StringUtils.isNotEmpty(metadataStr)){
            DataSourceMetadata metadata = JSONObject.parseObject(metadataStr,DataSourceMetadata.class);
            String entityNumber = getEntityNumber();
            List<FieldInfo> fieldInfoList = metadata.getFieldInfoList();
            Optional<FieldInfo> first = fieldInfoList.stream().filter(e->e.getEntityNumber().equalsIgnoreCase(entityNumber)).findFirst();
            if(first.isPresent()){
                FieldInfo fieldInfo = first.get();
                List<PlainField> plainFieldList = fieldInfo.getPlainFieldList();
                Map<String, List<PlainField>>  map = plainFieldList.stream().collect(Collectors.groupingBy(PlainField::getEntityKey));
                Set<Map.Entry<String,List<PlainField>>> entries = map.entrySet();
                for(Map.Entry<String,List<PlainField>> entry:entries){
                    String entityKey = entry.getKey();
                    this.getCache().put(CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX+entityKey,entry.getValue());
                }
            }
        }
    }
    public static <T> List<T> emptyIfNull(List<T> list) {
        if(list == null){
            return new ArrayList<>();
        }else{
            return list;
        }
    }
    private void initEntityFieldData(Entity entity,int focusRowIndex){
        if(entity == null){
            return;
        }
        Label entityBaseInfoLabel = this.getView().getControl(KEY_LABELAP_ENTITY_BASE_INFO);
        entityBaseInfoLabel.setText(String.format("%s：%s(%s)", ResManager.loadKDString("实体", "ApplicationConfigPlugin_12", "ai-gai-plugin"),entity.getName(),entity.getId()));

        Label tableBaseInfoLabel = this.getView().getControl(KEY_LABELAP_TABLE_BASE_INFO);
        tableBaseInfoLabel.setText(String.format("%s：%s", ResManager.loadKDString("表名", "ApplicationConfigPlugin_13", "ai-gai-plugin"),entity.getTableName()));
        List<Field> fieldList = emptyIfNull(entity.getFields());

        this.setLabelText(KEY_LABELAP_FIELD_COUNT, String.format(ResManager.loadKDString("字段数量：%s", "BizobjFieldSelDlgFormPlugin_15173822", "ai-gai-plugin"), fieldList.size()));

        String currEntityKey = entity.getKey();
        this.getCache().put(CACHE_KEY_CURR_ENTITY_KEY,currEntityKey);
        this.getModel().deleteEntryData(KEY_FIELD_ENTRYENTITY);
        EntryGrid entryGrid = this.getControl(KEY_FIELD_ENTRYENTITY);
        fieldList = fieldList.stream().filter(e->!StringUtils.equalsIgnoreCase(e.getFieldName(),e.getName())).collect(Collectors.toList());
        int size = fieldList.size();
        IDataModel dataModel = this.getModel();
        dataModel.batchCreateNewEntryRow(KEY_FIELD_ENTRYENTITY, size);
        // 获取选中的字段列表
        List<PlainField> selectedPlainFieldList = getSelectedPlainFieldList(currEntityKey);
        List<String> selectedFieldIdList = new ArrayList<>();
        Map<String,PlainField> plainFieldMap = new HashMap<>();
        if(CollectionUtils.isNotEmpty(selectedPlainFieldList)){
            selectedFieldIdList=selectedPlainFieldList.stream().map(PlainField::getFieldId).collect(Collectors.toList());
            plainFieldMap=selectedPlainFieldList.stream().collect(Collectors.toMap(PlainField::getFieldId, a->a, (k1, k2)->k1));
        }
        int[] selectRows = new int[selectedFieldIdList.size()];
        int selectRowIndex = 0;
        List<PlainField> allPlainFieldList = new ArrayList<>(10);
        for (int i = 0; i < fieldList.size(); i++) {
            Field field = fieldList.get(i);
            String fieldName = field.getName();
            String fieldId = field.getFieldName();
            String fieldKey = field.getKey();
            String fieldType = field.getFieldType();
            Map<String, Object> enumKv = field.getEnumKv();
            String refEntityId = field.getRefEntityId();
            String refEntityName = field.getRefEntityName();
            PlainField plainField = plainFieldMap.get(fieldId);
            if(plainField !=null &&StringUtils.isNotEmpty(plainField.getFieldType())){
                fieldType = plainField.getFieldType();
            }
            if(plainField==null) {
                plainField = new PlainField();
            }
            plainField.setFieldId(fieldId);
            plainField.setFieldKey(fieldKey);
            plainField.setFieldName(fieldName);
            plainField.setFieldType(fieldType);
            plainField.setEntityKey(currEntityKey);
            plainField.setEnumKv(enumKv);
            plainField.setRefEntityId(refEntityId);
            plainField.setRefEntityName(refEntityName);
            allPlainFieldList.add(plainField);
            dataModel.setValue("fieldid", fieldId,i);
            dataModel.setValue("fieldkey", fieldKey,i);
            dataModel.setValue("fieldname", fieldName,i);
            dataModel.setValue("enumkv", ((enumKv!=null&&!enumKv.isEmpty())?JSONObject.toJSONString(enumKv):null), i);
            dataModel.setValue("fieldtype", fieldType, i);
            dataModel.setValue("refentityid", field.getRefEntityId(), i);
            dataModel.setValue("refentityname", field.getRefEntityName(), i);


            if(selectedFieldIdList.contains(field.getFieldName())){
                selectRows[selectRowIndex++]=i;
            }
            getView().setEnable(Boolean.FALSE,i,"fieldid");
            getView().setEnable(Boolean.FALSE,i,"fieldname");
            getView().setEnable(Boolean.FALSE,i,"fieldtype");
        }
        getCache().put(CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX+currEntityKey,allPlainFieldList);
        getView().updateView(KEY_FIELD_ENTRYENTITY);
        entryGrid.selectRows(selectRows,focusRowIndex);
    }
    public Entity getEntityStructByMainEntityType(EntityCatalog entityCatalog, MainEntityType mainEntityType) {
        // 表别名 + 表字段
        Entity entity = null;
        if(mainEntityType!=null
                && StringUtils.isNotEmpty(mainEntityType.getAlias())
        ){
            entity = new Entity();
            Map <String,EntityType >allEntities = mainEntityType.getAllEntities();
            Map<String, EntityType> idBillEntityTypeMap = new HashMap<>();
            Map<String, List<EntityType>> idEntryTypeListMap = new HashMap<>();
            Map<String, List<EntityType>> idSubEntityTypeListMap = new HashMap<>();
            for(Map.Entry<String, EntityType> entry:allEntities.entrySet()){
                String key = entry.getKey();
                EntityType entityType = entry.getValue();
                if(entityType instanceof SubEntryType ){// 子单据体
                    log.info("#####"+entityType.getName()+"是子单据体");
                    String parentName = entityType.getParent().getName();
                    List<EntityType> entityTypeList = idSubEntityTypeListMap.getOrDefault(parentName, new ArrayList<>());
                    entityTypeList.add(entityType);
                    idSubEntityTypeListMap.put(parentName,entityTypeList);
                }else if(entityType instanceof EntryType ){// 单据体
                    log.info("#####"+entityType.getName()+"是单据体");
                    String parentName = entityType.getParent().getName();
                    List<EntityType> entityTypeList = idEntryTypeListMap.getOrDefault(parentName,new ArrayList<>());
                    entityTypeList.add(entityType);
                    idEntryTypeListMap.put(parentName,entityTypeList);
                }else if(entityType instanceof BillEntityType){ // 单据头
                    log.info("#####"+entityType.getName()+"是单据头");
                    idBillEntityTypeMap.put(key,entityType);
                }
            }
            Map<String,List<Field>> entityFieldListMap = new HashMap<>();
            String displayName = "";
            if(mainEntityType.getDisplayName()!=null){
                displayName = mainEntityType.getDisplayName().getLocaleValue();
            }
            getEntityFieldListMap(mainEntityType.getName(),displayName, mainEntityType.getProperties(), entityFieldListMap);

            String keyPrefixId = entityCatalog.getParentid();
            for(Map.Entry<String, EntityType> entry:idBillEntityTypeMap.entrySet()){
                String billEntityTypeName = entry.getKey();
                EntityType billEntity = entry.getValue();
                String billEntityKey = keyPrefixId+"_"+billEntityTypeName;
                fillEntity(entityCatalog.getParentid(),billEntityKey,entity,billEntity,entityFieldListMap,"");
                List<Entity> entryEntityList = new ArrayList<>();
                List<EntityType> entryTypeList = idEntryTypeListMap.get(billEntityTypeName);
                if(!CollectionUtils.isEmpty(entryTypeList)){
                    for(EntityType entityType:entryTypeList){
                        String entryName = entityType.getName();
                        Entity entryEntity = new Entity();
                        String entryEntityKey = keyPrefixId+"_"+billEntityTypeName+"_"+ entityType.getName();
                        fillEntity(entityType.getParent().getName(),entryEntityKey,entryEntity,entityType,entityFieldListMap,entryName);


                        String entityTypeName = entityType.getName();
                        List<EntityType> subEntityTypeList = idSubEntityTypeListMap.get(entityTypeName);
                        List<Entity> subEntityList = new ArrayList<>();
                        if(!CollectionUtils.isEmpty(subEntityTypeList)){
                            for(EntityType subEntityType:subEntityTypeList){
                                String subEntryName = subEntityType.getName();
                                Entity subEntity = new Entity();
                                String subEntityKey = keyPrefixId+"_"+billEntityTypeName+"_"+entityTypeName+"_"+ subEntityType.getName();
                                fillEntity(subEntityType.getParent().getName(),subEntityKey,subEntity,subEntityType,entityFieldListMap,entryName+"."+subEntryName);

                                List<Field> subEntityFieldList = subEntity.getFields();
                                subEntity.setFields(subEntityFieldList);
                                subEntity.setChildren(new ArrayList<>());
                                if(StringUtils.isNotEmpty(subEntity.getTableName())){
                                    subEntityList.add(subEntity);
                                }
                            }
                        }
                        List<Field> entryEntityFieldList = entryEntity.getFields();

                        entryEntity.setFields(entryEntityFieldList);
                        entryEntity.setChildren(subEntityList);
                        if(StringUtils.isNotEmpty(entryEntity.getTableName())){
                            entryEntityList.add(entryEntity);
                        }

                    }
                }
                entity.setChildren(entryEntityList);
            }
            entityCatalog.setEntity(entity);
        }
        return entity;
    }
    private String getParentEntityId(IDataEntityType dataEntityType) {
        String parentId = "";
        while (dataEntityType!=null) {
            String pid = dataEntityType.getName();
            if (StringUtils.isEmpty(parentId)) {
                parentId = pid;
            } else {
                parentId = String.format("%s.%s",pid,parentId);
            }
            dataEntityType = dataEntityType.getParent();
        }

        if(!StringUtils.contains(parentId,".")){
            parentId = "";
        } else {
            parentId = parentId.substring(parentId.indexOf('.') + 1);
        }
        return parentId;
    }
    /** 根据实体属性获取字段类型
     */
    public static String getFieldTypeNameByDp(IDataEntityProperty dp) {
        String typeName = FieldTypeEnum.STRING.getId();
        if(dp instanceof BigIntProp || dp instanceof LongProp){
            typeName = FieldTypeEnum.LONG.getId();
        }else if(dp instanceof IntegerProp){
            typeName = FieldTypeEnum.INT.getId();
        } else if(dp instanceof DecimalProp){
            typeName = FieldTypeEnum.DECIMAL.getId();
        } else if(dp instanceof DateProp){
            typeName = FieldTypeEnum.DATE.getId();
        } else if(dp instanceof DateTimeProp){
            typeName = FieldTypeEnum.DATETIME.getId();
        } else if(dp instanceof BooleanProp){
            typeName = FieldTypeEnum.BOOLEAN.getId();
        }
        return typeName;
    }
    // 布尔字段在库中以单字符存储
    private static final int TYPE_BOOLEAN = Types.CHAR;
    private static final int TYPE_INT = Types.INTEGER;
    private static final int TYPE_LONG = Types.BIGINT;
    private static final int TYPE_DATETIME = Types.TIMESTAMP;
    private static final int TYPE_DATE = Types.DATE;
    private static final int TYPE_DECIMAL = Types.DECIMAL;
    /**
     * 根据数据库的类型获取字段类型
     * @param dbType    数据库类型
     * @return          字段类型
     */
    public static String getFieldTypeNameByDbType(Integer dbType){
        if(dbType == null){
            return FieldTypeEnum.STRING.name();
        }
        String typeName = "";
        switch (dbType){
            case TYPE_LONG:
                typeName = FieldTypeEnum.LONG.name();
                break;
            case TYPE_INT:
                typeName = FieldTypeEnum.INT.name();
                break;
            case Types.NVARCHAR: case Types.VARCHAR: case 0:
            typeName = FieldTypeEnum.STRING.name();
            break;
            case TYPE_DATE:
                typeName = FieldTypeEnum.DATE.name();
                break;
            case TYPE_DATETIME:
                typeName = FieldTypeEnum.DATETIME.name();
                break;
            case TYPE_BOOLEAN:
                typeName = FieldTypeEnum.BOOLEAN.name();
                break;
            case TYPE_DECIMAL:
                typeName = FieldTypeEnum.DECIMAL.name();
                break;
            default:
                typeName = FieldTypeEnum.STRING.name();
                break;
        }
        return typeName;
    }
    /**
     * 获取实体的字段
     * @param entityName    实体名称
     * @param properties    属性集合
     * @param entityFieldListMap 实体字段
     */
    private void getEntityFieldListMap(String entityName, String entityDisplayName, DataEntityPropertyCollection properties, Map<String,List<Field>> entityFieldListMap) {

        List<Field> fieldList = new ArrayList<>();
        List<String> keyList = new ArrayList<>(); // 用于保存字段key，避免重复
        for (IDataEntityProperty dp : properties) {
            if(dp.getName().contains("f7")){
                log.info("");
            }
            String parentEntityId = this.getParentEntityId(dp.getParent());
            if (dp instanceof EntryProp) {
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();// 多层时使用
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if(entry.getDisplayName()!=null){
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                getEntityFieldListMap(entry.getName(),displayName, entryProperties, entityFieldListMap);
                continue;
            }

            // 动态多语言字段
            if (!canShow(dp)) {
                continue;
            }
            // 属性名.后续的key，拼成别名
            String originKey = dp.getName(); // 原始key名称
            String mainKey = originKey;
            String pkName = "";
            if(dp.getParent()!=null
                && dp.getParent().getPrimaryKey()!=null){
                pkName = dp.getParent().getPrimaryKey().getName();
            }
            String mainDisplayName = getDisplayName(dp);
            // 表示是实体的主键
            if(StringUtils.equalsIgnoreCase(pkName,mainKey)&&StringUtils.isNotEmpty(entityDisplayName)){
                mainDisplayName = String.format("%s%s",entityDisplayName,mainDisplayName);
            }
            if(StringUtils.isNotEmpty(parentEntityId)){
                mainKey = String.format("%s.%s",parentEntityId,mainKey);
            }

            String mainName = dp.getAlias();     // 字段别名, 可根据dp.getAlias()函数取操作，
            if(StringUtils.isEmpty(mainName)){
                mainName = mainKey.replaceAll("\\.","_");
            }
            if(originKey.equalsIgnoreCase("id") || originKey.equalsIgnoreCase("seq")){
                if(StringUtils.isNotEmpty(parentEntityId)){
                    mainName = String.format("f%s_%s",entityName,originKey);
                }
            }else{
                mainName = String.format("f%s",originKey);
            }
            mainName = mainName.toLowerCase();
            if (dp instanceof BasedataProp) {// 基础资料
                if(dp.getName().contains("f7")){
                    log.info("");
                }
                BasedataProp bd = (BasedataProp) dp;
                DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                DataEntityPropertyCollection subPS = ref.getProperties();
                String baseEntityName = bd.getBaseEntityId();
                String baseEntityDisplayName = baseEntityName;
                if(StringUtils.isNotEmpty(baseEntityName)) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(baseEntityName);
                    if(dataEntityType!=null&&dataEntityType.getDisplayName()!=null){
                        baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                    }
                }
                for (IDataEntityProperty subDP : subPS) {
                    // 动态多语言字段
                    if (!canShow(subDP)) {
                        continue;
                    }

                    String fieldType = getFieldTypeNameByDp(subDP);

                    String subKey = subDP.getName(); // 子字段KEY, 直接使用dp.getName()，表示字段key
                    String subDisplayName = getDisplayName(subDP);
                    String subName = subDP.getAlias();     // 字段别名, 可根据dp.getAlias()函数取操作，
                    if(StringUtils.isEmpty(subName)){
                        subName = subKey.replaceAll("\\.","_");
                    }
                    // 基础资料类型字段存子类
                    // 构建子字段
                    Field field = new Field();
                    // 我是采用主字段名称，作为父名，子字段作为别名
                    field.setEnumKv(null);
                    field.setName(String.format("%s.%s",mainDisplayName,subDisplayName));
                    field.setRefEntityId(baseEntityName);
                    field.setRefEntityName(baseEntityDisplayName);
                    field.setFieldName(String.format("%s.%s",mainKey,subKey));
                    String key = String.format("%s_%s",mainName,subName);
                    key = key.toLowerCase();
                    field.setKey(key);
                    field.setFieldType(fieldType);
                    field.setBaseFieldKey(null);;
                    if (!keyList.contains(field.getKey())) {
                        fieldList.add(field);
                        keyList.add(field.getKey());
                    }
                }
                continue;
            }

            if (dp.isDbIgnore()) {
                continue;
            }

            Map<String, Object> enumKv = new HashMap<>();
            if (dp instanceof ComboProp) {
                List<ValueMapItem> comboItems = ((ComboProp) dp).getComboItems();
                if (comboItems != null && !comboItems.isEmpty()) {
                    comboItems.forEach(comboItem -> {enumKv.put(comboItem.getValue(), comboItem.getName() != null ? comboItem.getName().getLocaleValue() : "");});
                }
            }

            String fieldType = getFieldTypeNameByDp(dp);

            Field field = new Field();
            field.setEnumKv(enumKv);
            field.setName(mainDisplayName);
            field.setFieldName(mainKey);
            field.setKey(mainName);
            field.setFieldType(fieldType);
            field.setBaseFieldKey(null);;
            field.setRefEntityId(entityName);
            field.setRefEntityName(entityDisplayName);
            if (!keyList.contains(field.getKey())) {
                fieldList.add(field);
                keyList.add(field.getKey());
            }

        }
        entityFieldListMap.put(entityName, fieldList);
    }

    private boolean canShow(IDataEntityProperty dp) {
        return !(dp instanceof DynamicLocaleProperty)&&StringUtils.isNotEmpty(dp.getAlias());
    }

    private String getDisplayName(IDataEntityProperty dp) {
        LocaleString displayName = dp.getDisplayName();
        if (displayName != null) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }
    private Field fillEntity(String parentId, String entityKey, Entity entity, EntityType entityType, Map<String,List<Field>> entityIdFieldListMap, String rootName){
        String entityNumber = entityType.getName();
        List<Field> fieldList = entityIdFieldListMap.get(entityNumber);
        String entityName = entityType.getDisplayName().getLocaleValue();
        entity.setId(entityNumber);
        entity.setKey(entityKey);
        entity.setName(entityName);
        entity.setUploadType(UploadTypeEnum.ALL.getKey());
        entity.setIncrementField(null);
        entity.setParentId(parentId);
        Field pkField = getPkField(entityType,rootName);
        if(pkField!=null) {
            entity.setPkFieldName(pkField.getFieldName());
            entity.setPkFieldType(pkField.getFieldType());
        }
        entity.setTableName(entityType.getAlias());
        entity.setIsFormGroup(0);
        entity.setFields(fieldList);
        entity.setChildren(null);
        return pkField;
    }
    private Field getPkField(EntityType entityType, String rootName) {
        String primaryKey = entityType.getPrimaryKey().getAlias(); // 变量的key编码，如 图片：picture_id
        String primaryFieldName = entityType.getPrimaryKey().getName(); // 字段名称，通常我用 variableName + id 作为名称, 如 图片: picture.id
        if(StringUtils.isNotEmpty(rootName)){
            primaryFieldName = rootName + "." + primaryFieldName;
        }
        String pkFieldType = getFieldTypeNameByDbType(entityType.getPrimaryKey().getDbType());
        Field pkField = new Field();
        pkField.setKey(primaryKey);
        pkField.setBaseFieldKey(null);
        pkField.setEnumKv(null);
        pkField.setFieldName(primaryFieldName);
        pkField.setName(entityType.getDisplayName().getLocaleValue());
        pkField.setFieldType(pkFieldType);
        return pkField;
    }





}
