/*
 * Drives a text-command test host through the assistants' JSON-path GPT action and the developer
 * test form's toolbar buttons, then matches the host's printed output.
 */
package kd.ai.gai.plugin.ass;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The assistants' GPT actions, extension services and developer shortcuts. */
class AssistantActionsTest {
    private final Host host = new Host();

    @Test
    void jsonParserReadsThePathOrRefuses() {
        // An action command names the class, then the method, then key=value arguments. Each
        // result line the host prints starts with two spaces.
        String action = "action kd.ai.gai.plugin.gptaction.JsonParserAction parse ";
        assertEquals("  {\"output\":\"2\"}", host.run(action + "json={\"a\":{\"b\":[1,2]}} path=$.a.b[1]"));
        // A path that matches nothing yields an empty object, not an error.
        assertEquals("  {}", host.run(action + "json={\"a\":1} path=$.c"));
        // The host catches the exception thrown for the absent json argument and prints it as a 异常
        // line, so the test keeps running.
        assertEquals("  异常: java.lang.IllegalArgumentException: json参数不能为空", host.run(action + "path=$.a"));
    }

    @Test
    void testShortcutsCallTheModelAndCheckTheRepository() {
        host.run("open gai_test");
        host.run("set userinput 你好");
        assertTrue(host.run("item toolbar bt_llm").contains("text_result = 2023.10.16模型同步调用结果：你好"));
        host.run("set embedding_input 文本");
        // The embedding result is a run of digits for the elapsed time, then a bracketed vector.
        // The character class admits signs, decimals and exponents.
        assertTrue(host.run("item toolbar button_embedding").matches("(?s).*text_result = embedding接口耗时:\\d+\\[[-0-9.,E]+\\].*"));
        assertEquals("  异常: kd.bos.exception.KDBizException: repoId必须输入。", host.run("item toolbar button_embedding_search"));
        assertTrue(host.run("item toolbar click").contains("打开 gpt_gai_form_embedded [page2] NonModal VIEW {\"position\":\"[550,500]\",\"selectedControls\":\"[]\"}"));
    }
}
