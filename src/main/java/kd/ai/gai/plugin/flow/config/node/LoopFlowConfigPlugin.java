/*
 * Configures a loop node in the flow editor. It adds a parameter tree for the loop array, which is
 * placed in group "LOOP_ARR_GROUP" as input. It narrows what output parameters and loop-array rows
 * may reference, and limits the loop array's type choices to array types. After the base save, it
 * compiles the loop action's parameter references against the flow.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.form.field.ComboItem;

/**
 * Loop节点配置插件
 */
public class LoopFlowConfigPlugin extends AbstractFlowConfigPlugin<LoopAction> {

    /**
     * Used only for its entry-entity key, which picks out loop-array rows in the reference and
     * type-combo overrides.
     */
    private static final ParamTreeConfig LOOP_ARR_CONFIG = ParamTreeConfig.createLoopArrConfig();

    @Override
    protected void registerParamTreeConfig() {
        super.registerParamTreeConfig();
        // The loop-array tree is added after the base trees; every action maps it to group
        // "LOOP_ARR_GROUP" and direction INPUT.
        registerParamTreeConfig(ParamTreeConfig.createLoopArrConfig(), (action) -> "LOOP_ARR_GROUP", (action) -> ParamDirection.INPUT);
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entityKey);

        // 输出参数：只引用循环体内的节点变量（含自身）
        if (PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entityKey)) {
            // These four flags together restrict output references to variables of nodes inside
            // the loop body, the loop node included.
            referenceDataConfig.setOnlyNeedBlockNodeVar(true);
            referenceDataConfig.setNeedBlockInnerNode(true);
            referenceDataConfig.setOnlyNeedBlockInnerNode(true);
            referenceDataConfig.setIncludeSelfNode(true);
        }

        // 循环数组
        if (LOOP_ARR_CONFIG.getEntryEntityKey().equals(entityKey)) {
            List<String> paramTypes = new ArrayList<>(8);
            // Lists the displayed array form of every ParamType, so a loop-array row can only
            // reference array-typed values.
            for (ParamType paramType : ParamType.values()) {
                paramTypes.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(paramType));
            }
            referenceDataConfig.setOnlyParamTypeList(paramTypes);
        }

        return referenceDataConfig;
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);

        if (LOOP_ARR_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            // Drops every type item whose value does not start with ARRAY's description, leaving
            // only array types.
            list.removeIf(item -> !item.getValue().startsWith(ParamType.ARRAY.getDesc()));
        }

        return list;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        LoopAction loopAction = getAction(flow);
        // Compiled only after super.saveDataToFlow, so the parameters that the base save just
        // wrote are the ones being resolved.
        loopAction.compileParamReference(flow);
    }

    @Override
    protected boolean isParamStructureMutable() {
        // loop支持增删参数
        return true;
    }
}
