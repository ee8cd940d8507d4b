/*
 * Answers queries about one document knowledge base by id: its header fields, its files and its
 * chunks grouped by file. It also deletes a base and lists the embedding models. Header and file
 * data come from gai_repo_info, while chunks are found by repoid in gai_text_chunk and then loaded
 * in full through ChunkService.
 */
package kd.ai.gai.mservice;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.ai.gai.core.domain.vo.RepoFileVO;
import kd.ai.gai.core.service.ChunkService;
import kd.ai.gai.core.service.RepoService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 知识库服务（GaiRagService）：文档知识库（gai_repo_info）的信息、文件、按文件分组的分块（向量库中以知识库为分组），
 * 删除知识库，以及可选的向量模型（索引方式）。
 */
public class GaiRagServiceImpl {
    /**
     * Serves both as the select list and, split on ", ", as the result keys, so the fields must
     * stay separated by a comma and one space or the keys get stray spaces.
     */
    private static final String REPO_FIELDS = "id, number, name, type, status, index_method, metric_type, chunk_strategy, chunk_maxlength, isfulltext, file_total";

    /** 知识库的基本信息（字段 -> 值）；没有该知识库时为 null。 */
    public Map<String, Object> queryRepoInfo(Long repoId) {
        // queryOne returns a flat row, so each field is read under the same name it was selected
        // under.
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", REPO_FIELDS, byId(repoId));
        if (repo == null) {
            return null;
        }
        Map<String, Object> info = new LinkedHashMap<>();
        for (String field : REPO_FIELDS.split(", ")) {
            info.put(field, repo.get(field));
        }
        return info;
    }

    /** 知识库的文件。 */
    public List<RepoFileVO> queryRepoFilesInfo(Long repoId) {
        List<RepoFileVO> files = new ArrayList<>();
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        // An unknown repo yields an empty list instead of failing.
        for (DynamicObject doc : repo == null ? new ArrayList<DynamicObject>() : repo.getDynamicObjectCollection("doc_manage")) {
            RepoFileVO file = new RepoFileVO();
            file.setRepoId(repoId);
            file.setFileId(doc.getLong("id"));
            file.setFileName(doc.getString("file_name"));
            file.setFileType(doc.getString("file_type"));
            files.add(file);
        }
        return files;
    }

    /** 知识库各文件的分块数（文件 id -> 分块数）。 */
    public Map<Long, Integer> queryRepoGroupDatasInfo(Long repoId) {
        Map<Long, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<Long, List<Chunk>> file : queryDBRepoGroupDatas(repoId).entrySet()) {
            // Counts come from the same grouping, so a file without chunks does not appear.
            counts.put(file.getKey(), file.getValue().size());
        }
        return counts;
    }

    /** 数据库中知识库的分块，按文件分组（文件 id -> 按序号排列的分块）。 */
    public Map<Long, List<Chunk>> queryDBRepoGroupDatas(Long repoId) {
        List<Long> ids = new ArrayList<>();
        // Only ids are selected here; the full chunks, with their file ids, come from ChunkService
        // in the next loop.
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", repoId)})) {
            ids.add(row.getLong("id"));
        }
        Map<Long, List<Chunk>> files = new LinkedHashMap<>();
        for (Chunk chunk : ChunkService.getByList(ids)) {
            // Files appear in the order their first chunk arrives, and each list keeps the order
            // ChunkService returned.
            files.computeIfAbsent(chunk.getFileId(), k -> new ArrayList<>()).add(chunk);
        }
        return files;
    }

    /** 删除知识库，连同它的分块、向量与全文索引；知识库不存在时为 false。 */
    public boolean deleteRepoById(Long repoId) {
        // Chunks and vectors are removed before the header row, and this happens even when the
        // repo row is absent.
        RepoService.delRepoChunkAndVectorByIds(new Object[]{repoId});
        return DeleteServiceHelper.delete("gai_repo_info", byId(repoId)) > 0;
    }

    /** 可选的向量模型（编码 -> 名称）。 */
    public Map<String, String> queryIndexMethod() {
        Map<String, String> methods = new LinkedHashMap<>();
        for (ComboItem item : GaiFieldTypeInitUtils.createEmbeddingComboItem()) {
            // Keys are combo values and values are the captions' locale text, in the combo's
            // order.
            methods.put(item.getValue(), item.getCaption().getLocaleValue());
        }
        return methods;
    }

    private static QFilter[] byId(Long repoId) {
        return new QFilter[]{new QFilter("id", "=", repoId)};
    }
}
