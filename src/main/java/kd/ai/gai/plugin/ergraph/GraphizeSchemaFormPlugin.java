/*
 * Drives the form for a graphize schema record. When a schema is picked, it loads the schema's
 * stored definition with getSchema and rebuilds the tree entry grid: the aggregate root goes in
 * row 0 and every referenced entity (FK or entry) is placed below it, walked recursively.
 * Operations open modal dialogs for per-entity filter configuration and for scheduling, and
 * closedCallBack writes the returned JSON back into the focused row or the schedule fields. Manual
 * graphize and ungraphize run GraphizeService on a background thread and only report that the task
 * was triggered. Saving with scheduling off deletes the schedule plan keyed by the record number.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.ai.ergraph.schema.Attribute;
import kd.ai.ergraph.schema.AttributeOfFK;
import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.schema.Entity;
import kd.ai.ergraph.schema.RefEntityAttribute;
import kd.ai.ergraph.schema.Schema;
import kd.ai.ergraph.service.GraphizeService;
import kd.ai.ergraph.utils.PKTempTableUtils;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.core.util.ScheduleUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.OperationColumn;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operatecol.OperationColItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述 : 实体关系图谱化表单插件
 */
public class GraphizeSchemaFormPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GraphizeSchemaFormPlugin.class);
    /**
     * One shared service instance, used by both the graphize and ungraphize background tasks.
     */
    private static final GraphizeService graphizeService = GraphizeService.create();

    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    /**
     * Tree entry grid holding one row per entity, with the main entity at row 0 as the root.
     */
    private static final String KEY_ENTITY_TREEENTRYENTITY = "entity_treeentryentity";
    private static final String KEY_ENTITY = "entity";
    private static final String KEY_ENTITY_TITLE = "entitytitle";
    private static final String KEY_ENTITY_TYPE = "entitytype";
    private static final String KEY_ENTITY_CONFIG = "entityconfig";
    private static final String KEY_PK_TEMP_TABLE = "pktemptable";
    private static final String KEY_ENTITY_CONFIG_TAG = "entityconfig_tag";
    private static final String KEY_ISCONFIG = "isconfig";
    private static final String KEY_OP_EDIT_SCHEDULE = "editschedule";
    private static final String KEY_EFFECTIVE_TIME = "effectivetime";
    private static final String KEY_INVALID_TIME = "invalidtime";
    private static final String KEY_CRON = "cron";
    private static final String KEY_ENABLE_SCHEDULE = "enableschedule";
    private static final String KEY_SAVE = "save";
    private static final String KEY_MANUAL_EXECUTE = "manualexecute";
    private static final String KEY_EXECUTE_LOG = "executelog";

    @Override
    public void initialize() {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
        // Runs as each grid row is packaged. In the row's operation column it hides the
        // entityconfig item whenever the row's entity type is not MainEntity, so filter
        // configuration can only be reached from the main entity row.
        treeEntryGrid.addPackageDataListener(pkEvent -> {
            String entityType = pkEvent.getRowData().getString(KEY_ENTITY_TYPE);
            if (pkEvent.getSource() instanceof OperationColumn
                    && "operationcolumnap".equalsIgnoreCase(((OperationColumn)pkEvent.getSource()).getKey())){
                List<OperationColItem> operationColItems = (List<OperationColItem>)pkEvent.getFormatValue();
                for (OperationColItem operationColItem : operationColItems) {
                    if (KEY_ENTITY_CONFIG.equalsIgnoreCase(operationColItem.getOperationKey())
                            && !DataType.MainEntity.name().equalsIgnoreCase(entityType)) {
                        operationColItem.setVisible(false);
                    }
                }
            }
        });
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取字段标识和改变的新旧值
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only a change to the schema field rebuilds the grid, and only the first entry of the
        // change set is read.
        if (StringUtils.equalsIgnoreCase(name, KEY_SCHEMA) && changeData[0] != null) {
            DynamicObject schemaDo = (DynamicObject) changeData[0].getNewValue();

            // The record name is filled from the schema name only when it is empty, so a name the
            // user typed is kept.
            OrmLocaleValue nameOlv = (OrmLocaleValue)this.getModel().getValue(KEY_NAME);
            if(schemaDo != null){
                // 名称为空默认模型名
                if(nameOlv.isEmpty()){
                    this.getModel().setValue(KEY_NAME, schemaDo.getString(KEY_NAME));
                }
                // 默认设置实体扩充表
                Schema schema = getSchema((Long)schemaDo.getPkValue());
                if(schema != null){
                    Entity mainEntity = schema.getAggregateRoot();
                    getModel().setValue("mainentity", mainEntity.getName());
                    // Clears the rows of the previously selected schema before rebuilding; without
                    // this the old entities would stay mixed with the new ones.
                    this.getModel().deleteEntryData(KEY_ENTITY_TREEENTRYENTITY);
                    int mainEntityRowIndex = 0;
                    this.getModel().createNewEntryRow(KEY_ENTITY_TREEENTRYENTITY);
                    // 主实体
                    this.getModel().setValue(KEY_ENTITY, mainEntity.getName(), mainEntityRowIndex);
                    this.getModel().setValue(KEY_ENTITY_TITLE, mainEntity.getTitle(), mainEntityRowIndex);
                    this.getModel().setValue(KEY_ENTITY_TYPE, DataType.MainEntity.name(), mainEntityRowIndex);
                    TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
                    List<String> operateIdList = new ArrayList<>();
                    operateIdList.add(KEY_ENTITY_CONFIG);

                    // 其他引用实体
                    Collection<Attribute> attributes = mainEntity.getAttributes();
                    // Row counter shared across the recursive walk. It starts at 1 because row 0
                    // is the main entity, and it is an AtomicInteger because the forEach lambdas
                    // cannot modify a local int.
                    AtomicInteger i = new AtomicInteger(1);
                    // Example: the main entity has FK attribute A, A has entry attribute B, and
                    // the main entity also has entry C. A gets row 1 under row 0, B gets row 2
                    // under row 1, and C gets row 3 under row 0.
                    extractRefEntityAttribute(attributes, i, mainEntityRowIndex, treeEntryGrid, operateIdList);
                    // Expands the root so the referenced entities are visible after the rebuild.
                    treeEntryGrid.expand(mainEntityRowIndex);
                    this.getView().updateView(KEY_ENTITY_TREEENTRYENTITY);
                }
            }
        }
    }

    /**
     * Depth-first walk of the attributes. Each RefEntityAttribute takes the next counter value as
     * its row index and is inserted against the given parent row, which is the main entity only at
     * the top level and the referencing row on deeper calls. Values are written at the counter
     * index, so rows follow the visit order. Attributes that are not references are skipped, and
     * an empty or null collection adds nothing.
     */
    private void extractRefEntityAttribute(Collection<Attribute> attributes, AtomicInteger i, int mainEntityRowIndex,
                                      TreeEntryGrid treeEntryGrid, List<String> operateIdList){
        if (CollectionUtils.isNotEmpty(attributes)) {
            attributes.forEach(attribute->{
                if (attribute instanceof RefEntityAttribute) {
                    RefEntityAttribute refEntity = (RefEntityAttribute)attribute;
                    // AttributeOfFK rows are typed FK; any other reference attribute is typed
                    // Entry.
                    String entityType = refEntity instanceof AttributeOfFK ? DataType.FK.name()
                            : DataType.Entry.name();
                    int rowIndex = i.getAndIncrement();
                    this.getModel().insertEntryRow(KEY_ENTITY_TREEENTRYENTITY, mainEntityRowIndex);
                    this.getModel().setValue(KEY_ENTITY,
                            refEntity.getRefEntity().getName(), rowIndex);
                    this.getModel().setValue(KEY_ENTITY_TITLE, refEntity.getTitle(), rowIndex);
                    this.getModel().setValue(KEY_ENTITY_TYPE, entityType, rowIndex);
                    // Also hides the entityconfig item on each referenced row right away, on top
                    // of the package-data listener.
                    treeEntryGrid.hideOperateItems("operationcolumnap", rowIndex,
                            operateIdList);
                    // 递归子属性
                    extractRefEntityAttribute(refEntity.getRefEntity().getAttributes(), i,
                            rowIndex, treeEntryGrid, operateIdList);
                }
            });
        }
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        if (KEY_ENABLE_SCHEDULE.equals(fieldName)) {
            boolean enableSchedule = (boolean) e.getValue();
            DynamicObject dataEntity = this.getModel().getDataEntity(false);
            // A pk of 0 or less means the record has not been saved yet. Only enabling is blocked;
            // turning scheduling off always goes through.
            if (enableSchedule && (Long)dataEntity.getPkValue() <= 0) {
                // 不变值，更新页面数据
                this.getView().updateView(fieldName);
                // 未保存时不允许启用调度
                e.setCancel(true);
                String message = ResManager.loadKDString(
                        "请先保存", "GraphizeSchemaFormPlugin_0",
                        "ai-gai-plugin");
                this.getView().showTipNotification(message);
            }
        }
    }

    /**
     * Dispatches on the operate key. Both dialog operations register a CloseCallBack whose action
     * id is the same key, which is how closedCallBack recognises what returned.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        OperationResult operationResult = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if (KEY_ENTITY_CONFIG.equalsIgnoreCase(operateKey)){
            // 实体图谱化筛选配置
            DynamicObject schemaDo = (DynamicObject)getModel().getValue(KEY_SCHEMA);
            // Reloads the schema from its stored tag to get the attribute list of the entity in
            // the focused row.
            Schema schema = getSchema((Long)schemaDo.getPkValue());
            if(schema != null) {
                Map<String, Entity> entityMap = schema.getEntityMap();
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
                // The focused row is the row whose operation column was clicked. Because of the
                // hiding rules, only the main entity row offers this operation.
                int focusRow = treeEntryGrid.getEntryState().getFocusRow();
                String entityNumber = (String)getModel().getValue(KEY_ENTITY, focusRow);
                // The config JSON saved earlier for this row, passed to the dialog so it can show
                // the existing settings; it may be empty on first use.
                String entityConfigTag = (String)this.getModel().getValue(KEY_ENTITY_CONFIG_TAG, focusRow);
                if (StringUtils.isNotEmpty(entityNumber)) {
                    // Looked up by entity name, which is the value written into the entity column
                    // when the grid was built.
                    Entity entity = entityMap.get(entityNumber);
                    // 跳转实体筛选配置插件页面
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId(GaiFormIdEnum.GAI_EG_ENTITY_FILTER_CFG.getId());
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> map = new HashMap<>(3);
                    map.put("entityNumber", entityNumber);
                    map.put("entityConfig", entityConfigTag);
                    map.put("attributes", entity.getAttributes());
                    fsp.setCloseCallBack(new CloseCallBack(this, KEY_ENTITY_CONFIG));
                    fsp.setCustomParams(map);
                    this.getView().showForm(fsp);
                }
            }
        } else if (KEY_OP_EDIT_SCHEDULE.equalsIgnoreCase(operateKey)) {
            // 定时调度配置
            DynamicObject dataEntity = this.getModel().getDataEntity(false);
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(GaiFormIdEnum.GAI_EG_GRAPH_SCHEMA_SCH.getId());
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            Map<String, Object> map = new HashMap<>(3);
            map.put("id", dataEntity.getPkValue());
            map.put(KEY_NUMBER, dataEntity.getString(KEY_NUMBER));
            map.put(KEY_NAME, dataEntity.getString(KEY_NAME));
            // The schedule fields are formatted to date-time strings and passed only when an
            // effective time is set; otherwise the dialog receives just id, number and name. The
            // invalid time is formatted together with it, so it is expected to be set too.
            if(this.getModel().getValue(KEY_EFFECTIVE_TIME) != null){
                map.put(KEY_EFFECTIVE_TIME,
                        KDDateFormatUtils.getDateTimeFormat().format(this.getModel().getValue(KEY_EFFECTIVE_TIME)));
                map.put(KEY_INVALID_TIME,
                        KDDateFormatUtils.getDateTimeFormat().format(this.getModel().getValue(KEY_INVALID_TIME)));
                map.put(KEY_CRON, this.getModel().getValue(KEY_CRON));
            }
            fsp.setCloseCallBack(new CloseCallBack(this, KEY_OP_EDIT_SCHEDULE));
            fsp.setCustomParams(map);
            this.getView().showForm(fsp);
        } else if (KEY_SAVE.equalsIgnoreCase(operateKey)) {
            boolean enableSchedule = (boolean) this.getModel().getValue(KEY_ENABLE_SCHEDULE);
            // The plan is removed only after a successful save with scheduling disabled. A failed
            // save leaves any existing plan alone.
            if (operationResult.isSuccess() && !enableSchedule) {
                ScheduleUtils.deletePlan((String)getModel().getValue(KEY_NUMBER));
            }
        } else if (KEY_MANUAL_EXECUTE.equalsIgnoreCase(operateKey)) {
            // Graphizing runs on a worker thread and reads the model from there. The success
            // notice below is shown immediately and does not reflect whether graphizing finished
            // or failed.
            ThreadUtils.execute(() -> {
                DynamicObject schemaDo = (DynamicObject)getModel().getValue(KEY_SCHEMA);
                long schemaId = (long)schemaDo.getPkValue();
                String schemaName = schemaDo.getString(KEY_NAME);
                DynamicObject graphizeSchemaDo = getModel().getDataEntity(false);
                long graphizeSchemaId = (long)graphizeSchemaDo.getPkValue();
                String graphizeSchemaNumber = graphizeSchemaDo.getString(KEY_NUMBER);
                long st = System.currentTimeMillis();
                log.info("graphize start ... graphizeSchemaNumber:{} schemaId:{} schemaName:{} traceId:{}",
                        graphizeSchemaNumber, schemaId, schemaName, RequestContext.get().getTraceId());
                // Tagged as a manual trigger, as opposed to a scheduled run.
                graphizeService.graphize(schemaId, graphizeSchemaId, TriggerTypeEnum.MANUAL);
                log.info("graphize end. graphizeSchemaNumber:{} schemaId:{} schemaName:{}, cost:{}ms",
                        graphizeSchemaNumber, schemaId, schemaName, System.currentTimeMillis() - st);
            });
            // 异步线程执行，界面提醒成功触发任务
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "手动触发成功", "GraphizeSchemaFormPlugin_1",
                    "ai-gai-plugin"));
        } else if (KEY_EXECUTE_LOG.equalsIgnoreCase(operateKey)) {
            // Opens the graphize log list in a new main tab. No filter is set on the list
            // parameter.
            ListShowParameter lsp = new ListShowParameter();
            lsp.setFormId("bos_list");
            lsp.setBillFormId(GaiFormIdEnum.GAI_EG_GRAPHIZE_LOG.getId());
            OpenStyle openStyle = new OpenStyle();
            openStyle.setShowType(ShowType.MainNewTabPage);
            lsp.setOpenStyle(openStyle);
            this.getView().showForm(lsp);
        } else if ("ungraphize".equalsIgnoreCase(operateKey) || "ungraphizewithdict".equalsIgnoreCase(operateKey)) {
            ThreadUtils.execute(() -> {
                DynamicObject schemaDo = (DynamicObject)getModel().getValue(KEY_SCHEMA);
                long schemaId = (long)schemaDo.getPkValue();
                String schemaName = schemaDo.getString(KEY_NAME);
                long graphizeSchemaId = (long)getModel().getDataEntity(false).getPkValue();
                long st = System.currentTimeMillis();
                // True only for ungraphizewithdict.
                boolean withDict = operateKey.equalsIgnoreCase("ungraphizewithdict");
                log.info("ungraphize start ... schemaId:{} schemaName:{}", schemaId, schemaName);
                graphizeService.unGraphize(schemaId, graphizeSchemaId, withDict);
                log.info("ungraphize end. schemaId:{} schemaName:{}, cost:{}ms", schemaId, schemaName,
                        System.currentTimeMillis() - st);
            });
            // 异步线程执行，界面提醒成功触发任务
            this.getView().showSuccessNotification(ResManager.loadKDString(
                    "成功触发清除任务", "GraphizeSchemaFormPlugin_2",
                    "ai-gai-plugin"));
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Returned JSON from the entity filter dialog. A null return means the dialog closed
        // without data, and nothing changes.
        if(KEY_ENTITY_CONFIG.equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if(returnData != null){
                TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
                // Writes to the current focus row, which is expected to still be the row that
                // opened the dialog.
                int focusRow = treeEntryGrid.getEntryState().getFocusRow();
                // 筛选配置信息
                JSONObject entityConfigJo = JSONObject.parseObject((String)returnData);
                // 配置了增量字段或筛选条件即视为已配置
                String filters = entityConfigJo.getString("filters");
                JSONObject filtersJo = JSONObject.parseObject(filters);
                boolean isInc = StringUtils.isNotEmpty(entityConfigJo.getString("incField"));
                // The row counts as configured if incField is non-empty or the filterRow array of
                // filters is non-empty. Example: incField "" and filters {"filterRow":[]} give
                // false; incField "modifytime" gives true.
                boolean isConfig = isInc || (filtersJo != null && !filtersJo.getJSONArray("filterRow").isEmpty());
                // A PK temp table is created at most once per row: if the row already names one,
                // it is reused. If createTable returns false, the field stays empty and the next
                // configuration tries again.
                if(isConfig && StringUtils.isEmpty((String)getModel().getValue(KEY_PK_TEMP_TABLE, focusRow))){
                    DynamicObject schemaDo = (DynamicObject)getModel().getValue(KEY_SCHEMA);
                    long schemaId = (long)schemaDo.getPkValue();
                    String tableName = PKTempTableUtils.genTableName(schemaId);
                    if (PKTempTableUtils.createTable(tableName)) { // 生成中间临时表
                        getModel().setValue(KEY_PK_TEMP_TABLE, tableName, focusRow);
                    }
                }
                // isconfig and the config JSON are written every time. Clearing the configuration
                // sets isconfig to false but leaves any temp table name already stored.
                getModel().setValue(KEY_ISCONFIG, isConfig, focusRow);
                getModel().setValue(KEY_ENTITY_CONFIG_TAG, entityConfigJo.toJSONString(), focusRow);
            }
        } else if(KEY_OP_EDIT_SCHEDULE.equalsIgnoreCase(actionId)) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                // The schedule dialog returns strings, which are parsed back into date-times for
                // the model fields.
                JSONObject scheduleJo = JSONObject.parseObject((String)returnData);
                getModel().setValue(KEY_EFFECTIVE_TIME,
                        KDDateUtils.parseDateTime(scheduleJo.getString(KEY_EFFECTIVE_TIME)));
                getModel().setValue(KEY_INVALID_TIME,
                        KDDateUtils.parseDateTime(scheduleJo.getString(KEY_INVALID_TIME)));
                getModel().setValue(KEY_CRON, scheduleJo.getString(KEY_CRON));
            }
        }
    }

    /**
     * Loads only id and schema_tag of the entity schema record and builds a Schema from the tag.
     * Returns null for a null or non-positive pk, or when the tag is empty.
     */
    private Schema getSchema(Long pk) {
        Schema schema = null;
        if (pk != null && pk > 0) {
            DynamicObject schemaDo = BusinessDataServiceHelper.loadSingle(pk,
                    GaiFormIdEnum.GAI_ERGRAPH_ENTITY_SCHEMA.getId(), "id,schema_tag");
            String schemaTag = schemaDo.getString("schema_tag");
            if(StringUtils.isNotEmpty(schemaTag)) {
                schema = Schema.from(schemaTag);
            }
        }
        return schema;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl(KEY_ENTITY_TREEENTRYENTITY);
        // Expands row 0 after binding, so an opened record shows its referenced entities under the
        // main entity.
        treeEntryGrid.expand(0);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Clears the changed flag before the form closes, so values set programmatically by this
        // plugin, or any others, are not treated as pending edits on close.
        getModel().setDataChanged(false);
    }
}
