/*
 * Stores text values in the gai_flow_persist entity, with one row per session id and key and the
 * text kept in varvalue. put loads the matching row and updates it, or creates one with sessionid
 * and varkey set, so repeated puts of one key reuse a single row; a null value goes to remove
 * instead. get and remove use the same two equality filters. getByKeyPrefix returns the values of
 * every key in the session that begins with a prefix.
 */
package kd.ai.gai.core.flow.store;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务流运行数据的持久化存储（gai_flow_persist）：按会话和键保存文本，缓存中取不到时从这里取。
 */
public class FlowPersistStore {
    private static final String ENTITY = "gai_flow_persist";

    /**
     * 没有时为 null。
     */
    public static String get(String chatSessionId, String key) {
        // put never stores null, since a null value deletes the row, so a null result here means
        // no row matched.
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "varvalue", filters(chatSessionId, key));
        return row == null ? null : row.getString("varvalue");
    }

    /**
     * 保存（覆盖）一个值；值为 null 时删除。
     */
    public static void put(String chatSessionId, String key, String value) {
        if (value == null) {
            remove(chatSessionId, key);
            return;
        }
        // sessionid and varkey are set only on a new row; an existing row keeps them and only
        // varvalue changes.
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY, filters(chatSessionId, key));
        if (row == null) {
            row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            row.set("sessionid", chatSessionId);
            row.set("varkey", key);
        }
        row.set("varvalue", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * 会话中键以 prefix 开头的各值。
     */
    public static List<String> getByKeyPrefix(String chatSessionId, String prefix) {
        List<String> values = new ArrayList<>();
        // The like filter only narrows the rows. Characters such as _ in prefix can match more in
        // a like pattern, so startsWith keeps just the keys that truly begin with prefix.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "varkey,varvalue",
                new QFilter[]{new QFilter("sessionid", "=", chatSessionId), new QFilter("varkey", "like", prefix + "%")})) {
            if (row.getString("varkey").startsWith(prefix)) {
                values.add(row.getString("varvalue"));
            }
        }
        return values;
    }

    public static void remove(String chatSessionId, String key) {
        DeleteServiceHelper.delete(ENTITY, filters(chatSessionId, key));
    }

    /**
     * get, put and remove all share these filters, so they address the same row for a given
     * session and key.
     */
    private static QFilter[] filters(String chatSessionId, String key) {
        return new QFilter[]{new QFilter("sessionid", "=", chatSessionId), new QFilter("varkey", "=", key)};
    }
}
