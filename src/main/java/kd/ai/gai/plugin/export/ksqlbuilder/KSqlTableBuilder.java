/*
 * Builds KSQL DDL for the tables behind entity metadata, and through an instance path checks live
 * schemas and runs create or alter statements. The public genCreateTable(EntityMetadata) walks
 * each entity with a table name and joins guarded CREATE statements for its main and split tables,
 * its _L multi-language table and its multi-basedata tables, plus a _u table for base forms with a
 * main org. createTable reads each main and split table's schema, routes missing tables to
 * genCreateTableSql and existing ones to genAlterTableSql, then executes the collected SqlObjects
 * and copies key rows into new split tables. All paths take the key column name and type from the
 * first BillEntity in the metadata. Per-table monitors for createTable are kept in the static
 * lockMap.
 */
package kd.ai.gai.plugin.export.ksqlbuilder;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.database.DbMetadataColumn;
import kd.bos.dataentity.metadata.database.DbMetadataColumnCollection;
import kd.bos.dataentity.metadata.database.DbMetadataTable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ca.CertRule;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.dao.AlterTableUtil;
import kd.bos.metadata.dao.IAlterTableUtilDB;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.ShardingUtil;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.ITreeEntryEntity;
import kd.bos.metadata.entity.LinkEntryEntity;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.QueryEntity;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.IBasedataField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IDBField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.mservice.svc.attach.IAttachmentField;
import kd.bos.session.SystemPropertyUtils;
import kd.bos.threads.ThreadPools;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;

/**
 * Holds only static state shared by every instance: the lock map and the database adapter.
 */
public class KSqlTableBuilder {

    /**
     * Maps a base table name to the monitor that createTable synchronizes on, so concurrent calls
     * for the same table run their schema checks and DDL one after another.
     */
    private static final Map<String, Object> lockMap = new ConcurrentHashMap<>();

    /**
     * createTable and the multi-language, multi-basedata and attachment helpers read schemas
     * through this adapter, and createTable also executes statements, queries and batches through
     * it. The default AlterTableUtilDB forwards to AlterTableUtil and DB.
     */
    private static IAlterTableUtilDB dbImpl = new AlterTableUtilDB();

