/*
 * Hook called with the operation manager and the chosen template before a task flow template is
 * applied.
 */
package kd.ai.gai.plugin.flow.listener;

import kd.ai.gai.core.flow.template.FlowTemplate;

/**
 * 套用任务流模板的侦听器。
 */
public interface IFlowTemplateListener extends IFlowOperationListener {
    void beforeApplyTemplate(FlowOperationManager flowOperationManager, FlowTemplate flowTemplate);
}
