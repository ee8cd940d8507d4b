/*
 * Drives document repositories through the Host runner, then checks the stored rows and the
 * VectorStore and FullTextEngine counts. newRepo builds a repository that chunks on the custom
 * identifier ## and uploads one file, after which the tests handle, rebuild, delete or list it.
 * Milvus checks need a running server: withMilvus starts one on a free port for a single script
 * and then clears the system properties it set.
 */
package kd.ai.gai.plugin.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.FullTextEngine;
import standin.Host;
import standin.VectorStore;

/** Document knowledge repositories: back-end checks, upload, build, delete and the list, through the runner. */
class DocumentRepoTest {
    private final Host host = new Host();

    /**
     * One text file whose two pieces are separated by the custom identifier ##.
     */
    private static final String TEXT = "{\"name\":\"a.txt\",\"type\":\"text/plain\",\"content\":\"甲段##乙段\"}";

    /**
     * Leaves the repository form open with the uploaded file confirmed but not yet handled;
     * fullText decides whether the chunks also go to the full-text index.
     */
    private void newRepo(boolean fullText, String file) {
        // The embedding service must exist under the number used as index_method, otherwise
        // selecting it is rejected.
        host.run("data aicc_service number=AZURE_EMBEDDING_ADA_002 name=ada type=embedding");
        host.run("open gai_repo_info");
        host.run("set name 知识库1");
        host.run("set number K1");
        host.run("set index_method AZURE_EMBEDDING_ADA_002");
        // These settings define chunking by identifier with the custom text ##. The stored chunk
        // below shows the two pieces joined by a newline.
        host.run("set chunk_strategy identifier");
        host.run("set chunk_maxlength int:100");
        host.run("set identifiertype int:2");
        host.run("set text_customidentifier ##");
        host.run("set isfulltext " + fullText);
        host.run("op newfile");
        host.run("event file_upload upload [" + file + "]");
        host.run("click btnok");
    }

    @Test
    void backendChecksAreLoggedWithTesterAndTime() {
        // With only a small connect timeout and no server started, the Milvus check below fails
        // with a connection error.
        System.setProperty("milvus.connecttimeout", "100");
        host.run("open gai_repo_config");
        String out = host.run("op escheck");
        assertTrue(out.contains("检查完成，ElasticSearch状态异常"), out);
        out = host.run("op show_eslog");
        // The ES log records the tester and a test time that is not empty.
        assertTrue(out.contains("测试人: administrator\\n测试时间: ") && !out.contains("测试时间: \\n") && out.contains("检查日志: ElasticSearch索引不存在。"), out);
        host.run("close");
        out = host.run("op milvuscheck");
        assertTrue(out.contains("Failed to initialize connection"), out);
        host.run("set reranker unused");
        assertTrue(host.run("op customsave").contains("保存成功"));
        assertTrue(host.run("query gai_repo_config").contains("reranker=unused"));
    }

