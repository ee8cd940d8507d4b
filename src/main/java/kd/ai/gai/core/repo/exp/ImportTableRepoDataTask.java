/*
 * Runs as a background task that reads rows of a repository's source business object and turns
 * each into a gai_table_repo row. execute loads the repository definition, and querySource fetches
 * the source rows with one aliased column per field. buildRows then finds or creates the target
 * row for each source id and copies the values, and one save operation writes them all. The
 * outcome is always passed to setTaskData, on failure too, so the task-click handler can show it.
 */
package kd.ai.gai.core.repo.exp;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.entity.StructRepo;
import kd.ai.gai.core.repo.entity.StructRepoField;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 后台任务：把来源业务对象的数据导入表格知识库（gai_table_repo）。参数 StructRepoID，以及按条件导入的
 * bizObjectFilterString（QFilter 序列化串的 JSON 数组，空数组为全部数据）或按选择导入的
 * batchKeys、batchKey1…n（逗号分隔的主键）。知识字段取自来源字段（srcfieldkey）；已导入过的来源数据
 * （srcdataid）被修改，其余新增；保存操作随后把数据交给知识服务向量化。结果：success、count、dealCount、error。
 */
public class ImportTableRepoDataTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(ImportTableRepoDataTask.class);
    /**
     * Length cap for the data columns; longer values are cut, while the "_tag" column keeps the
     * whole text.
     */
    private static final int MAX_LENGTH = 255;

    @Override
    public void execute(RequestContext rc, Map<String, Object> params) {
        Map<String, Object> result = new HashMap<>();
        try {
            // StructRepoID must be present and numeric; a missing key fails here and is reported
            // through the error result.
            Long repoId = ((Number) params.get("StructRepoID")).longValue();
            StructRepo repo = GaiStructRepoHelper.queryStructRepo(repoId);
            DynamicObject[] sourceRows = querySource(repo, params);
            DynamicObject[] rows = buildRows(repoId, repo.getFields(), sourceRows);
            int dealCount = 0;
            if (rows.length > 0) {
                OperationResult saved = SaveServiceHelper.saveOperate("save", "gai_table_repo", rows, OperateOption.create());
                // Only rows the save reports as successful are counted, so dealCount can be lower
                // than count, the number of source rows read.
                dealCount = saved.getSuccessPkIds().size();
            }
            result.put("success", "true");
            result.put("count", sourceRows.length);
            result.put("dealCount", dealCount);
        } catch (RuntimeException e) {
            logger.error("导入表格知识数据失败", e);
            result.put("success", "false");
            result.put("error", e.getMessage());
        }
        setTaskData(result);
    }

    private DynamicObject[] querySource(StructRepo repo, Map<String, Object> params) {
        // Builds the select list; for example, fields with source keys name and amount give "id,
        // name as f0, amount as f1".
        StringBuilder fields = new StringBuilder("id");
        for (int i = 0; i < repo.getFields().size(); i++) {
            fields.append(", ").append(repo.getFields().get(i).getSrcFieldKey()).append(" as f").append(i);
        }
        List<QFilter> filters = new ArrayList<>();
        Object filterString = params.get("bizObjectFilterString");
        // A filter string takes priority over batch keys; an empty JSON array adds no filter and
        // so selects every source row.
        if (filterString != null) {
            for (String filter : JSON.parseArray(filterString.toString(), String.class)) {
                filters.add(QFilter.fromSerializedString(filter));
            }
        } else {
            List<String> pks = new ArrayList<>();
            // batchKeys names the parameters that hold the keys; for example, batchKeys
            // "batchKey1,batchKey2" with values "101,102" and "103" gives id in (101, 102, 103).
            for (String batchKey : params.get("batchKeys").toString().split(",")) {
                for (String pk : params.get(batchKey).toString().split(",")) {
                    pks.add(pk);
                }
            }
            filters.add(new QFilter("id", "in", pks));
        }
        return QueryServiceHelper.query(repo.getSourceBizObjectNumber(), fields.toString(), filters.toArray(new QFilter[0]))
                .toArray(new DynamicObject[0]);
    }

    private DynamicObject[] buildRows(Long repoId, List<StructRepoField> fields, DynamicObject[] sourceRows) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject[] rows = new DynamicObject[sourceRows.length];
        for (int i = 0; i < sourceRows.length; i++) {
            String sourceId = sourceRows[i].getString("id");
            DynamicObject row = BusinessDataServiceHelper.loadSingle("gai_table_repo",
                    new QFilter[]{new QFilter("structrepo", "=", repoId), new QFilter("srcdataid", "=", sourceId)});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gai_table_repo");
                row.set("name", "知识数据");
                row.set("structrepo", repoId);
                row.set("srcdataid", sourceId);
                // New rows start with status NONE; KnowledgeDataService sets it to SUCCESS once
                // the knowledge service reports the data indexed.
                row.set("datastatus", RepoConstant.RepoDataStatus.NONE.getStatus());
                row.set("enable", "1");
                row.set("creator", userId);
                row.set("createorg", RequestContext.get().getOrgId());
                row.set("ctrlstrategy", 5);
                row.set("operation", "add");
            } else {
                row.set("modifier", userId);
                row.set("modifytime", new Date());
                row.set("operation", "modify");
            }
            for (int k = 0; k < fields.size(); k++) {
                Object value = sourceRows[i].get("f" + k);
                // Reference values are stored as their primary key text, other values as toString,
                // and null stays null.
                String text = value == null ? null : value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
                // For example, a 300-character text is stored here as its first 255 characters and
                // in full in the "_tag" column below.
                row.set(fields.get(k).getFieldName(), text != null && text.length() > MAX_LENGTH ? text.substring(0, MAX_LENGTH) : text);
                row.set(fields.get(k).getFieldName() + "_tag", text);
            }
            rows[i] = row;
        }
        return rows;
    }
}