    /**
     * Returns one string of DDL statements, each ending with the platform line separator, for
     * every entity with a non-blank table name. For each entity the base table comes first, then
     * one table per split suffix, then the _L table and the multi-basedata tables when matching
     * fields exist. Nothing is written to the database, although the per-table builder still reads
     * live schemas while collecting its side statements.
     */
    public static String genCreateTable(EntityMetadata entityMetadata) {
        // With sharding off, the per-table builder guards each CREATE with an IF NOT EXISTS check
        // on KSQL_USERTABLES instead of registering sharding config. The empty parent-table name
        // only matters on the sharding path.
        boolean useSharding = false;
        String track = "";
        List<Entity<?,?>> entities = entityMetadata.getEntitys();
        StringBuilder sb = new StringBuilder();
        for (Entity<?,?> entity : entities) {
            if (StringUtils.isNotBlank(entity.getTableName())) {
                sb.append(genCreateTable(entityMetadata, entity, entity.getTableName(), useSharding, track));
                // Split tables reuse the entity's columns and are named base_suffix, so table T_A
                // with suffix X yields T_A_X. Because that name no longer equals the entity's
                // table name, the seq and entity-type columns are left out of it.
                for (SplitTable splitTable : entity.getSplitTables()) {
                    sb.append(genCreateTable(entityMetadata, entity, entity.getTableName() + "_" + splitTable.getSuffix(), useSharding, track));
                }
                List<MuliLangTextField> multiLangTextFields = new ArrayList<>();
                List<MulBasedataField> multiBDFields = new ArrayList<>();
                // Sorts the items into multi-language text fields and multi-basedata fields.
                // Because of the continue, an item that matches the first type is never also
                // collected as the second.
                for (EntityItem<?> item : entity.getItems()) {
                    if (item instanceof MuliLangTextField) {
                        multiLangTextFields.add((MuliLangTextField) item);
                        continue;
                    }
                    if (item instanceof MulBasedataField) {
                        multiBDFields.add((MulBasedataField) item);
                    }
                }
                if (multiLangTextFields.size() > 0) {
                    sb.append(genCreateMultiLangTable(entityMetadata, entity, multiLangTextFields));
                }
                if (multiBDFields.size() > 0) {
                    sb.append(genCreateMultiBDTable(entityMetadata, entity, multiBDFields));
                }
            }
        }

        // Base forms whose root entity has a main org also get a <root table>_u table. Its
        // composite primary key (FDATAID, FUSEORGID) makes each data id and use-org pair unique.
        if (entityMetadata.getModelType().equals("BaseFormModel") && StringUtils.isNotEmpty(entityMetadata.getRootEntity().getMainOrg())) {
            String tableName = entityMetadata.getRootEntity().getTableName();
            if (StringUtils.isNotEmpty(tableName)) {
                // The suffix is added to the name as it stands, so t_bd gives t_bd_u. This name is
                // not upper-cased like the other generated table names.
                tableName += "_u";
                sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ", tableName))
                        .append(String.format("CREATE TABLE %s (FDATAID BIGINT DEFAULT 0 NOT NULL,FCREATEORGID BIGINT DEFAULT 0 NOT NULL,FUSEORGID BIGINT DEFAULT 0 NOT NULL,", tableName))
                        .append(String.format("CONSTRAINT PK_%s PRIMARY KEY(FDATAID,FUSEORGID));", tableName))
                        .append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * 生成多基础资料表SQL语句
     */
    private static String genCreateMultiBDTable(EntityMetadata entityMetadata, Entity<?, ?> entity, List<MulBasedataField> multiBDFields) {
        // Returns an empty string when the entity has no table name, the root entity is not a
        // BillEntity, or the foreign-key column name is blank. Otherwise each multi-basedata field
        // with a table name gets a guarded CREATE TABLE with FPKID BIGINT as primary key, the
        // owner's key column and FBasedataId, followed by a guarded index on the owner's key
        // column.
        StringBuilder sb = new StringBuilder();
        String mulBsdTablePKField = "FPKID";
        String bsdFKField = "FBasedataId";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return sb.toString();
        }

        Entity<?, ?> rootEntity = entityMetadata.getRootEntity();
        if (!(rootEntity instanceof BillEntity)) {
            return sb.toString();
        }

        String pkFieldName = ((BillEntity)rootEntity).getPkFieldName();
        // A root pk type of 0 becomes code -9, which getPkFieldType maps to NVARCHAR(36); any
        // other value becomes -5, which maps to BIGINT. The switch below therefore only ever sees
        // these two codes.
        int pkTypeId = ((BillEntity)rootEntity).getPkType() == 0 ? -9 : -5;
        getPkFieldType(pkTypeId);
        // Fields of the main entity point back to the bill's key column, while entry fields use
        // the entry's own key column. For example, an entry keyed FEntryID gets an FEntryID column
        // and index in each of its multi-basedata tables.
        String fkFieldName = pkFieldName;
        if (entity instanceof EntryEntity) {
            fkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
        }
        if (StringUtils.isBlank(fkFieldName)) {
            return sb.toString();
        }

        for (MulBasedataField mulBDField : multiBDFields) {
            // The upper-cased name is used in the existence check, in the CREATE and in the
            // derived constraint and index names.
            String mulBsdTableName = mulBDField.getTableName().toUpperCase();
            if (!StringUtils.isNotEmpty(mulBsdTableName)) {
                continue;
            }
            sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ", mulBsdTableName));

            sb.append("CREATE TABLE ").append(mulBsdTableName).append("(");
            sb.append(mulBsdTablePKField).append(" ").append(getPkFieldType(-5)).append(" DEFAULT 0 ").append(" NOT NULL,");
            // 输出本表外键字段
            switch (pkTypeId) {
                case -9:
                    sb.append(DBFieldAdapter.buildFieldSQL(fkFieldName, pkTypeId, 36, 0, 0, " ")).append(",");
                    break;
                case -5:
                    sb.append(DBFieldAdapter.buildFieldSQL(fkFieldName, pkTypeId, 0, 0, 0, "0")).append(",");
                    break;
                default:
                    throw new IllegalArgumentException(
                            ResManager.loadKDString("不支持的pk类型：%1$s", "KSqlTableBuilder_auto_1",
                                    "ai-gai-plugin", pkTypeId));
            }

            // The FBasedataId column follows the field's DB type. Code -5 gives a column
            // defaulting to 0; any other code gives a type-12 column of length 36 defaulting to a
            // blank.
            int bdFieldTypeId = mulBDField.getFieldDBType();
            if (bdFieldTypeId == -5) {
                sb.append(DBFieldAdapter.buildFieldSQL(bsdFKField, -5, 0, 0, 0, "0")).append(",");
            }else{
                sb.append(DBFieldAdapter.buildFieldSQL(bsdFKField, 12, 36, 0, 0, " ")).append(",");

            }
            sb.append("CONSTRAINT ");
            // Constraint and index names drop the first two characters of tables longer than two
            // characters. For example, T_XX_MUL gives pk_XX_MUL and idx_XX_MUL_fk.
            String pkName = "pk_" + (mulBsdTableName.length() > 2 ? mulBsdTableName.substring(2) : mulBsdTableName);
            sb.append(pkName);
            sb.append(String.format(" PRIMARY KEY(%s));", mulBsdTablePKField));
            sb.append(System.lineSeparator());

            String indexName = String.format("idx_%s_fk", mulBsdTableName.length() > 2 ? mulBsdTableName.substring(2) : mulBsdTableName);
            // The index has its own guard on KSQL_INDEXES, so rerunning the output skips both an
            // existing table and an existing index.
            sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = '%s')", indexName));
            String sqlFKIndex = String.format(" CREATE INDEX %s on %s(%s ASC);", indexName, mulBsdTableName, fkFieldName);
            sb.append(sqlFKIndex).append(System.lineSeparator());
        }

        return sb.toString();
    }

    /**
     * 生成多语言表SQL语句
     */
    private static String genCreateMultiLangTable(EntityMetadata entityMetadata, Entity<?, ?> entity, List<MuliLangTextField> multiLangTextFields) {
        // Builds one guarded CREATE TABLE named <TABLE>_L for all the entity's multi-language
        // fields. Its columns are FPKID as primary key, the owner's key column, FLocaleID and one
        // column per named field. Returns an empty string when the entity has no table name.
        StringBuilder sb = new StringBuilder();
        String mulLangTablePKField = "FPKID";
        //本表外键
        String pkFieldName = null;
        int pkFieldType = -9;
        //多语言表主键类型
        String mulLangPkFieldType = null;
        if (StringUtils.isEmpty(entity.getTableName())) {
            return sb.toString();
        }

        // The first BillEntity found sets the owner key name and its type code. FPKID here always
        // uses getPkFieldType(-9), which is NVARCHAR(36), whatever the bill's own key type.
        for (Entity<?, ?> value : entityMetadata.getEntitys()) {
            if (value instanceof BillEntity) {
                pkFieldName = ((BillEntity)value).getPkFieldName();
                mulLangPkFieldType = getPkFieldType(-9);
                pkFieldType = ((BillEntity)value).getPkType() == 0 ? -9 : -5;
                break;
            }
        }
        // For entries the bill key is replaced by the entry key, so each _L row refers to an entry
        // row rather than to the bill header.
        if (entity instanceof EntryEntity) {
            pkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
        }

        // For example, entity table t_sal_entry gives T_SAL_ENTRY_L.
        String mulLangTableName = entity.getTableName().toUpperCase() + "_L";
        sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ", mulLangTableName));

        sb.append(String.format("CREATE TABLE %s (", mulLangTableName));
        assert mulLangPkFieldType != null;
        // appendPKFieldSQL gives the NVARCHAR(36) FPKID a blank default, because the type text
        // contains VARCHAR.
        appendPKFieldSQL(mulLangTablePKField, mulLangPkFieldType, sb);

        switch (pkFieldType) {
            case -9:
                sb.append(DBFieldAdapter.buildFieldSQL(pkFieldName, pkFieldType, 36, 0, 0, " ")).append(",");
                break;
            case -5:
                sb.append(DBFieldAdapter.buildFieldSQL(pkFieldName, pkFieldType, 0, 0, 0, "0")).append(",");
                break;
            default:
                throw new IllegalArgumentException(
                        ResManager.loadKDString("不支持的pk类型：%1$s", "KSqlTableBuilder_auto_2",
                                "ai-gai-plugin", pkFieldType));
        }

        // FLocaleID is a type-12 column of length 10 defaulting to a blank. It is written before
        // the per-field columns.
        sb.append(DBFieldAdapter.buildFieldSQL("FLocaleID", 12, 10, 0, 0, " ")).append(",");
        for (MuliLangTextField field : multiLangTextFields) {
            if (StringUtils.isNotEmpty(field.getFieldName())) {
                // Each named field is rendered by DBFieldAdapter from the field itself, not from
                // its getDBFields list as the main-table builders do. Fields without a name get no
                // column.
                DBFieldAdapter dbFieldAdapter = new DBFieldAdapter(field);
                String fieldDesc = dbFieldAdapter.buildCreateTableFieldSQL();
                sb.append(fieldDesc);
            }
        }

        sb.append("CONSTRAINT ");
        // For T_SAL_ENTRY_L the constraint is named pk_SAL_ENTRY_L.
        String pkName = "pk_" + (mulLangTableName.length() > 2 ? mulLangTableName.substring(2) : mulLangTableName);
        sb.append(pkName);
        sb.append(String.format(" PRIMARY KEY(%s));", mulLangTablePKField));
        sb.append(System.lineSeparator());

        return sb.toString();
    }


    /**
     * 这里是生成创建表的SQL语句, 下面还对应着生成修改表的SQL语句.
     */
    public static String genCreateTable(EntityMetadata entityMetadata, Entity<?,?> entity, String tableName, boolean useSharding, String trackParentTableName) {
        // Builds the CREATE statement for one physical table of an entity; tableName may be the
        // base table or a split table. Columns are written in this order: the first key or foreign
        // key, the entry key, seq, tree parent, entity type, then the fields that belong to this
        // table, and finally the primary-key constraint.
        List<Entity<?,?>> entityList = entityMetadata.getEntitys();
        // After upper-casing, the later comparisons with entity and field table names use
        // equalsIgnoreCase, so they still match names stored in another case.
        tableName = tableName.toUpperCase();
        String pkFieldName = null;
        String pkFieldType = null;
        List<SqlObject> sqlList = new ArrayList<>();
        // The key name and type come from the first BillEntity in the list. A pk type of 0 yields
        // NVARCHAR(36); any other value yields BIGINT.
        for (Entity<?,?> value : entityList) {
            if (value instanceof BillEntity) {
                pkFieldName = ((BillEntity)value).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity)value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        boolean existsEntryPKFieldName = false;
        StringBuilder sb = new StringBuilder();
        // With sharding, the table is registered in the runtime sharding config and no IF NOT
        // EXISTS guard is written.
        if (useSharding) {
            ShardingUtil.ensureAdd2CurrentRuntimeShardingConfig(entityMetadata, entity, tableName, trackParentTableName);
        }else {
            sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ", tableName));
        }
        sb.append(String.format("CREATE TABLE %s (", tableName));

        // Sub-entries and link entries take their first column from the parent. An EntryEntity
        // parent supplies its entry key name, a BillEntity parent keeps the bill key, and a parent
        // id that resolves to nothing raises IllegalArgumentException.
        if (entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
            EntityItem<?> parentItem = entityMetadata.getItemById(entity.getParentId());
            if (!(parentItem instanceof BillEntity)) {
                if (parentItem instanceof EntryEntity) {
                    pkFieldName = ((EntryEntity)parentItem).getEntryPkFieldName();
                }else if (parentItem == null) {
                    throw new IllegalArgumentException("EntryEntity's parent is null");
                }
            }
            assert pkFieldType != null;
            appendPKFieldSQL(pkFieldName, pkFieldType, sb);
        }else {
            // Other entries may replace the first column with an explicit foreign-key field name;
            // main entities keep the bill key.
            if (entity instanceof EntryEntity && ((EntryEntity)entity).getFkFieldName() != null) {
                pkFieldName = ((EntryEntity)entity).getFkFieldName();
            }
            assert pkFieldType != null;
            appendPKFieldSQL(pkFieldName, pkFieldType, sb);
        }
        // Every non-main entity is cast to EntryEntity here. When it has an entry key, that column
        // is added and becomes the primary key in place of the first column, and the first column
        // then gets a separate index.
        if (!(entity instanceof MainEntity)) {
            assert entity instanceof EntryEntity;
            if (!StringUtils.isEmpty(((EntryEntity)entity).getEntryPkFieldName())) {
                pkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
                appendPKFieldSQL(pkFieldName, pkFieldType, sb);
                existsEntryPKFieldName = true;
            }
        }

        // The seq column is added only on the entity's own table, never on its split tables, and
        // only when the entity has a key.
        if (!(entity instanceof MainEntity) && !StringUtils.isEmpty(entity.getKey()) && tableName.equalsIgnoreCase(entity.getTableName())) {
            sb.append(((EntryEntity)entity).getSeqFieldName()).append(" int DEFAULT(0) NOT NULL,");
        }

        // Tree entries get a parent-row column of the same type as the key column.
        if (entity instanceof ITreeEntryEntity) {
            String entryParentPkField = ((ITreeEntryEntity)entity).getEntryParentPkFieldName();
            if (StringUtils.isNotBlank(entryParentPkField)) {
                sb.append(entryParentPkField).append(" ").append(pkFieldType).append(" DEFAULT(0) NOT NULL,");
            }
        }

        // The entity-type column follows the same rule: base table only, varchar(36) defaulting to
        // a blank.
        if (entity instanceof BillEntity && StringUtils.isNotBlank(((BillEntity)entity).getEntityTypeId()) && tableName.equalsIgnoreCase(entity.getTableName())) {
            sb.append(((BillEntity)entity).getEntityTypeId()).append(" varchar(36) DEFAULT(' ') NOT NULL , ");
        }

        List<MuliLangTextField> mulLangFields = new ArrayList<>();
        List<MulBasedataField> mulBDFields = new ArrayList<>();
        List<IAttachmentField> attachmentFields = new ArrayList<>();
        List<Field<?>> listFields = new ArrayList<>();
        Field<?> itemField = null;
        List<EntityItem<?>> entityItem = entity.getItems();
        // Only Field items can become columns; other item kinds are ignored here.
        for(EntityItem<?> value : entityItem){
            if(value instanceof Field){
                itemField = (Field<?>)value;
                listFields.add(itemField);
            }
        }
        ArrayList<String> fieldsCommentSql = new ArrayList<>(listFields.size());
        // Attachment and multi-basedata fields only get collected and never add a column to this
        // table. Named multi-language fields add a column only when isGL is true. Any other field
        // adds columns only if its table for this entity equals the table being built, which is
        // how columns are split between the base table and split tables.
        for(Field<?> field:listFields){
            if(field instanceof IAttachmentField){
                attachmentFields.add((IAttachmentField) field);
                continue;
            }
            if(field instanceof MulBasedataField){
                mulBDFields.add((MulBasedataField) field);
                continue;
            }
            if(field instanceof MuliLangTextField && !StringUtils.isEmpty(field.getFieldName())){
                mulLangFields.add((MuliLangTextField) field);
                if (!((MuliLangTextField)field).isGL()) {
                    continue;
                }
            }
            if(tableName.equalsIgnoreCase(field.getTableName(entity))){
                List<IDBField> fields = field.getDBFields();
                for (IDBField idbField : fields) {
                    DBFieldAdapter dbFieldAdapter = new DBFieldAdapter(idbField);
                    String fieldDesc = dbFieldAdapter.buildCreateTableFieldSQL();
                    // Comment statements are gathered only when the tenant property
                    // add.fieldcomment is on, read through getBooleanExt. They are moved into
                    // sqlList further down after a separate getBoolean lookup.
                    if (SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "add.fieldcomment")) {
                        idbField.generateFieldsComment(tableName, fieldsCommentSql);
                    }
                    // An empty description is skipped so that a field with no renderable column
                    // leaves no stray text.
                    if(fieldDesc.length() > 0){
                        sb.append(fieldDesc);
                    }
                }

            }
        }
        sb.append("CONSTRAINT ");
        // The constraint name drops the first two characters; for example, T_SAL_ORDER gives
        // pk_SAL_ORDER.
        String pkName = "pk_" + (tableName.length() > 2?tableName.substring(2):tableName);
        sb.append(pkName);
        sb.append(" PRIMARY KEY(");
        // Entries with an entry key use it as the primary key. Otherwise the first key column is
        // used, such as FID for a bill table or the foreign key of an entry that has no key of its
        // own.
        String colName = existsEntryPKFieldName?((EntryEntity)entity).getEntryPkFieldName():pkFieldName;
        sb.append(colName).append("));");
        sqlList.add(new SqlObject(sb.toString(),new SqlParameter[0]));
        if (existsEntryPKFieldName) {
            // Indexes the owner key column. For table T_SAL_ENTRY with owner key FID this gives:
            // create index idx_SAL_ENTRY_fk on T_SAL_ENTRY(FID ASC).
            String sqlFKIndex = String.format("create index idx_%s_fk on %s(%s ASC)", tableName.length() > 2? tableName.substring(2): tableName, tableName, pkFieldName);
            sqlList.add(new SqlObject(sqlFKIndex, new SqlParameter[0]));
        }
        // The side-table helpers run only for the entity's own table, so split tables do not
        // repeat them. Each helper reads the live schema and appends CREATE or ALTER statements to
        // sqlList.
        if(mulLangFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulLangTableSQL(entityMetadata, entity, mulLangFields, sqlList, useSharding);
        }
        // The sign table is handled only when the bill has sign fields and the first of them, cast
        // to CertRule, has at least one sign operation.
        if(entity instanceof BillEntity && (((BillEntity)entity).getSignField().size() > 0) && (((CertRule)((BillEntity)entity).getSignField().get(0)).getSignoperate().size() > 0)){
            genAlertSignTableSQL(entityMetadata, entity, sqlList);
        }
        if(mulBDFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulBsdTableSQL(entityMetadata, entity, mulBDFields, sqlList);
        }
        if (attachmentFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())) {
            genAlertAttachmentTableSQL(entityMetadata, entity, attachmentFields, sqlList);
        }

        if (SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "add.fieldcomment")) {
            for (String fieldComment : fieldsCommentSql) {
                sqlList.add(new SqlObject(fieldComment, new SqlParameter[0]));
            }
        }
        // Only the first statement, the CREATE TABLE, is returned. The index, _L table, sign,
        // attachment and comment statements collected in sqlList are not part of the result. The
        // helpers called above still read the database, and the static getTableSchema that the
        // sign-table helper reaches throws KDBizException for a missing table.
        return sqlList.get(0).getSql() + System.lineSeparator();
    }


    /**
     * Appends "name type DEFAULT ... NOT NULL,". Any type whose text contains VARCHAR,
     * NVARCHAR(36) included, gets a blank default; every other type gets 0. For example, FID with
     * BIGINT gives "FID BIGINT DEFAULT 0  NOT NULL,".
     */
    private static void appendPKFieldSQL(String pkFieldName, String pkFieldType, StringBuilder sb) {
        if (pkFieldType.contains("VARCHAR")) {
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(" DEFAULT (' ')  NOT NULL,");
        }else {
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(" DEFAULT 0 ").append(" NOT NULL,");
        }
    }

    /**
     * Brings one entity's live tables in line with its metadata and returns true only when at
     * least one statement from sqlList was executed. It returns false for a blank table name, for
     * the t_isv_xxx name, when the split-table list is null, or when no schema change was needed.
     */
    private boolean createTable(EntityMetadata entityMetadata, Entity<?,?> entity, boolean useSharding, String trackParentTableName, boolean extSchema) {
        boolean result = false;
        // notSupported runs the DDL outside any transaction the caller holds; the handle is closed
        // when the try block exits.
        try (TXHandle h = TX.notSupported()) {
            List<SplitTable> splitTables = entity.getSplitTables();

            if(StringUtils.isBlank(entity.getTableName())){
                return false;
            }
            // A table named t_isv_xxx is never created or altered; the name is compared ignoring
            // case and surrounding spaces.
            if (StringUtils.equalsIgnoreCase("t_isv_xxx", entity.getTableName().trim())) {
                return false;
            }

            List<String> suffixList = new ArrayList<>();
            // All checking happens inside this null check, so an entity whose split-table list is
            // null falls through with result false.
            if (splitTables != null) {
                String suffix = null;
                for (SplitTable s : splitTables) {
                    suffix = s.getSuffix();
                    if (StringUtils.isNotEmpty(suffix)) {
                        suffixList.add(suffix);
                    }
                }

                // queryFields lists the key columns copied from the base table into each new split
                // table. hintFkField names the sharding column that routes those inserts. Both
                // start as fid.
                String queryFields = "fid";
                String hintFkField = "fid";
                AtomicBoolean isSingleField = new AtomicBoolean(true);
                Entity<?, ?> parentEntity = findParentEntity(entityMetadata, entity);
                // isAssignableFrom matches when the entity's runtime class is BillEntity or one of
                // its superclasses, so subclasses of BillEntity skip this branch and keep fid.
                if (entity.getClass().isAssignableFrom(BillEntity.class)) {
                    hintFkField = queryFields = ((BillEntity) entity).getPkFieldName();
                } else if (entity.getClass().isAssignableFrom(EntryEntity.class)) {
                    // For entries, the hint column is the key of the parent found by
                    // findParentEntity, cast to BillEntity, and two values are copied per row, for
                    // example FID,FENTRYID.
                    hintFkField = parentEntity != null ? ((BillEntity) parentEntity).getPkFieldName() : "fid";
                    queryFields = hintFkField + ',' + ((EntryEntity) entity).getEntryPkFieldName();
                    isSingleField.set(false);
                } else if (entity.getClass().isAssignableFrom(SubEntryEntity.class)) {
                    // Sub-entries route by the parent entry's key and copy that key plus their
                    // own, for example FENTRYID,FDETAILID.
                    hintFkField = parentEntity != null ? ((EntryEntity) parentEntity).getEntryPkFieldName() : "fentryid";
                    queryFields = hintFkField + ',' + ((SubEntryEntity) entity).getEntryPkFieldName();
                    isSingleField.set(false);
                }

                List<SqlObject> sqlList = new ArrayList<>();

                ArrayList<String> fieldsCommentSql = new ArrayList<>(10);

                //主表
                List<String> tableNameSuffix = new ArrayList<>();
                // Index 0 is the base table, whose suffix is empty; later indexes are split
                // tables, which is why only i > 0 queues copy statements.
                tableNameSuffix.add("");
                tableNameSuffix.addAll(suffixList);
                DbMetadataTable entityMainTableSchema = null;
                String dbRoueKey = entityMetadata.getDBRouteKey();

                List<SqlObject> splitTableSqlList = new ArrayList<>();
                String tableName = entity.getTableName();
                // putIfAbsent returns the monitor another thread already registered, or null; on
                // null, this thread's new object becomes the monitor. Threads working on the same
                // table name therefore serialize on one object.
                Object lo = new Object();
                Object lockObj = lockMap.putIfAbsent(tableName, lo);
                if (null == lockObj) {
                    lockObj = lo;
                }

                synchronized (lockObj) {
                    for (int i = 0; i < tableNameSuffix.size(); i++) {
                        String t_suffix = tableNameSuffix.get(i);
                        StringBuilder sb = new StringBuilder();
                        String newTableName = tableName;
                        if (StringUtils.isNotBlank(t_suffix)) {
                            newTableName = String.format("%s_%s", tableName, t_suffix);
                        }
                        // A null schema means the table is missing and gets a full CREATE;
                        // otherwise only missing columns and side tables are added.
                        DbMetadataTable tableSchema = dbImpl.getTableSchema(dbRoueKey, newTableName, false);
                        if (tableSchema == null) {
                            //如果表结构不存在，则创建表
                            genCreateTableSql(entityMetadata, entity, newTableName, sqlList, useSharding, trackParentTableName);
                            // Each new split table is seeded with key rows, one placeholder per
                            // query field, for example: insert into T_A_X(FID,FENTRYID)
                            // values(?,?).
                            if (i > 0) {
                                sb = new StringBuilder();
                                if (isSingleField.get()) {
                                    sb.append("insert into ").append(newTableName).append("(").append(queryFields).append(") values(?)");
                                } else {
                                    sb.append("insert into ").append(newTableName).append("(").append(queryFields).append(") values(?,?)");
                                }
                                splitTableSqlList.add(new SqlObject(sb.toString(), (SqlParameter[]) null));
                            }
                        } else {
                            //如果表结构存在，则修改表
                            genAlterTableSql(entityMetadata, entity, tableSchema, newTableName, sqlList, useSharding, extSchema, fieldsCommentSql);
                        }

                    }

                    // Statements run one at a time in the order they were collected, and all
                    // before the split-table inserts that follow.
                    if (sqlList.size() > 0) {
                        //执行SQL
                        for(SqlObject list:sqlList){
                            DBRoute dbRoute = new DBRoute(dbRoueKey);
                            dbImpl.execute(dbRoute, list.getSql(), list.getParams());
                        }
                        result = true;
                    }

                    // The comment statements run once on a pool thread, so the caller does not
                    // wait for them. This list is filled only by genAlterTableSql, because
                    // genCreateTableSql keeps its own list and puts its comments into sqlList.
                    if(SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "add.fieldcomment") && !fieldsCommentSql.isEmpty()) {
                        ThreadPools.executeOnce("Metadata-FieldsCommentSql", () -> {
                            for (String fieldComment : fieldsCommentSql) {
                                DBRoute dbRoute = new DBRoute(dbRoueKey);
                                dbImpl.execute(dbRoute, fieldComment, new SqlParameter[0]);
                            }
                        });
                    }
                    // Copies key rows from the base table into every split table created in this
                    // call, using the same dataSet for each insert batch.
                    if (!splitTableSqlList.isEmpty()) {
                        String sql = "select " + queryFields + " from " + entity.getTableName();
                        List<Object> inRange = new ArrayList<>();
                        // Each row yields one or two values that match the insert's placeholders.
                        // The first column is also collected into inRange for the sharding hint.
                        List<Object[]> dataSet = dbImpl.query(new DBRoute(dbRoueKey), sql, new ResultSetHandler<List<Object[]>>() {
                            @Override
                            public List<Object[]> handle(ResultSet rs) throws Exception {
                                List<Object[]> list = new ArrayList<>();
                                while (rs.next()) {
                                    if (isSingleField.get()) {
                                        list.add(new Object[]{rs.getObject(1)});
                                    } else {
                                        list.add(new Object[]{rs.getObject(1), rs.getObject(2)});
                                    }
                                    inRange.add(rs.getObject(1));
                                }
                                return list;
                            }
                        });
                        // If the base table has no rows, the new split tables stay empty.
                        if (!dataSet.isEmpty()) {
                            for (SqlObject sqlObject : splitTableSqlList) {
                                // With sharding, each batch runs under a hint on the parent's
                                // table (or the entity's own table when there is no parent) that
                                // limits hintFkField to the copied values. The hint context closes
                                // after each batch.
                                if (useSharding) {
                                    String parentTableName;
                                    if (null == parentEntity) {
                                        parentTableName = entity.getTableName();
                                    } else {
                                        parentTableName = parentEntity.getTableName();
                                    }
                                    try (ShardingHintContext shc = ShardingHintContext.createAndSet(parentTableName, new HintCondition[]{new HintCondition(hintFkField, FilterType.in_range, inRange)});) {
                                        dbImpl.executeBatch(new DBRoute(dbRoueKey), sqlObject.getSql(), dataSet);
                                    }
                                } else {
                                    dbImpl.executeBatch(new DBRoute(dbRoueKey), sqlObject.getSql(), dataSet);
                                }
                            }
                        }
                    }
                    // Removing the entry lets the next caller for this table register a fresh
                    // monitor.
                    lockMap.remove(tableName);

                }
            }
            return result;
        }
    }

    /**
     * Searches the root entity's item tree for the entry whose key equals the given entity's key
     * and returns its container. That is the root for a top-level entry, the enclosing entry for a
     * nested one, or null when nothing matches.
     */
    private Entity<?,?> findParentEntity(EntityMetadata entityMetadata, Entity<?,?> entity) {
        MainEntity rootEntity = entityMetadata.getRootEntity();
        List<EntityItem<?>> items = rootEntity.getItems();
        return collectExplicitlyParentEntity(items, entity, rootEntity);
    }

    /**
     * Walks EntryEntity items depth-first, checking each item before its children, and returns the
     * first match found in that order.
     */
    private Entity<?,?> collectExplicitlyParentEntity(List<EntityItem<?>> items, Entity<?,?> entity, Entity<?,?> parentEntity) {
        for (EntityItem<?> entityItem : items) {
            if (entityItem instanceof EntryEntity) {
                if (StringUtils.equals(entity.getKey(), entityItem.getKey())) {
                    return parentEntity;
                } else {
                    Entity<?, ?> explicitlyParentEntity = collectExplicitlyParentEntity(((EntryEntity) entityItem).getItems(), entity, ((EntryEntity) entityItem));
                    if (explicitlyParentEntity != null) {
                        return explicitlyParentEntity;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Appends ALTER TABLE ADD statements to sqlList for each key, seq, tree-parent or entity-type
     * column missing from tableSchema, then lets each field's DB fields add their own changes.
     * Multi-language, sign, multi-basedata and attachment fields are then passed to the side-table
     * helpers. Each added column also queues a COMMENT ON COLUMN statement whose text is the
     * column name.
     */
    private void genAlterTableSql(EntityMetadata entityMetadata,
                                  Entity<?,?> entity,DbMetadataTable tableSchema,
                                  String tableName, List<SqlObject> sqlList, boolean useSharding,
                                  boolean isExtMeta, ArrayList<String> fieldsCommentSql) {
        //执行修改表操作----------------START
        //非空校验
        if(StringUtils.isEmpty(entity.getTableName()) || StringUtils.isEmpty(tableName)){
            return;
        }
        String sql = "";
        List<Entity<?,?>> entityList = entityMetadata.getEntitys();
        //主表外键
        String pkFieldName = null;
        String pkFieldType = null;
        for (Entity<?,?> value : entityList) {
            if (value instanceof BillEntity) {
                pkFieldName = ((BillEntity)value).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity)value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        // Unlike the create path, a sub-entry or link entry whose parent id resolves to nothing
        // ends the method without altering anything.
        if (entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
            EntityItem<?> parentItem = entityMetadata.getItemById(entity.getParentId());
            if (!(parentItem instanceof BillEntity)) {
                if (parentItem instanceof EntryEntity) {
                    pkFieldName = ((EntryEntity)parentItem).getEntryPkFieldName();
                }
                if (parentItem == null) {
                    return;
                }
            }
        }

        // existsFieldInTableSchema returns false for an empty name, so only the isEmpty check
        // stops an absent key name from producing a statement.
        if(!existsFieldInTableSchema(tableSchema, pkFieldName) && !StringUtils.isEmpty(pkFieldName)){
            sql = String.format("ALTER TABLE %s ADD %s %s DEFAULT(0) NOT NULL;",
                    tableName, pkFieldName, pkFieldType);
            fieldsCommentSql.add(String.format("COMMENT ON COLUMN %1$s.%2$s IS '%3$s';", tableName, pkFieldName, pkFieldName));
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
        // Every entity other than a MainEntity is cast to EntryEntity here.
        if(!(entity instanceof MainEntity)){
            String entryPkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
            String entrySeqField = ((EntryEntity)entity).getSeqFieldName();
            if(!existsFieldInTableSchema(tableSchema, entryPkFieldName) && !StringUtils.isEmpty(entryPkFieldName)){
                // The entry key takes the bill's key type, for example: ALTER TABLE T_SAL_ENTRY
                // ADD FENTRYID BIGINT DEFAULT(0) NOT NULL;
                sql = String.format("ALTER TABLE %s ADD %s %s DEFAULT(0) NOT NULL;", tableName, entryPkFieldName, pkFieldType);

                fieldsCommentSql.add(String.format("COMMENT ON COLUMN %1$s.%2$s IS '%3$s';", tableName, entryPkFieldName, entryPkFieldName));
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

            if (entity instanceof ITreeEntryEntity) {
                String entryParentPkField = ((ITreeEntryEntity)entity).getEntryParentPkFieldName();
                if (!existsFieldInTableSchema(tableSchema, entryParentPkField) && !StringUtils.isEmpty(entryParentPkField)) {
                    sql = String.format("ALTER TABLE %s ADD %s %s DEFAULT(0) NOT NULL;", tableName, entryParentPkField, pkFieldType);
                    fieldsCommentSql.add(String.format("COMMENT ON COLUMN %1$s.%2$s IS '%3$s';",
                            tableName, entryParentPkField, entryParentPkField));
                    sqlList.add(new SqlObject(sql, new SqlParameter[0]));
                }
            }
            // The seq column is checked only on the base table and skipped on split tables, as in
            // the create path.
            if(!StringUtils.isEmpty(entrySeqField) && !existsFieldInTableSchema(tableSchema, entrySeqField) && tableName.equalsIgnoreCase(entity.getTableName()))
            {
                sql = String.format("ALTER TABLE %s ADD %s int DEFAULT(0) NOT NULL;", tableName, entrySeqField);
                fieldsCommentSql.add(String.format("COMMENT ON COLUMN %1$s.%2$s IS '%3$s';", tableName, entrySeqField, entrySeqField));
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

        }else{
            // For main entities only the entity-type column is checked, and only on the base
            // table.
            if (entity instanceof BillEntity && !existsFieldInTableSchema(tableSchema, ((BillEntity)entity).getEntityTypeId()) && StringUtils.isNotBlank(((BillEntity)entity).getEntityTypeId()) && tableName.equalsIgnoreCase(entity.getTableName())) {
                String entityTypeId = ((BillEntity)entity).getEntityTypeId();
                sql = String.format("ALTER TABLE  %s ADD  %s varchar(36) DEFAULT(' ') NOT NULL;", tableName, entityTypeId);
                fieldsCommentSql.add(String.format("COMMENT ON COLUMN %1$s.%2$s IS '%3$s';", tableName, entityTypeId, entityTypeId));
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }

        List<MuliLangTextField> mulLangFields = new ArrayList<>();
        List<MulBasedataField> mulBDFields = new ArrayList<>();
        List<IAttachmentField> attachmentFields = new ArrayList<>();
        List<Field<?>> listFields = new ArrayList<>();
        Field<?> itemField = null;
        List<EntityItem<?>> entityItem = entity.getItems();
        for(EntityItem<?> item : entityItem){
            if(item instanceof Field){
                itemField = (Field<?>)item;
                // For extension metadata only fields marked isExt are considered, so base fields
                // are not re-examined.
                if (!isExtMeta) {
                    listFields.add(itemField);
                }else {
                    if (itemField.isExt()) {
                        listFields.add(itemField);
                    }
                }

            }
        }
        for(Field<?> field:listFields){

            // Unlike the create path, multi-language fields are collected even when their field
            // name is empty; genAlertMulLangTableSQL adds a value column only for named fields.
            if(field instanceof MuliLangTextField){
                mulLangFields.add((MuliLangTextField) field);
                if (!((MuliLangTextField)field).isGL()) {
                    continue;
                }
            }
            if(field instanceof IAttachmentField){
                attachmentFields.add((IAttachmentField) field);
                continue;
            }
            if(field instanceof MulBasedataField){
                mulBDFields.add((MulBasedataField) field);
                continue;
            }
            if(tableName.equalsIgnoreCase(field.getTableName(entity))){
                List<IDBField> dbFields = field.getDBFields();
                for (IDBField dbField : dbFields) {
                    // Each DB field receives sqlList, the table name and the live schema, and
                    // appends its own alteration statements.
                    dbField.addAlterTableField(sqlList, tableName, tableSchema);
                    if (SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "add.fieldcomment")) {
                        dbField.generateFieldsComment(tableName, fieldsCommentSql);
                    }
                }
            }

        }
        // The side-table helpers run only for the entity's own table, as in the create path.
        if(mulLangFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulLangTableSQL(entityMetadata, entity, mulLangFields, sqlList, useSharding);
        }
        if(entity instanceof BillEntity && (((BillEntity)entity).getSignField().size() > 0) && (((CertRule)((BillEntity)entity).getSignField().get(0)).getSignoperate().size() > 0)){
            genAlertSignTableSQL(entityMetadata, entity, sqlList);
        }
        if(mulBDFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulBsdTableSQL(entityMetadata, entity, mulBDFields, sqlList);
        }
        if(attachmentFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertAttachmentTableSQL(entityMetadata, entity, attachmentFields, sqlList);
        }
        //执行修改表操作----------------END
    }

    /**
     * Builds a DbMetadataTable holding only the column names of an existing table, plus the
     * primary-key columns when withPkInfo is set. A table missing from the route raises
     * KDBizException rather than returning null.
     */
    public static DbMetadataTable getTableSchema(String dbKey, String tableName, boolean withPkInfo){
        if (!DB.exitsTable(DBRoute.of(dbKey), tableName)) {
            throw new KDBizException(tableName + "not exsits in db "+ dbKey);
        }
        List<String> columnNames = DB.getColumnNames(DBRoute.of(dbKey), tableName);
        DbMetadataTable metadataTable = new DbMetadataTable();
        DbMetadataColumnCollection col = new DbMetadataColumnCollection(metadataTable);
        for (String name : columnNames) {
            col.add(new DbMetadataColumn(name));
        }
        if (withPkInfo) {
            List<String> pks = DB.getPrimaryKeys(DBRoute.of(dbKey), tableName);
            for(String pk : pks){
                // Each primary-key name is passed to setPrimaryKey in the order DB.getPrimaryKeys
                // returns them.
                metadataTable.setPrimaryKey(new DbMetadataColumn(pk));
            }
        }

        metadataTable.setColumns(col);
        return metadataTable;
    }

    /**
     * Appends to sqlList the CREATE statement for one physical table, then the foreign-key index
     * when the entity has its own entry key, the side-table statements, and the field comments
     * when enabled. It follows the public per-table builder, but its key columns carry no DEFAULT
     * clause. A sub-entry whose parent id resolves to nothing returns without adding anything.
     */
    private void genCreateTableSql(EntityMetadata entityMetadata, Entity<?,?> entity,
                                   String tableName, List<SqlObject> sqlList, boolean useSharding, String trackParentTableName) {
        //生成创建表的sql---------START
        List<Entity<?,?>> entityList = entityMetadata.getEntitys();
        String pkFieldName = null;
        String pkFieldType = null;
        for(Entity<?,?>  value : entityList){
            if(value instanceof BillEntity){
                pkFieldName = ((BillEntity)value).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity)value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        boolean existsEntryPKFieldName = false;
        StringBuilder sb = new StringBuilder();
        if (useSharding) {
            ShardingUtil.ensureAdd2CurrentRuntimeShardingConfig(entityMetadata, entity, tableName, trackParentTableName);
        }else {
            sb.append(String.format("IF NOT EXISTS (SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s') ", tableName));
        }

        sb.append(String.format("CREATE TABLE %s (", tableName));

        if(entity instanceof SubEntryEntity || entity instanceof LinkEntryEntity) {
            EntityItem<?> parentItem = entityMetadata.getItemById(entity.getParentId());
            if(!(parentItem instanceof BillEntity)){
                if(parentItem instanceof EntryEntity ){
                    pkFieldName = ((EntryEntity)parentItem).getEntryPkFieldName();
                }
                if(parentItem == null){
                    return;
                }
            }
            // Key columns here are written without a default, for example "FID BIGINT NOT NULL,".
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(" NOT NULL,");
        }else {
            if(entity instanceof EntryEntity && ((EntryEntity)entity).getFkFieldName() != null ){
                pkFieldName = ((EntryEntity)entity).getFkFieldName();
            }
            sb.append(pkFieldName).append(" ").append(pkFieldType).append(" NOT NULL,");
        }

        if(!(entity instanceof MainEntity)){
            assert entity instanceof EntryEntity;
            if (!StringUtils.isEmpty(((EntryEntity) entity).getEntryPkFieldName())) {
                sb.append(((EntryEntity) entity).getEntryPkFieldName()).append(" ").append(pkFieldType).append(" NOT NULL,");
                existsEntryPKFieldName = true;
            }
        }
        if(!(entity instanceof MainEntity) && (!StringUtils.isEmpty(entity.getKey())) && tableName.equalsIgnoreCase(entity.getTableName())){
            sb.append(((EntryEntity) entity).getSeqFieldName()).append(" int DEFAULT(0) NOT NULL,");
        }
        if (entity instanceof ITreeEntryEntity) {
            String entryParentPkField = ((ITreeEntryEntity)entity).getEntryParentPkFieldName();
            if (StringUtils.isNotBlank(entryParentPkField)) {
                sb.append(entryParentPkField).append(" ").append(pkFieldType).append(" DEFAULT(0) NOT NULL,");
            }
        }
        if (entity instanceof BillEntity && StringUtils.isNotBlank(((BillEntity)entity).getEntityTypeId()) && tableName.equalsIgnoreCase(entity.getTableName())) {
            sb.append(((BillEntity)entity).getEntityTypeId()).append(" varchar(36) DEFAULT(' ') NOT NULL , ");
        }

        if(!StringUtils.isEmpty(entity.getSrcEntityDisaKey())){
        }

        List<MuliLangTextField> mulLangFields = new ArrayList<>();
        List<MulBasedataField> mulBDFields = new ArrayList<>();
        List<IAttachmentField> attachmentFields = new ArrayList<>();
        List<Field<?>> listFields = new ArrayList<>();
        Field<?> itemField = null;
        List<EntityItem<?>> entityItem = entity.getItems();
        for(EntityItem<?> value : entityItem){
            if(value instanceof Field){
                itemField = (Field<?>)value;
                listFields.add(itemField);
            }
        }

        ArrayList<String> fieldsCommentSql = new ArrayList<>(listFields.size());

        // Fields are sorted as in the public builder: attachment and multi-basedata fields are
        // only collected, and named multi-language fields add a column only when isGL is true.
        for(Field<?> field:listFields){
            if(field instanceof IAttachmentField){
                attachmentFields.add((IAttachmentField) field);
                continue;
            }
            if(field instanceof MulBasedataField){
                mulBDFields.add((MulBasedataField) field);
                continue;
            }
            if(field instanceof MuliLangTextField && !StringUtils.isEmpty(field.getFieldName())){
                mulLangFields.add((MuliLangTextField) field);
                if (!((MuliLangTextField)field).isGL()) {
                    continue;
                }
            }
            // Only fields whose table for this entity equals the current table add columns, which
            // separates base-table columns from split-table columns.
            if(tableName.equalsIgnoreCase(field.getTableName(entity))){
                List<IDBField> fields = field.getDBFields();
                for (IDBField idbField : fields) {
                    DBFieldAdapter dbFieldAdapter = new DBFieldAdapter(idbField);
                    String fieldDesc = dbFieldAdapter.buildCreateTableFieldSQL();
                    if (SystemPropertyUtils.getBooleanExt(RequestContext.get().getTenantId(), "add.fieldcomment")) {
                        idbField.generateFieldsComment(tableName, fieldsCommentSql);
                    }
                    if(fieldDesc.length() > 0){
                        sb.append(fieldDesc);
                    }
                }
            }
        }
        sb.append("CONSTRAINT ");
        String pkName = "pk_" + (tableName.length() > 2?tableName.substring(2):tableName);
        sb.append(pkName);
        sb.append(" PRIMARY KEY(");
        String colName = existsEntryPKFieldName?((EntryEntity)entity).getEntryPkFieldName():pkFieldName;
        sb.append(colName).append("));");
        sqlList.add(new SqlObject(sb.toString(),new SqlParameter[0]));
        if (existsEntryPKFieldName) {
            // For T_SAL_ENTRY with owner key FID this yields: create index idx_SAL_ENTRY_fk on
            // T_SAL_ENTRY(FID ASC).
            String sqlFKIndex = String.format("create index idx_%s_fk on %s(%s ASC)", tableName.length() > 2? tableName.substring(2): tableName, tableName, pkFieldName);
            sqlList.add(new SqlObject(sqlFKIndex, new SqlParameter[0]));
        }
        if(mulLangFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulLangTableSQL(entityMetadata, entity, mulLangFields, sqlList, useSharding);
        }
        if(entity instanceof BillEntity && (((BillEntity)entity).getSignField().size() > 0) && (((CertRule)((BillEntity)entity).getSignField().get(0)).getSignoperate().size() > 0)){
            genAlertSignTableSQL(entityMetadata, entity, sqlList);
        }
        if(mulBDFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())){
            genAlertMulBsdTableSQL(entityMetadata, entity, mulBDFields, sqlList);
        }
        if (attachmentFields.size() > 0 && tableName.equalsIgnoreCase(entity.getTableName())) {
            genAlertAttachmentTableSQL(entityMetadata, entity, attachmentFields, sqlList);
        }

        if (SystemPropertyUtils.getBoolean(RequestContext.get().getTenantId(), "add.fieldcomment")) {
            for (String fieldComment : fieldsCommentSql) {
                sqlList.add(new SqlObject(fieldComment, new SqlParameter[0]));
            }
        }
        //生成创建表的sql---------END
    }


    /**
     * Adds missing columns to the <table>_SN sign table: the bill key, FClearText as NCLOB,
     * FSignText as varchar(500) and FuserId as varchar(20), all NOT NULL. The schema is read
     * through the static getTableSchema, not dbImpl.
     */
    private static void genAlertSignTableSQL(EntityMetadata entityMetadata,
                                             Entity<?,?> entity, List<SqlObject> sqlList) {
        StringBuilder sb = new StringBuilder();
        String pkFieldName = null;
        String pkFieldType = null;
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }

        for(Entity<?,?>  value : entityMetadata.getEntitys()){
            if(value instanceof BillEntity){
                pkFieldName = ((BillEntity)value).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity)value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }

        // The suffix is added without changing case, so t_sal_order gives t_sal_order_SN.
        String signTableName = entity.getTableName() + "_SN";
        DbMetadataTable tableSchema = getTableSchema(entityMetadata.getDBRouteKey(), signTableName,false);
        if(!existsFieldInTableSchema(tableSchema, pkFieldName)){
            // The key type is pasted into the format string, for example: ALTER TABLE
            // t_sal_order_SN ADD FID BIGINT NOT NULL;
            String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL;", signTableName, pkFieldName);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
        if(!existsFieldInTableSchema(tableSchema, "FClearText")){
            String sql = String.format("ALTER TABLE %s ADD %s NCLOB NOT NULL;", signTableName, "FClearText");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
        if(!existsFieldInTableSchema(tableSchema, "FSignText")){
            String sql = String.format("ALTER TABLE %s ADD %s varchar(500) NOT NULL;", signTableName, "FSignText");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
        if(!existsFieldInTableSchema(tableSchema, "FuserId")){
            String sql = String.format("ALTER TABLE %s ADD %s varchar(20) NOT NULL;", signTableName, "FuserId");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));
        }
    }


    /**
     * Brings the <table>_L table in line with the entity's multi-language fields. If the table is
     * missing, a CREATE with only FPKID and its constraint is queued, followed by ALTERs for the
     * owner key and FLocaleID and an index on owner key plus locale. If it exists, only missing
     * columns are added. Either way each named field gets a value column, and flagged fields get
     * an NCLOB column for their encrypted value or _pr privacy copy.
     */
    private static void genAlertMulLangTableSQL(EntityMetadata entityMetadata, Entity<?,?> entity,
                                                List<MuliLangTextField> multiLangFields, List<SqlObject> sqlList, boolean useSharding) {
        StringBuilder sb = new StringBuilder();
        String mulLangTablePKField = "FPKID";
        String defaultValue = "";
        //本表外键
        String pkFieldName = null;
        String pkFieldType = null;
        String mulLangPkFieldType = null;
        if(StringUtils.isEmpty(entity.getTableName())) {
            return;
        }

        for (Entity<?,?> value : entityMetadata.getEntitys()) {
            if (value instanceof BillEntity) {
                pkFieldName = ((BillEntity)value).getPkFieldName();
                // A new _L table's FPKID is NVARCHAR(36), while the owner key column follows the
                // bill's key type.
                mulLangPkFieldType = getPkFieldType(-9);
                pkFieldType = getPkFieldType(((BillEntity)value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }

        String mulLangTableName = entity.getTableName()+"_L";
        DbMetadataTable tableSchema = dbImpl.getTableSchema(entityMetadata.getDBRouteKey(), mulLangTableName, false);
        // The default clause also ends the statement. NVARCHAR(36) gives " DEFAULT(' ');" and
        // BIGINT gives " DEFAULT(0);", so a BIGINT owner key yields: ALTER TABLE t_x_L ADD FID
        // BIGINT NOT NULL DEFAULT(0);
        if (StringUtils.equals("NVARCHAR(36)", pkFieldType)){
            defaultValue = " DEFAULT(' ');";
        }else if (StringUtils.equals("BIGINT", pkFieldType)) {
            defaultValue = " DEFAULT(0);";
        }
        if (null == tableSchema) {
            // With sharding, the lower-cased _L table name is registered with no parent table
            // name.
            if (useSharding) {
                ShardingUtil.ensureAdd2CurrentRuntimeShardingConfig(entityMetadata, entity, mulLangTableName.toLowerCase(), null);
            }
            sb.append(String.format("CREATE TABLE %s (", mulLangTableName));
            sb.append(mulLangTablePKField).append(" ").append(mulLangPkFieldType).append(" NOT NULL,");

            sb.append("CONSTRAINT ");
            String pkName = "pk_" + (mulLangTableName.length() > 2?mulLangTableName.substring(2):mulLangTableName);
            sb.append(pkName);
            sb.append(String.format(" PRIMARY KEY(%s));", mulLangTablePKField));
            sqlList.add(new SqlObject(sb.toString(),new SqlParameter[0]));

            if(entity instanceof MainEntity){
                String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL"+defaultValue, mulLangTableName, pkFieldName);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if(!(entity instanceof MainEntity) && !StringUtils.isEmpty(((EntryEntity)entity).getEntryPkFieldName())){
                String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL"+defaultValue, mulLangTableName, ((EntryEntity)entity).getEntryPkFieldName());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

            String sql = String.format("ALTER TABLE %s ADD %s varchar(10) NOT NULL DEFAULT(' ');", mulLangTableName, "FLocaleID");
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));

            // The index covers the owner key and the locale. For a bill keyed FID on t_sal_order_L
            // it reads: CREATE INDEX idx_sal_order_L_0 ON t_sal_order_L(FID,FLocaleId);
            String entryPkId = entity instanceof EntryEntity ? ((EntryEntity)entity).getEntryPkFieldName() : ((BillEntity)entity).getPkFieldName();
            sql = String.format("CREATE INDEX %s ON %s(" + entryPkId + ",FLocaleId);","idx_" + mulLangTableName.substring(2)+ "_0",mulLangTableName);
            sqlList.add(new SqlObject(sql, new SqlParameter[0]));


        } else {
            // On an existing table, a missing FPKID is added with the bill's key type and its
            // matching default.
            if(!existsFieldInTableSchema(tableSchema, mulLangTablePKField)){
                String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL"+defaultValue, mulLangTableName, mulLangTablePKField);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

            if(entity instanceof MainEntity && !existsFieldInTableSchema(tableSchema, pkFieldName)){
                String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL" + defaultValue, mulLangTableName, pkFieldName);
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

            if(!(entity instanceof MainEntity) && !existsFieldInTableSchema(tableSchema, ((EntryEntity)entity).getEntryPkFieldName())){
                String sql = String.format("ALTER TABLE %s ADD %s "+pkFieldType+" NOT NULL"+defaultValue, mulLangTableName, ((EntryEntity)entity).getEntryPkFieldName());
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }

            if(!existsFieldInTableSchema(tableSchema, "FLocaleID")){
                String sql = String.format("ALTER TABLE %s ADD %s varchar(10) NOT NULL DEFAULT(' ');", mulLangTableName, "FLocaleID");
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
        }
        // When the schema is null, existsFieldInTableSchema returns false, so a newly created _L
        // table gets every named value column and every flagged encrypted or privacy column.
        for(MuliLangTextField field:multiLangFields){
            if(StringUtils.isNotEmpty(field.getFieldName()) && !existsFieldInTableSchema(tableSchema, field.getFieldName())){
                // The column definition text comes from IDBField.genFieldDesc through
                // GenFieldDesc.
                String sql = String.format("ALTER TABLE %s ADD %s;", mulLangTableName, GenFieldDesc(field));
                sqlList.add(new SqlObject(sql, new SqlParameter[0]));
            }
            if (field.isEncrypt() && StringUtils.isNotEmpty(field.getEncryptFieldName()) &&
                    !existsFieldInTableSchema(tableSchema,  field.getEncryptFieldName())) {
                String sql = String.format("ALTER TABLE %s ADD %s NCLOB NULL;", mulLangTableName, field.getEncryptFieldName());
                sqlList.add(new SqlObject(sql,new SqlParameter[0]));
            }
            if(field.isPrivacyField() && StringUtils.isNotEmpty(field.getFieldName()) &&
                    !existsFieldInTableSchema(tableSchema,  field.getFieldName()+"_pr") ){
                // The privacy copy is the field name plus _pr, for example FNAME_pr, stored as
                // nullable NCLOB.
                String sql = String.format("ALTER TABLE %s ADD %s NCLOB NULL;", mulLangTableName, field.getFieldName()+"_pr");
                sqlList.add(new SqlObject(sql,new SqlParameter[0]));
            }
        }
    }


    /**
     * Returns at once when the entity has no table name, the root is not a BillEntity, or the
     * foreign-key column name is blank. Otherwise it reads through dbImpl the schema of each
     * multi-basedata table that has a name.
     */
    private static void genAlertMulBsdTableSQL(EntityMetadata entityMetadata, Entity<?,?> entity,
                                               List<MulBasedataField> mulBasedataFields, List<SqlObject> sqlList) {
        StringBuilder sb;
        String mulBsdTablePKField = "FPKID";
        String bsdFKField = "FBasedataId";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }

        Entity<?,?> rootEntity = entityMetadata.getRootEntity();
        if (!(rootEntity instanceof BillEntity)) {
            return;
        }
        String pkFieldName = ((BillEntity)rootEntity).getPkFieldName();
        getPkFieldType(((BillEntity)rootEntity).getPkType() == 0 ? -9 : -5);
        String fkFieldName = pkFieldName;
        if (entity instanceof EntryEntity) {
            fkFieldName = ((EntryEntity)entity).getEntryPkFieldName();
        }
        if (StringUtils.isBlank(fkFieldName)) {
            return;
        }

        String sql = "";
        for (MulBasedataField mulBsdfield : mulBasedataFields) {
            String mulBsdTableName = mulBsdfield.getTableName();
            if(StringUtils.isNotEmpty(mulBsdTableName)) {
                DbMetadataTable tableSchema = dbImpl.getTableSchema(entityMetadata.getDBRouteKey(), mulBsdTableName, false);
                sb = new StringBuilder();
                if(null == tableSchema){
                    if (StringUtils.isNotBlank(mulBsdTableName)) {
                    }
                }
            }
        }
    }

    /**
     * Returns at once when the entity has no table name. Otherwise it derives the bill key type
     * and its default clause, then reads through dbImpl the schema of each attachment field's
     * table.
     */
    private static void genAlertAttachmentTableSQL(EntityMetadata entityMetadata, Entity<?,?> entity,
                                                   List<IAttachmentField> attachmentFields, List<SqlObject> sqlList) {
        StringBuilder sb = new StringBuilder();
        String attachmentTablePKField = "FPKID";
        String attFKField = "FBasedataId";
        if (StringUtils.isEmpty(entity.getTableName())) {
            return;
        }

        String pkFieldName = null;
        String pkFieldType = null;
        String defaultValue = "";
        for (Entity<?, ?> value : entityMetadata.getEntitys()) {
            if (value instanceof BillEntity) {
                pkFieldName = ((BillEntity) value).getPkFieldName();
                pkFieldType = getPkFieldType(((BillEntity) value).getPkType() == 0 ? -9 : -5);
                break;
            }
        }
        if (StringUtils.equals("NVARCHAR(36)", pkFieldType)){
            defaultValue = " DEFAULT(' ');";
        }else if (StringUtils.equals("BIGINT", pkFieldType)) {
            defaultValue = " DEFAULT(0);";
        }
        for (IAttachmentField attfield : attachmentFields) {
            sb = new StringBuilder();
            String attTableName = attfield.getTableName();
            dbImpl.getTableSchema(entityMetadata.getDBRouteKey(), attTableName, false);
        }
    }

    /**
     * Returns false for a null schema or an empty name; otherwise it returns what TryGetValue
     * reports for that name in the column collection. The RefObject receives the found column,
     * which this method does not read.
     */
    private static boolean existsFieldInTableSchema(DbMetadataTable tableSchema, String fieldName) {
        boolean exists = false;
        if(tableSchema != null && !StringUtils.isEmpty(fieldName)) {
            DbMetadataColumn value = null;
            exists = tableSchema.getColumns().TryGetValue(fieldName, new RefObject<>(value));
        }
        return exists;
    }


    /**
     * Static wrapper over IDBField.genFieldDesc, used for the value columns of _L tables.
     */
    private static String GenFieldDesc(Field<?> field) {
        return IDBField.genFieldDesc(field);
    }

    /**
     * Reads the referenced base entity's metadata and returns 12 when the first BillEntity or
     * QueryEntity has pk type 0, -5 for any other pk type, and 0 when neither kind exists.
     * getPkFieldType maps 12 to VARCHAR(36) and -5 to BIGINT.
     */
    public static int getBasedataPkType(IBasedataField field){
        EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readMeta(field.getBaseEntityId(), MetaCategory.Entity);
        int pkType = 0;
        for (Entity<?,?> value : entityMetadata.getEntitys()) {
            if (value instanceof BillEntity || value instanceof QueryEntity) {
                pkType = ((MainEntity)value).getPkType() == 0 ? 12 : -5;
                break;
            }
        }
        return pkType;
    }

    /**
     * Maps the key type codes used in this class to column type text; any unlisted code, 0
     * included, falls back to NVARCHAR(36). Callers compare the result as exact text:
     * appendPKFieldSQL looks for VARCHAR, and the _L and attachment helpers test for NVARCHAR(36)
     * or BIGINT.
     */
    private static String getPkFieldType(int pkInt) {
        String pkFieldType = null;
        switch(pkInt) {
            case -9: {
                pkFieldType = "NVARCHAR(36)";
                break;
            }
            case 12: {
                pkFieldType = "VARCHAR(36)";
                break;
            }
            case 4: {
                pkFieldType = "INTEGER";
                break;
            }
            case -5: {
                pkFieldType = "BIGINT";
                break;
            }
            default: {
                pkFieldType = "NVARCHAR(36)";
            }
        }
        return pkFieldType;
    }

    /**
     * Default IAlterTableUtilDB: each method forwards its arguments unchanged to AlterTableUtil or
     * DB and returns that result.
     */
    static class AlterTableUtilDB implements IAlterTableUtilDB {

        @Override
        public DbMetadataTable getTableSchema(String dbRoueKey, String newTableName, boolean withPkInfo) {
            return AlterTableUtil.getTableSchema(dbRoueKey, newTableName, withPkInfo);
        }

        @Override
        public boolean execute(DBRoute dbRoute, String sql, Object[] params) {

            return DB.execute(dbRoute, sql, params);
        }

        @Override
        public <T> T query(DBRoute dbRoute, String sql, ResultSetHandler<T> rh) {
            return DB.query(dbRoute, sql, rh);
        }

        @Override
        public int[] executeBatch(DBRoute dbRoute, String sql, List<Object[]> paramsList) {
            return DB.executeBatch(dbRoute, sql, paramsList);
        }
    }
}
