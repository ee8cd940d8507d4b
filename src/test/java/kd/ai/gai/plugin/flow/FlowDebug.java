/*
 * Stores a flow as process record 5000 and, in start, opens that record and sends the canvas and
 * debug-control events that begin a debug session, so save has to run before the open.
 */
package kd.ai.gai.plugin.flow;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import standin.Host;

/** Test helper: a flow saved as process 5000 and debugged in the designer. */
final class FlowDebug {
    private FlowDebug() {
    }

    /** The flow saved as process 5000. */
    static void save(Host host, Flow flow) {
        // Set before encoding so the stored flow's id matches the record key that start opens.
        flow.setId(5000L);
        host.run("data gai_process id=long:5000 number=P1 name=流程 flow=" + JsonUtil.toBase64String(flow));
    }

    /** The flow saved, opened in the designer and in debug mode with a chat session. */
    static void start(Host host, Flow flow) {
        save(host, flow);
        host.run("open gai_process pk=long:5000");
        host.run("event ai_gai_gpt_flow preStartFlowDebug \"\"");
        host.run("event ai_gai_gpt_flow_debug initial {}");
    }
}
