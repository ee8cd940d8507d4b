/*
 * JUnit tests drive the tool forms through Host by passing text commands such as open, set, click,
 * op, item, event, select, page, answer, close, data and query. Each test checks the text returned
 * for expected fragments, and that text is also the failure message of each assertTrue. The tests
 * rely on seeded rows getting ids in creation order, starting at 3000100001, and use those ids
 * directly in later commands and assertions. Tests that need outside endpoints start api(), a
 * loopback HTTP server on a free port, and stop it in finally so the port is released even when an
 * assertion fails.
 */
package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Host;

/** Tools: the tool list and cards, the tool editor and its API, MCP, OpenAPI and custom-operation tools. */
public class ToolsTest {
    /**
     * JUnit creates a new instance of the class for each test method by default, so each test
     * starts with its own Host.
     */
    private final Host host = new Host();

    @Test
    void apiExampleShowsAndReturnsText() {
        String out = host.run("open gai_tool_api_example");
        assertTrue(out.contains("codeeditap.text = {") && out.contains("\"location\":\"/weather\""), out);
        // Confirming returns the example to the caller, here text holding the description 查询天气,
        // and closes the form.
        out = host.run("click btnok");
        assertTrue(out.contains("返回:") && out.contains("查询天气") && out.contains("关闭 gai_tool_api_example"), out);
    }

    @Test
    void newToolSavesBasicData() {
        String out = host.run("open gai_tool_edit toolType=restful_api");
        // With (?s) the dots also match line breaks, so the tool number line must read tool- plus
        // exactly eight word characters and end in a newline; the type shows as its display text,
        // RESTful API.
        assertTrue(out.matches("(?s).*tool_number = tool-\\w{8}\n.*") && out.contains("tool_type = RESTful API"), out);
        host.run("set tool_name 天气");
        // A name alone is not enough: save stops at the empty description.
        assertTrue(host.run("op save").contains("工具描述不能为空"));
        host.run("set tool_description 查询天气");
        host.run("set too_url http://localhost:9/api");
        assertTrue(host.run("op save").contains("保存成功。"));
        out = host.run("query gai_tool");
        // The stored row is a custom tool, disabled, whose picture is a PNG data URI.
        assertTrue(out.contains("name=天气") && out.contains("source=customize") && out.contains("enable=0") && out.contains("picture=data:image/png"), out);
        host.run("set tool_description 查询今天的天气");
        // Editing after the save marks the form as changed, so close asks whether to leave without
        // saving.
        out = host.run("close");
        assertTrue(out.contains("检测到您有更改内容，是否不保存直接退出？"), out);
    }

    @Test
    void toolInfoChecksAndReturns() {
        String out = host.run("open gai_tool_info");
        // The info form opens on RESTful API with the MCP choice hidden.
        assertTrue(out.contains("gai_tool_info.radiogroupfield = restful_api") && out.contains("radio_mcp.visible = false"), out);
        // Each confirm stops at the first failing check, in the order name, URL, then the URL's
        // network range.
        out = host.run("click btnok");
        assertTrue(out.contains("名称不能为空"), out);
        host.run("set name 天气");
        host.run("set description 查询天气");
        out = host.run("click btnok");
        assertTrue(out.contains("URL不能为空"), out);
        // An address in a private network range is refused, while the loopback host name at the
        // next step passes.
        host.run("set tool_url http://10.1.2.3/api");
        out = host.run("click btnok");
        assertTrue(out.contains("不支持访问内网IP段"), out);
        host.run("set tool_url http://localhost:9/api");
        out = host.run("click btnok");
        // The returned JSON carries the entered name and confirm set to ok, and the form closes.
        assertTrue(out.contains("\"name\":\"天气\"") && out.contains("\"confirm\":\"ok\"") && out.contains("关闭 gai_tool_info"), out);
    }

    /**
     * An OpenAPI 3 document with a GET /weather that has operationId getWeather and a query
     * parameter city, and a POST /report with no operationId whose JSON body has a number property
     * temp; the import tests expect the second operation to be named POST_report.
     */
    private static final String DOC = "{\"openapi\":\"3.0.0\",\"info\":{\"title\":\"Weather\",\"description\":\"weather\"},"
            + "\"paths\":{\"/weather\":{\"get\":{\"operationId\":\"getWeather\",\"summary\":\"查天气\",\"parameters\":[{\"name\":\"city\","
            + "\"in\":\"query\",\"schema\":{\"type\":\"string\"}}]}},\"/report\":{\"post\":{\"summary\":\"上报\",\"requestBody\":{\"content\":"
            + "{\"application/json\":{\"schema\":{\"type\":\"object\",\"properties\":{\"temp\":{\"type\":\"number\"}}}}}}}}}}";

    /**
     * An empty body is sent as status 202 with length -1, which HttpExchange treats as no body;
     * any other body gets 200 and its exact byte length, counted in UTF-8 so Chinese text is not
     * cut short.
     */
    private static void reply(HttpExchange x, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.sendResponseHeaders(bytes.length == 0 ? 202 : 200, bytes.length == 0 ? -1 : bytes.length);
        x.getResponseBody().write(bytes);
        x.close();
    }

