package kd.ai.gai.core.service;

import java.util.List;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.rag.service.RepoFulltextServiceHelper;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 文档知识库服务。
 */
public class RepoService {
    /** 删除知识库的分块、向量和全文索引。 */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds) {
        for (Object repoId : repoIds) {
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            QFilter[] byRepo = new QFilter[]{new QFilter("repoid", "=", repoId)};
            List<Long> ids = QueryServiceHelper.query("gai_text_chunk", "id", byRepo).stream()
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            if (repo == null || ids.isEmpty()) {
                continue;
            }
            LLM llm = LLM.parse(repo.getString("index_method"));
            VectorMetricType metricType = VectorMetricType.parse(repo.getString("metric_type"));
            if (MilvusService.enableVDB()) {
                VDBServiceManager.getStore(llm, metricType).delByIdList(ids);
            } else {
                MilvusService.getExecutor(llm, metricType).delByIdList(ids);
            }
            if (repo.getBoolean("isfulltext")) {
                RepoFulltextServiceHelper.getInstance().deleteByQuery(new RepoFulltextDeleteParam((Long) repo.getPkValue(), null));
            }
            DeleteServiceHelper.delete("gai_text_chunk", byRepo);
        }
    }
}
