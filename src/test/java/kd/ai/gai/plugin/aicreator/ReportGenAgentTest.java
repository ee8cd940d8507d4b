package kd.ai.gai.plugin.aicreator;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** AI creator: report-generation agents and their dialogs, through the runner. */
class ReportGenAgentTest {
    private final Host host = new Host();

    private String run(String script) {
        return host.runAll(script);
    }

    /** A saved report-generation agent (no outline type, name and number set). */
    private void savedAgent() {
        run("open gai_agent_report_gen\nset name 周报生成助手\nset number agent_rg1\nop save");
    }

    @Test
    void typeSelectionOpensTheChosenBillOrTheStandardAgent() {
        host.run("open gai_agent type=list");
        host.run("open gai_agent_type_select parent=gai_agent");
        host.run("click report_gen_agentimage");
        String out = host.run("click btnok");
        assertTrue(out.contains("打开 gai_agent_report_gen") && out.contains("MainNewTabPage") && out.contains("关闭 gai_agent_type_select"), out);
        host.run("open gai_agent_type_select parent=gai_agent");
        out = host.run("click btnok");
        assertTrue(out.contains("打开 gai_agent [") && out.contains("关闭 gai_agent_type_select"), out);
    }

    @Test
    void savingAndEnablingMirrorsTheLinkedAgent() {
        host.run("data aicc_service number=qwen name=通义 type=llm active=true");
        String out = host.run("open gai_agent_report_gen");
        assertTrue(out.contains("llm.items = [qwen:通义（实例已配置）]"), out);
        assertTrue(host.run("op enable").contains("请先保存"));
        run("set name 周报生成助手\nset number agent_rg1\nset reporttype no_outline\nop save");
        out = host.run("op enable");
        assertTrue(out.contains("请先生成报告框架才能启用") && !out.contains("enable 成功"), out);
        host.run("set referdoccontent_tag 参考正文");
        assertTrue(host.run("op enable").contains("enable 成功"));
        out = host.run("query gai_agent");
        assertTrue(out.contains("name=周报生成助手") && out.contains("type=report_gen") && out.contains("enable=1")
                && out.contains("reportgenagent=#100002"), out);
        host.run("op disable");
        assertTrue(host.run("query gai_agent").contains("enable=0"));
    }
}
