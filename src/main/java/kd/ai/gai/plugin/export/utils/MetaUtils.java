/*
 * Reads platform metadata: entity types from EntityMetadataCache, stored entity and form designs
 * through MetadataDao, and some facts straight from the meta database. getAllTables ties these
 * together. It resolves a form number to its design id via EntityUtils, loads the entity metadata,
 * and expands each entity into the physical tables it uses. cast supplies EntityUtils.queryIds
 * with values typed to match a field. No state is kept, and each method reads metadata when
 * called.
 */
package kd.ai.gai.plugin.export.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.isv.ISVService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.portal.service.bo.Version;

public class MetaUtils {
    /**
     * 获取指定实体的属性
     *
     * @param entityName 实体标识
     * @return List
     */
    public static List<IDataEntityProperty> getAllFields(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        Map<String, IDataEntityProperty> map = entityType.getAllFields();
        return new ArrayList<>(map.values());
    }

    /**
     * 根据表单id获取实体元数据
     *
     * @param entityId 实体ID
     * @return EntityMetadata
     */
    public static EntityMetadata getEntityMeta(String entityId) {
        // The cast assumes that whatever MetadataDao returns for this id in the Entity category is
        // an EntityMetadata.
        return (EntityMetadata) MetadataDao.readMeta(entityId, MetaCategory.Entity);
    }

    /**
     * 获取表单元数据
     *
     * @param entityId 实体ID
     * @return FormMetadata
     */
    public static FormMetadata getFormMeta(String entityId) {
        return (FormMetadata) MetadataDao.readMeta(entityId, MetaCategory.Form);
    }

    /**
     * 根据表标识查询文件列表
     */
    public static List<DeployFile> getFormMetadata(String formNumber) {
        if (StringUtils.isBlank(formNumber)) {
            throw new IllegalArgumentException("formId is null");
        }
        // Resolves the form's design id, owning app and business unit, which getFormDeployFile
        // takes together. A number with no relation row yields null and is rejected below.
        Map<String, String> map = getAppIdAndUnitId(formNumber);
        if (map == null || map.size() == 0) {
            throw new IllegalArgumentException("app for formId is null");
        } else {
            String formId = map.get("formId");
            String bizAppId = map.get("bizAppId");
            String bizUnitId = map.get("bizUnitId");
            return MetadataDao.getFormDeployFile(formId, bizAppId, bizUnitId);
        }
    }

    /**
     * Joins the app/unit relation table to form designs by fid and filters on the form number.
     * Only the first matching row is read, and null is returned when there is none.
     */
    private static Map<String, String> getAppIdAndUnitId(String formNumber) {
        String sql = "select a.fformid,a.fbizappid, a.fbizunitid from t_meta_bizunitrelform a inner join t_meta_formdesign b  on a.fformid  =b.fid  where b.fnumber = ? ";
        SqlParameter[] params = new SqlParameter[]{
            new SqlParameter(":fnumber", 12, formNumber)};

        ResultSetHandler<Map<String, String>> action = (rs) -> {
            Map<String, String> res = new HashMap<>(2);

            if (rs.next()) {
                String formId = rs.getString("fformid");
                String bizAppId = rs.getString("fbizappid");
                String bizUnitId = rs.getString("fbizunitid");
                res.put("formId", formId);
                res.put("bizAppId", bizAppId);
                res.put("bizUnitId", bizUnitId);
                return res;
            }
            return null;
        };

        return DB.query(DBRoute.meta, sql, params, action);
    }