    /**
     * The outside servers of the test's own on loopback: an HTTP API answering with the path and query it got,
     * an OpenAPI document, and an MCP server (JSON-RPC over HTTP) with one tool "add" that adds a and b.
     */
    public static HttpServer api() throws IOException {
        // Port 0 lets the system choose a free port, which tests read back through
        // getAddress().getPort(); a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context catches every path without a longer match and echoes it, so GET
        // /weather?city=北京 answers {"path":"/weather","query":"city=北京"}; getQuery gives the
        // decoded query, and a request without one echoes null.
        server.createContext("/", x -> reply(x, "{\"path\":\"" + x.getRequestURI().getPath() + "\",\"query\":\"" + x.getRequestURI().getQuery() + "\"}"));
        // HttpServer routes each request to the longest matching context path, so these two win
        // over the root context.
        server.createContext("/openapi.json", x -> reply(x, DOC));
        server.createContext("/mcp", x -> {
            // Each request body is read as one JSON-RPC message; a method other than tools/list or
            // tools/call keeps the empty result object.
            JSONObject request = JSON.parseObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject result = new JSONObject();
            if ("tools/list".equals(request.getString("method"))) {
                result = JSON.parseObject("{\"tools\":[{\"name\":\"add\",\"description\":\"加法\",\"inputSchema\":{\"type\":\"object\","
                        + "\"properties\":{\"a\":{\"type\":\"number\"},\"b\":{\"type\":\"number\"}}}}]}");
            } else if ("tools/call".equals(request.getString("method"))) {
                JSONObject args = request.getJSONObject("params").getJSONObject("arguments");
                // With a=1 and b=2 this gives the text "3"; getIntValue counts a missing argument
                // as 0.
                result.put("content", JSON.parseArray("[{\"type\":\"text\",\"text\":\"" + (args.getIntValue("a") + args.getIntValue("b")) + "\"}]"));
                result.put("isError", false);
            }
            // A message without id, such as a notification, gets an empty answer, which reply
            // sends as 202 with no body.
            String answer = request.containsKey("id") ? new JSONObject().fluentPut("jsonrpc", "2.0").fluentPut("id", request.get("id")).fluentPut("result", result).toJSONString() : "";
            // a tool call is answered as an event stream, a progress notification first
            reply(x, "tools/call".equals(request.getString("method"))
                    ? "data: {\"jsonrpc\":\"2.0\",\"method\":\"notifications/progress\",\"params\":{\"progress\":1}}\n\ndata: " + answer + "\n\n" : answer);
        });
        // The server is started before it is returned, so callers can connect at once.
        server.start();
        return server;
    }