    /** The runner starts the Milvus stand-in at the milvus.port setting (a free loopback port); gives the script's output. */
    private String withMilvus(String script) throws java.io.IOException {
        // Binding port 0 makes the OS pick a free port. The socket closes at once, so the runner
        // can bind that port itself.
        try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
            System.setProperty("milvus.port", String.valueOf(free.getLocalPort()));
        }
        // The timeout is longer than in the failing check, giving the connection to the started
        // server time to succeed.
        System.setProperty("milvus.connecttimeout", "10000");
        try {
            return host.runAll("server milvus\n" + script);
        } finally {
            System.clearProperty("milvus.port");
            System.clearProperty("milvus.connecttimeout");
        }
    }

    @Test
    void milvusCheckIsSavedWithItsLog() throws java.io.IOException {
        String out = withMilvus("open gai_repo_config\nop milvuscheck");
        assertTrue(out.contains("成功: 检查完成，Mlivus状态正常"), out);
        out = host.run("query gai_repo_config");
        // Only the leading 20 of the test time is checked, since the rest changes with the clock.
        assertTrue(out.contains("milvuslog=Mlivus状态正常。, milvus_testuser=administrator, milvus_testtime=20"), out);
    }

    @Test
    void testBenchDropsTheRepositoriesCollection() throws java.io.IOException {
        newRepo(false, TEXT);
        host.run("item tbmain bar_handle");
        // Deletes the collection twice: the first delete succeeds, and the second reports the
        // collection not found.
        String out = withMilvus("open gai_test\nitem toolbar bt_search_collection_name\nitem toolbar bt_del_collection_name\nitem toolbar bt_del_collection_name");
        assertTrue(out.contains("结果：gai_azure_embedding_ada_002_l2删除成功:0Success"), out);
        assertTrue(out.contains("删除成功:100collection not found[collection=gai_azure_embedding_ada_002_l2]"), out);
        assertFalse(VectorStore.exists("gai_azure_embedding_ada_002_l2"));
    }

    @Test
    void uploadedFileIsChunkedEmbeddedAndDeleted() {
        newRepo(true, TEXT);
        // During handling the file shows status A and the repository B; once handling finishes,
        // both read C.
        String out = host.run("item tbmain bar_handle");
        assertTrue(out.contains("file_status = A") && out.contains("gai_repo_info.status = B"), out);
        out = host.run("query gai_repo_info");
        // The repository also gets a generated number starting GAI_REPO_INFO-.
        assertTrue(out.contains("status=C") && out.contains("file_status=C") && out.contains("number=GAI_REPO_INFO-"), out);
        // The two pieces end up in one chunk joined by a newline, which is why there is one vector
        // and one full-text document.
        assertTrue(host.run("query gai_text_chunk").contains("content=甲段\n乙段"));
        assertEquals(1, VectorStore.count("gai_azure_embedding_ada_002_l2"));
        assertEquals(1, FullTextEngine.count("gai_repo"));

        host.run("op refresh");
        // Marking the file as running (B) blocks deleting it; the refresh then restores the stored
        // status.
        host.run("set file_status B 0");
        assertTrue(host.run("op delentry").contains("【知识库】当前文件任务运行中，请完成后再操作。"));
        host.run("op refresh");
        host.run("op delentry");
        out = host.run("answer yes");
        // Deleting the file removes its chunk, its vector and its full-text document, and resets
        // the file total to 0.
        assertTrue(out.contains("删除成功。") && out.contains("file_total = 0"), out);
        assertEquals("", host.run("query gai_text_chunk"));
        assertEquals(0, VectorStore.count("gai_azure_embedding_ada_002_l2"));
        assertEquals(0, FullTextEngine.count("gai_repo"));
    }

    @Test
    void missingFieldsAndChunkLengthOutOfRangeStopTheSave() {
        host.run("open gai_repo_info");
        assertTrue(host.run("item tbmain bar_save").contains("名称,编码,向量模型,不能为空"));
        host.run("set name n");
        host.run("set number n");
        assertTrue(host.run("set index_method BAIDU_EMBEDDING_V1").contains("未配置语言模型"));
        host.run("data aicc_service number=BAIDU_EMBEDDING_V1 name=baidu");
        host.run("set index_method BAIDU_EMBEDDING_V1");
        host.run("set chunk_strategy identifier");
        host.run("set chunk_maxlength int:500");
        String out = host.run("item tbmain bar_save");
        // The chosen model allows maximum chunk lengths from 100 to 384, so 500 stops the save and
        // nothing is stored.
        assertTrue(out.contains("当前选择的向量模型，其分块最大长度取值范围为 100 ~ 384 ,请重新输入"), out);
        assertEquals("", host.run("query gai_repo_info"));
    }

    @Test
    void listRebuildsAndDeletesRepositoriesAndGuardsExport() throws java.io.IOException {
        java.io.ByteArrayOutputStream docx = new java.io.ByteArrayOutputStream();
        // Builds a one-paragraph Word document in memory and uploads it base64-encoded, so the
        // build has to read the text out of the docx.
        try (org.apache.poi.xwpf.usermodel.XWPFDocument doc = new org.apache.poi.xwpf.usermodel.XWPFDocument()) {
            doc.createParagraph().createRun().setText("甲段##乙段");
            doc.write(docx);
        }
        newRepo(false, "{\"name\":\"a.docx\",\"type\":\"application/vnd.openxmlformats-officedocument.wordprocessingml.document\",\"base64\":\""
                + java.util.Base64.getEncoder().encodeToString(docx.toByteArray()) + "\"}");
        host.run("item tbmain bar_save");
        host.run("open gai_repo_info type=list");
        // Export needs exactly one selected repository.
        assertTrue(host.run("item toolbarap exportrepo exportrepo").contains("请选择要导出的知识库。"));
        host.run("data gai_repo_info number=R2 name=r2");
        host.run("op refresh");
        host.run("select 0 1");
        assertTrue(host.run("item toolbarap exportrepo exportrepo").contains("不支持批量导出，请重新选择数据。"));
        String out = host.run("item toolbarap batch_createrepo");
        // The batch build reports both selected repositories as successful, including R2, which
        // has no file.
        assertTrue(out.contains("触发批量知识库构建结束，成功2个"), out);
        assertTrue(host.run("query gai_text_chunk").contains("甲段"));
        // Deleting the repositories also removes their chunks.
        host.run("op delete");
        assertEquals("", host.run("query gai_text_chunk"));
        assertFalse(host.run("query gai_repo_info").contains("r2"));
    }

    @Test
    void openedRepoKeepsItsUseOrganisation() {
        host.run("data bos_org id=long:200 number=O2 name=分部");
        String repo = host.run("data gai_repo_info number=R3 name=r3 useorg=long:200");
        // The id after '#' in the data command's output is used as the primary key.
        String out = host.run("open gai_repo_info pk=" + repo.substring(repo.indexOf('#') + 1).trim());
        // Opening an existing repository does not reassign its use organisation.
        assertFalse(out.contains("useorg ="), out);
    }
}
