/*
 * Translates between form numbers, record ids and field values by querying entity data through
 * QueryServiceHelper and form design rows directly over the sys.meta route. getIdByFormNumbers
 * feeds MetaUtils.getAllTables, which reads entity metadata by the returned design id. queryIds
 * relies on MetaUtils.cast to turn string inputs into the field's declared type before filtering.
 * Each lookup takes the primary key name from EntityMetadataCache rather than assuming a column.
 * Inputs with no matching record are dropped from the result rather than reported.
 */
package kd.ai.gai.plugin.export.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.plugin.export.objects.ExportTarget;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class EntityUtils {
    /**
     * 根据exportIds查询表单number
     *
     * @param target 导出对象
     * @return 返回表单number
     */
    public static String[] getKBFormNumbers(ExportTarget target) {
        // Only targets whose isKB() is true are accepted, and any other target fails before a
        // query is made.
        if (!target.isKB()) {
            throw new IllegalArgumentException("target must be kb");
        }
        // Export ids arrive as strings and are parsed to Long so the in-filter compares numbers; a
        // non-numeric id throws NumberFormatException here.
        QFilter filter = new QFilter("id", "in", Arrays.stream(target.getExportIds()).map(Long::parseLong).toArray());
        DynamicObjectCollection col = QueryServiceHelper.query(target.getTargetName(), "number", new QFilter[]{filter});
        // The array is sized by the rows returned, so ids without a matching record are simply
        // absent, and order follows the query rather than getExportIds().
        String[] numbers = new String[col.size()];
        for (int i = 0; i < col.size(); i++) {
            DynamicObject obj = col.get(i);
            numbers[i] = obj.getString("number");
        }
        return numbers;
    }


    /**
     * 根据表单标识查询表单ID
     *
     * @param numbers 表单标识
     * @return 返回表单ID
     */
    public static String[] getIdByFormNumbers(String[] numbers) {
        // 每个表单标识使用占位符传参
        String cond = Arrays.stream(numbers).map(n -> "?").collect(Collectors.joining(","));
        // Each number binds to its own ? marker in array order. Type 12 is java.sql.Types.VARCHAR,
        // and the repeated name ':fnumber' does not matter because the SQL binds by position.
        SqlParameter[] params = Arrays.stream(numbers).map(n -> new SqlParameter(":fnumber", 12, n)).toArray(SqlParameter[]::new);
        return DB.query(DBRoute.of("sys.meta"), "select fid from t_meta_formdesign where fnumber in(" + cond + ")", params, rs -> {
            // Collects every matching fid. For example, two numbers where only one has a design
            // row yield a one-element array.
            List<String> ids = new ArrayList<String>(10);
            while (rs.next()) {
                ids.add(rs.getString("fid"));
            }
            return ids.toArray(new String[0]);
        });
    }


    /**
     * 查询对应的数据的ID
     *
     * @param entityName 实体名称
     * @param field      字段
     * @param values     字段值
     * @return 数据ID
     */
    public static String[] queryIds(String entityName, String field, String[] values) {
        if (StringUtils.isEmpty(entityName)) {
            throw new IllegalArgumentException("entityName is empty");
        }
        if (ArrayUtils.isNullOrEmpty(values)) {
            throw new IllegalArgumentException("values is empty");
        }
        if (StringUtils.isEmpty(field)) {
            throw new IllegalArgumentException("field is empty");
        }
        // The key name comes from metadata, so the returned ids are the entity's real primary key
        // whatever that column is called.
        String pk = EntityMetadataCache.getDataEntityType(entityName).getPrimaryKey().getName();
        // Values are converted to the field's property type so the in-filter matches. For example,
        // {"100","200"} on a long field becomes {100L, 200L}, and unsupported types throw from
        // MetaUtils.cast.
        Object[] fks = MetaUtils.cast(entityName, field, values);
        DynamicObjectCollection col = QueryServiceHelper.query(entityName, pk + "," + field, new QFilter[]{
            new QFilter(field, "in", fks)});
        // Primary keys are returned as strings in query order, and values with no matching record
        // contribute nothing.
        return col.stream().map(dyn -> dyn.getString(pk)).toArray(String[]::new);
    }

    /**
     * 查询字段值
     *
     * @param entity 实体名称
     * @param id     数据ID
     * @param field  字段
     * @return 字段值
     */
    public static Object queryEntityFieldValue(String entity, Object id, String field) {
        // Wraps the id and field in single-element arrays and takes the first collected value.
        // With no matching row the result is empty and indexing [0] throws.
        return queryEntityFieldValues(entity, new Object[]{id}, new String[]{field})[0];
    }

    /**
     * 查询字段值
     *
     * @param entity 实体名称
     * @param ids    数据ID
     * @param fields 字段
     * @return 字段值
     */
    public static Object[] queryEntityFieldValues(String entity, Object[] ids, String[] fields) {
        String pkName = EntityMetadataCache.getDataEntityType(entity).getPrimaryKey().getName();
        DynamicObjectCollection col = QueryServiceHelper.query(entity, pkName + "," + String.join(",", fields), new QFilter[]{
                new QFilter(pkName, "in", ids)});
        // A LinkedHashSet keeps first-seen order but merges equal values across rows and fields.
        // The result is a flat list of distinct values, not one entry per id or field; for
        // example, two rows both holding 5 give just [5].
        Set<Object> idsSet = new LinkedHashSet<>(col.size() * fields.length);
        for (DynamicObject dyn : col) {
            for (String field : fields) {
                // 获取对应字段值
                Object value = dyn.get(field);
                idsSet.add(value);
            }
        }
        return idsSet.toArray(new Object[0]);
    }

    /**
     * 通过对象number查询id
     * <p>
     * 适配bd领域.
     * </p>
     *
     * @param entityName 实体名称
     * @param numbers    编码
     * @return 数据ID
     */
    public static Object[] queryIdByNumbers(String entityName, Object[] numbers) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        if (!(entityType instanceof BasedataEntityType)) {
            throw new IllegalArgumentException("Entity Type is not BasedataEntityType,is " + entityType.getClass().getName());
        }
        // 检查基础资料类型数据, 根据number查询id
        BasedataEntityType bdType = (BasedataEntityType) entityType;
        // The code column is read from the basedata type's number property instead of being
        // hard-coded, so entities with a differently named number field still resolve.
        String numberField = bdType.getNumberProperty();
        String pkField = bdType.getPrimaryKey().getName();
        DynamicObjectCollection col = QueryServiceHelper.query(entityName, pkField, new QFilter[]{
                new QFilter(numberField, "in", numbers)});
        // Ids keep the native type read from the row instead of being turned into String, unlike
        // queryIds.
        return col.stream().map(dyn -> dyn.get(pkField)).toArray(Object[]::new);
    }

}
