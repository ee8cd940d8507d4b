/*
 * Wraps the platform vector store and the full-text client behind parameter objects for structured
 * repositories. Each getter returns a new service with no fields, and every method resolves its
 * store or client afresh from the collection or index name in the parameter. Vector adds are
 * upserts by data id, deletes report what was removed, and counts ask the backend directly.
 */
package kd.ai.gai.core.search.helper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.search.index.param.keyword.KeywordData;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataAddParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataCountParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordDataDelParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexCreateParam;
import kd.ai.gai.core.search.index.param.keyword.KeywordIndexDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionCreateParam;
import kd.ai.gai.core.search.index.param.vector.VectorCollectionDropParam;
import kd.ai.gai.core.search.index.param.vector.VectorData;
import kd.ai.gai.core.search.index.param.vector.VectorDataAddParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataCountParam;
import kd.ai.gai.core.search.index.param.vector.VectorDataDelParam;
import kd.ai.gai.core.service.es.FullTextClient;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;

/**
 * 结构化知识库的检索服务：向量集合（平台向量服务）与关键字索引（全文检索服务）。
 */
public class StructuredRepoServiceHelper {
    public static VectorService getVectorService() {
        return new VectorService();
    }

    public static KeywordService getKeywordService() {
        return new KeywordService();
    }

    /**
     * 向量集合：数据按 id 存放，归在集合所属的知识库下。
     */
    public static class VectorService {
        /** 新建集合；已存在时为假。 */
        public boolean createCollection(VectorCollectionCreateParam param) {
            return VectorStoreFactory.create(param.getCollectionName()).createCollection();
        }

        public boolean dropCollection(VectorCollectionDropParam param) {
            return VectorStoreFactory.create(param.getCollectionName()).dropCollection();
        }

        /** 写入向量数据；集合不存在时为假。 */
        public boolean batchAddData(VectorDataAddParam param) {
            VectorStoreService store = VectorStoreFactory.create(param.getCollectionName());
            // Checked first, so a missing collection returns false before any write.
            if (!store.exists()) {
                return false;
            }
            for (VectorData data : param.getVectorDataList()) {
                // The schema id is the owning repository under which every vector in the batch is
                // stored; writing an id already present updates its vector.
                store.upsert(data.getId(), param.getVectorCollectionSchema().getId(), data.getVector());
            }
            return true;
        }

        /** 删除向量数据；有数据被删除时为真。 */
        public boolean batchDelData(VectorDataDelParam param) {
            List<Long> ids = new ArrayList<>();
            for (VectorDataDelParam.DelData data : param.getDelDataList()) {
                ids.add(data.getId());
            }
            // True when at least one id was removed; ids absent from the collection add nothing,
            // so deleting only unknown ids gives false.
            return VectorStoreFactory.create(param.getCollectionName()).delete(ids) > 0;
        }

        public long queryCountByCollectionName(VectorDataCountParam param) {
            return VectorStoreFactory.create(param.getCollectionName()).count();
        }
    }

    /**
     * 关键字索引：每条数据一个文档（字段、字段名称、内容）。
     */
    public static class KeywordService {
        /** 新建索引；已存在时为假。 */
        public boolean createIndex(KeywordIndexCreateParam param) throws IOException {
            if (FullTextClient.get().exists(param.getIndexName())) {
                return false;
            }
            FullTextClient.get().createIndex(param.getIndexName());
            return true;
        }

        public boolean delIndex(KeywordIndexDropParam param) throws IOException {
            // Existence is read before the drop, so the result tells whether an index was there;
            // dropIndex is called either way.
            boolean exists = FullTextClient.get().exists(param.getIndexName());
            FullTextClient.get().dropIndex(param.getIndexName());
            return exists;
        }

        /** 写入数据；索引不存在时为假。 */
        public boolean batchAddData(KeywordDataAddParam param) {
            if (!FullTextClient.get().exists(param.getIndexName())) {
                return false;
            }
            for (KeywordData data : param.getIndexDatas()) {
                // Each document holds field key, field name and content and is keyed by the data
                // id as text; for example, id 42 becomes document "42".
                Map<String, Object> doc = new HashMap<>();
                doc.put("fieldKey", data.getFieldKey());
                doc.put("fieldName", data.getFieldName());
                doc.put("content", data.getContent());
                FullTextClient.get().index(param.getIndexName(), String.valueOf(data.getId()), doc);
            }
            return true;
        }

        /** 删除数据，返回删除的条数。 */
        public long batchDelData(KeywordDataDelParam param) {
            long n = 0;
            for (KeywordDataDelParam.DelData data : param.getIndexDelDatas()) {
                // Each successful delete adds one; for example, three ids of which two exist give
                // 2. Only the id is used to find the document.
                n += FullTextClient.get().delete(param.getIndexName(), String.valueOf(data.getId())) ? 1 : 0;
            }
            return n;
        }

        public long queryCountByIndexName(KeywordDataCountParam param) {
            return FullTextClient.get().count(param.getIndexName());
        }
    }
}