    /**
     * 判断是否为基础资料
     *
     * @param entityName 实体名称
     * @return boolean
     */
    public static boolean isBDEntityType(String entityName) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        return entityType instanceof BasedataEntityType;
    }

    /**
     * 获取基础资料类型
     *
     * @param entityNames 实体名称，可以包含非基础资料名称
     * @return 基础资料实体名称
     */
    public static Set<String> getBDEntityNames(Collection<String> entityNames) {
        Set<String> col = new HashSet<>();
        for (String entityName : entityNames) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
            // Names whose type is not basedata are skipped rather than rejected. Duplicates
            // collapse in the HashSet, whose iteration order is unspecified.
            if (entityType instanceof BasedataEntityType) {
                col.add(entityName);
            }
        }
        return col;
    }

    /**
     * 获取实体所在应用的数据库路由
     *
     * @param entityName 实体名称
     * @return 路由标识
     */
    public static String getRouteKey(String entityName) {
        String appId = EntityMetadataCache.getDataEntityType(entityName).getAppId();
        // Entities of the bos app live in the sys database, and every other app reports its own
        // route from its app info.
        if ("bos".equals(appId)) {
            //sys库
            return "sys";
        }
        return AppMetadataCache.getAppInfo(appId).getDbRoute();
    }

    /**
     * 获取MainEntity对应的所有表名
     */
    public static Set<String> getAllTables(String entityName) {
        Set<String> tables = new HashSet<>();
        // Converts the entity name to its form design id. If the name has no design row, the empty
        // array makes [0] throw.
        String entityId = EntityUtils.getIdByFormNumbers(new String[]{entityName})[0];
        EntityMetadata entityMeta = MetaUtils.getEntityMeta(entityId);
        if (entityMeta == null) {
            return tables;
        }

        entityMeta.getEntitys().forEach(entity -> {
            String mainTable = entity.getTableName();
            // An entity without a table name adds nothing, including its split, multi-language and
            // multi-select tables.
            if (StringUtils.isNotEmpty(mainTable)) {
                tables.add(mainTable);
                //拆分表名称
                for (SplitTable splitTable : entity.getSplitTables()) {
                    // Split tables are named from the main table plus the suffix; for example,
                    // main t_x with suffix a gives t_x_a.
                    tables.add(mainTable + "_" + splitTable.getSuffix());
                }
                for (EntityItem<?> item : entity.getItems()) {
                    //多语表名
                    if (item instanceof MuliLangTextField) {
                        // Any multi-language text field implies one shared _l table, and the set
                        // keeps it once however many such fields exist.
                        tables.add(mainTable + "_l");
                    } else if (item instanceof MulBasedataField) {
                        //多选表名
                        String mdb = ((MulBasedataField) item).getTableName();
                        if (StringUtils.isNotEmpty(mdb)) {
                            tables.add(mdb);
                        }
                    }
                }
            }
        });

        return tables;
    }

    /**
     * 获取AI版本号
     *
     * @return 版本号
     */
    public static String getAIVersion() {
        String sql = "select fid, fproductnumber, fversion, fupgradetime from t_bas_industry_version where fproductnumber = 'cosmic_ai';";
        List<Version> allVersion = DB.query(DBRoute.meta, sql, resultSet -> {
            List<Version> result = new ArrayList<>(resultSet.getRow());
            while (resultSet.next()) {
                Version version = new Version();
                version.setId(resultSet.getString("fid"));
                version.setVersion(resultSet.getString("fversion"));
                version.setProductNumber(resultSet.getString("fproductnumber"));
                version.setUpgradeTime(resultSet.getDate("fupgradetime"));
                result.add(version);
            }
            return result;
        });
        // When no row exists for the product the version defaults to "7.0"; otherwise the first
        // row returned is used.
        if (allVersion.size() == 0) {
            return "7.0";
        }
        return allVersion.get(0).getVersion();
    }

    /**
     * 获取实体类型
     *
     * @param entity 实体标识
     * @return 实体类型
     */
    public static MainEntityType getEntityType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }

    /**
     * 获取属性中的基础资料属性
     *
     * @param entityName 实体标识
     * @return 基础资料属性
     */
    public static Map<String, BasedataProp> getBDProperties(String entityName) {
        MainEntityType entityType = MetaUtils.getEntityType(entityName);
        Map<String, BasedataProp> bdProperties = new HashMap<>();
        entityType.getAllFields().forEach((k, v) -> {
            // Only basedata properties with a non-blank alias are kept, keyed by the field name
            // used in getAllFields.
            if (v instanceof BasedataProp && StringUtils.isNotBlank(v.getAlias())) {
                bdProperties.put(k, (BasedataProp) v);
            }
        });
        return bdProperties;
    }

    /**
     * 获取ISV编码
     *
     * @return ISV编码
     */
    public static String getISV() {
        String isv = ISVService.getISVInfo().getId();
        // One specific ISV id is shortened to "kd", and any other id is returned unchanged.
        if ("kingdee".equals(isv))
            isv = "kd";
        return isv;
    }

    /**
     * Converts string inputs to the field's declared property type. String values pass through
     * unchanged. For long or Long fields each value is parsed with Long.valueOf, which throws
     * NumberFormatException on bad input. A null values array gives null, and any other type
     * throws RuntimeException.
     */
    public static Object[] cast(String entityName, String field, String[] values) {
        Class<?> clazz = EntityMetadataCache.getDataEntityType(entityName).getProperty(field).getPropertyType();
        if (values == null) {
            return null;
        }

        if (clazz.equals(String.class)) {
            return values;
        }
        if (clazz.equals(long.class) || clazz.equals(Long.class)) {
            Object[] ret = new Object[values.length];
            for (int i = 0; i < values.length; i++) {
                ret[i] = Long.valueOf(values[i]);
            }
            return ret;
        }
        throw new RuntimeException("unsupported type");
    }

}
