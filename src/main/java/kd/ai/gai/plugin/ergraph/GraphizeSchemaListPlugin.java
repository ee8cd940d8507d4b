/*
 * Cleans up after graphize schema records are deleted from the list. Before the delete runs,
 * beforeDoOperation reads each selected record's number and main entity temp table name while the
 * records still exist, and stores them as JSON in the page cache. After the delete,
 * afterDoOperation reads that cache and, for each successfully deleted pk only, drops the temp
 * table and deletes the schedule plan named by the number. Records whose delete failed keep both.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.ergraph.schema.DataType;
import kd.ai.ergraph.utils.PKTempTableUtils;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.util.ScheduleUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphizeSchemaListPlugin  extends AbstractListPlugin {
    /**
     * Page cache key that carries the pre-delete data from beforeDoOperation to afterDoOperation.
     */
    public static final String CACHE_KEY_DELETE_DATA = "deleteData";
    private static final Log logger = LogFactory.getLog(GraphizeSchemaListPlugin.class);
    private static final Logger log = LoggerFactory.getLogger(GraphizeSchemaListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Delete) {
            ListSelectedRowCollection listSelectedData = args.getListSelectedData();
            Map<String, Map<String, Object>> deleteDataMap = new HashMap<>(listSelectedData.size());
            if (!listSelectedData.isEmpty()) {
                List<Object> pkList = listSelectedData.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
                // Restricting entity_treeentryentity.entitytype to MainEntity makes the joined
                // entry row, and so pktemptable, come from the main entity row. If a record
                // yielded several rows, the later one would overwrite the earlier in the map.
                DynamicObjectCollection doc = QueryServiceHelper.query(GaiFormIdEnum.GAI_EG_GRAPHIZE_SCHEMA.getId(), "id,number,name,entity_treeentryentity.entitytitle,entity_treeentryentity.entity,entity_treeentryentity.pktemptable",
                        new QFilter("id", "in", pkList).and("entity_treeentryentity.entitytype", "=", DataType.MainEntity.name()).toArray());
                doc.forEach(entity -> {
                    Map<String, Object> map = new java.util.HashMap<>(2);
                    map.put("number", entity.getString("number"));
                    map.put("pktemptable", entity.getString("entity_treeentryentity.pktemptable"));
                    // Keys are the id as a string, the same format used for the lookup in
                    // afterDoOperation.
                    deleteDataMap.put(String.valueOf(entity.getLong("id")), map);
                });
                // Stored as a JSON string because the page cache holds strings. With an empty
                // selection, nothing is written.
                this.getPageCache().put(CACHE_KEY_DELETE_DATA, JSONObject.toJSONString(deleteDataMap));
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult operationResult = args.getOperationResult();
        Object source = args.getSource();
        if (source instanceof Delete) {
            // Only pks the delete actually removed are cleaned up.
            List<Object> successPkIds = operationResult.getSuccessPkIds();
            if (kd.bos.util.CollectionUtils.isNotEmpty(successPkIds)) {
                logger.info("delete successPkIds:{}", JSONObject.toJSONString(successPkIds));
                String s = this.getPageCache().get(CACHE_KEY_DELETE_DATA);
                JSONObject deleteDataJo = JSONObject.parseObject(s);
                successPkIds.forEach(pkId -> {
                    // Null when the record had no matching main entity row at query time, and then
                    // the record is skipped.
                    JSONObject dataJo = deleteDataJo.getJSONObject(String.valueOf(pkId));
                    if (dataJo != null) {
                        logger.info("delete dataJo:{}", dataJo.toJSONString());
                        String number = (String)dataJo.get("number");
                        String pktemptable = (String)dataJo.get("pktemptable");
                        // Empty values are skipped, so a record that never got a temp table or
                        // number causes no drop or plan deletion.
                        if (StringUtils.isNotEmpty(pktemptable)){
                            PKTempTableUtils.dropTable(pktemptable);
                        }
                        if (StringUtils.isNotEmpty(number)) {
                            ScheduleUtils.deletePlan(number);
                        }
                    }
                });
            }
        }
    }

}
