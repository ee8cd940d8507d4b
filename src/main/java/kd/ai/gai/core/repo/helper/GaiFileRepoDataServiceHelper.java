/*
 * Exports and imports a file repository's text chunks and their vectors. Chunk export reads
 * gai_text_chunk rows. Vector export derives the repository's collection from its index method and
 * metric type, then reads each chunk's vector by chunk id. Import writes chunks back with their
 * original ids and upserts vectors under those same ids, so chunks and vectors stay linked. All
 * query results go through result(), which sets success from the absence of an error.
 */
package kd.ai.gai.core.repo.helper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.repo.entity.FileRepoChunkExportData;
import kd.ai.gai.core.repo.entity.FileRepoExportChunkDataParam;
import kd.ai.gai.core.repo.entity.FileRepoExportVectorDataParam;
import kd.ai.gai.core.repo.entity.FileRepoVectorExportData;
import kd.ai.gai.core.repo.entity.QueryDataResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 文档知识库数据的导出与导入：分块（gai_text_chunk）与它们的向量（知识库的向量模型与距离类型所在的集合）。
 */
public class GaiFileRepoDataServiceHelper {
    public static QueryDataResult<List<FileRepoChunkExportData>> queryExportChunkData(FileRepoExportChunkDataParam param) {
        List<FileRepoChunkExportData> chunks = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "id, repoid, fileid, seq, content",
                new QFilter[]{new QFilter("repoid", "=", param.getRepoId())}, "fileid, seq")) {
            FileRepoChunkExportData chunk = new FileRepoChunkExportData();
            chunk.setId(row.getLong("id"));
            chunk.setRepoId(row.getLong("repoid"));
            chunk.setFileId(row.getLong("fileid"));
            chunk.setSeq(row.getInt("seq"));
            chunk.setContent(row.getString("content"));
            chunks.add(chunk);
        }
        return result(chunks, null);
    }

    /**
     * 知识库分块的向量；知识库不存在时不成功。
     */
    public static QueryDataResult<FileRepoVectorExportData> queryExportVectorData(FileRepoExportVectorDataParam param) {
        DynamicObject repo = QueryServiceHelper.queryOne("gai_repo_info", "id, index_method, metric_type",
                new QFilter[]{new QFilter("id", "=", param.getRepoId())});
        if (repo == null) {
            return result(null, ResManager.loadKDString("知识库不存在。", "GaiFileRepoDataServiceHelper_0", "ai-gai-core"));
        }
        FileRepoVectorExportData data = new FileRepoVectorExportData();
        data.setRepoId(param.getRepoId());
        // The collection name depends on both the vector model and the metric type;
        // importVectorData writes to this exported name rather than deriving one.
        data.setCollectionName(MilvusService.collectionName(LLM.parse(repo.getString("index_method")),
                VectorMetricType.parse(repo.getString("metric_type"))));
        // LinkedHashMap keeps the chunk query order; chunks with no stored vector are left out
        // rather than mapped to null.
        Map<Long, float[]> vectors = new LinkedHashMap<>();
        VectorStoreService store = VectorStoreFactory.create(data.getCollectionName());
        for (DynamicObject chunk : QueryServiceHelper.query("gai_text_chunk", "id", new QFilter[]{new QFilter("repoid", "=", param.getRepoId())})) {
            float[] vector = store.get(chunk.getLong("id"));
            if (vector != null) {
                vectors.put(chunk.getLong("id"), vector);
            }
        }
        data.setVectors(vectors);
        return result(data, null);
    }

    /** 写入分块（保留其 id）。 */
    public static boolean importChunkData(List<FileRepoChunkExportData> chunks) {
        List<DynamicObject> rows = new ArrayList<>();
        for (FileRepoChunkExportData chunk : chunks) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            // Keeping the id keeps exported vector keys, which are chunk ids, pointing at the
            // imported chunks.
            row.set("id", chunk.getId());
            row.set("repoid", chunk.getRepoId());
            row.set("fileid", chunk.getFileId());
            row.set("seq", chunk.getSeq());
            row.set("content", chunk.getContent());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        // Returns true whenever save does not throw; failures surface only as exceptions.
        return true;
    }

    /** 写入向量到它们的集合。 */
    public static boolean importVectorData(FileRepoVectorExportData data) {
        VectorStoreService store = VectorStoreFactory.create(data.getCollectionName());
        for (Map.Entry<Long, float[]> vector : data.getVectors().entrySet()) {
            // The repository id goes with each vector so the store files it under that repository;
            // an id already present is updated.
            store.upsert(vector.getKey(), data.getRepoId(), vector.getValue());
        }
        return true;
    }

    private static <T> QueryDataResult<T> result(T data, String error) {
        QueryDataResult<T> result = new QueryDataResult<>();
        // Success means exactly "no error message"; data can be null on failure, as in the
        // missing-repository case.
        result.setSuccess(error == null);
        result.setMessage(error);
        result.setData(data);
        return result;
    }
}
