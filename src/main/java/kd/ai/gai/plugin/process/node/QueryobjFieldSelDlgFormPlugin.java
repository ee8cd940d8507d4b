package kd.ai.gai.plugin.process.node;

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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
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
import kd.bos.entity.filter.CompareTypeEnum;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.entryfilter.EntryFilterItemInfo;
import kd.bos.entity.property.entryfilter.EntryQueryParam;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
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
import org.apache.commons.lang3.reflect.FieldUtils;

public class QueryobjFieldSelDlgFormPlugin extends BaseFormPlugin implements TreeNodeQueryListener, SelectRowsEventListener, TreeNodeClickListener,
        BeforeBindDataListener, F7SelectedListRemoveListener, F7SelectedListSortListener, RowClickEventListener, SearchEnterListener {

    public static final String SPLIT_STR_U0001 = "\\u0001";
    public static final String SPLIT_COMMA = ",";
    public static final String DLG_RESULT = "dlgResult";
    public static final String KEY_TOOLBARAP = "toolbarap";

    public static final String ENTITY_NUMBER = "entityNumber";
    public static final String NUMBER = "number";
    private static final String KEY_BD_ENTITYNUMBER = "entitynumber";

    private static final String KEY_FLEX_EMPTY = "flexempty";
    private static final String KEY_FLEX_ENTITY_STRUCTURE = "flexentitystructure";
    private static final String KEY_FLEX_TREE = "flextree";
    private static final String KEY_FLEX_TREEEMPTY = "flextreeempty";
    private static final String KEY_LABELAP_ENTITY_BASE_INFO = "labelapentitybaseinfo";
    private static final String KEY_LABELAP_TABLE_BASE_INFO = "labelaptablebaseinfo";
    private static final String KEY_LABELAP_FIELD_COUNT = "labelapfieldcount";
    private static final String KEY_TREEVIEWAP_MODEL = "treeviewapmodel";
    private static final String CACHE_KEY_CURR_ENTITY_KEY = "currEntityKey";
    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX = "selectedFieldList_";
    private static final String CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL = "selectedFieldListTotal";
    private static final String CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX = "allFieldList_";
    private static final String CACHE_KEY_ALL_ENTITY_KEY_LIST = "allEntityKey";
    private static final String CACHE_KEY_IS_INIT = "isInit";
    private static final String CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST = "selectedValueTextItemList";

    private static final String KEY_FIELD_ENTRYENTITY = "fieldentryentity";
    private static final String KEY_SHOW_ENTITY_NUMBER = "showentitynumber";
    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";
    public static final String KEY_F7_SELECTEDLISTAP = "f7selectedlistap";

    private static final String KEY_QUERY = "query";

    private static final String BDDYNAOBJ = "fbasedataid";

    public boolean isInit () {
        String isInit = this.getCache().get( CACHE_KEY_IS_INIT );
        return Boolean.parseBoolean( isInit );
    }
    public String getCurrEntityKey () {
        return this.getCache().get( CACHE_KEY_CURR_ENTITY_KEY );
    }
    public List< PlainField > getSelectedPlainFieldList ( String entityKey ) {
        return this.getCache().getAsList( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class );
    }
    public List< PlainField > getAllPlainFieldList ( String entityKey ) {
        return this.getCache().getAsList( CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + entityKey, PlainField.class );
    }
    public List< PlainField > getSelectedPlainFieldList () {
        return this.getCache().getAsList( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL, PlainField.class );
    }
    public List< String > getAllEntityKeyList () {
        return this.getCache().getAsList( CACHE_KEY_ALL_ENTITY_KEY_LIST, String.class );
    }
    public List< ValueTextItem > getSelectedValueTextItemList () {
        return this.getCache().getAsList( CACHE_KEY_SELECTED_VALUE_TEXT_ITEM_LIST, ValueTextItem.class );
    }
    private void putEntityToCache ( Map< String, String > data, Entity entity ) {
        JSONObject o = (JSONObject) JSON.toJSON( entity );
        o.remove( "children" );
        data.put( "EntityCache_" + entity.getKey(), o.toJSONString() );
    }
    private Entity getEntityFromCache ( String entityKey ) {
        String s = this.getCache().get( "EntityCache_" + entityKey );
        if ( StringUtils.isEmpty( s )) {
            return null;
        }
        return JSON.parseObject( s, Entity.class );
    }
    @Override
    public void initialize () {
        super.initialize();
        EntryGrid entryGrid = this.getControl( KEY_FIELD_ENTRYENTITY );
        entryGrid.addSelectRowsListener( this );
    }
    @Override
    public void selectRowsChange ( SelectRowsEvent evt ) {
        SelectRowsEventListener.super.selectRowsChange( evt );
        String currEntityKey = this.getCurrEntityKey();
        List< PlainField > allPlainFieldList = this.getAllPlainFieldList( currEntityKey );
        Map< String, PlainField > fieldIdPlainFieldMap = allPlainFieldList.stream()
                .collect( Collectors.toMap( PlainField::getFieldId, Function.identity(), ( key1, key2 ) -> key2 ));
        List< Integer > newRows = evt.getNewRows();
        List< Integer > oldRows = evt.getOldRows();
        List< Integer > subtractRows = null;
        boolean isAddField = false;
        // 添加选中
        if ( newRows.size() > oldRows.size() ) {
            subtractRows = (List< Integer >) CollectionUtils.subtract( newRows, oldRows );
            isAddField = true;
        } else {
            // 取消选中
            subtractRows = (List< Integer >) CollectionUtils.subtract( oldRows, newRows );
        }
        if ( CollectionUtils.isNotEmpty( subtractRows )) {
            int row = subtractRows.get( 0 );
            List< PlainField > selectedPlainFieldList = new ArrayList<>( 16 );
            List< PlainField > selectedPlainFieldAllList = new ArrayList<>( 16 );// 所有
            // 单个
            if ( subtractRows.size() == 1 ) {
                DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity( KEY_FIELD_ENTRYENTITY );
                DynamicObject rowDo = dynamicObjects.get( row );
                String fieldId = rowDo.getString( "fieldid" );
                selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );
                selectedPlainFieldAllList = this.getSelectedPlainFieldList();
                Optional< PlainField > first = selectedPlainFieldList.stream()
                        .filter( plainField1 -> fieldId.equals( plainField1.getFieldId() )).findFirst();
                if ( first.isPresent() ) {
                    // 取消选中对象单据属性
                    selectedPlainFieldList = selectedPlainFieldList.stream().filter( e -> !StringUtils.equalsIgnoreCase( e.getFieldId(), fieldId )).collect( Collectors.toList() );
                    selectedPlainFieldAllList = selectedPlainFieldAllList.stream().filter( e -> !StringUtils.equalsIgnoreCase( e.getFieldId(), fieldId )).collect( Collectors.toList() );
                } else {
                    // 选中对象单据属性
                    String fieldKey = rowDo.getString( "fieldkey" );
                    String fieldName = rowDo.getString( "fieldname" );
                    String fieldType = rowDo.getString( "fieldtype" );
                    Map< String, Object > enumKv = fieldIdPlainFieldMap.get( fieldId ).getEnumKv();
                    PlainField plainField = new PlainField();
                    plainField.setFieldId( fieldId );
                    plainField.setFieldKey( fieldKey );
                    plainField.setFieldName( fieldName );
                    plainField.setFieldType( fieldType );
                    plainField.setEntityKey( currEntityKey );
                    plainField.setEnumKv( enumKv );
                    plainField.setMust( rowDo.getBoolean( "filedismust" ));
                    plainField.setEntry( fieldIdPlainFieldMap.get( fieldId ).isEntry() );
                    plainField.setSubEntryName( fieldIdPlainFieldMap.get( fieldId ).getSubEntryName() );
                    plainField.setMul( fieldIdPlainFieldMap.get( fieldId ).getMul() );
                    plainField.setEntryName( fieldIdPlainFieldMap.get( fieldId ).getEntryName() );
                    selectedPlainFieldList.add( plainField );
                    selectedPlainFieldAllList.add( plainField );
                }
            } else if ( subtractRows.size() > 1 ) {
                // 多选、全选
                selectedPlainFieldAllList = this.getSelectedPlainFieldList().stream()
                        .filter( e -> !StringUtils.equals( e.getEntityKey(), currEntityKey )).collect( Collectors.toList() );
                if ( isAddField ) {
                    // 添加选中
                    if ( newRows != null && newRows.size() == allPlainFieldList.size() ) {
                        selectedPlainFieldList = allPlainFieldList;
                        selectedPlainFieldAllList.addAll( allPlainFieldList );
                    } else {
                        for ( int i = 0; i < newRows.size(); i++ ) {
                            selectedPlainFieldList.add( allPlainFieldList.get( newRows.get( i ) ));
                            selectedPlainFieldAllList.add( allPlainFieldList.get( newRows.get( i ) ));
                        }
                    }
                } else {
                    // 取消选中
                    if ( subtractRows.size() == allPlainFieldList.size() ) {
                        // 全部取消选中
                        if ( CollectionUtils.isEmpty( newRows )) {
                            selectedPlainFieldList.clear();
                        } else {
                            selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );
                            for ( int i = 0; i < selectedPlainFieldList.size(); i++ ) {
                                if ( !selectedPlainFieldAllList.contains( selectedPlainFieldList.get( i ))) {
                                    selectedPlainFieldAllList.add( selectedPlainFieldList.get( i ));
                                }
                            }
                        }
                    } else {
                        selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );
                        selectedPlainFieldList.clear();
                        if ( CollectionUtils.isNotEmpty( newRows )) {
                            for ( int i = 0; i < newRows.size(); i++ ) {
                                selectedPlainFieldList.add( allPlainFieldList.get( newRows.get( i ) ));
                                if ( !selectedPlainFieldAllList.contains( allPlainFieldList.get( newRows.get( i ) ))) {
                                    selectedPlainFieldAllList.add( allPlainFieldList.get( newRows.get( i ) ));
                                }
                            }
                        }
                    }
                }
            }
            this.cacheSelectRowData( row, selectedPlainFieldList, selectedPlainFieldAllList );
            // 过滤后改变选中行
            String searchContent = this.getCache().get( "search" );
            if ( StringUtils.isNotEmpty( searchContent )) {
                List< String > fieldNames = this.getCache().getAsList( "searchName", String.class );
                EntryQueryParam entryQueryParam = new EntryQueryParam();
                List< EntryFilterItemInfo > filterItems = new ArrayList<>( 1 );
                this.getCache().put( "search", searchContent );
                this.getCache().put( "searchName", fieldNames );
                EntryFilterItemInfo entryFilterItemInfo = new EntryFilterItemInfo( KEY_FIELD_ENTRYENTITY, searchContent, CompareTypeEnum.LIKE.getId() );
                entryFilterItemInfo.setDisplayProps( fieldNames.toArray( new String[] {} ));
                filterItems.add( entryFilterItemInfo );
                entryQueryParam.setFilterItems( filterItems );
                this.getModel().filterEntry( KEY_FIELD_ENTRYENTITY, entryQueryParam );
                this.getView().updateView( KEY_FIELD_ENTRYENTITY );
                this.afterSearch();
            }
        }
    }
    @Override
    public void entryRowClick ( RowClickEvent evt ) {
        evt.getRow();
    }

    private void cacheSelectRowData ( int focusRowIndex, List< PlainField > selectedPlainFieldList, List< PlainField > selectedPlainFieldAllListAll ) {
        String currEntityKey = this.getCurrEntityKey();
        this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList );
        Entity entity = getEntityFromCache( currEntityKey );
        if ( entity != null ) {
            log.info( "##### entity:{}", JSONObject.toJSONString( entity ));
            this.initEntityFieldData(entity,focusRowIndex);
        }
        this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL, selectedPlainFieldAllListAll );
        // 展示f7下拉列表
        this.showInF7SelectList();
    }
    private void cacheSelectRowData ( int focusRowIndex, List< PlainField > selectedPlainFieldList, String currEntityKey, List< PlainField > selectedPlainFieldAllListAll ) {
        this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList );
        Entity entity = getEntityFromCache( currEntityKey );
        if ( entity != null ) {
            log.info( "##### entity:{}", JSONObject.toJSONString( entity ));
            this.initEntityFieldData(entity,focusRowIndex);
        }
        this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL, selectedPlainFieldAllListAll );
        // 展示f7下拉列表
        this.showInF7SelectList();
    }

    private void cacheSelectRowData ( List< PlainField > selectedPlainFieldList, List< PlainField > selectedPlainFieldAllListAll ) {
        List< String > entityList = this.getAllEntityKeyList();
        for ( String currEntityKey : entityList ) {
            this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + currEntityKey, selectedPlainFieldList );
            Entity entity = getEntityFromCache( currEntityKey );
            if ( entity != null ) {
                log.info( "##### entity:{}", JSONObject.toJSONString( entity ));
                this.initEntityFieldData(entity,0);
            }
        }
        this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL, selectedPlainFieldAllListAll );
        // 展示f7下拉列表
        this.showInF7SelectList();
    }

    @Override
    public void registerListener ( EventObject e ) {
        super.registerListener( e );
        TreeView tv = this.getView().getControl( KEY_TREEVIEWAP_MODEL );
        tv.addTreeNodeQueryListener( this );
        tv.addTreeNodeClickListener( this );

        this.addItemClickListeners( KEY_TOOLBARAP );
        this.addClickListeners( KEY_BTN_CANCEL, KEY_BTN_OK );

        F7SelectedList f7SelectedList = this.getControl( KEY_F7_SELECTEDLISTAP );
        f7SelectedList.addF7SelectedListRemoveListener( this );
        f7SelectedList.addF7SelectedListRemoveAllListener( this );
        f7SelectedList.addF7SelectedListSortListener( this );

        EntryGrid entryGrid = this.getControl( KEY_FIELD_ENTRYENTITY );
        entryGrid.addRowClickListener( this );

        Search search = this.getView().getControl( "searchap" );
        search.addClickListener( this );
        search.addEnterListener( this );
    }

    private void showInF7SelectList () {
        List< ValueTextItem > valueTextItemList = this.getSelectedValueTextItemList();
        valueTextItemList.clear();
        F7SelectedList f7SelectedList = this.getControl( KEY_F7_SELECTEDLISTAP );
        this.getAllEntityKeyList();
        List< PlainField > selectedPlainFieldList = this.getSelectedPlainFieldList();
        if ( CollectionUtils.isNotEmpty( selectedPlainFieldList )) {
            for ( PlainField plainField : selectedPlainFieldList ) {
                ValueTextItem item = new ValueTextItem( plainField.getFieldId(), plainField.getFieldName() );
                valueTextItemList.add( item );
            }
        }

        f7SelectedList.addItems( valueTextItemList );
    }
    @Override
    public void click ( EventObject evt ) {
        super.click( evt );
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();
        switch ( btnKey ) {
            case KEY_BTN_OK:
                String entityNumber = getEntityNumber();
                getAllEntityKeyList();
                List< PlainField > selectedPlainFieldListAll = this.getSelectedPlainFieldList();
                DataSourceMetadata metadata = new DataSourceMetadata();
                List<FieldInfo> fieldInfoList = new ArrayList<>(16);
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setEntityNumber(entityNumber);
                List< PlainField > selectedPlainFields = selectedPlainFieldListAll;
                fieldInfo.setPlainFieldList(selectedPlainFields);
                fieldInfoList.add(fieldInfo);
                metadata.setFieldInfoList(fieldInfoList);
                String metadataTag = JSONObject.toJSONString(metadata);
                JSONObject dataJo = new JSONObject();
                dataJo.put(ENTITY_NUMBER, entityNumber);
                dataJo.put("metadata_tag", metadataTag);
                this.getCache().put(DLG_RESULT, dataJo.toJSONString());
                this.getView().close();
                break;
        }
    }
    @Override
    public void beforeClosed ( BeforeClosedEvent e ) {
        e.setCheckDataChange( false );
        super.beforeClosed( e );
        this.getView().returnDataToParent( this.getCache().get( DLG_RESULT ));
    }
    @Override
    public void propertyChanged ( PropertyChangedArgs e ) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // 实体编号发生变化
        if ( StringUtils.equalsIgnoreCase( name, KEY_BD_ENTITYNUMBER )) {
            DynamicObject newDo = (DynamicObject) changeData[ 0 ].getNewValue();
            String entityNumber = newDo != null ? newDo.getString( NUMBER ) : "";
            this.getCache().removeWithKeyPrefix( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX );
            this.getCache().remove( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL );
            loadModelData( entityNumber );
        } else if ( StringUtils.equalsIgnoreCase( name, KEY_SHOW_ENTITY_NUMBER ) ) {
            // 是否展示实体编号的变化不做处理
        } else if ( StringUtils.equalsIgnoreCase( name, "type" ) ) {
            String type = (String) changeData[ 0 ].getNewValue();
            if ( StringUtils.equalsIgnoreCase( type, DataSourceTypeEnum.BIZOBJ.getId() ) ) {
                this.getModel().setValue( "splitchar", SPLIT_STR_U0001 );
            } else if ( StringUtils.equalsIgnoreCase( type, DataSourceTypeEnum.CSV.getId() ) ) {
                this.getModel().setValue( "splitchar", SPLIT_COMMA );
            }
        }
    }
    @Override
    public void createNewData ( BizDataEventArgs e ) {
        super.createNewData( e );
        log.info( "" );
    }
    @Override
    public void afterCreateNewData ( EventObject e ) {
        super.afterCreateNewData( e );
    }
    @Override
    public void afterBindData ( EventObject e ) {
        super.afterBindData( e );
        this.getCache().put( CACHE_KEY_IS_INIT, "true" );
        String entityNumber = this.getEntityNumber();
        this.loadModelData( entityNumber );
        // 列表选中字段
        String currEntityKey = this.getCurrEntityKey();
        List< PlainField > selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );
        List< PlainField > selectedPlainFieldAllListAll = this.getSelectedPlainFieldList();
        this.cacheSelectRowData(0, selectedPlainFieldList, selectedPlainFieldAllListAll );// 初始化列表选中数据
        this.getCache().remove( CACHE_KEY_IS_INIT );
    }
    private String getEntityNumber () {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String entityNumber = (String) fsp.getCustomParam( ENTITY_NUMBER );
        DynamicObject entityDo = (DynamicObject) this.getModel().getValue( KEY_BD_ENTITYNUMBER );
        if ( entityDo != null ) {
            entityNumber = entityDo.getString( NUMBER );
        }
        return entityNumber;
    }
    @Override
    public void treeNodeClick ( TreeNodeEvent treeNodeEvent ) {
        String entityKey = (String) treeNodeEvent.getNodeId();
        log.info( "#####treeNodeClick entityKey : {}" + entityKey );
        Entity entity = this.getEntityFromCache( entityKey );
        if ( entity != null ) {
            log.info( "##### entity:{}", JSONObject.toJSONString( entity ));
            initEntityFieldData( entity, 0 );
        }
    }
    public void queryTreeNodeChildren ( TreeNodeEvent treeNodeEvent ) {

    }
    public void beforeBindData ( BeforeBindDataEvent beforeBindDataEvent ) {
        super.beforeBindData( beforeBindDataEvent );
    }
    private EntityCatalog loadDatasourceModelData ( String entityNumber ) {
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType( entityNumber );
        EntityCatalog entityEntityCatalog = new EntityCatalog();
        entityEntityCatalog.setId( entityNumber );
        entityEntityCatalog.setText( mainEntityType.getName() );
        entityEntityCatalog.setXtype( XtypeEnum.ENTITY.getKey() );
        entityEntityCatalog.setParentid( mainEntityType.getAppId() );
        Entity entity = getEntityStructByMainEntityType( entityEntityCatalog, mainEntityType );
        String bizAppNumber = mainEntityType.getBizAppNumber();
        QFilter filter = new QFilter( "number", "=", bizAppNumber );
        DynamicObject bizAppDo = QueryServiceHelper.queryOne( "bos_devportal_bizapp", "id,number,name,description,sequence,image,masterid,type,parentid,inheritpath,"
                + "bizcloud,deploystatus,visible", filter.toArray() );
        String bizAppId = bizAppDo.getString( "id" );
        String bizCloudId = bizAppDo.getString( "bizcloud" );
        DynamicObject bizCloudDo = BizCloudServiceHelp.getBizCloudByID( bizCloudId );
        /** 全部 */
        EntityCatalog allEntityCatalog = new EntityCatalog();
        allEntityCatalog.setId( "0" );
        allEntityCatalog.setParentid( "0" );
        allEntityCatalog.setText( ResManager.loadKDString( "全部", "QueryobjFieldSelDlgFormPlugin_15173846", "ai-gai-plugin" ) );
        allEntityCatalog.setXtype( XtypeEnum.CATALOG.getKey() );
        allEntityCatalog.setEntity( null );
        allEntityCatalog.setChildren( null );
        List< EntityCatalog > bizCloudEntityCatalogList = new ArrayList<>( 16 );
        EntityCatalog bizCloudCatalog = new EntityCatalog();
        bizCloudCatalog.setXtype( XtypeEnum.CATALOG.getKey() );
        bizCloudCatalog.setId( bizCloudDo.getString( "id" ));
        bizCloudCatalog.setParentid( "0" );
        bizCloudCatalog.setText( bizCloudDo.getString( "name" ));
        bizCloudCatalog.setEntity( null );

        List< EntityCatalog > bizAppEntityCatalogList = new ArrayList<>( 16 );
        EntityCatalog bizAppEntityCatalog = new EntityCatalog();
        bizAppEntityCatalog.setId( bizAppId );
        bizAppEntityCatalog.setParentid( bizCloudId );
        bizAppEntityCatalog.setText( bizAppDo.getString( "name" ));
        bizAppEntityCatalog.setXtype( XtypeEnum.CATALOG.getKey() );
        bizAppEntityCatalog.setEntity( null );

        List< EntityCatalog > bizObjectList = new ArrayList<>( 16 );
        EntityCatalog bizObjectEntityCatalog = new EntityCatalog();
        bizObjectEntityCatalog.setId( entityNumber );
        bizObjectEntityCatalog.setParentid( bizAppId );
        bizObjectEntityCatalog.setText( mainEntityType.getDisplayName().getLocaleValue() );
        bizObjectEntityCatalog.setXtype( XtypeEnum.ENTITY.getKey() );
        bizObjectEntityCatalog.setEntity( entity );
        bizObjectEntityCatalog.setChildren( null );
        bizObjectList.add( bizObjectEntityCatalog );
        if ( !CollectionUtils.isEmpty( bizObjectList )) {
            bizAppEntityCatalog.setChildren( bizObjectList );
            bizAppEntityCatalogList.add( bizAppEntityCatalog );
        }
        if ( !CollectionUtils.isEmpty( bizAppEntityCatalogList )) {
            bizCloudCatalog.setChildren( bizAppEntityCatalogList );
        }
        if ( !CollectionUtils.isEmpty( bizCloudCatalog.getChildren() )) {
            bizCloudEntityCatalogList.add( bizCloudCatalog );
        }

        allEntityCatalog.setChildren( bizCloudEntityCatalogList );
        return allEntityCatalog;
    }

    private void loadModelData ( String entityNumber ) {
        this.updateBizObjValue(entityNumber);
        this.getView().setVisible( Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_EMPTY, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE );// 实体字段信息/实体树 都隐藏
        if ( StringUtils.isNotEmpty( entityNumber )) {
            // 空
            this.getView().setVisible( Boolean.FALSE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY );
            this.getView().setVisible( Boolean.TRUE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE );// 实体字段信息/实体树 都显示
            EntityCatalog entityCatalog = loadDatasourceModelData( entityNumber );
            // 初始化 字段结构树
            TreeView tv = this.getView().getControl( KEY_TREEVIEWAP_MODEL );
            tv.deleteAllNodes();// 每次重新加载节点树时，先清空树节点
            TreeNode rootNode = null;
            String rootId = entityCatalog.getId();
            rootNode = new TreeNode( null, rootId, ResManager.loadKDString( "全部", "ApplicationConfigPlugin_11", "ai-gai-plugin" ), Boolean.TRUE );// 目录节点
            rootNode.setIsOpened( true );
            Entity initEntity = null;
            TreeNode initTreeNode = null;
            List< EntityCatalog > bizCloudList = entityCatalog.getChildren();
            Map< String, String > cache = new HashMap<>( 16 );
            List< String > allEntityKeyList = new ArrayList<>( 16 );
            for ( EntityCatalog bizCloudEntityCatalog : bizCloudList ) {
                TreeNode tn1 = new TreeNode( bizCloudEntityCatalog.getParentid() , bizCloudEntityCatalog.getKey(), bizCloudEntityCatalog.getText(), Boolean.TRUE );
                tn1.setIcon( "kdfont kdfont-jiaoben_yewuyun" );
                tn1.setIsOpened( true );
                List< EntityCatalog > appList = bizCloudEntityCatalog.getChildren();
                for ( EntityCatalog appEntityCatalog : appList ) {
                    TreeNode tn2 = new TreeNode( appEntityCatalog.getParentid(), appEntityCatalog.getKey(), appEntityCatalog.getText(), Boolean.TRUE );
                    tn2.setIsOpened( true );
                    tn2.setIcon( "kdfont kdfont-yingyongguanli" );
                    List< EntityCatalog > entityList = appEntityCatalog.getChildren();
                    for ( EntityCatalog entityEntityCatalog : entityList ) {
                        Entity entity = entityEntityCatalog.getEntity();
                        if ( entity == null ) {
                            continue;
                        }
                        String entityKey = entity.getKey();
                        String entityId = entity.getId();
                        String entityName = entityEntityCatalog.getText();
                        entityName = String.format( "%s(%s)", entityName, entityId );
                        allEntityKeyList.add( entityKey );
                        TreeNode tn3 = new TreeNode( entityEntityCatalog.getParentid(), entityKey, entityName, Boolean.TRUE );
                        tn2.addChild( tn3 );
                        tn3.setIsOpened( true );
                        if ( initEntity == null ) {
                            initEntity = entity;
                            initTreeNode = tn3;
                            this.initPlainFieldCache();
                            this.initEntityFieldData( initEntity, 0 );
                        }
                        entity.setEntityId( entity.getId() );
                        // 二级
                        // 添加实体到缓存
                        putEntityToCache( cache, entity );
                        List< Entity > entityChildrenList = entity.getChildren();
                        if ( !CollectionUtils.isEmpty( entityChildrenList )) {
                            for ( Entity childrenEntity : entityChildrenList ) {
                                allEntityKeyList.add( childrenEntity.getKey() );
                                childrenEntity.setEntityId( entity.getId() );
                                // 添加实体到缓存
                                putEntityToCache( cache, childrenEntity );
                                List< Entity > subEntityChildrenList = childrenEntity.getChildren();
                                boolean isParent = !CollectionUtils.isEmpty( childrenEntity.getChildren() );
                                String childrenEntityId = childrenEntity.getId();
                                String childrenEntityName = childrenEntity.getName();
                                childrenEntityName = String.format( "%s(%s)", childrenEntityName, childrenEntityId );
                                TreeNode tn4 = new TreeNode( entity.getKey(), childrenEntity.getKey(), childrenEntityName, isParent );
                                tn3.addChild( tn4 );
                                tn4.setIsOpened( true );
                                if ( !CollectionUtils.isEmpty( subEntityChildrenList )) {
                                    for ( Entity subChildrenEntity : subEntityChildrenList ) {
                                        allEntityKeyList.add( subChildrenEntity.getKey() );
                                        subChildrenEntity.setEntityId( entity.getId() );
                                        // 添加实体到缓存
                                        putEntityToCache( cache, subChildrenEntity );
                                        List< Entity > subSubEntityChildrenList = subChildrenEntity.getChildren();
                                        boolean subEntityIsParent = !CollectionUtils.isEmpty( subSubEntityChildrenList );
                                        String subChildrenEntityId = subChildrenEntity.getId();
                                        String subChildrenEntityName = subChildrenEntity.getName();
                                        subChildrenEntityName = String.format( "%s(%s)", subChildrenEntityName, subChildrenEntityId );
                                        TreeNode tn5 = new TreeNode( entity.getKey(), subChildrenEntity.getKey(), subChildrenEntityName, subEntityIsParent );
                                        tn4.addChild( tn5 );
                                        tn5.setIsOpened( true );
                                    }
                                }
                            }
                        }
                    }
                    tn1.addChild( tn2 );
                }
                rootNode.addChild( tn1 );
            }
            this.getCache().put( CACHE_KEY_ALL_ENTITY_KEY_LIST, allEntityKeyList );
            tv.addNode( rootNode );
            tv.setRootVisible( false );
            if ( initTreeNode != null ) {
                tv.focusNode( initTreeNode );
            }
            this.getCache().put( cache );
        } else {
            this.getView().setVisible( Boolean.FALSE, KEY_FLEX_ENTITY_STRUCTURE, KEY_FLEX_TREE );// 实体字段信息/实体树 都隐藏
            this.getView().setVisible( Boolean.TRUE, KEY_FLEX_EMPTY, KEY_FLEX_TREEEMPTY );// 空
        }
    }

    private void updateBizObjValue(String entityNumber) {
        if (StringUtils.isNotEmpty(entityNumber)) {
            // 更新绑定的业务对象的值
            DynamicObject bosEntityobject = BusinessDataServiceHelper.loadSingle("bos_entityobject", new QFilter("number", "=", entityNumber).toArray());
            this.getModel().setValue(KEY_BD_ENTITYNUMBER, bosEntityobject);
            this.getView().updateView(KEY_BD_ENTITYNUMBER);
        }
    }

    private void initPlainFieldCache () {
        // 获取元数据信息
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String metadataStr = (String) fsp.getCustomParam( "metadata_tag" );
        if ( StringUtils.isNotEmpty( metadataStr )) {
            DataSourceMetadata metadata = JSONObject.parseObject( metadataStr, DataSourceMetadata.class );
            // 定位第一个对应实体的字段
            String entityNumber = getEntityNumber();
            List< FieldInfo > fieldInfoList = metadata.getFieldInfoList();
            Optional< FieldInfo > first = fieldInfoList.stream().filter( e -> e.getEntityNumber().equalsIgnoreCase( entityNumber ) ).findFirst();
            List< PlainField > plainFieldListAll = new ArrayList<>( 16 );
            if ( first.isPresent() ) {
                FieldInfo fieldInfo = first.get();
                List< PlainField > plainFieldList = fieldInfo.getPlainFieldList();
                Map< String, List< PlainField > > map = plainFieldList.stream().collect( Collectors.groupingBy( PlainField::getEntityKey ) );
                Set< Map.Entry< String, List< PlainField > > > entries = map.entrySet();
                for ( Map.Entry< String, List< PlainField > > entry : entries ) {
                    String entityKey = entry.getKey();
                    this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_PREFIX + entityKey, entry.getValue() );
                }
                plainFieldListAll.addAll( plainFieldList );
                this.getCache().put( CACHE_KEY_SELECTED_PLAINFIELD_LIST_TOTALL, plainFieldListAll );
            }
        }
    }
    public static < T > List < T > emptyIfNull ( List< T > list ) {
        if ( list == null ) {
            return new ArrayList<>( 16 );
        }
        return list;
    }
    private void initEntityFieldData ( Entity entity, int focusRowIndex ) {
        if ( entity == null ) {
            return;
        }
        // 初始化 实体基础信息和表基础信息
        Label entityBaseInfoLabel = this.getView().getControl( KEY_LABELAP_ENTITY_BASE_INFO );
        entityBaseInfoLabel.setText( String.format( "%s：%s(%s)", ResManager.loadKDString( "实体", "ApplicationConfigPlugin_12", "ai-gai-plugin" ), entity.getName(), entity.getId() ) );
        Label tableBaseInfoLabel = this.getView().getControl( KEY_LABELAP_TABLE_BASE_INFO );
        tableBaseInfoLabel.setText( String.format( "%s：%s", ResManager.loadKDString( "表名", "ApplicationConfigPlugin_13", "ai-gai-plugin" ), entity.getTableName() ) );
        // 初始化实体字段信息
        List< Field > fieldList = emptyIfNull( entity.getFields() );
        this.setLabelText( KEY_LABELAP_FIELD_COUNT, String.format( ResManager.loadKDString( "字段数量：%s", "QueryobjFieldSelDlgFormPlugin_15173845", "ai-gai-plugin" ), fieldList.size() ) );
        String currEntityKey = entity.getKey();
        this.getCache().put( CACHE_KEY_CURR_ENTITY_KEY, currEntityKey );// 缓存当前选中实体key
        this.getModel().deleteEntryData( KEY_FIELD_ENTRYENTITY );
        EntryGrid entryGrid = this.getControl( KEY_FIELD_ENTRYENTITY );
        int size = fieldList.size();
        IDataModel dataModel = this.getModel();
        dataModel.batchCreateNewEntryRow( KEY_FIELD_ENTRYENTITY, size );
        List< PlainField > selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );

        List< String > selectedFieldIdList = new ArrayList<>( 16 );
        Map< String, PlainField > plainFieldMap = new HashMap<>( 16 );
        if ( CollectionUtils.isNotEmpty( selectedPlainFieldList )) {
            selectedFieldIdList = selectedPlainFieldList.stream().map( PlainField::getFieldId ).collect( Collectors.toList() );
            plainFieldMap = selectedPlainFieldList.stream().collect( Collectors.toMap( PlainField::getFieldId, item -> item, ( k1, k2 ) -> k1 ));
        }
        int[] selectRows = new int[selectedFieldIdList.size()];
        int selectRowIndex = 0;
        List< PlainField > allPlainFieldList = new ArrayList<>( 10 );
        for ( int i = 0; i < fieldList.size(); i++ ) {
            Field field = fieldList.get( i );
            String fieldName = field.getName();
            String fieldId = field.getFieldName();
            String fieldKey = field.getKey();
            String fieldType = field.getFieldType();
            boolean filedIsMust = field.getMust();
            Map< String, Object > enumKv = field.getEnumKv();
            PlainField plainField = plainFieldMap.get( fieldId );
            if ( plainField != null && StringUtils.isNotEmpty( plainField.getFieldType() )) {
                fieldType = plainField.getFieldType();
            }
            if ( plainField == null ) {
                plainField = new PlainField();
            }
            plainField.setFieldId( fieldId );
            plainField.setFieldKey( fieldKey );
            plainField.setFieldName( fieldName );
            plainField.setFieldType( fieldType );
            plainField.setEntityKey( currEntityKey );
            plainField.setMust( filedIsMust );
            plainField.setEnumKv( enumKv );
            plainField.setEntry( field.getEntry() );
            plainField.setSubEntryName( field.getSubEntryName() );
            plainField.setEntryName( field.getEntryName() );
            plainField.setMul( field.getMul() );
            allPlainFieldList.add( plainField );

            dataModel.setValue( "fieldid", fieldId, i );
            dataModel.setValue( "fieldkey", fieldKey, i );
            dataModel.setValue( "fieldname", fieldName, i );
            dataModel.setValue( "enumkv", ( enumKv != null && !enumKv.isEmpty() ) ? JSONObject.toJSONString( enumKv ) : null, i );
            dataModel.setValue( "fieldtype", fieldType, i );
            dataModel.setValue( "filedismust", filedIsMust, i );
            if ( selectedFieldIdList.contains( field.getFieldName() )) {
                selectRows[ selectRowIndex++ ] = i;
            }
            this.getView().setEnable( Boolean.FALSE, i, "fieldid" );
            this.getView().setEnable( Boolean.FALSE, i, "fieldname" );
            this.getView().setEnable( Boolean.FALSE, i, "fieldtype" );
        }
        this.getCache().put( CACHE_KEY_ALL_PLAINFIELD_LIST_PREFIX + currEntityKey, allPlainFieldList );
        this.getView().updateView( KEY_FIELD_ENTRYENTITY );
        entryGrid.selectRows( selectRows, focusRowIndex );
    }

    public Entity getEntityStructByMainEntityType ( EntityCatalog entityCatalog , MainEntityType mainEntityType ) {
        Entity entity = null;
        if ( mainEntityType == null || StringUtils.isEmpty( mainEntityType.getAlias() )) {
            return entity;
        }
        entity = new Entity();
        Map< String, EntityType > allEntities = mainEntityType.getAllEntities();
        // 将entity 根据单据头、单据体、子单据体进行分组
        // 单据头  key:实体名字，值：EntityType 例子:bos_org
        Map< String, EntityType > idBillEntityTypeMap = new HashMap<>( 16 );
        // 分录   key:父实体名字，值：EntityType 列表 例子：{bos_org:[EntityType(bos_org_entry)]}
        Map< String, List< EntityType > > idEntryTypeListMap = new HashMap< String, List< EntityType > >( 16 );
        // 子分录  key:父实体名字，值：EntityType 列表 例子：{bos_org_entry:[EntityType(bos_org_leader),EntityType(bos_org_operator)]}
        Map< String, List< EntityType > > idSubEntityTypeListMap = new HashMap< String, List< EntityType > >( 16 );
        for ( Map.Entry< String, EntityType > entry : allEntities.entrySet() ) {
            String key = entry.getKey();
            EntityType entityType = entry.getValue();
            if ( entityType instanceof SubEntryType ) {
                // 子分录
                log.info( "#####" + entityType.getName() + "是子单据体" );
                String parentName = entityType.getParent().getName();
                List< EntityType > entityTypeList = idSubEntityTypeListMap.getOrDefault( parentName, new ArrayList<>( 16 ));
                entityTypeList.add( entityType );
                idSubEntityTypeListMap.put( parentName, entityTypeList );
            } else if ( entityType instanceof EntryType ) {
                // 分录
                log.info( "#####" + entityType.getName() + "是单据体" );
                String parentName = entityType.getParent().getName();
                List< EntityType > entityTypeList = idEntryTypeListMap.getOrDefault( parentName, new ArrayList<>( 16 ));
                entityTypeList.add( entityType );
                idEntryTypeListMap.put( parentName, entityTypeList );
            } else if ( entityType instanceof BillEntityType ) {
                // 单据头
                log.info( "#####" + entityType.getName() + "是单据头" );
                idBillEntityTypeMap.put( key, entityType );
            }
        }
        // 获取实体字段信息
        Map< String, List< Field > > entityFieldListMap = new HashMap<>( 16 );
        String displayName = "";
        if ( mainEntityType.getDisplayName() != null ) {
            displayName = mainEntityType.getDisplayName().getLocaleValue();
        }
        this.getEntityFieldListMap( mainEntityType.getName(), displayName, mainEntityType.getProperties(), entityFieldListMap, false, null, null );

        //填充单据头实体信息
        String keyPrefixId = entityCatalog.getParentid();
        for ( Map.Entry< String, EntityType > entry : idBillEntityTypeMap.entrySet() ) {
            String billEntityTypeName = entry.getKey();
            // 单据头实体结构
            EntityType billEntity = entry.getValue();
            String billEntityKey = keyPrefixId + "." + billEntityTypeName;
            this.fillEntity( entityCatalog.getParentid(), billEntityKey, entity, billEntity, entityFieldListMap, "" );

            List< Entity > entryEntityList = new ArrayList<>( 16 );
            List< EntityType > entryTypeList = idEntryTypeListMap.get( billEntityTypeName );
            if ( !kd.bos.orm.util.CollectionUtils.isEmpty( entryTypeList ) ) {
                // 单据头有单据体entity。循环取出子分录
                for ( EntityType entityType : entryTypeList ) {
                    //处理分录
                    String entryName = entityType.getName();
                    Entity entryEntity = new Entity();
                    String entryEntityKey = keyPrefixId + "." + billEntityTypeName + "." + entityType.getName();
                    this.fillEntity( entityType.getParent().getName(), entryEntityKey, entryEntity, entityType, entityFieldListMap, entryName );
                    //处理子分录,追加到上一级分录
                    String entityTypeName = entityType.getName();
                    List< EntityType > subEntityTypeList = idSubEntityTypeListMap.get( entityTypeName );
                    List< Entity > subEntityList = new ArrayList<>( 16 );
                    if ( !kd.bos.orm.util.CollectionUtils.isEmpty( subEntityTypeList )) {
                        for ( EntityType subEntityType : subEntityTypeList ) {
						    String subEntryName = subEntityType.getName();
                            Entity subEntity = new Entity();
                            String subEntityKey = keyPrefixId + "." + billEntityTypeName + "." + entityTypeName + "_" + subEntityType.getName();
                            this.fillEntity( subEntityType.getParent().getName(), subEntityKey, subEntity, subEntityType, entityFieldListMap, entryName + "." + subEntryName );
                            List< Field > subEntityFieldList = subEntity.getFields();
                            subEntity.setFields( subEntityFieldList );
                            subEntity.setChildren( new ArrayList<>( 16 ));
                            if ( StringUtils.isNotEmpty( subEntity.getTableName() )) {
                                subEntityList.add( subEntity );
                            }
                        }
                    }
                    List< Field > entryEntityFieldList = entryEntity.getFields();
                    entryEntity.setFields( entryEntityFieldList );
                    entryEntity.setChildren( subEntityList );
                    entryEntityList.add( entryEntity );
                }
            }

            entity.setChildren( entryEntityList );
        }
        entityCatalog.setEntity( entity );
        return entity;
    }
    private String getParentEntityId ( IDataEntityType dataEntityType ) {
        String parentId = "";
        while ( dataEntityType != null ) {
            String pid = dataEntityType.getName();
            if ( StringUtils.isEmpty( parentId )) {
                parentId = pid;
            } else {
                parentId = String.format( "%s.%s", pid, parentId );
            }
            dataEntityType = dataEntityType.getParent();
        }
        if ( !StringUtils.contains( parentId, "." )) {
            parentId = "";
        } else {
            parentId = parentId.substring( parentId.indexOf( '.' ) + 1 );
        }
        return parentId;
    }
    public static String getFieldTypeNameByDp ( IDataEntityProperty dp ) {
        String typeName = "String";
        if ( dp instanceof IntegerProp || dp instanceof BigIntProp || dp instanceof LongProp ) {
            typeName = "Integer";
        } else if ( dp instanceof DecimalProp) {
            typeName = "String";
        } else if ( dp instanceof DateProp || dp instanceof DateTimeProp ) {
            typeName = "Date";
        } else if ( dp instanceof BooleanProp ) {
            typeName = "Boolean";
        } else if ( dp instanceof MulBasedataProp) {
            typeName = "MulBasedata";
        }
        return typeName;
    }
    public static String getFieldTypeNameByDbType ( Integer dbType ) {
        if ( dbType == null ) {
            return "STRING";
        }
        String typeName = "";
        switch ( dbType ) {
            case Types.NVARCHAR:
            case Types.NULL:
            case Types.VARCHAR:
                // 字符/文本类型
                typeName = "STRING";
                break;
            case Types.BIGINT:
                // 长整数
                typeName = "LONG";
                break;
            case Types.CHAR:
                // 布尔
                typeName = "BOOLEAN";
                break;
            case Types.DECIMAL:
                // 金额、数量、汇率、成本率
                typeName = "DECIMAL";
                break;
            case Types.INTEGER:
                // 整数
                typeName = "INT";
                break;
            case Types.DATE:
                // 日期
                typeName = "DATE";
                break;
            case Types.TIMESTAMP:
                // 时间
                typeName = "DATETIME";
                break;
            default:
                typeName = "STRING";
                break;
        }
        return typeName;
    }
    private void getEntityFieldListMap ( String entityName, String entityDisplayName, DataEntityPropertyCollection properties,
										 Map< String, List< Field > > entityFieldListMap, Boolean isEntry, String subEntryName, String entryName) {
        FormShowParameter fsp = this.getView().getFormShowParameter();
        String query = (String) fsp.getCustomParam( KEY_QUERY );
        List< Field > fieldList = new ArrayList<>( 16 );
        List< String > keyList = new ArrayList<>( 16 );
        for ( IDataEntityProperty dp : properties ) {
            if ( dp.getName().contains("f7") ) {
                log.info("");
            }
            String parentEntityId = this.getParentEntityId( dp.getParent() );
            if ( dp instanceof EntryProp ) {
                // 如果是分录
                EntryProp entry = (EntryProp) dp;
                DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
                DataEntityPropertyCollection entryProperties = dot.getProperties();
                String displayName = "";
                if ( entry.getDisplayName() != null ) {
                    displayName = entry.getDisplayName().getLocaleValue();
                }
                if ( entry instanceof SubEntryProp) {
                    this.getEntityFieldListMap( entry.getName(), displayName, entryProperties, entityFieldListMap, true, entry.getName(), entry.getParent().getName() );
                } else {
                    this.getEntityFieldListMap( entry.getName(), displayName, entryProperties, entityFieldListMap, true, null, entry.getName() );
                }
                continue;
            }
            if ( !this.canShow( dp )) {
                continue;
            }
            String originKey = dp.getName();
            String mainKey = originKey;
            String pkName = "";
            if ( dp.getParent() != null && dp.getParent().getPrimaryKey() != null ) {
                pkName = dp.getParent().getPrimaryKey().getName();
            }
            String mainDisplayName = this.getDisplayName( dp );
            // 主键名称前加实体名称
            if ( StringUtils.equalsIgnoreCase( pkName, mainKey ) && StringUtils.isNotEmpty( entityDisplayName )) {
                mainDisplayName = String.format( "%s%s", entityDisplayName, mainDisplayName );
            }
            if ( StringUtils.isNotEmpty( parentEntityId )) {
                mainKey = String.format( "%s.%s", parentEntityId, mainKey );
            }
            String mainName = dp.getAlias();
            if ( StringUtils.isEmpty( mainName )) {
                mainName = mainKey.replaceAll( "\\.", "_" );
            }
            if ( originKey.equalsIgnoreCase( "id" ) || originKey.equalsIgnoreCase( "seq" ) ) {
                if ( StringUtils.isNotEmpty( parentEntityId )) {
                    // 非单据头主键 id、seq 加实体名称，避免重复
                    mainName = String.format( "f%s_%s", entityName, originKey );
                }
            } else {
                mainName = String.format( "f%s", originKey );
            }
            mainName = mainName.toLowerCase();// 转成小写
            if ( dp instanceof BasedataProp ) {
                // 如果属性是基础资料
                if ( dp.getName().contains("f7") ) {
                    log.info("");
                }
                BasedataProp bd = (BasedataProp) dp;
                DynamicObjectType ref = bd.getDynamicComplexPropertyType();
                DataEntityPropertyCollection subPS = ref.getProperties();
                String baseEntityName = bd.getBaseEntityId();
                String baseEntityDisplayName = baseEntityName;
                if ( StringUtils.isNotEmpty( baseEntityName )) {
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType( baseEntityName );
                    if ( dataEntityType != null && dataEntityType.getDisplayName()!=null) {
                        baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
                    }
                }
                for ( IDataEntityProperty subDP : subPS ) {
                    if ( !this.canShow( subDP )) {
                        continue;
                    }
                    if ( subDP instanceof BasedataProp ) {
                        BasedataProp subProp = (BasedataProp) subDP;
                        if ( subProp.getParent() != null ) {
                            this.getBasePro( (BasedataProp) subDP, keyList, fieldList, mainDisplayName, mainKey, mainName, subEntryName, false, entryName, null );
                        } else {
                            this.getBasePro( (BasedataProp) subDP, keyList, fieldList, mainDisplayName, "", mainName, subEntryName, false,entryName, null );
                        }
                    } else if ( subDP instanceof EntryProp ) {
                        EntryProp entry = (EntryProp) subDP;
                        this.getEntry( entry, keyList, fieldList, mainDisplayName, mainKey, mainName, subEntryName, true, entry.getName() );
					} else {
                        String fieldType = getFieldTypeNameByDp( subDP );
                        String subKey = subDP.getName();
                        String subDisplayName = this.getDisplayName( subDP );
                        String subName = subDP.getAlias();
                        if ( StringUtils.isEmpty( subName )) {
                            subName = subKey.replaceAll( "\\.", "_" );
                        }
                        boolean isMustInput = false;
                        java.lang.reflect.Field fieldReflect = FieldUtils.getField( FieldProp.class, "mustInput", true );
                        try {
                            isMustInput = (boolean) fieldReflect.get( subDP );
                        } catch ( Exception e ) {
                            log.error( e );
                        }
                        Field field = new Field();
                        field.setEnumKv( null ); // 下拉框无法关联
                        field.setName( String.format( "%s.%s", mainDisplayName, subDisplayName ) );
                        if (StringUtils.equalsIgnoreCase("id", subKey)){
                            field.setRefEntityId( baseEntityName );
                            field.setRefEntityName( baseEntityDisplayName );
                        }
                        field.setFieldName( String.format( "%s.%s", mainKey, subKey ));
                        String key = String.format("%s_%s", mainName, subName);
                        key = key.toLowerCase(); // 转成小写
                        field.setKey( key );
                        field.setFieldType( fieldType );
                        field.setBaseFieldKey( null );
                        field.setMust( isMustInput );
                        field.setEntry( false );
                        field.setSubEntryName(subEntryName);
                        field.setEntryName(entryName);
                        field.setMul(null);
                        if ( !keyList.contains( field.getKey() ) && !field.getKey().contains("multilanguagetext")) {
                            fieldList.add( field );
                            keyList.add( field.getKey() );
                        }
                    }
                }
            } else if ( dp instanceof MulBasedataProp && KEY_QUERY.equals(query)){
                //多选基础资料需要获取的是多选基础资料的选择项内也得基础资料的集合 , 收集数据让智能体插件根据这里的数据去处理  mul_base.1。id/2。name/3。number;
                MulBasedataProp bd = ( MulBasedataProp ) dp;
                DynamicObjectType itemPropertyType = bd.getDynamicCollectionItemPropertyType();
                DynamicProperty property = itemPropertyType.getProperty(BDDYNAOBJ);
                if (property instanceof BasedataProp) {
                    BasedataProp prop = ( BasedataProp ) property;
                    DynamicObjectType complexPropertyType = prop.getDynamicComplexPropertyType();
                    for (IDataEntityProperty dproperty : complexPropertyType.getProperties()) {
                        if (dproperty instanceof MulBasedataProp || dproperty instanceof EntryProp) {
                            continue;
                        }
                        if (dproperty instanceof BasedataProp) {
                            BasedataProp dprop = ( BasedataProp ) dproperty;
                            String baseMainName = mainName + "." + BDDYNAOBJ;
                            String baseMainKey = mainKey + "." + BDDYNAOBJ;
                            String baseMainDisplayName = mainDisplayName + "." + BDDYNAOBJ;
                            this.getBasePro((BasedataProp) dprop, keyList, fieldList, baseMainDisplayName, baseMainKey, baseMainName, subEntryName,false,entryName,bd.getName());

                        } else {
                            Map < String, Object > enumKv = new HashMap<>(16);
                            if (dproperty instanceof ComboProp) {
                                List< ValueMapItem > comboItems = ((ComboProp)dproperty).getComboItems();
                                if ( comboItems !=null && !comboItems.isEmpty()) {
                                    comboItems.forEach(
                                            comboItem -> enumKv.put(comboItem.getValue(), comboItem.getName() != null ?
                                                    comboItem.getName().getLocaleValue() : ""));
                                }
                            }
                            boolean isMustInput = false;
                            java.lang.reflect.Field fieldReflect = FieldUtils.getField( FieldProp.class, "mustInput", true );
                            try {
                                isMustInput = (boolean) fieldReflect.get( dproperty );
                            } catch ( Exception e ) {
                                log.error( e );
                            }
                            String fieldType = getFieldTypeNameByDp( dproperty );
                            Field field = new Field();
                            field.setEnumKv( enumKv );
                            field.setFieldType(fieldType);
                            field.setBaseFieldKey(null);
                            field.setMust(isMustInput);
                            field.setKey( mainName + "." + BDDYNAOBJ + "." + dproperty.getName() );
                            field.setFieldName( mainKey + "." + BDDYNAOBJ + "." + dproperty.getName());
                            field.setEntry(true);
                            field.setName(mainDisplayName + "." + BDDYNAOBJ + "." + dproperty.getName());
                            field.setFieldType(fieldType);
                            field.setSubEntryName(subEntryName);
                            field.setEntryName(entryName);
                            field.setMul(bd.getName());
                            field.setBaseFieldKey(null);
                            if ( !keyList.contains( field.getKey() )){
                                fieldList.add( field );
                                if (field.getKey().contains("multilanguagetext")) {
                                    field.setFieldType("Array<Object>");
                                }
                                keyList.add(field.getKey());
                            }
                        }
                    }
                }
            } else if ( !dp.isDbIgnore() ) {
                Map< String, Object > enumKv = new HashMap<>( 16 );
                if ( dp instanceof ComboProp ) {
                    List< ValueMapItem > comboItems = ( (ComboProp) dp ).getComboItems();
                    if ( comboItems != null && !comboItems.isEmpty() ) {
                        comboItems.forEach( comboItem -> enumKv.put( comboItem.getValue(), comboItem.getName() != null  ? comboItem.getName().getLocaleValue() : "" ) );
                    }
                }
                boolean isMustInput = false;
                java.lang.reflect.Field fieldReflect = FieldUtils.getField( FieldProp.class, "mustInput", true );
                try {
                    isMustInput = (boolean) fieldReflect.get( dp );
                } catch ( Exception e ) {
                    log.error( e );
                }
                String fieldType = getFieldTypeNameByDp( dp );
                Field field = new Field();
                field.setEnumKv( enumKv );
                field.setName( mainDisplayName );
                field.setFieldName( mainKey );
                field.setKey( mainName );
                field.setFieldType( fieldType );
                field.setBaseFieldKey( null );
                field.setMust( isMustInput );
                field.setEntry( isEntry );
                field.setSubEntryName(subEntryName);
                field.setEntryName(entryName);
                field.setMul(null);
                if ( !keyList.contains( field.getKey() ) && !field.getKey().contains("multilanguagetext")) {
                    fieldList.add( field );
                    keyList.add( field.getKey() );
                }
            }
        }
        entityFieldListMap.put( entityName, fieldList );
    }

    private void getEntry ( DynamicProperty dpEntry, List keyList, List fieldList, String entityDisplayName, String parentMainKey, String parentMainName, String subEntryName, Boolean isEntry, String entryName) {
        EntryProp entry = (EntryProp) dpEntry;
        DynamicObjectType dot = entry.getDynamicCollectionItemPropertyType();
        DataEntityPropertyCollection entryProperties = dot.getProperties();
        for (IDataEntityProperty dp : entryProperties) {
            if (dp.getName().contains("f7") ) {
                log.info("");
            }
            String parentEntityId = this.getParentEntityId(dp.getParent());
            String originKey = dp.getName();
            String mainKey = originKey;
            String pkName = "";
            if (dp.getParent() != null && dp.getParent().getPrimaryKey() != null) {
                pkName = dp.getParent().getPrimaryKey().getName();
            }
            String mainDisplayName = this.getDisplayName(dp);
            // 主键名称前加实体名称
            if (StringUtils.equalsIgnoreCase(pkName, mainKey) && StringUtils.isNotEmpty(entityDisplayName)) {
                mainDisplayName = String.format("%s%s", entityDisplayName, mainDisplayName);
            }
            if (StringUtils.isNotEmpty(parentEntityId)) {
                mainKey = String.format("%s.%s.%s", parentMainKey, parentEntityId, mainKey);
            }
            String mainName = dp.getAlias();
            if (StringUtils.isEmpty(mainName)) {
                mainName = mainKey.replaceAll("\\.", "_");
            }
            if (originKey.equalsIgnoreCase("id") || originKey.equalsIgnoreCase("seq")) {
			if (StringUtils.isNotEmpty(parentEntityId)) {
				// 非单据头主键 id、seq 加实体名称，避免重复
                        mainName = String.format("f%s_%s_%s", parentMainName, parentEntityId, originKey);
                    }
                } else {
                    mainName = String.format("f%s", originKey);
                }
            mainName = mainName.toLowerCase();// 转成小写
				if (dp.isDbIgnore()) {
					continue;
				}
            if (dp instanceof BasedataProp) {
                // 如果属性是基础资料
                BasedataProp subProp = (BasedataProp) dp;
                    getBasePro(subProp, keyList, fieldList, mainDisplayName, parentMainKey, parentMainName, null, true,entryName, null);
                } else {
                    Map <String, Object> enumKv = new HashMap<>(16);
                    if (dp instanceof ComboProp) {
                        List<ValueMapItem> comboItems = ((ComboProp) dp).getComboItems();
                        if (comboItems != null && !comboItems.isEmpty()) {
                            comboItems.forEach(
                                    comboItem -> enumKv.put(comboItem.getValue(), comboItem.getName() != null ? comboItem.getName().getLocaleValue() : ""));
                        }
                    }
                    boolean isMustInput = false;
                    java.lang.reflect.Field fieldReflect = FieldUtils.getField(FieldProp.class, "mustInput", true);
                    try {
                        isMustInput = (boolean) fieldReflect.get(dp);
                    } catch (Exception e) {
                        log.error(e);
                    }
                    String fieldType = getFieldTypeNameByDp(dp);
                    Field field = new Field();
                    field.setEnumKv(enumKv);
                    field.setName(mainDisplayName);
                    field.setFieldName(mainKey);
                    field.setKey(mainName);
                    field.setFieldType(fieldType);
                    field.setBaseFieldKey(null);
                    field.setMust(isMustInput);
                    field.setEntry(isEntry);
                    field.setSubEntryName(subEntryName);
                    field.setEntryName(entryName);
                    field.setMul(null);
                    if (!keyList.contains(field.getKey()) && !field.getKey().contains("multilanguagetext")) {
                        fieldList.add(field);
                        keyList.add(field.getKey());
                    }
                }
            }
        }

    private void getBasePro ( DynamicProperty dp, List keyList, List fieldList, String mainDisplayName, String mainKey, String mainName, String subEntryName, Boolean isEntry, String entryName, String mulBase ) {
        BasedataProp bd = (BasedataProp) dp;
        DynamicObjectType ref = bd.getDynamicComplexPropertyType();
        DataEntityPropertyCollection subPS = ref.getProperties();
        String baseEntityName = bd.getBaseEntityId();
        String baseEntityDisplayName = baseEntityName;
        if ( StringUtils.isNotEmpty( baseEntityName )) {
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType( baseEntityName );
            if ( dataEntityType != null && dataEntityType.getDisplayName()!=null) {
                baseEntityDisplayName = dataEntityType.getDisplayName().getLocaleValue();
            }
        }
        for ( IDataEntityProperty subDP : subPS ) {
            if ( !this.canShow( subDP )) {
                continue;
            }
            String fieldType = getFieldTypeNameByDp( subDP );
            String subKey = subDP.getName();
            String subDisplayName = this.getDisplayName( subDP );
            String subName = subDP.getAlias();
            if ( StringUtils.isEmpty( subName ) ){
                subName = subKey.replaceAll( "\\.", "_" );
            }
            boolean isMustInput = false;
            java.lang.reflect.Field fieldReflect = FieldUtils.getField( FieldProp.class, "mustInput", true );
            try {
                isMustInput = (boolean) fieldReflect.get( subDP );
            } catch ( Exception e ) {
                log.error( e );
            }
            Field field = new Field();
            field.setEnumKv( null );
            field.setName( String.format( "%s.%s.%s", mainDisplayName, baseEntityDisplayName, subDisplayName ) );
            if (StringUtils.equalsIgnoreCase("id", subKey)) {
                field.setRefEntityId( baseEntityName );
                field.setRefEntityName( baseEntityDisplayName );
            }
            String fieldName = StringUtils.isEmpty( mainKey ) ? String.format( "%s.%s",bd.getName(), subKey ) : String.format( "%s.%s.%s",mainKey, bd.getName(), subKey );
            field.setFieldName( fieldName );
            String key = String.format( "%s_%s_%s", mainName, bd.getName(), subName );
            key = key.toLowerCase(); // 转成小写
            field.setKey( key );
            field.setFieldType( fieldType );
            field.setBaseFieldKey( null );
            field.setMust( isMustInput );
            field.setEntry( isEntry );
            field.setSubEntryName(subEntryName);
            field.setEntryName(entryName);
            field.setMul(mulBase);
            if ( !keyList.contains( field.getKey() ) && !field.getKey().contains("multilanguagetext") ) {
                fieldList.add( field );
                keyList.add( field.getKey() );
            }
        }
    }

    private boolean canShow ( IDataEntityProperty dp ) {
        return true;
    }
    private String getDisplayName ( IDataEntityProperty dp ) {
        // 主业务实体属性名称
        LocaleString displayName = dp.getDisplayName();
        if ( displayName != null ) {
            return displayName.getLocaleValue();
        }
        return dp.getName();
    }
    private Field fillEntity ( String parentId, String entityKey, Entity entity, EntityType entityType, Map< String, List< Field > > entityIdFieldListMap, String rootName ) {
        String entityNumber = entityType.getName();
        List< Field > fieldList = entityIdFieldListMap.get( entityNumber );
        String entityName = entityType.getDisplayName().getLocaleValue();
        entity.setId( entityNumber );
        entity.setKey( entityKey );
        entity.setName( entityName );
        entity.setUploadType( UploadTypeEnum.ALL.getKey() );
        entity.setIncrementField( null );
        entity.setParentId( parentId );
        Field pkField = this.getPkField( entityType, rootName );
        if ( pkField != null ) {
            entity.setPkFieldName( pkField.getFieldName() );
            entity.setPkFieldType( pkField.getFieldType() );
        }
        entity.setTableName( entityType.getAlias() );
        entity.setIsFormGroup( 0 );
        entity.setFields( fieldList );
        entity.setChildren( null );
        return pkField;
    }
    private Field getPkField ( EntityType entityType, String rootName ) {
        String primaryKey = entityType.getPrimaryKey().getAlias();
        String primaryFieldName = entityType.getPrimaryKey().getName();
        if ( StringUtils.isNotEmpty( rootName )) {
            primaryFieldName = rootName + "." + primaryFieldName;
        }
        String pkFieldType = getFieldTypeNameByDbType( entityType.getPrimaryKey().getDbType() );
        Field pkField = new Field();
        pkField.setKey( primaryKey );
        pkField.setBaseFieldKey( null );
        pkField.setEnumKv( null );
        pkField.setFieldName( primaryFieldName );
        pkField.setName( entityType.getDisplayName().getLocaleValue() );
        pkField.setFieldType( pkFieldType );
        return pkField;
    }
    @Override
    public void RemoveClick ( F7SelectedListRemoveEvent f7SelectedListRemoveEvent ) {
        EntryGrid entryGrid = this.getControl( KEY_FIELD_ENTRYENTITY );
        String currEntityKey = this.getCurrEntityKey();
        List< String > allEntityKeyList = this.getAllEntityKeyList();
        List< PlainField > selectedPlainFieldList = new ArrayList<>( 16 );
        List< PlainField > selectedPlainFiledListAll = new ArrayList<>( 16 );
        selectedPlainFiledListAll = this.getSelectedPlainFieldList();
        // 全部
        if (f7SelectedListRemoveEvent.getParam() == null) {
            for(String entityKey:allEntityKeyList){
                selectedPlainFieldList = this.getSelectedPlainFieldList( entityKey );
                selectedPlainFiledListAll = this.getSelectedPlainFieldList();
                selectedPlainFieldList.clear();
                selectedPlainFiledListAll.clear();
            }
            this.cacheSelectRowData( selectedPlainFieldList, selectedPlainFiledListAll );
            this.cacheSelectRowData( 0, selectedPlainFieldList, currEntityKey, selectedPlainFiledListAll );
        } else {
            // 单个移除
            for(String entityKey:allEntityKeyList){
                selectedPlainFieldList = this.getSelectedPlainFieldList(entityKey);
                for (PlainField plainField : selectedPlainFieldList) {
                    if(plainField.getFieldId().equals((String)f7SelectedListRemoveEvent.getParam())){
                        selectedPlainFieldList = selectedPlainFieldList.stream().filter(e -> !StringUtils.equalsIgnoreCase(e.getFieldId(),(String)f7SelectedListRemoveEvent.getParam())).collect( Collectors.toList());
                        selectedPlainFiledListAll = selectedPlainFiledListAll.stream().filter(e -> !StringUtils.equalsIgnoreCase(e.getFieldId(),(String)f7SelectedListRemoveEvent.getParam())).collect( Collectors.toList());
                        this.cacheSelectRowData( 0, selectedPlainFieldList, entityKey, selectedPlainFiledListAll );
                    }
                }
            }
        }
    }
    @Override
    public void sort ( F7SelectedListSortEvent f7SelectedListSortEvent ) {

    }
    public void afterSearch() {
        List< Integer > rowIndexes = this.getModel().getFilterEntryRowKeys( KEY_FIELD_ENTRYENTITY, 0, 100 );
        int[] rowSelectes = rowIndexes.stream().mapToInt( i -> i ).toArray();
        String currEntityKey = this.getCurrEntityKey();
        List< PlainField > selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );// 选中的字段
        List< PlainField > all = this.getAllPlainFieldList( currEntityKey );// 全部字段
        EntryGrid entryGrid = this.getControl( KEY_FIELD_ENTRYENTITY );
        List< String > selectedFieldIdList = new ArrayList<>( 16 );
        Map< String, PlainField > plainFieldMap = new HashMap<>( 16 );// 已选中数据
        if ( CollectionUtils.isNotEmpty(selectedPlainFieldList)) {
            selectedFieldIdList = selectedPlainFieldList.stream().map( PlainField::getFieldId ).collect( Collectors.toList() );
            plainFieldMap = selectedPlainFieldList.stream().collect( Collectors.toMap( PlainField::getFieldId, item -> item, ( k1, k2 ) -> k1 ));
        }
        int[] selectRows = new int[ selectedFieldIdList.size() ];
        int selectRowIndex = 0;
        for ( int i = 0; i < all.size(); i++ ) {
            String filedId = all.get( i ).getFieldId();
            if(plainFieldMap.get(filedId)!=null){
                selectRows[ selectRowIndex++ ] = i;
            }
        }
        for ( int i = 0; i < rowSelectes.length; i++ ) {
            for ( int j = 0; j < selectRows.length; j++ ) {
                if ( rowSelectes[ i ] == selectRows[ j ] ) {
                    entryGrid.selectRows( selectRows, selectRows[ j ] );
                }
            }
        }
    }
    @Override
    public void search ( SearchEnterEvent evt ) {
        String searchContent = evt.getText();
        List< String > fieldNames = evt.getFieldNames();
        EntryQueryParam entryQueryParam = new EntryQueryParam();
        List< EntryFilterItemInfo > filterItems = new ArrayList<>( 1 );
        if ( kd.bos.dataentity.utils.StringUtils.isBlank( searchContent )) {
            this.getCache().remove( "search" );
            this.getCache().remove( "searchName" );
            String currEntityKey = this.getCurrEntityKey();
            List< PlainField > selectedPlainFieldList = this.getSelectedPlainFieldList( currEntityKey );
            List< PlainField > selectedPlainFieldAllListAll = this.getSelectedPlainFieldList(  );
            this.cacheSelectRowData( 0, selectedPlainFieldList, selectedPlainFieldAllListAll );
            return;
        }
        this.getCache().put( "search", searchContent );
        this.getCache().put( "searchName", fieldNames );
        EntryFilterItemInfo entryFilterItemInfo = new EntryFilterItemInfo( KEY_FIELD_ENTRYENTITY, searchContent, CompareTypeEnum.LIKE.getId() );
        entryFilterItemInfo.setDisplayProps( fieldNames.toArray( new String[] {} ));
        filterItems.add( entryFilterItemInfo );
        entryQueryParam.setFilterItems( filterItems );
        this.getModel().filterEntry( KEY_FIELD_ENTRYENTITY, entryQueryParam );
        this.getView().updateView( KEY_FIELD_ENTRYENTITY );
        // 获取选中字段的selectRows，设置回选中
        this.afterSearch();
    }
}
