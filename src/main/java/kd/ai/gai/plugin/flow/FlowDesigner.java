/*
 * Entry point for the task flow designer page: it seeds an empty flow and routes front-end events
 * and locking to services held in the thread's FlowEditingContext. Every call that needs a service
 * first runs initContext with this view as both designer and request page. The first such call in
 * a thread creates the context, and later calls reuse it. release must end the request so that the
 * context is dropped.
 */
package kd.ai.gai.plugin.flow;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.core.flow.param.legacy.LegacyMigrationHelper;
import kd.ai.gai.plugin.flow.services.FlowEventService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;

/**
 * 任务流设计器（gai_process 页面）：它的编辑上下文、初始的流程、前端事件的处理和锁定。
 */
public class FlowDesigner {
    private static final String KEY_FLOW = "flow";
    private final IFormView view;

    public FlowDesigner(IFormView view) {
        this.view = view;
    }

    /**
     * 本次请求中该设计器的编辑上下文。
     */
    public FlowEditingContext getEditingContext() {
        // initContext keeps an existing context for the same designer view, so a context first
        // created from a node config page keeps that page as its request view.
        FlowEditingContext.initContext(view, view);
        return FlowEditingContext.get();
    }

    /**
     * 没有流程时写入新流程：开始（带系统参数）和结束两个节点，id 为单据的 id；变量模式，
     * 从列表以旧版新建（页面参数 new_old_flow）时为属性模式。
     */
    public void initFlow() {
        Object flowValue = view.getModel().getValue(KEY_FLOW);
        // A flow that already exists and is not empty is kept, so calling this on every load does
        // not overwrite it.
        if (flowValue != null && StringUtils.isNotEmpty(flowValue.toString())) {
            return;
        }
        boolean oldFlow = Boolean.TRUE.equals(view.getFormShowParameter().getCustomParam("new_old_flow"));
        Flow flow = new Flow();
        Object pk = view.getModel().getDataEntity().getPkValue();
        // Any primary key that is not numeric gives flow id 0.
        flow.setId(pk instanceof Number ? ((Number) pk).longValue() : 0L);
        flow.setParamMode(oldFlow ? ParamMode.PROPERTY.name() : ParamMode.VARIABLE.name());
        Start start = new Start();
        start.setId(0);
        start.setName(ProcessNodeType.Start.getName());
        start.setType(String.valueOf(ProcessNodeType.Start.getValue()));
        if (!oldFlow) {
            Map<String, ParamDefinition> inputs = new LinkedHashMap<>();
            for (String name : LegacyMigrationHelper.SYSTEM_PARAMS) {
                inputs.put(name, LegacyMigrationHelper.systemParam(name));
            }
            // The system parameters go into the start node's input group in SYSTEM_PARAMS order,
            // because LinkedHashMap keeps insertion order.
            start.getParams().put(start.getInputParamGroup(), inputs);
        }
        End end = new End();
        end.setId(1);
        end.setName(ProcessNodeType.End.getName());
        end.setType(String.valueOf(ProcessNodeType.End.getValue()));
        flow.setStart(start);
        flow.setEnd(end);
        // Start is 0 and end is 1, so ids handed out later with ++maxId, as the template merge
        // does, begin at 2.
        flow.setMaxNodeId(1);
        // Stored in the flow field as a Base64 string made by JsonUtil.toBase64String; this
        // non-empty value makes later calls return early.
        view.getModel().setValue(KEY_FLOW, JsonUtil.toBase64String(flow));
    }

    public void handleFlowEvent(String eventName, String eventArgs) {
        getEditingContext().getService(FlowEventService.class).invokeEvent(eventName, eventArgs);
    }

    public void lockFlow() {
        getEditingContext().getService(ViewService.class).lockFlow();
    }

    public void release() {
        FlowEditingContext.release();
    }
}
