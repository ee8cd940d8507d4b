/*
 * Turns save parameters into field-to-value maps for the knowledge client. When the client reports
 * ids as indexed, it marks those rows as vectorized successfully. Adds and modifications take the
 * same path; deletes and searches pass straight through.
 */
package kd.ai.gai.core.search.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.repo.constant.RepoConstant;
import kd.ai.gai.core.repo.helper.GaiStructRepoHelper;
import kd.ai.gai.core.search.param.knoData.DelKnoDataParam;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识数据服务：把结构化知识库的数据交给知识服务向量化；知识服务完成后，数据的向量化状态为成功。
 */
public class KnowledgeDataService {
    public void batchAddKnowledge(SaveKnoDataParam param) {
        save(param);
    }

    public void batchModKnowledge(SaveKnoDataParam param) {
        save(param);
    }

    public void batchDelKnowledge(DelKnoDataParam param) {
        KnowledgeClient.get().delete(param.getSchemaNumber(), param.getKnoDataIds());
    }

    /**
     * 知识库中与检索文本最相近的数据（至多 topK 条，相似度从高到低）：数据的字段和值，相似度在 "score" 下。
     */
    public List<Map<String, Object>> search(String schemaNumber, String query, int topK) {
        return KnowledgeClient.get().search(schemaNumber, query, topK);
    }

    private void save(SaveKnoDataParam param) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Object[] data : param.getData()) {
            Map<String, Object> row = new LinkedHashMap<>();
            // Values match keys by position, e.g. keys [id, datafield01] and data [7, "abc"] give
            // {id=7, datafield01=abc}; every data array needs at least as many values as there are
            // keys.
            for (int i = 0; i < param.getFieldKeys().size(); i++) {
                row.put(param.getFieldKeys().get(i), data[i]);
            }
            rows.add(row);
        }
        String schemaNumber = param.getSchemaNumber();
        KnowledgeClient.get().save(schemaNumber, rows, ids -> indexed(schemaNumber, ids));
    }

    private static void indexed(String schemaNumber, List<Object> ids) {
        DynamicObject repo = QueryServiceHelper.queryOne("gai_struct_repo", "repotype",
                new QFilter[]{new QFilter("reponumber", "=", schemaNumber)});
        // The repository is found by its knowledge-service code; a level-type repository keeps its
        // rows in gai_repo_treedata, and any other type or an unknown code uses gai_table_repo.
        boolean level = repo != null && RepoConstant.RepoType.LEVEL.getType().equals(repo.getString("repotype"));
        GaiStructRepoHelper.updateDataStatus(level ? "gai_repo_treedata" : "gai_table_repo", ids,
                RepoConstant.RepoDataStatus.SUCCESS.getStatus(), RepoConstant.RepoDataStatus.SUCCESS.getName());
    }
}
