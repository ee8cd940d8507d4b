/*
 * Serves two kinds of knowledge base data. For document knowledge bases (gai_repo_info) it removes
 * chunks together with their vectors and full-text entries, and maps chunks back to their files.
 * For retrieval knowledge bases it reads aikm_knl_manager rows through knlManagers, keyed by
 * record id for universal ones and by kmentityid for metadata ones, and returns per-key maps of
 * mode, count or base info. Keys with no matching row are absent from these maps.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.vo.RepoBaseInfo;
import kd.ai.gai.core.domain.vo.RepoFileVO;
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
 * 文档知识库服务；知识库（检索用）：通用知识库是知识库管理（aikm_knl_manager）的记录；元数据知识库是知识模型（bos_entityobject，
 * 模型类型 KMModel），其检索方式与知识条数记在以它为知识实体（kmentityid）的知识库管理记录上。
 */
public class RepoService {
    /** 删除知识库的分块、向量和全文索引。 */
    public static void delRepoChunkAndVectorByIds(Object[] repoIds) {
        for (Object repoId : repoIds) {
            // Loaded to read the embedding model, metric and full-text flag, which decide where
            // the vectors and full-text entries live.
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
            QFilter[] byRepo = new QFilter[]{new QFilter("repoid", "=", repoId)};
            // The chunk ids are also the ids whose vectors are deleted below.
            List<Long> ids = QueryServiceHelper.query("gai_text_chunk", "id", byRepo).stream()
                    .map(o -> o.getLong("id")).collect(Collectors.toList());
            // A missing repo, or one with no chunks, is skipped entirely, so neither its vectors
            // nor its full-text entries are touched.
            if (repo == null || ids.isEmpty()) {
                continue;
            }
            LLM llm = LLM.parse(repo.getString("index_method"));
            VectorMetricType metricType = VectorMetricType.parse(repo.getString("metric_type"));
            // enableVDB picks the vector backend: the VDB store when it is on, otherwise the
            // Milvus executor. Both use the repo's model and metric.
            if (MilvusService.enableVDB()) {
                VDBServiceManager.getStore(llm, metricType).delByIdList(ids);
            } else {
                MilvusService.getExecutor(llm, metricType).delByIdList(ids);
            }
            // Full-text entries are cleared only when the repo has full text turned on, keyed by
            // the repo's primary key.
            if (repo.getBoolean("isfulltext")) {
                RepoFulltextServiceHelper.getInstance().deleteByQuery(new RepoFulltextDeleteParam((Long) repo.getPkValue(), null));
            }
            // Chunk rows are removed last, so if a vector or full-text delete throws, the chunk
            // rows remain.
            DeleteServiceHelper.delete("gai_text_chunk", byRepo);
        }
    }

    private static final String KNL_MANAGER = "aikm_knl_manager";

    /**
     * Maps each universal knowledge base id to the mode column of its record.
     */
    public static Map<Long, String> getUniversalRepoModes(List<Long> repoIds) {
        Map<Long, String> modes = new HashMap<>();
        for (DynamicObject o : knlManagers("id", repoIds)) {
            modes.put(o.getLong("id"), o.getString("mode"));
        }
        return modes;
    }

    /**
     * Maps each universal knowledge base id to its knlcount.
     */
    public static Map<Long, Integer> getUniversalRepoCount(List<Long> repoIds) {
        Map<Long, Integer> counts = new HashMap<>();
        for (DynamicObject o : knlManagers("id", repoIds)) {
            counts.put(o.getLong("id"), o.getInt("knlcount"));
        }
        return counts;
    }

    /**
     * Metadata knowledge bases are keyed by their knowledge entity id instead of the record id.
     */
    public static Map<String, String> getMetaRepoModes(List<String> metaIds) {
        Map<String, String> modes = new HashMap<>();
        for (DynamicObject o : knlManagers("kmentityid", metaIds)) {
            modes.put(o.getString("kmentityid"), o.getString("mode"));
        }
        return modes;
    }

    public static Map<String, Integer> getMetaRepoCount(List<String> metaIds) {
        Map<String, Integer> counts = new HashMap<>();
        for (DynamicObject o : knlManagers("kmentityid", metaIds)) {
            counts.put(o.getString("kmentityid"), o.getInt("knlcount"));
        }
        return counts;
    }

    public static Map<Long, RepoBaseInfo> getUniversalRepoBaseInfo(List<Long> repoIds) {
        Map<Long, RepoBaseInfo> infos = new HashMap<>();
        for (DynamicObject o : knlManagers("id", repoIds)) {
            infos.put(o.getLong("id"), new RepoBaseInfo(o.getString("name"), o.getString("picture")));
        }
        return infos;
    }

    /**
     * Metadata bases take their name from the entity object and have no picture, so null is
     * passed.
     */
    public static Map<String, RepoBaseInfo> getMetaRepoBaseInfo(List<String> metaIds) {
        Map<String, RepoBaseInfo> infos = new HashMap<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_entityobject", "id,name", new QFilter[]{new QFilter("id", "in", metaIds)})) {
            infos.put(o.getString("id"), new RepoBaseInfo(o.getString("name"), null));
        }
        return infos;
    }

    /** 还在用旧版（文档）知识库：已有文档知识库（gai_repo_info）。 */
    public static boolean isUsingOldKnowledge() {
        // An empty filter makes any row at all count.
        return QueryServiceHelper.exists("gai_repo_info", new QFilter[0]);
    }

    /** 通用知识库的知识实体（知识库管理记录的 kmentityid）。 */
    public static List<String> getUniversalRepoEntityIds() {
        // Every knowledge manager record is read, one entry per record, with no removal of
        // duplicates.
        return QueryServiceHelper.query(KNL_MANAGER, "kmentityid", new QFilter[0]).stream()
                .map(o -> o.getString("kmentityid")).collect(Collectors.toList());
    }

    /**
     * Every lookup uses this one query shape: the same six columns, filtered by the given field
     * being in values.
     */
    private static List<DynamicObject> knlManagers(String field, Collection<?> values) {
        return QueryServiceHelper.query(KNL_MANAGER, "id,name,picture,mode,knlcount,kmentityid", new QFilter[]{new QFilter(field, "in", values)});
    }

    /**
     * 这些分块所在的文件（知识库的文档，每个一次）。
     */
    public static List<RepoFileVO> getFilesByChunkIds(List<Long> chunkIds) {
        Map<Long, RepoFileVO> files = new LinkedHashMap<>();
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "repoid, fileid", new QFilter[]{new QFilter("id", "in", chunkIds)})) {
            long fileId = chunk.getLong("fileid");
            // Each file is listed once, at the position of the first of its chunks in the query
            // result.
            if (files.containsKey(fileId)) {
                continue;
            }
            // The repo is loaded and its doc_manage entries are searched for the file id. A file
            // not found there is left out, and is looked up again if another chunk points at it.
            DynamicObject repo = BusinessDataServiceHelper.loadSingle(chunk.getLong("repoid"), "gai_repo_info");
            for (DynamicObject doc : repo == null ? new ArrayList<DynamicObject>() : repo.getDynamicObjectCollection("doc_manage")) {
                if (fileId == doc.getLong("id")) {
                    RepoFileVO file = new RepoFileVO();
                    file.setRepoId(chunk.getLong("repoid"));
                    file.setFileId(fileId);
                    file.setFileName(doc.getString("file_name"));
                    file.setFileType(doc.getString("file_type"));
                    files.put(fileId, file);
                }
            }
        }
        return new ArrayList<>(files.values());
    }
}
