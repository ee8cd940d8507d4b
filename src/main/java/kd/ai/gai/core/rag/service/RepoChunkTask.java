/*
 * A scheduled task that processes one knowledge base, given by the repoId parameter. For each
 * document in status A it sets status F and saves, reads the stored file as text, splits it into
 * chunks and saves each chunk as a gai_text_chunk record. Each chunk's vector goes either to the
 * platform vector store or, in one batch, to Milvus, and the chunk also goes to the full-text
 * index when isfulltext is set. Any failure in these steps marks only that document G. Afterwards
 * the knowledge base is set to C if every document ended in C, otherwise to B.
 */
package kd.ai.gai.core.rag.service;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.VectorMetricType;
import kd.ai.gai.core.enuz.repo.RepoChunkStrategy;
import kd.ai.gai.core.rag.milvus.MilvusService;
import kd.ai.gai.core.service.vdb.VDBServiceManager;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.ai.gai.core.service.embedding.EmbeddingServiceFactory;

/**
 * 知识库分块与向量化：对每个已存入文件服务（状态 A）的文档，读出文本、分块（gai_text_chunk），
 * 向量化后写入向量库，开启全文检索时也写入全文索引。文档状态：F 分块中，C 成功，G 分块失败；
 * 全部文档成功时知识库状态为 C。
 */
