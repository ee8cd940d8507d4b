/*
 * Checks which chat history an LLM node sees and sends across successive rounds of one debug chat.
 * flow() parses a start-LLM-end flow and turns on one round of history for node 2, taken either
 * from the whole flow (process_history) or from the node's own calls (node_history). round() sends
 * a chat input, pulls the debugRoundId out of the reply and queries node 2's complete info. The
 * assertions can therefore see both the node's resolved inputs and its LLM log. All rounds run in
 * the same Host session, so their order decides what history exists.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LLMUserChatHistoryConfig;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** The chat history of a debug chat: the start node's system.chat_history and the earlier rounds in an LLM node's model call. */
class FlowHistoryTest {
    /** Start -> LLM (2: q = the user input, h = the chat history) -> End (the LLM's answer). */
    private static final String FLOW = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10],"
            + "\"params\":{\"INPUT_GROUP\":{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},"
            + "\"system.chat_history\":{\"name\":\"system.chat_history\",\"type\":\"ARRAY\"}}}},"
            + "\"actions\":[{\"id\":2,\"name\":\"大模型\",\"type\":\"3\",\"llm\":\"m\",\"transferInList\":[10],\"transferOutList\":[11],"
            + "\"promptTemplateContent\":{\"sysPrompt\":\"你是助手\",\"userPrompt\":\"问：{{q}}\"},\"params\":{\"INPUT_GROUP\":{"
            + "\"q\":" + ref("q", "system.user_input") + ",\"h\":" + ref("h", "system.chat_history")
            + "},\"OUTPUT_GROUP\":{\"prompt_output\":{\"name\":\"prompt_output\",\"type\":\"STRING\"}}}}],"
            + "\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[11],\"params\":{\"OUTPUT_GROUP\":{\"answer\":{\"name\":\"answer\","
            + "\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"2\",\"outputParamName\":\"prompt_output\"}}}}},"
            + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
    private final Host host = new Host();

    /**
     * Every input built here is a STRING reference to an output of start node 0, including h,
     * which reads system.chat_history.
     */
    private static String ref(String name, String output) {
        return "{\"name\":\"" + name + "\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"0\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** A round of the debug chat; the LLM node's details (inputs, LLM log) in that round. */
    private String round(String input) {
        String out = host.run("event ai_gai_gpt_flow_debug chat {\"input\":\"" + input + "\"}");
        // Because the leading .* is greedy and (?s) lets it cross newlines, the regex keeps the
        // last debugRoundId in the reply. If no id is found, replaceAll leaves the whole reply
        // unchanged.
        String round = out.replaceAll("(?s).*\"debugRoundId\":\"(\\w+)\".*", "$1");
        return host.run("event ai_gai_gpt_flow queryDebugCompleteInfo {\"debugRoundId\":\"" + round + "\",\"queryNodeIds\":[\"2\"]}");
    }

    /** The flow, its LLM node taking the chat history from source. */
    private Flow flow(String source) {
        Flow flow = JsonUtil.fromJson(FLOW, Flow.class);
        ((LLMAction) flow.findActionById(2)).setLLMUserChatHistory(new LLMUserChatHistoryConfig(true, source, BigDecimal.ONE, null));
        return flow;
    }

    @Test
    void theModelCallCarriesTheLastRoundOfTheFlowOrOfTheNode() {
        // Process history is in use for the first two rounds.
        FlowDebug.start(host, flow("process_history"));
        // The first round only builds up history; its reply is not checked.
        round("你好");
        String out = round("再见");
        // After the rounds 你好 then 再见, h holds round one as role 0 with the raw input and role 1
        // with the answer. The model call puts that pair between the system prompt and the current
        // templated turn 问：再见. Flow history therefore stores the user's raw text, not the rendered
        // prompt.
        assertTrue(out.contains("\\\"h\\\":[{\\\"role\\\":0,\\\"content\\\":\\\"你好\\\"},{\\\"role\\\":1,\\\"content\\\":\\\"问：你好\\\"}]")
                && out.contains("\"inputData\":\"[{\\\"role\\\":\\\"system\\\",\\\"content\\\":\\\"你是助手\\\"},{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"你好\\\"},"
                + "{\\\"role\\\":\\\"assistant\\\",\\\"content\\\":\\\"问：你好\\\"},{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"问：再见\\\"}]\""), out);
        // The node_history flow replaces the flow while later rounds keep using the same chat. In
        // the next call, the earlier user turn is the node's own rendered prompt 问：再见, not the raw
        // input 再见.
        FlowDebug.save(host, flow("node_history"));
        out = round("三");
        assertTrue(out.contains("[{\\\"role\\\":\\\"system\\\",\\\"content\\\":\\\"你是助手\\\"},{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"问：再见\\\"},"
                + "{\\\"role\\\":\\\"assistant\\\",\\\"content\\\":\\\"问：再见\\\"},{\\\"role\\\":\\\"user\\\",\\\"content\\\":\\\"问：三\\\"}]"), out);
    }
}
