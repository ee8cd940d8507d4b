/*
 * Base for flow editing services. Each service holds one editing context, which the caller must
 * set; getFlowEditingContext returns null until then.
 */
package kd.ai.gai.plugin.flow.services;

import kd.ai.gai.plugin.flow.FlowEditingContext;

/**
 * 任务流编辑服务的基类：服务属于一个编辑上下文（一次请求）。
 */
public abstract class AbstractService {
    private FlowEditingContext flowEditingContext;

    public FlowEditingContext getFlowEditingContext() {
        return flowEditingContext;
    }

    public void setFlowEditingContext(FlowEditingContext flowEditingContext) {
        this.flowEditingContext = flowEditingContext;
    }
}
