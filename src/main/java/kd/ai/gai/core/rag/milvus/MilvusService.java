/*
 * Stores and searches chunk vectors, with one collection for each pair of model and metric.
 * getExecutor derives the collection name and binds it to a new instance. insert and delByIdList
 * always go straight to Milvus. searchIds first checks enableVDB: when it is on, it uses the
 * platform vector store; otherwise it runs a Milvus search filtered by repoid. Every Milvus call
 * gets a new client from MilvusClientFactory.
 */
package kd.ai.gai.core.rag.milvus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import io.milvus.grpc.MutationResult;
import io.milvus.grpc.SearchResults;
import io.milvus.param.R;
import io.milvus.param.dml.DeleteParam;
import io.milvus.param.dml.InsertParam;
import io.milvus.param.dml.SearchParam;
import io.milvus.response.SearchResultsWrapper;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.bos.context.RequestContext;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.session.SystemPropertyUtils;

/**
 * 向量的存取：按配置 gai.vdb.enable（默认启用）走平台向量服务（VDBServiceManager），否则直连 Milvus。
 * 每个向量模型与距离类型一个集合。
 */
public class MilvusService {
    private final String collectionName;

    private MilvusService(String collectionName) {
        this.collectionName = collectionName;
    }

    public static boolean enableVDB() {
        String enable = SystemPropertyUtils.getProptyByTenant("gai.vdb.enable", RequestContext.get().getTenantId());
        // If the setting is absent, the vector service is used. Only a value that does not parse
        // as true, such as "false", switches to direct Milvus.
        return enable == null || Boolean.parseBoolean(enable);
    }

    public static String collectionName(LLM llm, VectorMetricType metricType) {
        // The name is "gai_" followed by the two enum constant names joined with "_", all
        // lower-cased. For example, constants A and B give "gai_a_b".
        return ("gai_" + llm.name() + "_" + metricType.name()).toLowerCase();
    }

    public static MilvusService getExecutor(LLM llm, VectorMetricType metricType) {
        return new MilvusService(collectionName(llm, metricType));
    }

    public String getCollectionName() {
        return collectionName;
    }

    public boolean insert(List<Long> ids, List<Long> repoIds, List<List<Float>> vectors) {
        // The three fields are columns of the insert. Entry i of ids, repoIds and vectors
        // describes the same chunk, so the three lists need equal length.
        R<MutationResult> r = MilvusClientFactory.getClient().insert(InsertParam.newBuilder().withCollectionName(collectionName)
                .withFields(new ArrayList<>(Arrays.asList(new InsertParam.Field("id", ids), new InsertParam.Field("repoid", repoIds),
                        new InsertParam.Field("vector", vectors)))).build());
        // Success is judged from the status code alone; the mutation result data is not read.
        return r.getStatus() == R.Status.Success.getCode();
    }

    public boolean delByIdList(List<Long> ids) {
        R<MutationResult> r = MilvusClientFactory.getClient().delete(DeleteParam.newBuilder()
                .withCollectionName(collectionName).withExpr("id in " + ids).build());
        return r.getStatus() == R.Status.Success.getCode();
    }

    /**
     * 与向量最近的向量 id（至多 10 个），只在这些知识库中找。
     */
    public List<Long> searchIds(float[] vector, List<Long> repoIds) {
        // Boxes the primitive array, because both search paths take a List of Float.
        List<Float> values = new ArrayList<>();
        for (float x : vector) {
            values.add(x);
        }
        if (enableVDB()) {
            VectorQuery query = new VectorQuery();
            query.setTopK(10);
            query.setQueryVector(values);
            query.setRepositoryIds(new ArrayList<>());
            for (Long repoId : repoIds) {
                // The platform query takes repository ids as strings, so each Long is converted.
                query.getRepositoryIds().add(String.valueOf(repoId));
            }
            return VectorStoreFactory.create(collectionName).search(query);
        }
        R<SearchResults> r = MilvusClientFactory.getClient().search(SearchParam.newBuilder().withCollectionName(collectionName)
                .withVectorFieldName("vector").withVectors(Collections.singletonList(values)).withTopK(10)
                .withExpr("repoid in " + repoIds).build());
        List<Long> ids = new ArrayList<>();
        // getIDScore(0) reads the hits for the first and only query vector, in the order Milvus
        // returns them.
        for (SearchResultsWrapper.IDScore score : new SearchResultsWrapper(r.getData().getResults()).getIDScore(0)) {
            ids.add(score.getLongID());
        }
        return ids;
    }
}
