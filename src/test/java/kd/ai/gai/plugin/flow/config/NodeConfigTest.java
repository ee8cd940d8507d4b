/*
 * Opens single designer dialogs directly through Host, with no process around them, and checks
 * what each returns or shows: the model-parameter dialog, the JSON parameter-value editor and the
 * demo parameter tree.
 */
package kd.ai.gai.plugin.flow.config;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import standin.Host;

/** The property forms of the task-flow designer's nodes and their dialogs. */
class NodeConfigTest {
    private final Host host = new Host();

    @Test
    void modelParamsDialogReturnsTheSteppersRounded() {
        // The passed temperature 0.7 is shown with two decimals.
        assertTrue(host.run("open gai_flow_model_param modelParams=\"{\"temperature\":0.7}\"").contains("stepper_temperature = 0.70"));
        host.run("set stepper_max_tokens 2048.4");
        String out = host.run("click btnok");
        // 2048.4 comes back as the integer 2048, and the temperature keeps its two-decimal form
        // 0.70.
        assertTrue(out.contains("\"max_tokens\":2048"), out);
        assertTrue(out.contains("\"temperature\":0.70"), out);
    }

    @Test
    void paramValueEditorChecksTheJsonAgainstTheStructure() {
        host.run("open gai_flow_config_paramedit paramType=Object paramValue=\"{\"a\":1}\" paramStructureJson=\"{\"a\":0}\"");
        assertTrue(host.run("click btnok").contains("\"type\":\"save\""));
        // Content flagged isJson false is refused as not JSON before any structure check.
        assertTrue(host.run("event jsoneditor save {\"isJson\":false,\"content\":\"{a\"}").contains("当前参数值不符合JSON结构，请修改后再试。"));
        // Key b does not match the structure {"a":0}, but key a with the other value 5 passes, so
        // only the keys are compared and not the values.
        assertTrue(host.run("event jsoneditor save {\"isJson\":true,\"content\":\"{\\\"b\\\":2}\"}").contains("参数值数据结构和已定义的参数结构不一致"));
        assertTrue(host.run("event jsoneditor save {\"isJson\":true,\"content\":\"{\\\"a\\\":5}\"}").contains("返回: {\"a\":5}"));
    }

    @Test
    void demoTreeResolvesTheClickedParameterPath() {
        assertTrue(host.run("open gai_flow_demo_treeview").contains("employees Array<Object>[id String, name String, skills Array<String>]"));
        // Clicking a nested tree node resolves it into a parameter definition.
        String out = host.run("node treeviewap root_departments_employees_name");
        assertTrue(out.contains("BasicParamDefinition{name=newvar, type=STRING"), out);
    }
}
