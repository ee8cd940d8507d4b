/*
 * Configures the end node: its output tree edits the action's output parameter group, with
 * direction BOTH for any action, and its parameter structure is reported as mutable.
 */
package kd.ai.gai.plugin.flow.config.node;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;

/**
 * <p>结束节点
 */
public class EndFlowConfigPlugin extends AbstractFlowConfigPlugin<End> {

	@Override
	protected void registerParamTreeConfig() {
		this.registerParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG, Action::getOutputParamGroup, action -> ParamDirection.BOTH);
	}

	@Override
	protected boolean isParamStructureMutable() {
		return true;
	}
}
