/*
 * Runs a sidebar chat against a knowledge service that the runner starts on a free loopback port.
 * The assistant's only skill is a task flow whose custom operation calls the askKdKnowledge page
 * action with the user input and the chat session id. The flow is built as JSON and stored
 * Base64-encoded on the process row. sidebar() must run before any chat: it stores the settings,
 * starts the service, seeds the rows, opens the assistant from the list and starts a new chat.
 */
package kd.ai.gai.plugin.ass;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The vendor knowledge skill in the sidebar: its task flow's custom operation asks the knowledge service (VipKnowledgeAction). */
class VipKnowledgeTest {
    /**
     * The first %s is the parameter name and the second is the start node output it reads; nodeId
     * 0 is the start node of the flow.
     */
    private static final String REF = "{\"name\":\"%s\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"0\",\"outputParamName\":\"%s\"}}";
    /** Start -> custom operation askKdKnowledge (a page action) with the user input and the session -> End. */
    private static final String FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":"
            + "{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},\"system.chat_sessionid\":{\"name\":\"system.chat_sessionid\",\"type\":\"STRING\"}}}},"
            + "\"actions\":[{\"id\":2,\"type\":\"4\",\"serviceName\":\"kd.ai.gai.sidebar.vipknowledge.action.VipKnowledgeAction\",\"action\":\"askKdKnowledge\","
            + "\"operationType\":\"0\",\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"INPUT_GROUP\":{\"userInput\":"
            + String.format(REF, "userInput", "system.user_input") + ",\"chatSessionId\":" + String.format(REF, "chatSessionId", "system.chat_sessionid") + "}}}],"
            + "\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{}}},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";

    private final Host host = new Host();
    /**
     * The skillId is the process row seeded by sidebar(). That row is 3000100004 because the two
     * param rows and the assistant take the three ids before it.
     */
    private static final String CHAT = "event gpt_gai chat {\"input\":\"如何配置凭证\",\"skillId\":\"3000100004\",\"skillType\":\"PROCESS\"}";

    /** The knowledge service started by the runner at the knowledgeUrl setting (a free loopback port), the skill's flow and a new chat. */
    private void sidebar() throws IOException {
        int port;
        // Binding port 0 lets the system pick a free port. The socket is closed again so the
        // knowledge service can bind that port itself.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The knowledge service must be started after knowledgeUrl is stored, since the url
        // carries the chosen port.
        host.runAll("data gai_param_config number=knowledgeUrl value=http://127.0.0.1:" + port + "\n"
                + "data gai_param_config number=target value=kb\n"
                + "server knowledge\n"
                + "data gai_gpt_assistant_config number=a1 name=助手 picture=x.png type=B\n"
                + "data gai_process number=gai_vipknowledge name=知识问答 flow=" + Base64.getEncoder().encodeToString(FLOW.getBytes(StandardCharsets.UTF_8)) + "\n"
                + "data gai_skill assistant=long:3000100003 skillid=long:3000100004 skilltype=PROCESS order=int:0");
        host.run("open gai_gpt_assistant_config type=list listform=gai_list_tool");
        host.run("link name 0");
        // newChat opens the chat session that the later chat events run in.
        host.run("event gpt_gai newChat {}");
    }

    @Test
    void answerStreamsWithSourcesOnlyForAnAgreedTenant() throws IOException {
        sidebar();
        // Without an agreement row for the tenant, the chat returns error ai.gai.50003 and streams
        // nothing.
        String out = host.run(CHAT);
        assertTrue(out.contains("\"code\":\"ai.gai.50003\",\"msg\":\"未签署苍穹大模型服务协议，请联系管理员进行签署。\""), out);
        assertFalse(out.contains("streamDown"), out);

        // After the agreement row is added and bind is run, the same question goes through.
        host.run("data gai_tenant_agreement tenantid=tenant_1 isagree=true");
        host.run("bind");
        out = host.run(CHAT);
        // The answer streams in pieces with a rising index, here two halves with index 1 and 2.
        // streamDown then ends the stream, and chatBottom adds the source files with an autoJump
        // link.
        assertTrue(out.contains("\"type\":\"streamThinkChat\",\"data\":{") && out.contains("\"index\":1,\"message\":\"如何配\""), out);
        assertTrue(out.contains("\"index\":2,\"message\":\"置凭证\"") && out.contains("\"type\":\"streamDown\""), out);
        assertTrue(out.contains("\"type\":\"chatBottom\"") && out.contains("\"title\":\"参考文件\"") && out.contains("method=autoJump"), out);
        // The stored message keeps the answer, the thinking text and the reference markup. In this
        // setup the answer text equals the question.
        out = host.run("query gai_chat_message");
        assertTrue(out.contains("content=如何配置凭证") && out.contains("thinkcontent=如何配置凭证") && out.contains("[gaireferenceurl]<urlname>如何配置凭证</urlname>"), out);
    }

    @Test
    void eachAnswerOfARunHoldsOnlyItsOwnText() throws IOException {
        sidebar();
        // Two chats run in one session. Each stored message must hold only its own answer, never
        // the earlier one joined in, and never an empty JSON object.
        host.runAll("data gai_tenant_agreement tenantid=tenant_1 isagree=true\nbind\n" + CHAT);
        host.run(CHAT.replace("如何配置凭证", "怎样结账"));
        String out = host.run("query gai_chat_message");
        assertTrue(out.contains("content=如何配置凭证, ") && out.contains("content=怎样结账, ") && out.contains("thinkcontent=怎样结账, "), out);
        assertFalse(out.contains("content={}"), out);
    }
}
