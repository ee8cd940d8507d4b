/*
 * Drives the task-flow designer through Host text commands to check that an LLM node and a tool
 * node are validated when the user leaves them, and that they are then written into the stored
 * flow. Each test seeds records with "data" lines. addNode then saves a process holding FLOW,
 * opens it, and adds node 2 between start and end. The test fills the node's form and calls leave,
 * whose output it searches for messages or a pass status. node reads the flow field back from the
 * process page, decodes it from Base64 and returns action 2, so the assertions see what the
 * designer really stored.
 */
package kd.ai.gai.plugin.flow.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** The LLM and tool node forms of the task-flow designer: a node added on the canvas, its form filled, the node left. */
class LlmAndToolNodeTest {
    /**
     * The flow has only a start (id 0) and an end (id 1). The start exposes system.user_input and
     * an INPUT_GROUP input city. The reference picker offers city as root_city, and a picked
     * reference to it is stored as the path 0.city.
     */
    private static final String FLOW = "{\"paramMode\":\"VARIABLE\",\"maxNodeId\":1,\"start\":{\"id\":0,\"type\":\"1\",\"name\":\"开始\",\"params\":{"
            + "\"system\":{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"}},"
            + "\"INPUT_GROUP\":{\"city\":{\"name\":\"city\",\"type\":\"STRING\"}}}},\"end\":{\"id\":1,\"type\":\"2\",\"name\":\"结束\"}}";
    /**
     * JUnit makes a new test instance per method by default, so each test gets its own Host and
     * starts with no seeded records.
     */
    private final Host host = new Host();

    /** A new flow (start -> node 2 -> end) with a new node of the type on its canvas, the node's form opened. */
    private String addNode(String type) {
        // FLOW goes into the command as Base64 of its UTF-8 bytes, the same form node() decodes.
        // The greedy regex keeps only the digits after the last '#' in the output, which is the
        // new record's pk. (?s) lets .* run across line breaks. If there is no match, the whole
        // output is left as it was.
        String pk = host.run("data gai_process number=P1 name=流程 flow=" + Base64.getEncoder().encodeToString(FLOW.getBytes(StandardCharsets.UTF_8)))
                .replaceAll("(?s).*#(\\d+).*", "$1");
        host.run("open gai_process pk=" + pk);
        // One batchNode adds node 2 of the given type and the transfers 3 (0 to 2) and 4 (2 to 1).
        // selectTarget 2 opens the new node's form, and the returned text shows which form opened.
        return host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[{\"id\":2,\"type\":\"" + type + "\",\"name\":\"节点\"}],\"copyNodes\":[],"
                + "\"newTransfers\":[{\"id\":3,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":4,\"fromNodeId\":2,\"toNodeId\":1}],\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":2}");
    }

    /** The user leaves the node: the form is checked and, when it passes, written into the flow. */
    private String leave() {
        // The batchNode event belongs to the process page, while the current page may still be the
        // node's form, so the page is switched first.
        host.run("page gai_process");
        // An empty batch with selectTarget -1 deselects node 2. This runs the form check, whose
        // output holds either the messages or an entry such as "nodeId":2,"status":"pass".
        return host.run("event ai_gai_gpt_flow batchNode {\"newNodes\":[],\"copyNodes\":[],\"newTransfers\":[],\"delNodes\":[],\"delTransfers\":[],\"selectTarget\":-1}");
    }

    private String run(String... lines) {
        // Every line runs in order and every output is kept, so one contains call can search the
        // text of several commands.
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(host.run(line));
        }
        return sb.toString();
    }

    /** Node 2 of the flow the designer holds. */
    private <T> T node() {
        // Unchecked cast: the caller's declared type chooses LLMAction or ToolAction, and a
        // mismatch only fails with a ClassCastException where the result is assigned.
        host.run("page gai_process");
        return (T) JsonUtil.fromBase64String(host.current().getModel().getValue("flow").toString()).findActionById(2);
    }

    @Test
    void llmNodeTakesATemplateOrAStoredPrompt() {
        // The template's text uses {{text}} and declares the input var text and the output var
        // result, and these later become the node's parameters. The stored prompt PR1 is what the
        // second half of the test switches to.
        run("data aicc_service number=m1 name=模型一 type=llm enable=1", "data gai_prompt number=PR1 name=客服 language_model=m1 enable=1",
                "data gai_prompt_template number=PT1 name=翻译 language_model=m1 prompt_tag=翻译{{text}} enable=1 "
                        + "var_configs=[{var:\"text\",var_type:\"String\"}] out_var_configs=[{out_var:\"result\",out_var_type:\"String\"}]");
        addNode("3");
        host.run("set combofield_llm m1");
        // Model m1 has no servicetag, and enabling vision on it is refused at once with a message.
        assertTrue(host.run("set enable_multimodal true").contains("请选择一个支持视觉理解的模型。"));
        // No prompt has been set yet, so leaving fails on the empty system prompt.
        assertTrue(leave().contains("系统提示词不能为空。"));
        // Node 2 is reopened with a raw editNode event, the template route is chosen from the
        // prompt toolbar, and the first template row is selected.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "item toolbar_promptchoose usetemplate", "select 0");
        // Confirming fills the input table from the template's variables, and text lands in row 1,
        // which is why the next step selects input row 1.
        assertTrue(host.run("click btnok").contains("input[1].input_name = text"));
        // The row is referenced to start.city through the picker: card 0 of entryentity, then the
        // city node of the parameter tree.
        run("select input 1", "click input_reference", "select entryentity 0", "node select_param_treeview root_city", "click btnok");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        LLMAction llm = node();
        assertEquals("m1", llm.getLlm());
        assertEquals("翻译{{text}}", llm.getPromptTemplateContent().getSysPrompt());
        // A reference path is stored as nodeId.paramName, here 0.city.
        assertEquals("0.city", llm.getInputParams().get(1).getReferencePath().getFullPath());
        assertEquals("result", llm.getOutputParams().get(0).getName());

        // Switching prompttype to a stored prompt asks for confirmation, which is answered yes,
        // and the stored prompt is then set by its id.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "set prompttype prompt", "answer yes", "set promptinfo 3000100002");
        leave();
        llm = node();
        assertEquals(1, llm.getPromptType());
        assertEquals(3000100002L, llm.getLlmPromptId());
        // After the switch the node holds prompt type 1 and the prompt id, and its own model is
        // cleared to null.
        assertNull(llm.getLlm());
    }

    @Test
    void llmNodeWithVisionTakesItsImageUrl() {
        // Unlike m1, model v1 carries a servicetag, and the vision switch below is not refused for
        // it.
        host.run("data aicc_service number=v1 name=视觉 type=llm enable=1 servicetag=D");
        addNode("3");
        run("set combofield_llm v1", "set sys_prompt_tag 看图", "set enable_multimodal true");
        // With vision on, leaving fails until an image URL is given.
        assertTrue(leave().contains("开启视觉理解后，需要选择图片URL"));
        // The image URL has its own picker field, which is pointed at start.city.
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "click multimodal_ref_imgurldesc", "select entryentity 0",
                "node select_param_treeview root_city", "click btnok");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        LLMAction llm = node();
        assertTrue(llm.isEnableMultiModel());
        assertEquals(0, llm.getMultiModelImageServer());
        // The URL reference is stored as the parameter multiModelImageUrl in DEFAULT_GROUP, while
        // the image server stays 0.
        assertEquals("0.city", llm.getParamByName("DEFAULT_GROUP", "multiModelImageUrl").get().getReferencePath().getFullPath());
    }

    @Test
    void toolNodeTakesThePickedOperation() {
        // The config_tag lists one enabled API, GET_w, with a query input city whose default is 北京
        // and an integer output temp.
        host.run("data gai_tool number=T1 name=天气 tool_type=restful_api enable=1 picture=/img/w.png config_tag={\"url\":\"http://localhost:9\","
                + "\"apiList\":[{\"operationId\":\"GET_w\",\"name\":\"查天气\",\"enable\":\"1\",\"inputParams\":{\"city\":{\"type\":\"string\","
                + "\"paramWay\":\"query\",\"default\":\"北京\"}},\"outputParams\":{\"temp\":{\"type\":\"integer\"}}}]}");
        addNode("19");
        // A tool node with no tool picked fails on leaving.
        assertTrue(leave().contains("工具不能为空。"));
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "click basedata_tool");
        // select_tool names the tool and the operation. The reply fills the input rows and the
        // batch_output rows, and the batch output type is the array form of the declared integer.
        String out = host.run("event customcontrolap select_tool {\"toolId\":3000100001,\"operationId\":\"GET_w\",\"btnId\":\"b1\"}");
        assertTrue(out.contains("input[0].input_paramway = query") && out.contains("batch_output[0].batch_output_type = Array<Integer>"), out);
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        ToolAction tool = node();
        assertEquals(3000100001L, tool.getToolId());
        assertEquals("GET_w", tool.getOperationId());
        assertEquals("查天气", tool.getName());
        // The API's default value becomes the input's constant value.
        assertEquals("北京", tool.getInputParams().get(0).getConstantValue());
        assertEquals("temp", tool.getOutputParams().get(0).getName());
    }

    @Test
    void toolNodeTakesAPickedCustomOperationOrSystemOpenApi() {
        // Builds a cosmic_action tool through its edit form, with one string input json and one
        // string output output, and saves it with op save.
        run("data bos_devportal_bizcloud number=ai name=AI云", "data bos_devportal_bizapp number=gai name=智能 bizcloud=long:3000100001",
                "open gai_tool_edit toolType=cosmic_action", "set tool_name 解析", "set tool_description 解析JSON", "set serviceapp long:3000100002",
                "set servicename kd.ai.gai.plugin.gptaction.JsonParserAction", "set actionname parse", "op newentry entryKey=inputtree",
                "set input_var_name json 0", "set input_var_type string 0", "op newentry entryKey=outputtree", "set output_var_name output 0",
                "set output_var_type string 0", "op save");
        addNode("19");
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "click basedata_tool");
        // The tool is picked without an operationId. The rows come from the tool's own input and
        // output tables.
        String out = host.run("event customcontrolap select_tool {\"toolId\":3000100005,\"btnId\":\"b1\"}");
        assertTrue(out.contains("input[0].input_name = json") && out.contains("output[0].output_name = output"), out);
        // Input row 0 gets an empty-object value, so the node passes the check on leaving.
        run("set input_reference {} 0");
        assertTrue(leave().contains("\"nodeId\":2,\"status\":\"pass\""));
        assertEquals(3000100005L, this.<ToolAction>node().getToolId());
        // a system OpenAPI is picked by its openApiId; the node keeps the API's number
        host.run("data gai_tool id=long:8 number=T2 name=系统接口 tool_type=internal_mcp enable=1 picture=/x.png config_tag={\"apiList\":[{\"openApiId\":555,"
                + "\"operationId\":\"weather_query\",\"name\":\"天气查询\",\"enable\":\"1\",\"inputParams\":{\"city\":{\"type\":\"string\"}}}]}");
        run("event ai_gai_gpt_flow editNode {\"nodeId\":2}", "click basedata_tool");
        out = host.run("event customcontrolap select_tool {\"toolId\":8,\"operationId\":\"555\",\"btnId\":\"b1\"}");
        assertTrue(out.contains("input[0].input_name = city") && out.contains("\"operations\":\"weather_query\""), out);
    }
}
