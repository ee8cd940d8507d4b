/*
 * Keeps text chunks in a full-text index whose name comes from the gaisearch server configuration.
 * Each chunk is one document whose id is the chunk id, with repoId, fileId and content as fields.
 * Queries and deletes always filter by repoId, and deletes can also narrow to given file ids. One
 * shared instance serves all callers and holds no state.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.domain.dto.repo.RepoFulltextData;
import kd.ai.gai.core.domain.dto.repo.RepoFulltextDeleteParam;
import kd.ai.gai.core.domain.dto.repo.RepoQueryParam;
import kd.ai.gai.core.service.es.ESClientFactory;
import kd.ai.gai.core.service.es.FullTextClient;

/**
 * 知识库的全文检索：分块写入集群 gaisearch 的索引，按知识库、文件删除。
 */
public class RepoFulltextServiceHelper {
    private static final RepoFulltextServiceHelper INSTANCE = new RepoFulltextServiceHelper();

    public static RepoFulltextServiceHelper getInstance() {
        return INSTANCE;
    }

    /**
     * The index name is looked up on every call, so each operation uses whatever the configuration
     * holds at that moment.
     */
    private String index() {
        return ESClientFactory.getServerConfig("gaisearch").get("index");
    }

    /** 服务可用且索引存在。 */
    public boolean checkAlive() throws IOException {
        return FullTextClient.get().exists(index());
    }

    public void initRepoIndex() {
        FullTextClient.get().createIndex(index());
    }

    /** 删除索引及其全部分块。 */
    public void delRepoIndex() throws IOException {
        // Drops the whole index, so the chunks of every knowledge base are removed, not just one
        // repo's.
        FullTextClient.get().dropIndex(index());
    }

    /** 写入这些分块。 */
    public boolean batchSave(List<RepoFulltextData> datas) {
        for (RepoFulltextData data : datas) {
            add(data.getRepoId(), data.getFileId(), data.getChunkId(), data.getContent());
        }
        // Returns true once every add call has returned; no result is inspected.
        return true;
    }

    /** 知识库中内容含检索文本的分块。 */
    public List<RepoFulltextData> qurey(RepoQueryParam param) throws IOException {
        Map<String, Object> filter = new HashMap<>();
        filter.put("repoId", param.getRepoId());
        List<RepoFulltextData> datas = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : FullTextClient.get().search(index(), filter, "content", param.getQuery(), param.getSize()).entrySet()) {
            RepoFulltextData data = new RepoFulltextData();
            // The hit's document id is the chunk id that add wrote, so it parses back to a long.
            data.setChunkId(Long.parseLong(doc.getKey()));
            data.setRepoId(param.getRepoId());
            data.setFileId((Long) doc.getValue().get("fileId"));
            data.setContent((String) doc.getValue().get("content"));
            datas.add(data);
        }
        return datas;
    }

    public void add(long repoId, long fileId, long chunkId, String content) {
        Map<String, Object> doc = new HashMap<>();
        doc.put("repoId", repoId);
        doc.put("fileId", fileId);
        doc.put("content", content);
        // The chunk id becomes the document id, which is what qurey later parses back.
        FullTextClient.get().index(index(), String.valueOf(chunkId), doc);
    }

    public long deleteByQuery(RepoFulltextDeleteParam param) {
        Map<String, Object> query = new HashMap<>();
        query.put("repoId", param.getRepoId());
        // Without file ids the query matches every chunk of the repository; with them, only the
        // chunks of those files.
        if (param.getFileIds() != null) {
            query.put("fileId", Arrays.asList(param.getFileIds()));
        }
        return FullTextClient.get().deleteByQuery(index(), query);
    }
}
