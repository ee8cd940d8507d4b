/*
 * Builds the variables that a loop node exposes and validates the loop's parameter groups. The old
 * property-param mode makes per-item and index variables out of the loop's variables when the
 * request is scoped to this loop's block. The new mode reads the `LOOP_VAR_GROUP` and
 * `LOOP_ARR_INNER_GROUP` parameter definitions instead. Outside the block, the loop's output
 * variables are returned in the old mode, and the inherited behaviour is used in the new mode.
 * Validation joins the messages for the array group, the variable group and the output group.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.helper.FlowConfigEntityHelper;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;

public class LoopNodeRefrence extends AbstractNodeRefrence {

    @Override
    public List<RefrenceParam> getOutRefrenceParams(RefrenceDataConfig config) {

        // Which implementation runs is decided per call by the global property-param-mode flag.
        boolean enablePropertyParamMode = FlowConfigEntityHelper.isPropertyParamMode();
        return enablePropertyParamMode ? getOutParamsOld(config) : getOutParamsNew(config);
    }

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config) {
        Node node = getNode();
        LoopAction action = (LoopAction) node;

        // A block node id of -1 means the request is not inside any block, so only a request made
        // from within this loop's own block sees the loop-scoped variables.
        if (config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId()) {
            List<RefrenceParam> refrenceParamList = new ArrayList<>();
            List<Var> varList = action.getVarList();
            // When only the block node's variables are needed, the item and index entries are left
            // out, but the loop variables added below are still included.
            if (varList != null && !config.isOnlyNeedBlockNodeVar()) {
                for (Var var : varList) {
                    String name = var.getName();
                    // An `Array<Object>` variable expands into six fixed field paths plus an index
                    // path. For a variable named docs, that gives `docs.businessId` through
                    // `docs.url` and `docs.{{index}}`, which is seven parameters. This branch does
                    // not check for an empty name.
                    if("Array<Object>".equals(var.getType())){
                        refrenceParamList.add(RefrenceParam.create(node, name + ".businessId"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".chunk"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".chunkId"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".repoId"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".title"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".url"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".{{index}}"));
                        continue;
                    }
                    // Any other variable with a non-empty name gives two entries, for example
                    // `list.{{item}}` and `list.{{index}}`.
                    if (StringUtils.isNotEmpty(name)) {
                        refrenceParamList.add(RefrenceParam.create(node, name + ".{{item}}"));
                        refrenceParamList.add(RefrenceParam.create(node, name + ".{{index}}"));
                    }
                }
            }
            List<Var> loopVarList = action.getLoopVarList();
            refrenceParamList.addAll(varTransferToParam(node,loopVarList));
            return refrenceParamList;
        }


        // Requests from outside the block see only the loop's declared output variables.
        List<Var> varList = action.getOutputVars();
        return varTransferToParam(node, varList);
    }

    @Override
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        Node node = getNode();
        // The loop-scoped parameters apply when the request's block node is this loop or when the
        // request's own node is this loop. Any other request falls back to the inherited outputs.
        if (!((config.getBlockNodeId() != -1 && config.getBlockNodeId() == node.getId())
                || node.getId() == config.getNodeId())) {
            return super.getOutParamsNew(config);
        }

        List<RefrenceParam> refrenceParamList = new ArrayList<>();
        // A node that is not an Action gives an empty list.
        if (node instanceof Action) {
            List<ParamDefinition> loopInputParamDefinitions = ((Action) node).getParamByGroup("LOOP_VAR_GROUP");
            if (loopInputParamDefinitions != null) {
                for (ParamDefinition loopInputParamDef : loopInputParamDefinitions) {
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(loopInputParamDef.getName())) {
                        refrenceParamList.add(createReferenceParam(loopInputParamDef));
                    }
                }
            }
            // When only the block node's variables are needed, the list stops after the
            // loop-variable group and the inner array-item group is left out.
            if (config.isOnlyNeedBlockNodeVar()) {
                return refrenceParamList;
            }
            List<ParamDefinition> loopInnerParamDefinitions = ((Action) node).getParamByGroup("LOOP_ARR_INNER_GROUP");
            if (loopInnerParamDefinitions != null) {
                for (ParamDefinition loopInnerParamDef : loopInnerParamDefinitions) {
                    if (org.apache.commons.lang3.StringUtils.isNotEmpty(loopInnerParamDef.getName())) {
                        refrenceParamList.add( createReferenceParam(loopInnerParamDef));
                    }
                }
            }
        }
        return refrenceParamList;
    }

    @Override
    protected String getParamValidateMsgNewUniversal(Action action) {
        // Each group is validated under its own localized label, and the messages are joined in
        // the order array, variable, output, with the output group taken from the action.
        String arrMsg = validateGroupParamDefinitions(action, "LOOP_ARR_GROUP", ResManager.loadKDString("循环数组", "LoopNodeRefrence_15173742", "ai-gai-plugin", new Object[0]));
        String varMsg = validateGroupParamDefinitions(action, "LOOP_VAR_GROUP", ResManager.loadKDString("循环变量", "LoopNodeRefrence_15173743", "ai-gai-plugin", new Object[0]));
        String outMsg = validateGroupParamDefinitions(action, action.getOutputParamGroup()
                , ResManager.loadKDString("输出", "LoopNodeRefrence_15173744", "ai-gai-plugin", new Object[0]));

        return arrMsg + varMsg + outMsg;
    }
}
