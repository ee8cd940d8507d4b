/*
 * Scheduled task that graphizes one graphize-schema record. It checks that the job parameters
 * belong to the current account, that graphizeSchemaId is positive, and that the record exists
 * with enableschedule set. Only after all three checks pass does it call the shared
 * GraphizeService with trigger type SCHEDULE. Each check that fails ends the run early; all but
 * the missing-record case log a warning first.
 */
package kd.ai.gai.plugin.ergraph.job;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.ergraph.service.GraphizeService;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.ergraph.TriggerTypeEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * ERGraph图化定时任务执行调度器
 */
public class ERGraphJobExecutionTask extends AbstractTask {
    private static final Log log = LogFactory.getLog(ERGraphJobExecutionTask.class);
    /**
     * One service instance is created when the class loads and is reused by every execution.
     */
    private static final GraphizeService graphizeService = GraphizeService.create();

    @Override
    public void execute(RequestContext rc, Map<String, Object> paramsMap) throws KDException {
        log.info("graphizeSchemaId:{}, user:{}({}), accountId:{}, params:{}",
                paramsMap.get("graphizeSchemaId"), rc.getUserName(), rc.getCurrUserId(), rc.getAccountId(),
                JSONObject.toJSONString(paramsMap));

        // The comparison ignores case; any mismatch ends the run before the record is loaded.
        String accountId = (String) paramsMap.getOrDefault("accountId", "");
        if (!accountId.equalsIgnoreCase(rc.getAccountId())) {
            log.warn("accountId not match: rc-{} params-{}", rc.getAccountId(), accountId);
            return;
        }

        // A value that is present must be a Long for this cast to succeed. A missing value
        // defaults to 0 and is then rejected by the check below.
        long graphizeSchemaId = (Long) paramsMap.getOrDefault("graphizeSchemaId", 0L);
        if (graphizeSchemaId <= 0L) {
            log.warn("graphizeSchemaId is invalid: {}", graphizeSchemaId);
            return;
        }

        //查询图化方案是否启用调度
        DynamicObject graphSchemaDo = BusinessDataServiceHelper.loadSingle(graphizeSchemaId,
                GaiFormIdEnum.GAI_EG_GRAPHIZE_SCHEMA.getId(),
                "id,schema,enableschedule");
        // If no record exists for the id, the method returns without graphizing and without
        // logging a warning.
        if (graphSchemaDo != null) {
            if (!graphSchemaDo.getBoolean("enableschedule")) {
                log.warn("graphizeSchemaId is not enable schedule: {}", graphizeSchemaId);
                return;
            }
            //图化
            DynamicObject schemaDo = graphSchemaDo.getDynamicObject("schema");
            // The primary key of the referenced schema is passed to graphize together with
            // graphizeSchemaId; these are two different records.
            long schemaId = (Long) schemaDo.getPkValue();
            String schemaName = schemaDo.getString("name");
            // The logged cost covers only the graphize call, not the record lookup.
            long startTime = System.currentTimeMillis();
            log.info("graphize start ... schemaId:{} schemaName:{}", schemaId, schemaName);
            graphizeService.graphize(schemaId, graphizeSchemaId, TriggerTypeEnum.SCHEDULE);
            log.info("graphize end. schemaId:{} schemaName:{}, cost:{}ms",
                    schemaId, schemaName, System.currentTimeMillis() - startTime);
        }

    }
}
