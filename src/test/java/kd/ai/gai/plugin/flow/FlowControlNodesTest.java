/*
 * Runs flows through the designer's debug chat over one or more rounds and checks both the answer
 * message and which nodes the round completed. Flows are built as JSON text: START is a format
 * with two holes, code gives a JavaScript node returning {out: expression}, end gives the end
 * node, and ref gives a STRING reference parameter. chat opens the designer only on the first
 * round. Later rounds in the same test therefore reuse that flow and its session state, and each
 * round's concise node status is appended to the chat output.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** Debug runs of flows with condition branches, conditions on connections, loop variables and session variables. */
class FlowControlNodesTest {
    /**
     * The first %s is added after connection 10 in the start's out list, and the second after its
     * INPUT_GROUP, for session or global groups. The inputs are system.user_input and the integer
     * n, and the trailing comma expects actions to follow.
     */
    private static final String START = "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"name\":\"开始\",\"type\":\"1\",\"transferOutList\":[10%s],\"params\":{"
            + "\"INPUT_GROUP\":{\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"},\"n\":{\"name\":\"n\",\"type\":\"INTEGER\"}}%s}},";

    private final Host host = new Host();
    /**
     * Id of the last debug round. It is null until the first chat, which is also the sign that the
     * designer has not been opened yet.
     */
    private String round;

    /**
     * Unlike the bill test's ref, builds a whole STRING parameter named name whose value is node
     * nodeId's output, with no property path.
     */
    private static String ref(String name, String nodeId, String output) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId
                + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** A code node returning {out: expression}. */
    private static String code(int id, String in, String out, String expression, String inputs) {
        // The expression is placed inside a JSON string of JavaScript, so it must use single
        // quotes. in and out are connection id lists, and an empty in leaves the node without an
        // incoming connection.
        return "{\"id\":" + id + ",\"name\":\"代码" + id + "\",\"type\":\"18\",\"language\":\"javascript\",\"code\":\"function main($input){ return {out: "
                + expression + "}; }\"," + "\"transferInList\":[" + in + "],\"transferOutList\":[" + out + "],\"params\":{\"INPUT_GROUP\":{" + inputs
                + "},\"OUTPUT_GROUP\":{\"out\":{\"name\":\"out\",\"type\":\"STRING\"}}}}";
    }

    private static String end(String in, String outputs) {
        return "\"end\":{\"id\":1,\"name\":\"结束\",\"type\":\"2\",\"transferInList\":[" + in + "],\"params\":{\"OUTPUT_GROUP\":{" + outputs + "}}},";
    }

    /** One round of the debug chat (the designer opened on the first), then the round's node status. */
    private String chat(String flowJson, String input, String n) {
        if (round == null) {
            FlowDebug.start(host, JsonUtil.fromJson(flowJson, Flow.class));
        }
        host.run("page gai_process");
        // n has the form key=value. The key is what comes before the first =, and the data, pasted
        // as raw JSON, is what follows the last =, so items=[1,2,3] sends key items with data
        // [1,2,3].
        String out = host.run("event ai_gai_gpt_flow_debug chat {\"input\":\"" + input + "\",\"workflowInputParams\":[{\"key\":\"" + n.replaceAll("=.*", "") + "\",\"data\":" + n.replaceAll(".*=", "") + "}]}");
        Matcher m = Pattern.compile("\"debugRoundId\":\"(\\w+)\"").matcher(out);
        // When the output carries no debugRoundId, the previous round's id is kept, so the status
        // query below still has an id.
        round = m.find() ? m.group(1) : round;
        return out + host.run("event ai_gai_gpt_flow queryDebugConciseInfo {\"debugRoundId\":\"" + round + "\"}");
    }

    @Test
    void onlyTheBranchWhoseConditionHoldsRunsAndTheJoinStillRuns() {
        // One group with two conditions: n greater than the constant 3, and the user input
        // containing the value of n (a path, since constValue is false).
        String group = "{\\\"groupId\\\":\\\"g1\\\",\\\"label\\\":\\\"如果\\\",\\\"conditions\\\":[{\\\"paramPath\\\":\\\"0.n\\\",\\\"operator\\\":\\\"GT\\\","
                + "\\\"constValue\\\":true,\\\"expected\\\":\\\"3\\\"},{\\\"paramPath\\\":\\\"0.system.user_input\\\",\\\"operator\\\":\\\"CONTAINS\\\","
                + "\\\"constValue\\\":false,\\\"expectedPath\\\":\\\"0.n\\\"}]}";
        String flow = String.format(START, "", "") + "\"actions\":[{\"id\":2,\"name\":\"条件\",\"type\":\"11\",\"conditionRowJson\":\"[" + group
                + "]\",\"transferInList\":[10],\"transferOutList\":[11,12]}," + code(3, "11", "13", "'大'", "") + "," + code(4, "12", "14", "'小'", "") + "],"
                + end("13,14", ref("a", "3", "out") + "," + ref("b", "4", "out"))
                + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":3,\"outputIndex\":0},"
                + "{\"id\":12,\"fromNodeId\":2,\"toNodeId\":4,\"outputIndex\":1},{\"id\":13,\"fromNodeId\":3,\"toNodeId\":1},{\"id\":14,\"fromNodeId\":4,\"toNodeId\":1}],\"maxNodeId\":14}";
        // Round one, 共5个 with n=5: both conditions hold, so output 0 leads to node 3. Only a=大 is
        // answered, and nodes 0, 1, 2 and 3 complete.
        String out = chat(flow, "共5个", "n=5");
        assertTrue(out.contains("\"message\":\"{\\\"a\\\":\\\"大\\\"}\"") && out.contains("\"completedNodes\":[\"0\",\"1\",\"2\",\"3\"]"), out);
        // Round two, 共4个 with n=5: the text lacks 5, so the group fails and output 1 runs node 4.
        // The end still completes though node 3 did not run, and the result shows that all
        // conditions of a group must hold.
        out = chat(flow, "共4个", "n=5");
        assertTrue(out.contains("\"message\":\"{\\\"b\\\":\\\"小\\\"}\"") && out.contains("\"completedNodes\":[\"0\",\"1\",\"2\",\"4\"]"), out);
    }

    @Test
    void aConnectionIsTakenWhenItsConditionHoldsElseTheOneWithout() {
        // Connection 10 to node 3 carries an OR of two rows: n greater than 9, and the input being
        // one of 京 or 沪. Connection 11 to node 4 has no condition.
        String flow = String.format(START, ",11", "") + "\"actions\":[" + code(3, "10", "12", "'北京'", "") + "," + code(4, "11", "13", "$input.x + '!'",
                ref("x", "0", "system.user_input")) + "]," + end("12,13", ref("a", "3", "out") + "," + ref("b", "4", "out"))
                + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":3,\"condition\":{\"relation\":\"OR\",\"conditionRows\":["
                + "{\"leftParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"n\"},\"operator\":\"GREATER\",\"valueType\":\"DECIMAL\",\"text\":\"9\"},"
                + "{\"leftParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"system.user_input\"},\"operator\":\"IN\",\"valueType\":\"TEXT\",\"text\":\"京,沪\"}]}},"
                + "{\"id\":11,\"fromNodeId\":0,\"toNodeId\":4},{\"id\":12,\"fromNodeId\":3,\"toNodeId\":1},{\"id\":13,\"fromNodeId\":4,\"toNodeId\":1}],\"maxNodeId\":13}";
        // For 沪 with n=1 only the IN row holds, which is enough under OR, so node 3's 北京 is
        // answered.
        assertTrue(chat(flow, "沪", "n=1").contains("\"message\":\"{\\\"a\\\":\\\"北京\\\"}\""));
        // For 粤 neither row holds, so connection 11 is taken and node 4 answers the input with !
        // appended.
        assertTrue(chat(flow, "粤", "n=1").contains("\"message\":\"{\\\"b\\\":\\\"粤!\\\"}\""));
    }

    @Test
    void aSetVariableNodeBehindAConditionCarriesTheLoopVariableToTheNextIteration() {
        // Adds an empty session group and the array input items, then a loop over items with loop
        // variable sum starting at 0 and output res. Inside the loop, code 4 adds the current
        // element to sum, condition 6 passes only elements greater than 1, and set-variable 5
        // writes code 4's out back to sum.
        String flow = String.format(START, "", ",\"session\":{}").replace("\"INTEGER\"}}", "\"INTEGER\"},\"items\":{\"name\":\"items\",\"type\":\"ARRAY\"}}")
                + "\"actions\":[{\"id\":2,\"name\":\"循环\",\"type\":\"12\",\"transferInList\":[10],\"transferOutList\":[11],\"params\":{\"LOOP_ARR_GROUP\":{" + ref("list", "0", "items") + "},\"LOOP_VAR_GROUP\":{\"sum\":{\"name\":\"sum\",\"type\":\"INTEGER\",\"source\":\"CONSTANT\",\"constantValue\":\"0\"}},"
                + "\"OUTPUT_GROUP\":{" + ref("res", "2", "sum") + "}}},"
                + code(4, "", "20", "Number($input.s) + $input.x", ref("s", "2", "sum") + "," + ref("x", "2", "list[index]")).replace("{\"id\":4,", "{\"id\":4,\"blockNodeId\":2,")
                + ",{\"id\":6,\"name\":\"条件\",\"type\":\"11\",\"blockNodeId\":2,\"transferInList\":[20],\"transferOutList\":[21],\"conditionRowJson\":\"[{\\\"groupId\\\":"
                + "\\\"g\\\",\\\"conditions\\\":[{\\\"paramPath\\\":\\\"2.list[index]\\\",\\\"operator\\\":\\\"GT\\\",\\\"constValue\\\":true,\\\"expected\\\":1}]}]\"}"
                + ",{\"id\":5,\"name\":\"设置变量\",\"type\":\"14\",\"blockNodeId\":2,\"transferInList\":[21],\"setParamMap\":[{\"inParamPath\":{\"nodeId\":\"4\",\"outputParamName\":\"out\"},"
                + "\"outParamPath\":{\"nodeId\":\"2\",\"outputParamName\":\"sum\"}}]}]," + end("11", ref("answer", "2", "res"))
                + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1},{\"id\":20,\"fromNodeId\":4,\"toNodeId\":6},"
                + "{\"id\":21,\"fromNodeId\":6,\"toNodeId\":5}],\"maxNodeId\":21}";
        // Items 1, 2, 3: the first sum is 0+1=1, but 1 is not greater than 1, so sum stays 0. Then
        // 0+2=2 is set, and then 2+3=5, so res collects [0,2,5].
        String out = chat(flow, "", "items=[1,2,3]");
        assertTrue(out.contains("\"message\":\"[0,2,5]\""), out);
    }

    @Test
    void aSessionVariableSetInOneRoundIsKeptForTheNext() {
        // Session variable names is an array and global g starts at 1. Node 2 appends the user
        // input to names and sets g to the constant 7.
        String flow = String.format(START, "", ",\"session\":{\"names\":{\"name\":\"names\",\"type\":\"ARRAY\"}},\"global\":{\"g\":{\"name\":\"g\","
                + "\"type\":\"INTEGER\",\"source\":\"CONSTANT\",\"constantValue\":\"1\"}}") + "\"actions\":[{\"id\":2,\"name\":\"设置会话变量\",\"type\":\"26\","
                + "\"transferInList\":[10],\"transferOutList\":[11],\"setParamMap\":[{\"inParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"names\"},"
                + "\"variableOp\":\"append\",\"outParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"system.user_input\"}},"
                + "{\"inParamPath\":{\"nodeId\":\"0\",\"outputParamName\":\"g\"},\"variableOp\":\"set\",\"contantValue\":\"7\"}]}],"
                + end("11", ref("names", "0", "names") + "," + ref("g", "0", "g"))
                + "\"transfers\":[{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2},{\"id\":11,\"fromNodeId\":2,\"toNodeId\":1}],\"maxNodeId\":11}";
        // The first round, 甲, gives names [甲] and g 7.
        assertTrue(chat(flow, "甲", "n=1").contains("\"message\":\"{\\\"names\\\":[\\\"甲\\\"],\\\"g\\\":7}\""));
        // The second round reuses the opened designer, so names keeps 甲 and gains 乙.
        String out = chat(flow, "乙", "n=1");
        assertTrue(out.contains("\"message\":\"{\\\"names\\\":[\\\"甲\\\",\\\"乙\\\"],\\\"g\\\":7}\""), out);
    }
}
