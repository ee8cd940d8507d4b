/*
 * Chooses the form id used to configure a flow node, and the form id used for a transfer between
 * nodes, based on the current flow's parameter mode. Property mode includes a blank mode. In that
 * mode getConfigEntity uses the node type's own designer form, and getConfigTransfer returns the
 * generic transfer form. In any other mode both use fixed per-type ids. Both methods call
 * isPropertyParamMode, which reads the flow from FlowEditingContext, so they need an active
 * editing context whose ModelService holds the flow.
 */
package kd.ai.gai.plugin.flow.config.helper;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.execution.ParamMode;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.bos.dataentity.utils.StringUtils;

public class FlowConfigEntityHelper {
    public static String getConfigEntity(ProcessNodeType processNodeType) {
        // In property mode the per-type table below is skipped entirely.
        if (isPropertyParamMode()) {
            return processNodeType.getNodeDesignerFormId();
        }
        // Types not listed here fall through to their designer form, which matches property mode.
        switch (processNodeType) {
            case Llm: {
                return "gai_flow_config_llm";
            }
            case Start: {
                return "gai_flow_config_start";
            }
            case End: {
                return "gai_flow_config_end";
            }
            case CusOption: {
                return "gai_flow_config_operation";
            }
            case Message: {
                return "gai_flow_config_message";
            }
            case AskUser: {
                return "gai_flow_config_askuser";
            }
            case Repo: {
                return "gai_flow_config_repo";
            }
            case RepoReply: {
                return "gai_flow_config_reporeply";
            }
            case Loop: {
                return "gai_flow_config_loop";
            }
            case SetVariable: {
                return "gai_flow_config_loopsetv";
            }
            case BreakLoop: {
                return "gai_flow_config_loopbreak";
            }
            case Parallel: {
                return "gai_flow_config_batchproc";
            }
            case Code: {
                return "gai_flow_config_code";
            }
            case Tool: {
                return "gai_flow_cfg_batch_tool";
            }
            case Vision: {
                return "gai_flow_config_vision";
            }
            case BILLQUERY: {
                return "gai_flow_config_billquery";
            }
            case QueryEntity: {
                return "gai_flow_config_nl_query";
            }
            case BillOperate: {
                return "gai_flow_config_billop";
            }
            case BILLSave: {
                return "gai_flow_config_billsave";
            }
            case FileParse: {
                return "gai_flow_config_fileps";
            }
            case QuestionRewrite: {
                return "gai_flow_config_rewrite";
            }
            case QuestionSplit: {
                return "gai_flow_config_split";
            }
            case ConditionNode: {
                return "gai_flow_config_condition";
            }
            default: {
                return processNodeType.getNodeDesignerFormId();
            }
        }
    }

    public static String getConfigTransfer(ProcessNodeType processNodeType) {
        // In property mode every node type gets the generic transfer form.
        if (isPropertyParamMode()) {
            return "gai_process_transfer";
        }
        switch (processNodeType) {
            // Only Condition gets a dedicated transfer form, and only outside property mode.
            case Condition: {
                return "gai_flow_config_transfer";
            }
            default: {
                return "gai_process_transfer";
            }
        }
    }

    /**
     * Returns true when the flow's mode is null, empty or equal to the name of ParamMode.PROPERTY.
     * Any other string returns false.
     */
    public static boolean isPropertyParamMode() {
        // The flow is looked up again on every call; nothing is cached here.
        Flow flow = FlowEditingContext.get().getService(ModelService.class).getFlow();
        String paramMode = flow.getParamMode();
        if (StringUtils.isEmpty(paramMode) || paramMode.equals(ParamMode.PROPERTY.name())) {
            return true;
        }
        return false;
    }
}
