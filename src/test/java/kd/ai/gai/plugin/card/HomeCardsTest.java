/*
 * Checks the app home page and the navigation cards through the runner. The home page holds its
 * data back until the front end sends finishedInitial, which also stores a gai_home_initial param
 * row. After that, beginInitial moves from the embedding check to the vector store check. Card
 * events open pages by type and id. The environment test serves a loopback HTTP endpoint, so one
 * model URL answers and another does not.
 */
package kd.ai.gai.plugin.card;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** The app home page cards and the navigation cards, through the runner. */
class HomeCardsTest {
    private final Host host = new Host();

    @Test
    void homeShowsOwnNewestDataOnceInitialisedAndOpensPages() {
        // This flow has only a start and an end node, so the home card reports nodeNumber 2 for
        // it.
        Flow flow = new Flow();
        flow.setStart(new Start());
        flow.setEnd(new End());
        host.runAll("data aicc_service number=qwen name=通义 type=llm modeltype=LLM modelowner=ali\n"
                + "data gai_agent number=A1 name=客服助手 type=custom enable=1 creator=long:1 picture=/p/a.png\n"
                + "data gai_agent number=A2 name=别人的助手 type=custom enable=1 creator=long:2\n"
                + "data gai_process number=P1 name=报销流程 enable=1 creator=long:1\n"
                + "data gai_process_template number=T1 name=问答模板 enable=1 flow=" + JsonUtil.toBase64String(flow));
        String out = host.run("open gai_app_home");
        // Before initialisation the page sends init false and none of the seeded data.
        assertTrue(out.contains("\"init\":false") && !out.contains("客服助手"), out);
        out = host.run("event newhome finishedInitial {}");
        // Only agents created by the current user, id 1, are listed, so A2 from user 2 stays out.
        assertTrue(out.contains("\"type\":\"initData\"") && out.contains("\"name\":\"客服助手\"") && !out.contains("别人的助手")
                && out.contains("\"name\":\"报销流程\"") && out.contains("\"nodeNumber\":2") && out.contains("\"modelowner\":\"ali\""), out);
        assertTrue(host.run("query gai_param_config").contains("number=gai_home_initial"));
        out = host.run("event newhome refresh {\"type\":\"agent\"}");
        assertTrue(out.contains("\"type\":\"refresh\"") && out.contains("\"name\":\"客服助手\""), out);
        // The agent id is 3000100002 because the model service row took 3000100001.
        assertTrue(host.run("event newhome openDataPage {\"type\":\"agent\",\"id\":\"3000100002\",\"name\":\"客服助手\"}")
                .contains("打开 gai_agent [page1_gai_agent_3000100002] MainNewTabPage EDIT pk=3000100002"));
        host.run("page gai_app_home");
        // An empty id opens nothing.
        assertFalse(host.run("event newhome openDataPage {\"type\":\"agent\",\"id\":\"\"}").contains("打开"));
        assertTrue(host.run("event newhome openMoreData {\"type\":\"agent\"}").contains("打开 gai_agent(列表)"));
        host.run("page gai_app_home");
        // Template T1 is the fifth seeded row, hence 3000100005.
        assertTrue(host.run("event newhome createProcessByTemplate {\"id\":\"3000100005\"}").contains("打开 gai_process"));
        host.run("page gai_app_home");
        assertTrue(host.run("event newhome createAgent {}").contains("打开 gai_agent ["));
        host.run("page gai_app_home");
        assertTrue(host.run("event newhome createAssistant {\"entity\":\"wechat\"}").contains("打开 gai_gpt_assistant_config"));
    }

    @Test
    void environmentCheckPushesReachableModelsAndTheVectorStore() throws IOException {
        // Port 0 on loopback picks a free port. The handler answers 200 with no body on every
        // path, which the check counts as reachable.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
            // emb2 points at loopback port 1, which gets no answer, so it must be left out of the
            // pushed list.
            host.runAll("data aicc_service number=emb name=向量模型 type=embedding modeltype=EMBEDDING modelowner=kd entryentity=[{\"modelurl\":\"" + url + "\"}]\n"
                    + "data aicc_service number=emb2 name=失联模型 type=embedding modeltype=EMBEDDING entryentity=[{\"modelurl\":\"http://127.0.0.1:1/x\"}]\n"
                    + "data aicc_service number=qwen name=通义 type=llm modeltype=LLM entryentity=[{\"modelurl\":\"" + url + "\"}]\n"
                    + "open gai_app_home");
            // The first beginInitial pushes only the reachable embedding models and marks the
            // check finished.
            String out = host.run("event newhome beginInitial {}");
            assertTrue(out.contains("\"type\":\"checkEmbedding\"") && out.contains("\"name\":\"向量模型\"") && !out.contains("失联模型")
                    && out.contains("\"finished\":true"), out);
            host.run("event newhome finishedInitial {}");
            // Once finishedInitial is recorded, beginInitial reports the vector store check
            // instead.
            out = host.run("event newhome beginInitial {}");
            assertTrue(out.contains("\"type\":\"checkVector\"") && out.contains("\"vectorType\":\"Elasticsearch\""), out);
        } finally {
            // Stopping the server in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void navigationCardsShowTheirButtonsAndRunTheirActions() {
        String out = host.run("open gai_card_navigation");
        // Row 1's second button creates a task flow, and row 3 has its second button hidden.
        assertTrue(out.contains("entryentity[1].name = Agent Builder") && out.contains("entryentity[1].buttonap_two_name = 新增任务流编排")
                && out.contains("entryentity.3.buttonap_two.visible = false"), out);
        host.run("select entryentity 1");
        assertTrue(host.run("click buttonap_two").contains("打开 gai_process"));
        host.run("page gai_card_navigation");
        host.run("select entryentity 3");
        // Row 3's first button only shows a notice that the feature is still in development.
        assertTrue(host.run("click buttonap_one").contains("功能开发中，敬请期待"));
    }
}