public class RepoChunkTask extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(RepoChunkTask.class);
    private static final int DEFAULT_CHUNK_LENGTH = 500;

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // The parameter may arrive as any Number type, so it is converted with longValue instead
        // of being cast to Long.
        long repoId = ((Number) params.get("repoId")).longValue();
        DynamicObject repo = BusinessDataServiceHelper.loadSingle(repoId, "gai_repo_info");
        // The model and metric stored on the repo choose both the embedding executor and the
        // vector collection.
        LLM llm = LLM.parse(repo.getString("index_method"));
        VectorMetricType metricType = VectorMetricType.parse(repo.getString("metric_type"));
        boolean allDone = true;
        for (DynamicObject doc : repo.getDynamicObjectCollection("doc_manage")) {
            if ("A".equals(doc.getString("file_status"))) {
                doc.set("file_status", "F");
                // Saving the whole repo here makes status F visible before the slow reading and
                // embedding begin.
                SaveServiceHelper.save(new DynamicObject[]{repo});
                try {
                    List<String> chunks = split(read(doc), repo);
                    store(repo, doc, chunks, llm, metricType);
                    doc.set("file_status", "C");
                } catch (Exception e) {
                    LOGGER.error("【知识库】分块失败 fileId:" + doc.getPkValue(), e);
                    doc.set("file_status", "G");
                }
            }
            // Documents in any other status, including an earlier G, are checked too; any document
            // not in C keeps allDone false.
            allDone &= "C".equals(doc.getString("file_status"));
        }
        // The repo becomes C only when every document is C. An empty doc_manage collection leaves
        // allDone true and also gives C.
        repo.set("status", allDone ? "C" : "B");
        SaveServiceHelper.save(new DynamicObject[]{repo});
    }

    private String read(DynamicObject doc) throws IOException {
        // try-with-resources closes the stream after text extraction, including when extraction
        // throws.
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(doc.getString("file_path"))) {
            // A null stream is turned into an IOException, so execute marks the document G.
            if (in == null) {
                throw new IOException("文件不存在: " + doc.getString("file_path"));
            }
            return text(in, doc.getString("file_type"));
        }
    }

    /** 可取文本的 Office 文档类型。 */
    public static final List<String> OFFICE_TYPES = java.util.Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "wps");

    /** 文档的文本：pdf 用 PDFBox，Office 文档用 POI，其余按 UTF-8 文本。 */
    public static String text(InputStream in, String type) throws IOException {
        // Calling equals on the "pdf" literal tolerates a null type. A null type then fails the
        // office check as well and is read as UTF-8.
        if ("pdf".equals(type)) {
            try (PDDocument pdf = PDDocument.load(in)) {
                return new PDFTextStripper().getText(pdf);
            }
        }
        if (OFFICE_TYPES.contains(type)) {
            // ExtractorFactory detects the format from the stream content, so the type only
            // decides that POI is used.
            try (org.apache.poi.extractor.POITextExtractor extractor = org.apache.poi.extractor.ExtractorFactory.createExtractor(in)) {
                return extractor.getText();
            }
        }
        // Every other type, including unknown ones, is decoded as UTF-8 text.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** 按标识符（或换行）切分，再把片段合并为不超过最大长度的块。 */
    private List<String> split(String text, DynamicObject repo) {
        // A chunk_maxlength of zero or less falls back to 500 characters.
        int max = repo.getInt("chunk_maxlength") > 0 ? repo.getInt("chunk_maxlength") : DEFAULT_CHUNK_LENGTH;
        String identifier = "\n";
        if (RepoChunkStrategy.IDENTIFIER.getType().equals(repo.getString("chunk_strategy"))) {
            // identifiertype 2 selects the custom identifier text; any other value uses the preset
            // value.
            String preset = repo.getInt("identifiertype") == 2 ? repo.getString("text_customidentifier") : repo.getString("combo_presetidentifier");
            // A missing or empty identifier keeps the newline. A literal backslash followed by n,
            // as typed in settings, becomes a real newline.
            identifier = preset == null || preset.isEmpty() ? identifier : preset.replace("\\n", "\n");
        }
        List<String> chunks = new ArrayList<>();
        StringBuilder current = new StringBuilder();
        // Pattern.quote makes the identifier match literally, so characters such as . or | are not
        // treated as regex syntax.
        for (String piece : text.split(java.util.regex.Pattern.quote(identifier))) {
            // A piece longer than max is cut into slices of at most max characters before merging,
            // so no single part exceeds max.
            for (int from = 0; from < piece.length(); from += max) {
                String part = piece.substring(from, Math.min(piece.length(), from + max)).trim();
                // Flushes before an append that would overflow. Trace with max 10: "abcd" and
                // "efgh" join as "abcd\nefgh" (9 characters). A next part "ij" gives 9 + 2 = 11 >
                // 10, so "abcd\nefgh" is emitted and "ij" starts a new chunk.
                if (!part.isEmpty() && current.length() + part.length() > max) {
                    chunks.add(current.toString());
                    current.setLength(0);
                }
                // An empty part adds nothing, and the newline separator goes in only between two
                // non-empty parts.
                current.append(current.length() > 0 && !part.isEmpty() ? "\n" : "").append(part);
            }
        }
        // Emits the last partial chunk. Text that is empty or only whitespace yields an empty
        // list.
        if (current.length() > 0) {
            chunks.add(current.toString());
        }
        return chunks;
    }

    private void store(DynamicObject repo, DynamicObject doc, List<String> chunks, LLM llm, VectorMetricType metricType) {
        long repoId = (Long) repo.getPkValue();
        long fileId = (Long) doc.getPkValue();
        List<Long> ids = new ArrayList<>();
        List<Long> repoIds = new ArrayList<>();
        List<List<Float>> vectors = new ArrayList<>();
        // All chunks are embedded in one call before any record is saved. Vectors are matched to
        // chunks by index, so they must come back in chunk order.
        List<float[]> embedded = EmbeddingServiceFactory.getExecutor(llm, metricType).embedding(chunks).getVectorList();
        for (int i = 0; i < chunks.size(); i++) {
            DynamicObject chunk = BusinessDataServiceHelper.newDynamicObject("gai_text_chunk");
            chunk.set("repoid", repoId);
            chunk.set("fileid", fileId);
            chunk.set("seq", i + 1);
            chunk.set("content", chunks.get(i));
            // Each chunk is saved on its own because its primary key, read back just after saving,
            // becomes its id in the vector store and the full-text index.
            SaveServiceHelper.save(new DynamicObject[]{chunk});
            long chunkId = (Long) chunk.getPkValue();
            float[] vector = embedded.get(i);
            // With the vector service on, each vector is added immediately. Otherwise it is
            // collected here for a single Milvus insert after the loop.
            if (MilvusService.enableVDB()) {
                VDBServiceManager.getStore(llm, metricType).add(chunkId, repoId, vector);
            } else {
                List<Float> v = new ArrayList<>();
                for (float x : vector) {
                    v.add(x);
                }
                ids.add(chunkId);
                repoIds.add(repoId);
                vectors.add(v);
            }
            if (repo.getBoolean("isfulltext")) {
                RepoFulltextServiceHelper.getInstance().add(repoId, fileId, chunkId, chunks.get(i));
            }
        }
        // ids is empty when the vector service is on or there are no chunks, so Milvus is called
        // only on the direct path. A false insert result becomes an exception, which execute turns
        // into status G.
        if (!ids.isEmpty() && !MilvusService.getExecutor(llm, metricType).insert(ids, repoIds, vectors)) {
            throw new IllegalStateException("向量写入失败");
        }
    }
}
