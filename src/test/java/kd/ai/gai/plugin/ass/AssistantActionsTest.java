package kd.ai.gai.plugin.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The assistants' GPT actions and extension services. */
class AssistantActionsTest {
    private final Host host = new Host();

    @Test
    void jsonParserReadsThePathOrRefuses() {
        String action = "action kd.ai.gai.plugin.gptaction.JsonParserAction parse ";
        assertEquals("  {\"output\":\"2\"}", host.run(action + "json={\"a\":{\"b\":[1,2]}} path=$.a.b[1]"));
        assertEquals("  {}", host.run(action + "json={\"a\":1} path=$.c"));
        assertEquals("  异常: java.lang.IllegalArgumentException: json参数不能为空", host.run(action + "path=$.a"));
    }
}
