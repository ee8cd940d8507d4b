/*
 * Runs debug flows built from knowledge nodes against a universal repository filled by
 * knowledge(). run() chains any number of node JSON fragments between start and end and returns
 * the flow JSON. debug() starts that flow on the Host and sends one chat input. One test retrieves
 * from the repository and answers from the retrieved text. The other rewrites the question with
 * nouns from the repository and then splits it.
 */
package kd.ai.gai.plugin.flow;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.search.helper.KnowledgeRepoServiceHelper;
import kd.ai.gai.core.search.param.knoData.SaveKnoDataParam;
import standin.Host;

/** Debug runs of flows with knowledge nodes: retrieval from a repository, an answer from the retrieved text. */
class FlowRepoNodesTest {
    private final Host host = new Host();

    /**
     * Returns a "name":{...} pair typed STRING that references outputParamName of node nodeId,
     * ready to splice into a params group.
     */
    private static String ref(String name, String nodeId, String output) {
        return "\"" + name + "\":{\"name\":\"" + name + "\",\"type\":\"STRING\",\"source\":\"REFERENCE\",\"referencePath\":{\"nodeId\":\"" + nodeId
                + "\",\"outputParamName\":\"" + output + "\"}}";
    }

    /** Start -> the nodes (ids 2.., each after the one before) -> End, which answers with the last node's output. */
    private String run(String lastOutput, String... nodes) {
        // Node ids start at 2 and follow list order. Node id leaves through transfer 10+id, which
        // goes to node id+1 or, for the last node, to end 1. With two nodes the transfers are 10
        // (0→2), 12 (2→3) and 13 (3→1), and the end's transferInList is [13]. maxNodeId stays
        // fixed at 20.
        StringBuilder actions = new StringBuilder();
        StringBuilder transfers = new StringBuilder("{\"id\":10,\"fromNodeId\":0,\"toNodeId\":2}");
        for (int i = 0; i < nodes.length; i++) {
            int id = i + 2;
            actions.append(i > 0 ? "," : "").append("{\"id\":").append(id).append(",\"transferInList\":[").append(9 + id)
                    .append("],\"transferOutList\":[").append(10 + id).append("],").append(nodes[i].substring(1));
            transfers.append(",{\"id\":").append(10 + id).append(",\"fromNodeId\":").append(id).append(",\"toNodeId\":").append(i + 1 == nodes.length ? 1 : id + 1).append("}");
        }
        // last is the id of the final node, which the end node reads its answer from.
        int last = nodes.length + 1;
        return "{\"paramMode\":\"VARIABLE\",\"start\":{\"id\":0,\"type\":\"1\",\"transferOutList\":[10],\"params\":{\"INPUT_GROUP\":{"
                + "\"system.user_input\":{\"name\":\"system.user_input\",\"type\":\"STRING\"}}}},\"actions\":[" + actions + "],"
                + "\"end\":{\"id\":1,\"type\":\"2\",\"transferInList\":[" + (10 + last) + "],\"params\":{\"OUTPUT_GROUP\":{" + ref("answer", String.valueOf(last), lastOutput)
                + "}}},\"transfers\":[" + transfers + "],\"maxNodeId\":20}";
    }

    private String debug(String flowJson, String input) {
        FlowDebug.start(host, JsonUtil.fromJson(flowJson, Flow.class));
        return host.run("event ai_gai_gpt_flow_debug chat {\"input\":\"" + input + "\"}");
    }

    /** Universal repo 7 (KB1) with two entries, indexed after the next runner command. */
    private void knowledge() {
        // The repo manager record has id 7 and number KB1, and its kmentityid kb_rule is the
        // schema the entries go into. Both the repo node's universalRepoConfigs and the rewrite
        // node's nounRepoIds point at this id 7.
        host.run("data aikm_knl_manager id=long:7 number=KB1 name=制度 kmentityid=kb_rule");
        SaveKnoDataParam knowledge = new SaveKnoDataParam();
        knowledge.setSchemaNumber("kb_rule");
        knowledge.setFieldKeys(Arrays.asList("id", "title", "content"));
        // Each row lists values in fieldKeys order: id, title, content.
        knowledge.setData(new Object[][]{{1L, "报销", "报销流程：先提交报销单据，再由主管审批"}, {2L, "请假", "请假需要提前三天申请"}});
        KnowledgeRepoServiceHelper.getDataService().batchAddKnowledge(knowledge);
    }

    @Test
    void retrieveFromAUniversalRepoAndAnswerFromIt() {
        knowledge();
        // Type 8 retrieves by vector from repo 7. topK 1 keeps only the best match, so the 请假
        // entry must not reach the reply node, which the last assertion checks.
        String repo = "{\"type\":\"8\",\"repoType\":\"universal\",\"universalRepoConfigs\":[{\"kmManagerId\":7,\"kmEntityNumber\":\"kb_rule\"}],"
                + "\"retrievalConfig\":{\"mode\":\"vector\",\"topK\":1,\"similarity\":0.1},\"params\":{\"INPUT_GROUP\":{" + ref("query", "0", "system.user_input")
                + "},\"OUTPUT_GROUP\":{\"outputList\":{\"name\":\"outputList\",\"type\":\"ARRAY\"}}}}";
        // Type 9 fills its userPrompt from the raw user input and from node 2's outputList, so the
        // answer shows exactly what was retrieved.
        String reply = "{\"type\":\"9\",\"repoReplyConfig\":{\"llm\":\"m\",\"userPrompt\":\"问题：{{question}} 知识：{{retrievalContent}}\"},"
                + "\"params\":{\"INPUT_GROUP\":{" + ref("question", "0", "system.user_input") + "," + ref("retrievalContent", "2", "outputList")
                + "},\"OUTPUT_GROUP\":{\"answer\":{\"name\":\"answer\",\"type\":\"STRING\"}}}}";
        String out = debug(run("answer", repo, reply), "报销流程怎么走");
        // The retrieved entry is rendered as title, newline and content, and carries repoNumber
        // KB1 from the manager record.
        assertTrue(out.contains("问题：报销流程怎么走 知识：[{\\\"content\\\":\\\"报销\\\\n报销流程：先提交报销单据") && out.contains("\\\"repoNumber\\\":\\\"KB1\\\"")
                && !out.contains("请假"), out);
    }

    @Test
    void rewriteWithTheNounRepoThenSplitTheQuestion() {
        knowledge();
        // This template has three %s slots: the referenced node id, the output name and the output
        // type. String.format fills them for each node.
        String io = "\"params\":{\"INPUT_GROUP\":{" + ref("userinput", "%s", "%s") + "},\"OUTPUT_GROUP\":{\"output\":{\"name\":\"output\",\"type\":\"%s\"}}}}";
        // Type 24 reads the user input and, with nounRewrite on, looks up nouns in repo 7.
        String rewrite = "{\"type\":\"24\",\"llm\":\"m\",\"nounRewrite\":true,\"nounRepoIds\":[\"7\"]," + String.format(io, "0", "system.user_input", "STRING");
        // Type 28 reads node 2's rewritten text and returns an ARRAY, which becomes the end node's
        // answer.
        String split = "{\"type\":\"28\",\"llm\":\"m\"," + String.format(io, "2", "output", "ARRAY");
        String out = debug(run("output", rewrite, split), "请假和报销");
        // The answer array starts with the original question. The next element begins with
        // 相关名词：请假, and the knowledge text 报销流程 appears in the output.
        assertTrue(out.contains("\"message\":\"[\\\"请假和报销\\\",\\\"相关名词：请假") && out.contains("报销流程"), out);
    }
}
