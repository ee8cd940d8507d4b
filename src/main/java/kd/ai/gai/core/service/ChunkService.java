/*
 * Loads text chunk rows for the given ids in one query and copies them into Chunk objects. They
 * are sorted by repoid, fileid, then seq, so the chunks of one file come out in sequence.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.dto.Chunk;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 知识库分块（gai_text_chunk）的读取。
 */
public class ChunkService {
    /**
     * 这些 id 的分块，按知识库、文件、序号排列。
     */
    public static List<Chunk> getByList(List<Long> ids) {
        List<Chunk> chunks = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("gai_text_chunk", "id, repoid, fileid, seq, content",
                new QFilter[]{new QFilter("id", "in", ids)}, "repoid, fileid, seq")) {
            Chunk chunk = new Chunk();
            chunk.setId(row.getLong("id"));
            chunk.setRepoId(row.getLong("repoid"));
            chunk.setFileId(row.getLong("fileid"));
            chunk.setSeq(row.getInt("seq"));
            chunk.setContent(row.getString("content"));
            chunks.add(chunk);
        }
        return chunks;
    }
}
