/*
 * Turns one export target into lists of file streams for a KSQL export. The create factory picks
 * an entity builder or a table builder from the target's export mode. The entity builder expands
 * an entity target into table-mode targets (main, grouped, multi-language, multi-basedata,
 * org-control and picture-library tables), limited to the IDs actually loaded. It then runs a
 * table builder on each one and collects the streams and file names. The table builder asks
 * DataScriptBuilder for an insert script and optional XML writers and wraps them as streams, while
 * the entity builder does all its work once, lazily, on the first getter call.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.export.objects.EntityTable;
import kd.ai.gai.plugin.export.objects.ExportMode;
import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.ai.gai.plugin.export.objects.SettableFieldType;
import kd.ai.gai.plugin.export.stream.ExportFileStream;
import kd.ai.gai.plugin.export.stream.SQLFileSteam;
import kd.ai.gai.plugin.export.stream.StringWriterSteam;
import kd.ai.gai.plugin.export.stream.TextFileSteam;
import kd.ai.gai.plugin.export.utils.DBUtils;
import kd.ai.gai.plugin.export.utils.EntityUtils;
import kd.ai.gai.plugin.export.utils.MetaUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public abstract class TargetBuilder {
    /**
     * ENTITY mode goes to EntityBuilder; any other mode, including a null mode, goes to
     * TableBuilder, whose constructor then rejects anything that is not TABLE.
     */
    public static TargetBuilder create(ExportContext ctx, ExportTarget target) {
        if (target.getExportMode() == ExportMode.ENTITY) {
            return new EntityBuilder(ctx, target);
        } else {
            return new TableBuilder(ctx, target);
        }
    }

    public abstract List<String> getKsqlFiles();
    public abstract List<ExportFileStream> getExportKSqlFileStream();
    public abstract List<ExportFileStream> getExportDymFileStream();
    public abstract List<ExportFileStream> getExportSchemaFileStream();

    /**
     * Builds nothing in its constructor; every getter first calls build, which fills the lists
     * below exactly once and then hands the same list instances back on each call.
     */
    public static class EntityBuilder extends TargetBuilder
    {
        /**
         * KSQL file names gathered from every table builder run in build, in the same order as
         * their streams.
         */
        private final List<String> files = new ArrayList<>();
        private final ExportContext ctx;
        private final ExportTarget target;
        private final List<ExportFileStream> exportSchemaFileStream;
        private final List<ExportFileStream> exportDymFileStream;
        /**
         * Insert-script and XML streams gathered from every table builder; getExportKSqlFileStream
         * returns this list.
         */
        private final List<ExportFileStream> exportPreInsertStream;
        /**
         * Guarded by the synchronized build method; it stays false until every table target has
         * been processed.
         */
        private boolean built = false;

        public EntityBuilder(ExportContext ctx, ExportTarget target) {
            if (target.getExportMode() != ExportMode.ENTITY) {
                throw new KDBizException(ResManager.loadKDString("导出模式必须为实体模式",
                        "TargetBuilder_auto_1",
                        "ai-gai-plugin",
                        new Object[0]));
            }
            this.ctx = ctx;
            this.target = target;

            this.exportDymFileStream = new ArrayList<>();
            this.exportSchemaFileStream = new ArrayList<>();
            this.exportPreInsertStream = new ArrayList<>();
        }

        /**
         * With no export IDs the result is empty, so build produces no files. Otherwise it maps
         * each entity and entry to its tables, loads the exported rows to learn which primary keys
         * exist, and emits one TABLE-mode target per table that has rows.
         */
        private List<ExportTarget> buildExportTables(ExportTarget target) {
            if (ArrayUtils.isEmpty(target.getExportIds())) {
                return Collections.emptyList();
            }

            Map<String, EntityTable> entityTables = new HashMap<>();
            final MainEntityType entityType = EntityMetadataCache.getDataEntityType(target.getTargetName());
            Map<String, Object> replaceFields = buildReplaceFields(entityType, target);
            List<String> selectedFields = new ArrayList<>(); // 子实体
            // Walks the main entity and all its entries; only those with a table alias get an
            // EntityTable. Every name except the main entity goes into selectedFields so the load
            // below brings back entry rows.
            entityType.getAllEntities().forEach((entityName, subType) -> {
                String mainTableName = subType.getAlias();
                if (!StringUtils.isEmpty(mainTableName)) {
                    if(!entityName.equalsIgnoreCase(target.getTargetName()))
                        selectedFields.add(entityName);

                    // Each EntityTable is keyed by entity name and keeps the main table alias and
                    // the primary-key column alias used later to look up child-table rows.
                    entityTables.computeIfAbsent(entityName, name -> new EntityTable(entityName, mainTableName, subType.getPrimaryKey().getAlias()));
                    subType.getFields().forEach((fieldName, prop) -> {
                        // The order of checks decides the table type: a multi-language field wins
                        // over a table group, and a multi-basedata field with a table group counts
                        // only as a group table. Example: main table t_x gives t_x_l for languages
                        // and t_x_a for group a.
                        if (prop instanceof MuliLangTextProp) {
                            entityTables.get(entityName).setMultiLangTable(mainTableName + "_l");
                        } else if (!StringUtils.isEmpty(prop.getTableGroup())) {
                            entityTables.get(entityName).addGroupTable(mainTableName + "_" + prop.getTableGroup());
                        } else if (prop instanceof MulBasedataProp) {
                            MulBasedataProp mulBasedataProp = (MulBasedataProp) prop;

                            // 仅取指定了别名的多基础资料表
                            if(StringUtils.isNotBlank(mulBasedataProp.getAlias())) {
                                entityTables.get(entityName).addMultiBDTable(mulBasedataProp.getAlias());
                            }
                        }
                    });
                }
            });

            entityType.getSubEntityType(new ArrayList<>());

            // Loads the exported IDs against a sub-type trimmed to the selected entries, so each
            // returned object carries its entry and sub-entry collections.
            DynamicObject[] loaded = BusinessDataServiceHelper.load(target.castExportIds(), entityType.getSubEntityType(selectedFields));
            for (DynamicObject dynObj : loaded) {
                // The loaded object's pk goes to the table of its own entity type.
                entityTables.get(dynObj.getDataEntityType().getName()).addIds(dynObj.getPkValue());
                // Only two levels are followed: entry rows, then sub-entry rows inside each entry
                // row; each pk is added only when that entry has a table of its own.
                for (IDataEntityProperty entryProp : dynObj.getDataEntityType().getProperties()) {
                    if (entryProp instanceof EntryProp) {
                        String entryName = entryProp.getName();
                        DynamicObjectCollection entryRows = dynObj.getDynamicObjectCollection(entryName);
                        for (DynamicObject entryRow : entryRows) {
                            if (entityTables.containsKey(entryName))
                                entityTables.get(entryName).addIds(entryRow.getPkValue());
                            ((EntryProp) entryProp).getDynamicCollectionItemPropertyType().getProperties().forEach(subEntryProp -> {
                                if (subEntryProp instanceof SubEntryProp) {
                                    DynamicObjectCollection subRows = entryRow.getDynamicObjectCollection(subEntryProp.getName());
                                    for (DynamicObject subRow : subRows) {
                                        if (entityTables.containsKey(subEntryProp.getName()))
                                            entityTables.get(subEntryProp.getName()).addIds(subRow.getPkValue());
                                    }
                                }
                            });
                        }
                    }
                }
            }

            final String routeKey = target.getRouteKey();
            // These null-set column aliases go on the main, group and multi-language targets, but
            // not on the multi-basedata, org-control or picture targets.
            final Collection<String> tableFields = getNullSetTableFields(target); //获取需要置空的字段列表
            List<ExportTarget> tableTargets = new ArrayList<>(entityTables.size());
            for (EntityTable entityTable : entityTables.values()) {
                String mainTable = entityTable.getMainTable();
                String[] ids = entityTable.getStringIds();
                // A table with no loaded IDs is skipped together with its group, multi-language
                // and multi-basedata tables.
                if (ArrayUtils.isEmpty(ids)) continue; //表无ID数据值则不需要处理

                // 生成子表模板
                ExportTarget tableTarget = new ExportTarget(routeKey,target.getGroupId(), target.getGroup(), ExportMode.TABLE, mainTable, ids, replaceFields);
                tableTarget.getSetNullFields().addAll(tableFields);
                tableTarget.setPrefix(entityType.getName());
                tableTargets.add(tableTarget);

                // Group tables share the main table's primary key, so they reuse the same IDs.
                for (String groupTable : entityTable.getGroupTables()) {
                    ExportTarget tableTarget2 = new ExportTarget(routeKey,target.getGroupId(), target.getGroup(),  ExportMode.TABLE, groupTable,
                            ids, replaceFields);
                    tableTarget2.getSetNullFields().addAll(tableFields);
                    tableTarget2.setPrefix(entityType.getName());
                    tableTargets.add(tableTarget2);
                }

                // 多语言表
                if (!StringUtils.isEmpty(entityTable.getMultiLangTable())) {
                    // Language rows have their own keys, found by matching the parent pk field
                    // against ids; the target is added only when such rows exist.
                    String[] fpkids = DBUtils.queryMultiLangTablePKs(routeKey, entityTable.getMultiLangTable(), entityTable.getPkField(), ids);
                    if (ArrayUtils.isNotEmpty(fpkids)) {
                        ExportTarget tableTarget2 = new ExportTarget(routeKey,target.getGroupId(), target.getGroup(), ExportMode.TABLE,
                                entityTable.getMultiLangTable(), fpkids, replaceFields);
                        tableTarget2.setPrefix(entityType.getName());
                        tableTarget2.getSetNullFields().addAll(tableFields);
                        tableTargets.add(tableTarget2);
                    }
                }

                // 多基础资料
                for (String bdTable : entityTable.getMultiBDTables()) {
                    // Multi-basedata rows are found the same way but get a null replace map, so
                    // their values are exported without replacement.
                    String[] fpkids = DBUtils.queryMultiBDTablePKs(routeKey, bdTable, entityTable.getPkField(), ids);
                    if (ArrayUtils.isNotEmpty(fpkids)) {
                        ExportTarget tableTarget2 = new ExportTarget(routeKey, target.getGroupId(),target.getGroup(),ExportMode.TABLE,
                                bdTable, fpkids, null);
                        tableTarget2.setPrefix(entityType.getName());
                        tableTargets.add(tableTarget2);
                    }
                }
            }

            //如果是基础资料，导入到u表
            if ((entityType instanceof BasedataEntityType)) {
                String mainOrgField = entityType.getMainOrg();
                if (StringUtils.isNotEmpty(mainOrgField)) {
                    String dbCtrlTable = entityType.getAlias() + "_u";
                    Map<Object, DynamicObject> fieldMap = BusinessDataServiceHelper.loadFromCache("gai_export_fields", "number",
                            new QFilter[]{new QFilter("fieldtype", "=",
                                    SettableFieldType.ORG_FIELD.toString().toLowerCase())});//查询出所有指定为组织的字段number

                    Map<String, Object> replaceFields2 = new HashMap<>();
                    if (fieldMap.size() > 0) {
                        // Only one configured org field is used: the first entry the map's
                        // iterator yields. With no configured field, replaceFields2 stays empty
                        // and the _u rows are exported unchanged.
                        String replaceField = fieldMap.entrySet().iterator().next().getValue().getString("number");
                        // fuseorgid takes the context's replacement value for that field number,
                        // and fcreateorgid is forced to 0.
                        replaceFields2.put("fuseorgid", ctx.getReplaceValue(replaceField));//配置好的组织
                        replaceFields2.put("fcreateorgid", 0);
                    }

                    ExportTarget dbCtrlTarget = new ExportTarget(routeKey, target.getGroupId(), target.getGroup(), ExportMode.TABLE, dbCtrlTable,
                            target.getExportIds(), replaceFields2);
                    dbCtrlTarget.setPrefix(entityType.getName());
                    tableTargets.add(dbCtrlTarget);
                }
            }

            //关联图片库
            String imageEntityName = "gai_picturelib";
            final MainEntityType imageEntityType = EntityMetadataCache.getDataEntityType(imageEntityName);
            String[] imageIds = EntityUtils.queryIds(imageEntityName, "srcid", target.getExportIds());
            if (!ArrayUtils.isEmpty(imageIds)) {
                ExportTarget imageTarget = new ExportTarget(routeKey, target.getGroupId(), target.getGroup(), ExportMode.TABLE, imageEntityType.getAlias(), imageIds, null);
                imageTarget.setPrefix(entityType.getName());
                tableTargets.add(imageTarget);
            }

            return tableTargets;
        }

        //获取需要置空的字段列表
        private Collection<String> getNullSetTableFields(ExportTarget target) {
            if(target.getSetNullFields().size() == 0) return Collections.emptyList();

            if (target.getExportMode() != ExportMode.ENTITY) {
                throw new KDBizException(ResManager.loadKDString("导出对象%1$s必须为%2$s",
                        "TargetBuilder_auto_2",
                        "ai-gai-plugin",
                        new Object[] { target.getTargetName(), ExportMode.ENTITY }));
            }

            List<String> tableFields = new ArrayList<>(target.getSetNullFields().size());
            MainEntityType entityType = MetaUtils.getEntityType(target.getTargetName());
            for (String fieldNumber : target.getSetNullFields()) {
                IDataEntityProperty prop = entityType.findProperty(fieldNumber);
                if(StringUtils.isNotEmpty(prop.getAlias())) {
                    tableFields.add(prop.getAlias());
                }
            }
            return tableFields;
        }

        /**
         * Turns property-keyed replacement values into column-keyed ones and keeps each value.
         * Example: {"org": 100}, where org's alias is forgid, becomes {"forgid": 100}; a key
         * without an alias is dropped.
         */
        private Map<String, Object> buildReplaceFields(MainEntityType entityType, ExportTarget target) {
            Map<String, Object> replaceFields = new HashMap<>();
            for(Map.Entry<String, Object> entry : target.getReplaceFields().entrySet()) {
                String propName = entry.getKey();
                //查找替换项名称有属性转换为表字段属性
                IDataEntityProperty prop = entityType.findProperty(propName);
                if(!StringUtils.isEmpty(prop.getAlias())) {
                    replaceFields.put(prop.getAlias(), entry.getValue());
                }
            }
            return replaceFields;
        }

        /**
         * Synchronized with the built flag, so repeated or concurrent getters run the database
         * work once. Without the flag, each getter call would append the same streams again.
         */
        private synchronized void build() {
            if (built) return;

            // 子表
            List<ExportTarget> exportTables = buildExportTables(target);
            if (exportTables.size() > 0) {
                for (ExportTarget table : exportTables) {
                    // getExportKSqlFileStream must run before getKsqlFiles, because the table
                    // builder records a file name only while producing its streams.
                    TableBuilder tableBuilder = new TableBuilder(ctx, table);
                    exportPreInsertStream.addAll(tableBuilder.getExportKSqlFileStream());
                    files.addAll(tableBuilder.getKsqlFiles());
                }
            }

            // Set only after the loop finishes, so an exception leaves it false and the next
            // getter runs build again.
            built = true;
        }

        @Override
        public List<String> getKsqlFiles() {
            build();
            return files;
        }

        @Override
        public List<ExportFileStream> getExportKSqlFileStream() {
            build();
            return exportPreInsertStream;
        }

        @Override
        public List<ExportFileStream> getExportDymFileStream() {
            build();
            return exportDymFileStream;
        }
        @Override
        public List<ExportFileStream> getExportSchemaFileStream() {
            build();
            return exportSchemaFileStream;
        }
    }

    /**
     * Handles a single TABLE-mode target. It produces only insert-script and XML streams; the dym
     * and schema lists are always new and empty.
     */
    public static class TableBuilder extends TargetBuilder
    {
        private final ExportTarget target;
        private final ExportContext ctx;
        private final List<String> files;

        public TableBuilder(ExportContext ctx, ExportTarget target) {
            if(target.getExportMode() != ExportMode.TABLE) {
                throw new KDBizException(ResManager.loadKDString("导出模式为表时，导出目标必须为表",
                        "TargetBuilder_auto_4",
                        "ai-gai-plugin",
                        new Object[0]));
            }
            this.ctx = ctx;
            this.target = target;
            this.files = new ArrayList<>();
        }

        @Override
        public List<ExportFileStream> getExportDymFileStream() {
            return new ArrayList<>(0);
        }
        @Override
        public List<ExportFileStream> getExportSchemaFileStream() {
            return new ArrayList<>(0);
        }

        /**
         * Holds only the names recorded by earlier getExportKSqlFileStream calls: empty before the
         * first call, and each further call appends the name again.
         */
        @Override
        public List<String> getKsqlFiles() {
            return files;
        }

        // 生成insert脚本，并存储到文件 sqlStream
        @Override
        public List<ExportFileStream> getExportKSqlFileStream() {
            String tableName = target.getTargetName();
            String routeKey = target.getRouteKey();
            List<ExportFileStream> fileStreams = new ArrayList<>();
            DataScriptBuilder builder = new DataScriptBuilder();
            // The result map holds the script under "sql" and, optionally, a name-to-StringWriter
            // map under "xml".
            Map<String, Object> map = builder.genInsertSQLScript(ctx, target);
            assert map != null;
            String sql = (String)map.get("sql");
            // An empty script gives no SQL stream and no recorded file name, but the XML entries
            // are still turned into streams.
            if(StringUtils.isNotEmpty(sql)) {
                // The name is built from the prefix, which is the entity name when the target came
                // from EntityBuilder, and the table name.
                String sqlFileName = ctx.getKSqlFileName(target.getPrefix(), tableName);
                files.add(sqlFileName);
                TextFileSteam kSqlFileSteam = new SQLFileSteam(sqlFileName, sql, routeKey);
                fileStreams.add(kSqlFileSteam);
            }

            if(map.containsKey("xml")){
                @SuppressWarnings("unchecked")
                Map<String, StringWriter> xmls = (Map<String, StringWriter>)map.get("xml");
                for(Map.Entry<String, StringWriter> entry : xmls.entrySet()){
                    String xmlFile = ctx.getXmlFileName(entry.getKey());
                    StringWriter writer = entry.getValue();
                    fileStreams.add(new StringWriterSteam(xmlFile, writer));
                }
            }
            return fileStreams;
        }
    }
}
