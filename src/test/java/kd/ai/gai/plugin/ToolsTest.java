package kd.ai.gai.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import standin.Host;

/** The tools area: tool list and cards, the tool editor and its API, MCP, OpenAPI and custom-operation tools. */
class ToolsTest {
    private final Host host = new Host();

    @Test
    void apiExampleShowsAndReturnsText() {
        String out = host.run("open gai_tool_api_example");
        assertTrue(out.contains("codeeditap.text = {") && out.contains("\"location\":\"/weather\""), out);
        out = host.run("click btnok");
        assertTrue(out.contains("返回:") && out.contains("查询天气") && out.contains("关闭 gai_tool_api_example"), out);
    }

    @Test
    void newToolSavesBasicData() {
        String out = host.run("open gai_tool_edit toolType=restful_api");
        assertTrue(out.matches("(?s).*tool_number = tool-\\w{8}\n.*") && out.contains("tool_type = RESTful API"), out);
        host.run("set tool_name 天气");
        assertTrue(host.run("op save").contains("工具描述不能为空"));
        host.run("set tool_description 查询天气");
        host.run("set too_url http://localhost:9/api");
        assertTrue(host.run("op save").contains("保存成功。"));
        out = host.run("query gai_tool");
        assertTrue(out.contains("name=天气") && out.contains("source=customize") && out.contains("enable=0") && out.contains("picture=data:image/png"), out);
        host.run("set tool_description 查询今天的天气");
        out = host.run("close");
        assertTrue(out.contains("检测到您有更改内容，是否不保存直接退出？"), out);
    }

    @Test
    void toolInfoChecksAndReturns() {
        String out = host.run("open gai_tool_info");
        assertTrue(out.contains("gai_tool_info.radiogroupfield = restful_api") && out.contains("radio_mcp.visible = false"), out);
        out = host.run("click btnok");
        assertTrue(out.contains("名称不能为空"), out);
        host.run("set name 天气");
        host.run("set description 查询天气");
        out = host.run("click btnok");
        assertTrue(out.contains("URL不能为空"), out);
        host.run("set tool_url http://10.1.2.3/api");
        out = host.run("click btnok");
        assertTrue(out.contains("不支持访问内网IP段"), out);
        host.run("set tool_url http://localhost:9/api");
        out = host.run("click btnok");
        assertTrue(out.contains("\"name\":\"天气\"") && out.contains("\"confirm\":\"ok\"") && out.contains("关闭 gai_tool_info"), out);
    }

    /** A small HTTP API of the test's own on loopback: it answers with the path and query it got. */
    private static HttpServer api() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            byte[] body = ("{\"path\":\"" + x.getRequestURI().getPath() + "\",\"query\":\"" + x.getRequestURI().getQuery() + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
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
            host.run("set too_url http://127.0.0.1:" + server.getAddress().getPort());
            String out = host.run("op addapi");
            assertTrue(out.contains("打开 gai_tool_add_api"), out);
            out = host.run("click btnok");
            assertTrue(out.contains("接口名称不能为空"), out);
            host.run("set api_name 查天气");
            host.run("set api_description 按城市查询");
            host.run("set api_url /weather");
            host.run("set api_method GET");
            host.run("op newentry entryKey=inputtree");
            host.run("set api_in_var_name city 0");
            host.run("set api_in_var_type string 0");
            host.run("set api_in_var_desc 城市 0");
            host.run("set api_in_var_param_way query 0");
            out = host.run("click btnok");
            assertTrue(out.contains("apientryentity[0].operationid = GET_weather") && out.contains("api_var_0 = city"), out);
            out = host.run("set enable true 0");
            assertTrue(out.contains("启用失败，测试通过后才能启用。"), out);

            host.run("select apientryentity 0");
            out = host.run("click operation_test");
            assertTrue(out.contains("打开 gai_tool_api_test"), out);
            host.run("set entryentity_value 北京 0");
            out = host.run("item toolbarap bartest");
            assertTrue(out.contains("\"path\":\"/weather\"") && out.contains("city=北京") && out.contains("\"errCode\":\"0\""), out);
            out = host.run("click btnok");
            assertTrue(out.contains("apientryentity[0].test_status = 0"), out);
            out = host.run("set enable true 0");
            assertTrue(out.contains("apientryentity[0].enable = true"), out);
            assertTrue(host.run("op save").contains("保存成功。"));
            out = host.run("query gai_tool");
            assertTrue(out.contains("\"operationId\":\"GET_weather\"") && out.contains("\"testStatus\":\"0\"") && out.contains("\"enable\":\"1\""), out);
        } finally {
            server.stop(0);
        }
    }
}
