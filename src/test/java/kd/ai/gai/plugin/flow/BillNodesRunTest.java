/*
 * Builds flow definitions as JSON text and runs each one through the designer's debug chat against
 * a Host holding bill and tool rows. Each test then checks the text the chat returns. The helpers
 * param and ref produce the JSON members for node parameters and their value sources. run wraps
 * the given action nodes between a start node (id 0, leaving by connection 10) and an end node (id
 * 1, entered by connection 19), and runTool puts a tool node of tool 8 in that gap. Tests that
 * call HTTP tools start a loopback server first and stop it in a finally block.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.plugin.ToolsTest;
import com.sun.net.httpserver.HttpServer;

import standin.Host;

/** Debug runs of flows with the tool node (RESTful API, custom-operation, MCP and system OpenAPI tools, batch mode) and the bill nodes: save a bill, query bills by fixed filters or from a question, run an operation on bills. */
class BillNodesRunTest {
    /** The query fields number and qty of the sales order, as the node stores them (escaped for the flow's JSON). */
    private static final String META_DATA = "{\\\"fieldInfoList\\\":[{\\\"entityNumber\\\":\\\"gai_eg_salesorder\\\",\\\"plainFieldList\\\":[{\\\"fieldId\\\":\\\"number\\\"},{\\\"fieldId\\\":\\\"qty\\\"}]}]}";
    /**
     * Each test instance gets its own Host, and the setup method writes its rows into it before
     * every test.
     */
    private final Host host = new Host();

    /** The sales order bill, with one stored order. */
    @BeforeEach
    void salesOrders() {
        // Registers gai_eg_salesorder as an entity object, then stores order SO-0 with id 1 and
        // qty 1, which the audit test and the question test expect to find.
        host.run("data bos_entityobject id=gai_eg_salesorder number=gai_eg_salesorder name=销售订单");
        host.run("data gai_eg_salesorder id=long:1 number=SO-0 qty=1");
    }

