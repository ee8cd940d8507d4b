/*
 * Builds a three-node debug flow around a file parse node, uploads a Word document and a text file
 * through FileService, and checks the debug chat's answer. The chat input carries the uploaded
 * files' ids in [gaifile] tags. The start node exposes those files as system.files, and the parse
 * node reads them through a reference. The end node answers with the parse node's output. JUnit
 * makes a new instance for each test, so every test gets its own Host and its uploads and debug
 * session do not carry over.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.service.agent.FileService;
import standin.Host;

/** Debug runs of flows with the file parse node: the chat's files ([gaifile] tags of the input) as the start node's system.files. */
class FlowFileNodesTest {
    private final Host host = new Host();

    /**
     * Returns a whole "name":{...} pair rather than a bare object, so callers can splice it
     * straight into an INPUT_GROUP or OUTPUT_GROUP. The entry is typed ARRAY and points at
     * outputParamName of node nodeId.
     */
    private static String ref(String name, String nodeId, String output) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"type\":\"ARRAY\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId
                + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** Start -> node 2 -> End, which answers with the node's output; the chat sends the files. */
    private String debug(String node, String output, String files) {
        // node.substring(1) drops the node JSON's opening brace, so its fields continue the action
        // object that already holds id 2 and its transfer ids. Transfer 10 links start 0 to node
        // 2, and transfer 11 links node 2 to end 1, which answers with the given output of node 2.
        String json = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{"
                + "\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},\"system.files\":{\"name\":\"system.files\",\"type\":\"ARRAY\"}}}},"
                + "\"actions\":[{\"id\":2,\"transferInList\":[10],\"transferOutList\":[11]," + node.substring(1) + "],"
                + "\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{" + ref("answer", "2", output) + "}}},"
                + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
        // The flow has to be started in debug before the chat event, because the chat event runs
        // whatever flow the Host's debug session holds.
        FlowDebug.start(host, JsonUtil.fromJson(json, Flow.class));
        // The file tags follow the typed text directly, so the chat input is one string that holds
        // both the question and the file references.
        return host.run("event ai_gai_gpt_flow_debug chat {\"input\":\"读文件" + files + "\"}");
    }

    /** A file uploaded in the chat: its content in the attachment file service, its record in gai_file. */
    private static long upload(String name, byte[] content) {
        FileInfo file = new FileInfo();
        file.setName(name);
        file.setInputStream(new ByteArrayInputStream(content));
        // Only the id of the saved record is returned, and the test wraps it in [gaifile] tags.
        return FileService.save(file).getId();
    }

    @Test
    void parseAWordFileAndATextFileOfTheChat() throws IOException {
        // The .docx is built in memory with one paragraph. try-with-resources closes the document
        // after write has filled the byte stream.
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            doc.createParagraph().createRun().setText("合同金额为一百万元");
            doc.write(docx);
        }
        String files = "[gaifile]" + upload("合同.docx", docx.toByteArray()) + "[/gaifile][gaifile]"
                + upload("说明.txt", "交付日期：五月".getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "[/gaifile]";
        // Type 27 is the file parse node. Its files input references system.files of start node 0,
        // and its attachmentContent output is an array with one entry per file. showProgress is
        // what makes the progress line checked below appear in the reply.
        String node = "{\"type\":\"27\",\"fileParseWay\":\"dp\",\"showProgress\":true,\"params\":{\"INPUT_GROUP\":{" + ref("files", "0", "system.files")
                + "},\"OUTPUT_GROUP\":{\"attachmentContent\":{\"name\":\"attachmentContent\",\"type\":\"ARRAY\"}}}}";
        String out = debug(node, "attachmentContent", files);
        // Each array entry is the file name, a newline and the file's text, in upload order. The
        // quotes and the newline are escaped twice because the array is a JSON string inside the
        // JSON reply.
        assertTrue(out.contains("[\\\"合同.docx\\\\n合同金额为一百万元") && out.contains("\\\"说明.txt\\\\n交付日期：五月\\\"]")
                && out.contains("正在解析文件：说明.txt"), out);
    }
}
