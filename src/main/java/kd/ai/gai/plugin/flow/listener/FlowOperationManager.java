/*
 * Wraps a flow for listeners in one of two forms. While editing, it holds the editing context but
 * no bill and no option. When saving, it holds the process bill and the operate option, and has a
 * context only if setContext is called. getNodeActions lets a listener pull out the nodes of one
 * type.
 */
package kd.ai.gai.plugin.flow.listener;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;

/**
 * 交给侦听器的一次任务流操作：流程，保存时还有任务流单据和保存选项，以及编辑上下文。
 */
public class FlowOperationManager {
    private final Flow flow;
    private DynamicObject process;
    private OperateOption option;
    private FlowEditingContext context;

    public FlowOperationManager(Flow flow, FlowEditingContext context) {
        this.flow = flow;
        this.context = context;
    }

    public FlowOperationManager(DynamicObject process, Flow flow, OperateOption option) {
        this.process = process;
        this.flow = flow;
        this.option = option;
    }

    public void setContext(FlowEditingContext context) {
        this.context = context;
    }

    public Flow getFlow() {
        return flow;
    }

    public DynamicObject getProcess() {
        return process;
    }

    /**
     * 流程中该类型的节点。
     */
    @SuppressWarnings("unchecked")
    public <T> List<T> getNodeActions(ProcessNodeType nodeType) {
        List<T> list = new ArrayList<>();
        for (Action action : flow.getActions()) {
            // Enum values are compared by identity, and the result keeps the flow's node order.
            if (action.getNodeType() == nodeType) {
                // The cast is unchecked, so the caller's T must match the node type, or a
                // ClassCastException is thrown where the elements are used.
                list.add((T) action);
            }
        }
        return list;
    }
}