    @Test
    void restfulApiIsConfiguredTestedAndEnabled() throws IOException {
        HttpServer server = api();
        try {
            host.run("open gai_tool_edit toolType=restful_api");
            host.run("set tool_name 天气");
            host.run("set tool_description 查询天气");
            // The tool URL is the server's base address; the test run below reaches the API's own
            // path on it.
            host.run("set too_url http://127.0.0.1:" + server.getAddress().getPort());
            // addapi opens the API form, whose confirm refuses an empty API name.
            String out = host.run("op addapi");
            assertTrue(out.contains("打开 gai_tool_add_api"), out);
            out = host.run("click btnok");
            assertTrue(out.contains("接口名称不能为空"), out);
            host.run("set api_name 查天气");
            host.run("set api_description 按城市查询");
            host.run("set api_url /weather");
            host.run("set api_method GET");
            // In these set commands the trailing number is the entry row, here row 0 of the input
            // tree.
            host.run("set api_in_var_name city 0");
            host.run("set api_in_var_type string 0");
            host.run("set api_in_var_desc 城市 0");
            host.run("set api_in_var_param_way query 0");
            // A second input row named city again is refused as a duplicate, and the row is
            // deleted so the API keeps one input.
            host.run("op newentry entryKey=inputtree");
            assertTrue(host.run("set api_in_var_name city 1").contains("输入参数【city】重复，请检查"));
            host.run("op deleteentry entryKey=inputtree");
            host.run("set api_out_var_name temp 0");
            host.run("set api_out_var_type float 0");
            host.run("set api_out_var_desc 温度 0");
            out = host.run("click btnok");
            // Confirming writes the API into the tool's entry: GET with path /weather gives
            // operationid GET_weather, and the first input shows as api_var_0.
            assertTrue(out.contains("apientryentity[0].operationid = GET_weather") && out.contains("api_var_0 = city"), out);
            // Enabling is refused until the API has passed a test.
            out = host.run("set enable true 0");
            assertTrue(out.contains("启用失败，测试通过后才能启用。"), out);

            host.run("select apientryentity 0");
            out = host.run("click operation_test");
            assertTrue(out.contains("打开 gai_tool_api_test"), out);
            // Row 0 holds the city value; the run below goes to the loopback server, whose echo
            // shows the path and city=北京 in the query.
            host.run("set entryentity_value 北京 0");
            out = host.run("item toolbarap bartest");
            assertTrue(out.contains("\"path\":\"/weather\"") && out.contains("city=北京") && out.contains("\"errCode\":\"0\""), out);
            out = host.run("click btnok");
            // Confirming the test form writes test_status 0 back to the API row, after which
            // enabling succeeds.
            assertTrue(out.contains("apientryentity[0].test_status = 0"), out);
            out = host.run("set enable true 0");
            assertTrue(out.contains("apientryentity[0].enable = true"), out);
            assertTrue(host.run("op save").contains("保存成功。"));
            out = host.run("query gai_tool");
            // In the saved JSON config the status and enable flags are strings, "0" and "1".
            assertTrue(out.contains("\"operationId\":\"GET_weather\"") && out.contains("\"testStatus\":\"0\"") && out.contains("\"enable\":\"1\""), out);
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    /** A POST API of a new RESTful tool whose one body input is of the given type. */
    private void postApi(HttpServer server, String inputType) {
        // The commands run in order and end with the API row selected, so callers can open its
        // test form directly; the one input is sent in the body.
        for (String line : new String[]{"open gai_tool_edit toolType=restful_api", "set tool_name 上报", "set tool_description 上报温度",
                "set too_url http://127.0.0.1:" + server.getAddress().getPort(), "op addapi", "set api_name 上报", "set api_description 上报温度",
                "set api_url /report", "set api_method POST", "set api_in_var_name temp 0", "set api_in_var_type " + inputType + " 0",
                "set api_in_var_desc 温度 0", "set api_in_var_param_way body 0", "set api_out_var_name ok 0", "set api_out_var_type string 0",
                "set api_out_var_desc 结果 0", "click btnok", "select apientryentity 0"}) {
            host.run(line);
        }
    }

    @Test
    void postApiIsTestedWithAPickedContentType() throws IOException {
        HttpServer server = api();
        try {
            postApi(server, "string");
            String out = host.run("click operation_test");
            // Only application/json is offered as a content type.
            assertTrue(out.contains("content_type_selector.items = [application/json:application/json]"), out);
            out = host.run("set content_type_selector application/json");
            // Picking it fills a body template with temp as an empty string; in the Java literal,
            // \\n stands for a backslash and the letter n, while \t is a real tab.
            assertTrue(out.contains("request_body.text = {\\n\t\"temp\":\"\"\\n}"), out);
            out = host.run("item toolbarap bartest");
            assertTrue(out.contains("\"path\":\"/report\"") && out.contains("\"errCode\":\"0\""), out);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void bodyWhoseTemplateFailsIsStillTested() throws IOException {
        HttpServer server = api();
        try {
            // The input is of type array here; the body is then written by hand and must still
            // reach the server.
            postApi(server, "array");
            assertTrue(host.run("click operation_test").contains("content_type_selector.items = [application/json:application/json]"));
            host.run("set content_type_selector application/json");
            host.run("set request_body {\"temp\":[1]}");
            String out = host.run("item toolbarap bartest");
            assertTrue(out.contains("\"path\":\"/report\"") && out.contains("\"errCode\":\"0\""), out);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A one-API list in the stored config format; %s sets the API's enable flag to "0" or "1",
     * while testStatus is already "0".
     */
    private static final String API = "[{\"operationId\":\"GET_w\",\"testStatus\":\"0\",\"enable\":\"%s\",\"inputParams\":{}}]";

    /** Seeds a custom RESTful tool whose one API is enabled or not, a preset tool and a tool referenced by a task flow. */
    private void tools() {
        // Ids follow the order of seeding: group 3000100001, tool-a 3000100002, tool-b 3000100003,
        // tool-c 3000100004, process 3000100005.
        host.run("data gai_tool_group number=g1 name=天气类");
        // tool-a sits in the group above, is disabled and has its only API disabled.
        host.run("data gai_tool number=tool-a name=天气 tool_type=restful_api enable=0 group=long:3000100001 config_tag={\"url\":\"http://localhost:9\",\"apiList\":" + String.format(API, "0") + "}");
        // A preset tool, which copy and delete refuse.
        host.run("data gai_tool number=tool-b name=动作 tool_type=cosmic_action source=kingdee ispreset=true");
        // tool-c has its API enabled, so the tool itself can be enabled.
        host.run("data gai_tool number=tool-c name=地图 tool_type=restful_api config_tag={\"url\":\"http://localhost:9\",\"apiList\":" + String.format(API, "1") + "}");
        host.run("data gai_process number=p1 name=流程一");
        // Records process p1 as referencing tool-c, which blocks deleting it and shows as its
        // processcount.
        host.run("data gai_refrence_relation refformid=gai_tool refid=long:3000100004 srcformid=gai_process srcid=long:3000100005");
    }

    @Test
    void listOpensToolsAndReferences() {
        tools();
        // The list opens in card mode; all three tools fit on one page, and tool-c shows
        // processcount=1.
        String out = host.run("open gai_tool type=list listform=gai_list_tool ListModel=card");
        assertTrue(out.contains("gai_tool(列表): 3 行") && out.contains("processcount=1") && !out.contains("打开 gai_tool(列表) [page2]"), out);
        // The type radios filter rows: custom operation leaves only tool-b.
        assertTrue(host.run("click radio_btn_cosmic_action").contains("gai_tool(列表): 1 行\n  [0] {id=3000100003"));
        host.run("click radio_btn_restful_api");
        // The search applies within the RESTful filter and finds only tool-c.
        assertTrue(host.run("set card_searchap 地图").contains("gai_tool(列表): 1 行\n  [0] {id=3000100004"));
        // Setting the quoted empty text clears the search.
        host.run("set card_searchap \"\"");
        // Clicking the group's id filters to its one tool, tool-a.
        out = host.run("click 3000100001");
        assertTrue(out.contains("gai_tool(列表): 1 行\n  [0] {id=3000100002, number=tool-a"), out);
        // All groups drops the group filter but the RESTful filter stays, leaving two rows; all
        // types then brings back three.
        assertTrue(host.run("click allgroup").contains("gai_tool(列表): 2 行"));
        assertTrue(host.run("click radio_btn_all").contains("gai_tool(列表): 3 行"));
        // A custom tool's number link opens its editor with toolId in the parameters, while the
        // preset tool's link at row 1 opens the detail form.
        out = host.run("link number 0");
        assertTrue(out.contains("打开 gai_tool_edit") && out.contains("\"toolId\":3000100002") && out.contains("tool_name = 天气"), out);
        // page returns to the list form before the next link.
        host.run("page gai_tool");
        out = host.run("link number 1");
        assertTrue(out.contains("打开 gai_tool_detail") && out.contains("\"id\":3000100003"), out);
        host.run("page gai_tool");
        // The processcount link lists the processes that reference the tool.
        out = host.run("link processcount 2");
        assertTrue(out.contains("打开 gai_process(列表)") && out.contains("gai_process(列表): 1 行") && out.contains("name=流程一"), out);
        host.run("page gai_tool");
        assertTrue(host.run("item toolbarap new new").contains("打开 gai_tool_create_select"));
    }

    @Test
    void toolsAreEnabledAndDisabled() {
        tools();
        host.run("open gai_tool type=list");
        host.run("select 0");
        // tool-a cannot be enabled because none of its APIs is enabled.
        assertTrue(host.run("op enable").contains("天气启用失败，工具下无启用接口。"));
        host.run("select 2");
        // tool-c at row 2 has an enabled API, so it is enabled from the list.
        host.run("op enable");
        assertTrue(host.run("query gai_tool").contains("name=地图, description=, illustrate=, tool_type=restful_api, source=customize, status=C, enable=1"));
        host.run("open gai_tool_edit toolId=long:3000100004");
        // Disabling a referenced tool asks for confirmation first; answering yes completes it.
        String out = host.run("op disable");
        assertTrue(out.contains("智能体/任务流引用了此数据，禁用工具"), out);
        out = host.run("answer yes");
        assertTrue(out.contains("禁用成功。"), out);
        out = host.run("op enable");
        assertTrue(out.contains("启用成功。"), out);
        // A new, unsaved tool cannot be enabled.
        host.run("open gai_tool_edit toolType=cosmic_action");
        assertTrue(host.run("op enable").contains("请先保存数据。"));
    }

    @Test
    void toolIsCopiedOnce() {
        tools();
        host.run("open gai_tool type=list");
        host.run("select 0 1");
        // Copy works on exactly one selected row and refuses preset tools.
        assertTrue(host.run("item toolbarap copy copy").contains("不支持批量复制，请重新选择数据。"));
        host.run("select 1");
        assertTrue(host.run("item toolbarap copy copy").contains("预置工具不支持复制，请重新选择数据。"));
        host.run("select 0");
        String out = host.run("item toolbarap copy copy");
        // The copy opens the editor with isCopy 1 and is stored under a new tool- number, with
        // _copy added to the name and enable 0.
        assertTrue(out.contains("打开 gai_tool_edit") && out.contains("\"isCopy\":\"1\""), out);
        out = host.run("query gai_tool");
        assertTrue(out.matches("(?s).*number=tool-\\w{8}, name=天气_copy, .*enable=0.*"), out);
    }

    @Test
    void toolsAreDeletedUnlessPresetOrReferenced() {
        tools();
        host.run("open gai_tool type=list");
        host.run("select 2");
        // A referenced tool is refused before any confirmation is asked.
        assertTrue(host.run("click lbl_dd_delete").contains("\"智能体/任务流\"引用了此数据，不能被删除。"));
        host.run("select 1");
        // A preset tool gets the confirmation and is refused only after yes.
        host.run("click lbl_dd_delete");
        assertTrue(host.run("answer yes").contains("预置工具不能删除。"));
        host.run("select 0");
        assertTrue(host.run("click lbl_dd_delete").contains("删除选中的1张单据后将无法恢复"));
        String out = host.run("answer yes");
        // Deleting tool-a reloads the list with two rows.
        assertTrue(out.contains("删除成功。") && out.contains("gai_tool(列表): 2 行"), out);
        // Row 0 is now the preset tool, so the toolbar delete is refused for it as well.
        host.run("select 0");
        assertTrue(host.run("item toolbarap delete delete").contains("删除选中的1张单据后将无法恢复"));
        assertTrue(host.run("answer yes").contains("预置工具不能删除。"));
        assertTrue(host.run("query gai_tool").contains("name=动作"));
    }

    @Test
    void openApiDocumentIsImported() throws IOException {
        HttpServer server = api();
        try {
            host.run("open gai_tool_edit toolType=restful_api");
            assertTrue(host.run("op importinterface").contains("打开 gai_tool_import"));
            host.run("item tabap urltabap");
            // Confirming with no content asks for the document text or a URL.
            assertTrue(host.run("click btnok").contains("请输入RESTful API的原始数据内容，或系统中指向它们的URL。"));
            host.run("set content_tag abc");
            // Formatting text that is not JSON fails.
            assertTrue(host.run("click labelformat").contains("格式化失败，请检查是否为有效JSON格式。"));
            host.run("set content_tag http://192.168.1.2/openapi.json");
            // A URL in a private network range is refused.
            assertTrue(host.run("click btnok").contains("URL不支持访问该类IP。"));
            host.run("set content_tag http://127.0.0.1:" + server.getAddress().getPort() + "/openapi.json");
            String out = host.run("click btnok");
            // Both operations arrive: getWeather from its operationId and POST_report built from
            // method and path, each with its one input as api_var_0.
            assertTrue(out.contains("导入成功。") && out.contains("operationid = getWeather") && out.contains("operationid = POST_report")
                    && out.contains("api_var_0 = temp") && out.contains("api_var_0 = city"), out);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void openApiFileIsImported() {
        // runAll takes several commands separated by line breaks.
        host.runAll("open gai_tool_edit toolType=restful_api\nop importinterface");
        // The upload event carries the document as file content; JSON.toJSONString turns DOC into
        // a quoted, escaped JSON string so it nests inside the event's JSON.
        String out = host.run("event attachmentpanelap upload [{\"name\":\"weather.json\",\"type\":\"json\",\"content\":" + JSON.toJSONString(DOC) + "}]");
        assertTrue(out.contains("filename.text = weather.json") && out.contains("filecreator.text = administrator"), out);
        // Switching to the file tab makes confirm import the uploaded file.
        host.run("item tabap filetabap");
        out = host.run("click btnok");
        assertTrue(out.contains("导入成功。") && out.contains("operationid = getWeather") && out.contains("operationid = POST_report"), out);
    }

    @Test
    void yamlDocumentIsPasted() {
        host.run("open gai_tool_edit toolType=restful_api");
        host.run("op importinterface");
        host.run("item tabap urltabap");
        // The pasted text is YAML, not JSON, with a server URL and one GET operation whose query
        // parameter is city.
        host.run("set content_tag \"openapi: 3.0.0\\ninfo:\\n  title: 天气\\nservers:\\n  - url: http://127.0.0.1:9/api\\npaths:\\n  /weather:\\n"
                + "    get:\\n      operationId: getWeather\\n      parameters:\\n        - name: city\\n          in: query\\n\"");
        String out = host.run("click btnok");
        assertTrue(out.contains("导入成功。") && out.contains("operationid = getWeather") && out.contains("api_var_0 = city"), out);
    }

    @Test
    void selfReferencingSchemaIsImported() {
        host.runAll("open gai_tool_edit toolType=restful_api\nop importinterface\nitem tabap urltabap");
        // Node's children are an array of Node, so resolving the schema meets Node again inside
        // itself; the import must still finish and give children as the body input.
        host.run("set content_tag \"openapi: 3.0.0\\npaths:\\n  /tree:\\n    post:\\n      operationId: saveTree\\n      requestBody:\\n        content:\\n"
                + "          application/json:\\n            schema:\\n              $ref: '#/components/schemas/Node'\\ncomponents:\\n  schemas:\\n    Node:\\n"
                + "      properties:\\n        children:\\n          type: array\\n          items:\\n            $ref: '#/components/schemas/Node'\\n\"");
        String out = host.run("click btnok");
        assertTrue(out.contains("导入成功。") && out.contains("operationid = saveTree") && out.contains("api_var_0 = children"), out);
    }

    @Test
    void customOperationToolRunsItsAction() {
        // The business cloud gets id 3000100001 and the app 3000100002, which serviceapp points
        // to.
        host.run("data bos_devportal_bizcloud number=ai name=AI云");
        host.run("data bos_devportal_bizapp number=gai name=智能 bizcloud=long:3000100001");
        host.run("open gai_tool_edit toolType=cosmic_action");
        host.run("set tool_name 解析");
        host.run("set tool_description 解析JSON");
        host.run("set serviceapp long:3000100002");
        host.run("set servicename kd.ai.gai.plugin.gptaction.NoSuchAction");
        host.run("set actionname parse");
        // Adds two input rows, json at row 0 and path at row 1.
        for (String name : new String[] {"json", "path"}) {
            host.run("op newentry entryKey=inputtree");
            host.run("set input_var_name " + name + " " + ("json".equals(name) ? 0 : 1));
        }
        host.run("set input_var_type string 0");
        // Row 1 has no type yet, so save is refused.
        assertTrue(host.run("op save").contains("输入参数类型不能为空"));
        host.run("set input_var_type string 1");
        assertTrue(host.run("op save").contains("保存成功。"));
        host.run("item toolbarap baractiontest");
        // The test form refuses to run an action class that does not exist.
        assertTrue(host.run("item toolbarap bartest").contains("类名不存在/不正确，请确认。"));
        // Closes the test form, then saves again with an existing action class.
        host.run("close");
        host.run("set servicename kd.ai.gai.plugin.gptaction.JsonParserAction");
        host.run("op save");
        host.run("item toolbarap baractiontest");
        // The action gets the JSON text and the path $.a.b, and its output is the value at that
        // path, 42.
        host.run("set input_entryentity_bigval_tag {\"a\":{\"b\":42}} 0");
        host.run("set input_entryentity_bigval_tag $.a.b 1");
        String out = host.run("item toolbarap bartest");
        assertTrue(out.contains("\"output\":\"42\"") && out.contains("\"errCode\":\"0\""), out);
        // Closing the test form returns the last result.
        assertTrue(host.run("close").contains("返回: {\"data\":{\"output\":\"42\"}"));
        // The passed run is stored on the tool as test_status=1.
        assertTrue(host.run("query gai_tool").contains("test_status=1"));
    }

    @Test
    void mcpToolIsSyncedAndTested() throws IOException {
        HttpServer server = api();
        try {
            host.run("open gai_tool_edit toolType=mcp_tool");
            host.run("set tool_name 计算");
            host.run("set tool_description 计算器");
            host.run("set mcp_url http://127.0.0.1:" + server.getAddress().getPort() + "/mcp");
            // synctool lists the server's tools over JSON-RPC: one tool, add, whose inputs a and b
            // become rows 0 and 1.
            String out = host.run("op synctool");
            assertTrue(out.contains("成功同步1个接口") && out.contains("mcptool_operationid = add") && out.contains("mcp_api_var_1 = b"), out);
            // As with RESTful APIs, enabling waits for a passing test.
            assertTrue(host.run("set mcptool_enable true 0").contains("启用失败，测试通过后才能启用。"));
            host.run("select mcptoolentryentity 0");
            out = host.run("op testmcp");
            // The test form fills a body template with a number default of 0 for a.
            assertTrue(out.contains("打开 gai_tool_mcp_test") && out.contains("request_body.text = {\\n\t\"a\":0"), out);
            host.run("set request_body {\"a\":1,\"b\":2}");
            out = host.run("op test");
            // tools/call is answered as an event stream with a progress event first; the output
            // must still show the final result, text 3 and isError false.
            assertTrue(out.contains("\"text\":\"3\"") && out.contains("\"isError\":false"), out);
            // Closing the test form marks the MCP row as tested with status 0, which allows
            // enabling.
            assertTrue(host.run("close").contains("mcptool_test_status = 0"));
            assertTrue(host.run("set mcptool_enable true 0").contains("mcptool_enable = true"));
            out = host.run("click editmcp");
            // The detail form lists the output fields; row 2 of the output tree is named text.
            assertTrue(out.contains("打开 gai_mcp_tool_detail") && out.contains("outputtree[2].api_out_var_name = text"), out);
            host.run("set api_in_var_default 5 0");
            out = host.run("click btnok");
            // The default entered for a is written into the input schema as the string "5".
            assertTrue(out.contains("\"a\":{\"type\":\"number\",\"description\":\"\",\"default\":\"5\"}") && out.contains("关闭 gai_mcp_tool_detail"), out);
            assertTrue(host.run("op save").contains("保存成功。"));
            out = host.run("query gai_tool");
            assertTrue(out.contains("tool_type=mcp_tool") && out.contains("\"operationId\":\"add\"") && out.contains("\"enable\":\"1\""), out);
        } finally {
            server.stop(0);
        }
        // With the server stopped, syncing again fails with the connection error.
        host.run("open gai_tool_edit toolType=mcp_tool");
        host.run("set mcp_url http://127.0.0.1:" + server.getAddress().getPort() + "/mcp");
        assertTrue(host.run("op synctool").contains("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常"));
    }

    @Test
    void internalMcpToolUsesSystemOpenApis() throws IOException {
        HttpServer server = api();
        // The context path points at the loopback server under /ierp/, so OpenAPI URLs built on it
        // reach the echo handler.
        String context = "http://127.0.0.1:" + server.getAddress().getPort() + "/ierp/";
        // The property is set before the local Host below is created, and it is cleared in finally
        // so later tests do not see it.
        System.setProperty("gai.clientFullContextPath", context);
        try {
            // This local Host shadows the field for the whole test.
            Host host = new Host();
            host.run("data bos_devportal_bizapp number=gai name=智能");
            // An OpenAPI entry in the system list whose URL lies under the context path.
            host.run("data openapi_apilist number=weather_query name=天气查询 description=查询天气 apiservicetype=int:1 httpmethod=int:1 urlformat="
                    + context + "kapi/weather classname=kd.x.Weather methodname=query appid=long:3000100001 version=2");
            host.run("open gai_tool_edit toolType=internal_mcp");
            host.run("set tool_name 系统接口");
            host.run("set tool_description 系统OpenAPI");
            // addopenapi opens the system OpenAPI list; the picked entry becomes an MCP row named
            // by its number and name.
            assertTrue(host.run("op addopenapi").contains("打开 openapi_apilist(列表)"));
            host.run("select 0");
            String out = host.run("click btnok");
            assertTrue(out.contains("mcptool_operationid = weather_query") && out.contains("mcptool_name = 天气查询"), out);
            host.run("select mcptoolentryentity 0");
            out = host.run("op testmcp");
            // The test form starts with the entry's URL.
            assertTrue(out.contains("打开 gai_openapi_test") && out.contains("url_text = " + context + "kapi/weather"), out);
            host.run("set url_text http://other.example/kapi/weather");
            // A URL on another host is refused; only the current context's server may be called.
            assertTrue(host.run("click btntest").contains("禁止访问非当前域的服务器地址。"));
            host.run("set url_text " + context + "kapi/weather");
            // The echo shows the full path, including the /ierp/ prefix.
            assertTrue(host.run("click btntest").contains("jsonresult.text = {\"path\":\"/ierp/kapi/weather\""));
            out = host.run("close");
            // Closing passes the result back and marks the row as tested with status 0.
            assertTrue(out.contains("\"errCode\":\"0\"") && out.contains("mcptool_test_status = 0"), out);
            assertTrue(host.run("op save").contains("保存成功。"));
            // Records an agent as using the saved tool 3000100003 with refsubid 3000100002, the id
            // of the seeded OpenAPI entry, which blocks deleting that row.
            host.run("data gai_refrence_relation refformid=gai_tool refid=long:3000100003 refsubid=3000100002 srcformid=gai_agent srcid=long:9");
            assertTrue(host.run("click deleteopenapi").contains("当接口已经被引用时，无法删除"));
        } finally {
            System.clearProperty("gai.clientFullContextPath");
            server.stop(0);
        }
    }

    @Test
    void toolsAndOperationsArePickedForAnAgent() {
        // tool-c (3000100001) and tool-d (3000100002) are enabled; tool-a is not and must not be
        // offered.
        host.run("data gai_tool number=tool-c name=地图 tool_type=restful_api enable=1 config_tag={\"url\":\"http://localhost:9\",\"apiList\":" + String.format(API, "1") + "}");
        host.run("data gai_tool number=tool-d name=解析 tool_type=cosmic_action enable=1 config_tag={\"inputParams\":[],\"outputParams\":[]}");
        host.run("data gai_tool number=tool-a name=天气 tool_type=restful_api enable=0");
        String out = host.run("open gai_tool_select_custom selected_tool_config=[]");
        assertTrue(out.contains("\"toolName\":\"地图\"") && out.contains("\"toolName\":\"解析\"") && !out.contains("\"toolName\":\"天气\""), out);
        // The RESTful filter hides the custom-operation tool.
        out = host.run("click restful_api");
        assertTrue(out.contains("\"toolName\":\"地图\"") && !out.contains("\"toolName\":\"解析\""), out);
        // Searching for the disabled tool's name finds nothing.
        assertTrue(host.run("set searchap 天气").contains("customcontrolap.data = []"));
        host.run("set searchap 地图");
        // In the default mode a pick only marks the operation as selected; close then returns each
        // tool with its chosen operations.
        out = host.run("event customcontrolap select_tool {\"toolId\":3000100001,\"operationId\":\"GET_w\",\"btnId\":\"b1\"}");
        assertTrue(out.contains("\"selected\":true"), out);
        assertTrue(host.run("close").contains("返回: [{\"toolId\":3000100001,\"operations\":\"GET_w\"}]"));

        // In process mode a pick closes the picker at once and returns the tool.
        host.run("open gai_tool_select_custom is_process=true");
        out = host.run("event customcontrolap select_tool {\"toolId\":3000100002,\"btnId\":\"b2\"}");
        assertTrue(out.contains("关闭 gai_tool_select_custom") && out.contains("\"toolId\":3000100002"), out);

        host.run("open gai_tool_select_custom");
        // A tool added from the picker is passed back through both forms, closing the info form
        // and then the picker.
        assertTrue(host.run("op addnewtool").contains("打开 gai_tool_info"));
        host.run("set name 新工具");
        host.run("set description 新的工具");
        host.run("set tool_url http://localhost:9/api");
        out = host.run("click btnok");
        assertTrue(out.contains("关闭 gai_tool_info") && out.contains("gai_tool_select_custom 返回: {") && out.contains("关闭 gai_tool_select_custom"), out);
    }

    /** Each picker keeps its own pick mode, and a refresh keeps the search, also one matched by API name or holding "OR". */
    @Test
    void pickerKeepsItsPickModeAndItsSearchOnRefresh() {
        // The tool name holds "OR" and its API is named 查订单; the searches below must find the tool
        // by its API name and by a text containing OR.
        host.run("data gai_tool number=tool-o name=VENDOR工具 tool_type=restful_api enable=1 config_tag={\"apiList\":[{\"operationId\":\"q\",\"name\":\"查订单\",\"enable\":\"1\"}]}");
        // An agent picker opens, a process picker opens over it and closes; the remaining picker
        // must keep its own mode, so a pick does not close it.
        host.runAll("open gai_tool_select_custom\nopen gai_tool_select_custom is_process=true\nclose");
        String out = host.run("event customcontrolap select_tool {\"toolId\":3000100001,\"operationId\":\"q\",\"btnId\":\"b1\"}");
        assertTrue(out.contains("\"selected\":true") && !out.contains("关闭"), out);
        for (String text : new String[] {"订单", "VENDOR"}) {
            host.run("set searchap " + text);
            // search_tool refreshes the list and must keep the current search text.
            out = host.run("event customcontrolap search_tool {}");
            assertTrue(out.contains("\"toolName\":\"VENDOR工具\""), out);
        }
    }

    /** The picker shows seven top-level groups as buttons, the others in its group combo, and filters by a group clicked or picked there. */
    @Test
    void pickerFiltersByAGroupOfItsButtonsOrCombo() {
        // Eight groups get ids 3000100001 to 3000100008; seven become buttons and g8 goes into the
        // combo.
        for (int i = 1; i <= 8; i++) {
            host.run("data gai_tool_group number=g" + i + " name=分组" + i);
        }
        // tool-c sits in g8 and tool-d in g1.
        host.run("data gai_tool number=tool-c name=地图 tool_type=restful_api enable=1 group=long:3000100008 config_tag={\"url\":\"http://localhost:9\",\"apiList\":" + String.format(API, "1") + "}");
        host.run("data gai_tool number=tool-d name=解析 tool_type=cosmic_action enable=1 group=long:3000100001 config_tag={\"inputParams\":[],\"outputParams\":[]}");
        String out = host.run("open gai_tool_select_custom selected_tool_config=[]");
        assertTrue(out.contains("group_custom.data = {\"data\":{\"component\":\"tag_select\",\"params\":{\"options\":[{\"label\":\"分组8\",\"value\":\"g8\"}]"), out);
        out = host.run("event groupcustomcontrolap group_select g8");
        assertTrue(out.contains("\"toolName\":\"地图\"") && !out.contains("\"toolName\":\"解析\""), out);
        // the group buttons made in the opening request get their click listener anew in a later request
        out = host.run("click g1");
        assertTrue(out.contains("\"toolName\":\"解析\"") && !out.contains("\"toolName\":\"地图\""), out);
        // An unknown group shows no tools.
        assertTrue(host.run("event groupcustomcontrolap group_select g9").contains("customcontrolap.data = []"));
    }

    /** Saves a new RESTful tool with this URL and, when given, one header; gives what the save shows. */
    private String saveRestful(String url, String headerKey, String headerValue) {
        // Each call opens a new editor form.
        host.run("open gai_tool_edit toolType=restful_api");
        host.run("set tool_name 天气");
        host.run("set tool_description 查询天气");
        host.run("set too_url " + url);
        // A header row is added only when a key is given.
        if (headerKey != null) {
            host.run("op newentry entryKey=headerentryentity");
            host.run("set header_key " + headerKey + " 0");
            host.run("set header_value " + headerValue + " 0");
        }
        return host.run("op save");
    }

    @Test
    void restfulToolUrlAndHeadersAreChecked() {
        assertTrue(saveRestful("not-a-url", null, null).contains("工具URL无效，请检查URL是否正确。"));
        assertTrue(saveRestful("http://172.16.0.9/api", null, null).contains("工具URL不支持访问该类IP。"));
        // A key with a quote and a space is refused.
        assertTrue(saveRestful("http://localhost:9/api", "\"bad key\"", "v").contains("Header参数名不合法"));
        // A value holding a percent-encoded carriage return and line feed is refused.
        assertTrue(saveRestful("http://localhost:9/api", "X-Token", "a%0d%0ab").contains("Header参数值不合法"));
        assertTrue(saveRestful("http://localhost:9/api", "X-Token", "abc").contains("保存成功。"));
        // Saved headers are kept in the config as a headerList of key and value pairs.
        assertTrue(host.run("query gai_tool").contains("\"headerList\":[{\"value\":\"abc\",\"key\":\"X-Token\"}]"));
    }
}