    /**
     * The source text is pasted in unchanged after the type and nothing is escaped, so it must be
     * one or more JSON members without braces, such as the result of ref or a CONSTANT source.
     */
    private static String param(String name, String type, String source) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"type\":\"" + type + "\"," + source + "}";
    }

    /**
     * Gives the source fragment for a reference to an output of node nodeId. path is pasted as the
     * contents of the propertyPath array, so an empty path gives [] and a quoted billNo gives
     * ["billNo"].
     */
    private static String ref(String nodeId, String output, String path) {
        return "\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId + "\",\"outputParamName\":\"" + output + "\",\"propertyPath\":[" + path + "]}";
    }

    /** Runs the flow (start, the actions, end answering node answerNode's output) in the designer's debug chat. */
    private String run(String actions, String transfers, String answer, String input) {
        // Start feeds connection 10 and end takes connection 19, so the actions and transfers
        // passed in must use those ids, and maxNodeId is fixed at 20. answer is a source fragment
        // for the end's single answer output.
        String json = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{"
                + param("system.user_input", "STRING", "\"source\":\"NONE\"") + "}}},\"actions\":[" + actions + "],"
                + "\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[19],\"params\":{\"OUTPUT_GROUP\":{" + param("answer", "STRING", answer)
                + "}}},\"transfers\":[" + transfers + "],\"maxNodeId\":20}";
        // Loads the parsed flow through FlowDebug before the chat event runs it. input is pasted
        // into the event's JSON unescaped, so any quotes in it must already be escaped.
        FlowDebug.start(host, JsonUtil.fromJson(json, Flow.class));
        return host.run("event ai_gai_gpt_flow_debug chat {\"input\":\"" + input + "\"}");
    }

    @Test
    void saveABillThenQueryItByItsNumber() {
        // Node 2 saves an order whose number is the user's input and whose qty is the constant 3.
        // Node 3 then queries orders with a like filter on number, fed from the billNo in node 2's
        // data output.
        String save = "{\"id\":2,\"name\":\"保存\",\"type\":\"23\",\"bizId\":\"gai_eg_salesorder\",\"transferInList\":[10],\"transferOutList\":[11],"
                + "\"params\":{\"INPUT_GROUP\":{" + param("number", "STRING", ref("0", "system.user_input", "")) + ","
                + param("qty", "FLOAT", "\"source\":\"CONSTANT\",\"constantValue\":\"3\"") + "}}}";
        String query = "{\"id\":3,\"name\":\"查询\",\"type\":\"21\",\"billId\":\"gai_eg_salesorder\",\"permission\":\"true\",\"metaData\":\"" + META_DATA
                + "\",\"transferInList\":[11],\"transferOutList\":[19],\"params\":{\"INPUT_GROUP\":{\"number\":{\"name\":\"number\",\"type\":\"STRING\","
                + "\"customProperties\":{\"number\":\"like\"}," + ref("2", "data", "\"billNo\"") + "}}}}";
        // With input SO-1 the stored SO-0 does not match the filter, so the answer's list is
        // expected to begin with the new order: number SO-1, qty 3.
        String out = run(save + "," + query, "{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":3},{\"id\":19,\"fromNodeId\":3,\"toNodeId\":1}",
                ref("3", "result", ""), "SO-1");
        assertTrue(out.contains("\"message\":\"[{\\\"number\\\":\\\"SO-1\\\",\\\"qty\\\":3"), out);
    }

    @Test
    void operateOnTheBillsOfTheIds() {
        // The audit operation gets its ids as one string from the user input, and the end answers
        // the node's errorIds output.
        String operate = "{\"id\":2,\"name\":\"审核\",\"type\":\"22\",\"bizBill\":\"gai_eg_salesorder\",\"bizOperate\":\"audit\",\"transferInList\":[10],"
                + "\"transferOutList\":[19],\"params\":{\"INPUT_GROUP\":{" + param("ids", "STRING", ref("0", "system.user_input", "")) + "}}}";
        // For input 1,9 only id 1 exists after setup, so the expected error list holds just "9",
        // as a string.
        String out = run(operate, "{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":19,\"fromNodeId\":2,\"toNodeId\":1}", ref("2", "errorIds", ""), "1,9");
        assertTrue(out.contains("\"message\":\"[\\\"9\\\"]\""), out);
    }

    @Test
    void queryBillsWithTheFilterTheModelMakesOfTheQuestion() {
        // The question node is given model m, a system prompt, a user prompt that is only the
        // question, and one String filter field, number. Its question input is the user's text.
        String query = "{\"id\":2,\"name\":\"问数\",\"type\":\"25\",\"billId\":\"gai_eg_salesorder\",\"metaData\":\"" + META_DATA + "\",\"queryENtityConfig\":"
                + "{\"llm\":\"m\",\"sysPrompt\":\"你是查询助手\",\"userPrompt\":\"{{question}}\"},\"filterList\":[{\"name\":\"number\",\"type\":\"String\"}],"
                + "\"transferInList\":[10],\"transferOutList\":[19],\"params\":{\"INPUT_GROUP\":{" + param("question", "STRING", ref("0", "system.user_input", "")) + "}}}";
        // The question text carries the JSON object {"number":"SO-0"}. The expected result is the
        // stored order SO-0 with qty 1, so the filter the node builds from the question must
        // select it.
        String out = run(query, "{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":19,\"fromNodeId\":2,\"toNodeId\":1}", ref("2", "result", ""),
                "查编号{\\\"number\\\":\\\"SO-0\\\"}");
        assertTrue(out.contains("\"message\":\"[{\\\"number\\\":\\\"SO-0\\\",\\\"qty\\\":1"), out);
    }

    @Test
    void toolNodeCallsTheToolsRestfulApi() throws Exception {
        // Binding to port 0 on the loopback address lets the system pick a free port, which is
        // read back below for the tool's url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            // Each request is answered with JSON whose text field is the request URI, path and
            // query string, so the test can see how the tool built the call.
            byte[] body = ("{\"text\":\"" + x.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        try {
            // Tool 7 is a RESTful tool with one GET operation at /weather, whose city parameter
            // goes in the query string.
            host.run("data gai_tool id=long:7 number=t name=天气 tool_type=restful_api config_tag={\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "\",\"apiList\":[{\"operationId\":\"GET_w\",\"method\":\"GET\",\"location\":\"/weather\",\"inputParams\":{\"city\":{\"type\":\"string\",\"paramWay\":\"query\"}}}]}");
            String tool = "{\"id\":2,\"name\":\"工具\",\"type\":\"19\",\"toolId\":7,\"operationId\":\"GET_w\",\"transferInList\":[10],\"transferOutList\":[19],\"params\":{\"INPUT_GROUP\":{"
                    + param("city", "STRING", ref("0", "system.user_input", "")) + "},\"OUTPUT_GROUP\":{" + param("text", "STRING", "\"source\":\"NONE\"") + "}}}";
            // For input Paris the call is expected to reach /weather?city=Paris, which the node
            // exposes as its text output and the end answers.
            String out = run(tool, "{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":19,\"fromNodeId\":2,\"toNodeId\":1}", ref("2", "text", ""), "Paris");
            assertTrue(out.contains("\"message\":\"/weather?city=Paris\""), out);
        } finally {
            // Stops at once, so the port is freed even when the assertion fails.
            server.stop(0);
        }
    }

    /** A tool node of tool 8 (its settings, other parameter groups, inputs and output given) between start and end; the end answers its output. */
    private String runTool(String operation, String extra, String inputs, String output, String answerPath, String input) {
        // operation and extra are pasted in as raw members, so each must be empty or end with a
        // comma. The end answers node 2's output at answerPath.
        String tool = "{\"id\":2,\"name\":\"工具\",\"type\":\"19\",\"toolId\":8," + operation + "\"transferInList\":[10],\"transferOutList\":[19],\"params\":{" + extra + "\"INPUT_GROUP\":{"
                + inputs + "},\"OUTPUT_GROUP\":{" + param(output, "STRING", "\"source\":\"NONE\"") + "}}}";
        return run(tool, "{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":19,\"fromNodeId\":2,\"toNodeId\":1}", ref("2", output, answerPath), input);
    }

    /**
     * A constant JSON text {"a":{"b":42},"c":7} for the parser tests to pick values from.
     */
    private static final String JSON_INPUT = param("json", "STRING", "\"source\":\"CONSTANT\",\"constantValue\":\"{\\\"a\\\":{\\\"b\\\":42},\\\"c\\\":7}\"");

    @Test
    void toolNodeRunsACustomOperationOncePerBatchElement() {
        // Tool 8 runs the parse action of JsonParserAction and exposes one output, named output.
        host.run("data gai_tool id=long:8 number=t name=解析 tool_type=cosmic_action config_tag={\"appId\":\"gai\",\"serviceName\":"
                + "\"kd.ai.gai.plugin.gptaction.JsonParserAction\",\"action\":\"parse\",\"outputParams\":[{\"paramName\":\"output\"}]}");
        // A single run with path $.a.b from the user input is expected to yield 42.
        String out = runTool("", "", JSON_INPUT + "," + param("path", "STRING", ref("0", "system.user_input", "")), "output", "", "$.a.b");
        assertTrue(out.contains("\"message\":\"42\""), out);
        String batch = param("paths", "ARRAY", "\"source\":\"CONSTANT\",\"constantValue\":\"[\\\"$.a.b\\\",\\\"$.c\\\"]\"");
        // In batch mode, path refers to paths[index] of node 2 itself, so the action runs once per
        // element of paths and the output becomes a list. Here that list is 42 for $.a.b and 7 for
        // $.c, each as a string.
        out = runTool("\"enableBatch\":true,", "\"BATCH_INPUT_GROUP\":{" + batch + "},", JSON_INPUT + "," + param("path", "STRING", ref("2", "paths[index]", "")),
                "output", "", "");
        assertTrue(out.contains("\"message\":\"[\\\"42\\\",\\\"7\\\"]\""), out);
    }

    @Test
    void toolNodeCallsAnMcpTool() throws Exception {
        HttpServer server = ToolsTest.api();
        try {
            // Tool 8 is an MCP tool at /mcp on the ToolsTest server, with an add operation taking
            // numbers a and b.
            host.run("data gai_tool id=long:8 number=t name=计算 tool_type=mcp_tool config_tag={\"url\":\"http://127.0.0.1:" + server.getAddress().getPort()
                    + "/mcp\",\"apiList\":[{\"operationId\":\"add\",\"inputParams\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}}]}");
            // With a=2 and b=3, the answer path [*], text takes the text of every item of content,
            // which is expected to be the single value 5.
            String out = runTool("\"operationId\":\"add\",", "", param("a", "INTEGER", "\"source\":\"CONSTANT\",\"constantValue\":\"2\"") + ","
                    + param("b", "INTEGER", "\"source\":\"CONSTANT\",\"constantValue\":\"3\""), "content", "\"[*]\",\"text\"", "go");
            assertTrue(out.contains("\"message\":\"[\\\"5\\\"]\""), out);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void toolNodeCallsASystemOpenApi() throws Exception {
        HttpServer server = ToolsTest.api();
        try {
            // The OpenAPI list row maps number weather_query to a URL on the local server. The
            // internal_mcp tool names that number as its operation, so the call is expected to go
            // to /ierp/kapi/weather and its path output to be that path.
            host.run("data openapi_apilist number=weather_query urlformat=http://127.0.0.1:" + server.getAddress().getPort() + "/ierp/kapi/weather");
            host.run("data gai_tool id=long:8 number=t name=系统接口 tool_type=internal_mcp config_tag={\"apiList\":[{\"operationId\":\"weather_query\",\"method\":\"POST\","
                    + "\"inputParams\":{\"city\":{\"type\":\"string\"}}}]}");
            String out = runTool("\"operationId\":\"weather_query\",", "", param("city", "STRING", ref("0", "system.user_input", "")), "path", "", "Paris");
            assertTrue(out.contains("\"message\":\"/ierp/kapi/weather\""), out);
        } finally {
            server.stop(0);
        }
    }
}
