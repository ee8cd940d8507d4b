/*
 * Configuration form plugin for a batch node backed by a ParallelAction. It limits input
 * parameters to array types, limits output references to nodes inside the block, and on save
 * rebuilds the node's generated inner variables and clamps its two limits. initData copies the
 * action's parallel and batch limits into two stepper fields, and saveDataToFlow reads them back
 * as BigDecimal. saveDataToFlow clears "LOOP_ARR_INNER_GROUP", lets the base class save the
 * parameter trees and recompiles references. Only then does it regenerate "BATCH_INNER_GROUP" from
 * the input arrays just saved, so the item and index variables match the current inputs.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.build.VariableBuilderFactory;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 批处理配置插件
 */
public class BatchProcessFlowConfigPlugin extends AbstractFlowConfigPlugin<ParallelAction> {

    /**
     * Stepper field key for the maximum number of parallel runs.
     */
    private static final String PARALLEL_LIMIT = "stepper_parallellimit";

    /**
     * Stepper field key for the batch size limit.
     */
    private static final String BATCH_LIMIT = "stepper_batchlimit";


    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entityKey) {
        RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(entityKey);
        // For the output tree, reference candidates are limited to nodes inside the block.
        if(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entityKey)){
            referenceDataConfig.setNeedBlockInnerNode(true);
            referenceDataConfig.setOnlyNeedBlockInnerNode(true);
        }
        if(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entityKey)){
            List<String> paramTypes = new ArrayList<>(8);
            // Every ParamType is wrapped as its array display type, so the input tree may only
            // reference array-typed variables.
            for(ParamType basicParamType : ParamType.values()){
                paramTypes.add(GaiFieldTypeInitUtils.buildDisplayedArrayType(basicParamType));
            }
            referenceDataConfig.setOnlyParamTypeList(paramTypes);
        }
        return referenceDataConfig;
    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        // The action is used without a null check, and its limits are written as BigDecimal
        // because saveDataToFlow casts the stepper values back to BigDecimal.
        ParallelAction parallelAction = getAction(flow);
        // 初始化并行限制和批次限制
        getModel().setValue(PARALLEL_LIMIT, BigDecimal.valueOf(parallelAction.getParallelLimit()));
        getView().updateView(PARALLEL_LIMIT);
        getModel().setValue(BATCH_LIMIT, BigDecimal.valueOf(parallelAction.getBatchLimit()));
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // Keeps only type options whose value starts with the array description, such as
        // array-of-string or array-of-object labels.
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // 仅支持数组类型
        list.removeIf(item -> !item.getValue().startsWith(ParamType.ARRAY.getDesc()));
        return list;
    }

    @Override
    protected boolean isParamStructureMutable() {
        return true;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        ParallelAction parallelAction = getAction(flow);
        // 清理遍历体下的所有变量
        parallelAction.clearGroupParams("LOOP_ARR_INNER_GROUP");
        super.saveDataToFlow(flow);
        // References are recompiled after the base save has written the new parameters and before
        // the inner group is rebuilt from them.
        parallelAction.compileParamReference(flow);// 重新编译
        // 清理批处理内部组所有变量
        parallelAction.clearGroupParams("BATCH_INNER_GROUP");
        // 批处理，将输入的数组字段展开生成下标变量和每个数组元素项变量，将其复制到批处理内部变量组
        List<ParamDefinition> paramDefinitions = parallelAction.getParamByGroup(parallelAction.getInputParamGroup());
        // Example: inputs "orders" (array of objects) and "ids" (array of strings) produce two
        // cloned item variables plus one index variable. Non-array inputs are skipped, but the
        // index variable is still added once whenever the input list is not empty.
        if(CollectionUtils.isNotEmpty(paramDefinitions)){
            for(ParamDefinition paramDefinition : paramDefinitions){ // paramDefinition 为数组参数
                if(paramDefinition instanceof ArrayParamDefinition) {
                    ParamDefinition itemDefinition = ((ArrayParamDefinition) paramDefinition).getItemDefinition();
                    // 展开数组变量
                    itemDefinition = ParamReferenceHelper.cloneDefinition(
                            VariableBuilderFactory.getArrayItemParamName((ArrayParamDefinition) paramDefinition),
                            itemDefinition);
                    // Generated variables are marked DYNAMIC rather than keeping the source of the
                    // cloned element definition.
                    itemDefinition.setSource(ParamSource.DYNAMIC); // 动态生成
                    itemDefinition.setDisplayName(VariableBuilderFactory.getArrayItemParamDisplayName((ArrayParamDefinition) paramDefinition));
                    parallelAction.addParam("BATCH_INNER_GROUP", itemDefinition);
                }
            }
            // 添加下标变量
            BasicParamDefinition indexDefinition = ParamDefinitionBuilder.integer(VariableBuilderFactory.getArrayItemIndexParamName())
                    .asInput().makePrivate()
                    .build();
            indexDefinition.setSource(ParamSource.DYNAMIC); // 动态生成
            parallelAction.addParam("BATCH_INNER_GROUP", indexDefinition);
        }


        // The parallel limit is truncated by intValue and clamped to 1..10, so 2.7 becomes 2, 15
        // becomes 10 and 0 becomes 1. An empty field leaves the action's current value unchanged.
        BigDecimal parallelLimit_BD = (BigDecimal)getModel().getValue(PARALLEL_LIMIT);
        if(parallelLimit_BD!=null){
            int parallelLimit = parallelLimit_BD.intValue();
            if(parallelLimit>10){
                parallelLimit = 10;
            }else if(parallelLimit<1){
                parallelLimit = 1;
            }
            parallelAction.setParallelLimit(parallelLimit);
        }else{
            log.info("解析“最大并行运行数量”为空，当前值不变");
        }
        BigDecimal batchLimit_BD = (BigDecimal)getModel().getValue(BATCH_LIMIT);
        // The batch limit is clamped to 1..200, so 500 becomes 200. Unlike the parallel limit, an
        // empty field resets it to 200.
        if(batchLimit_BD!=null){
            int batchLimit = batchLimit_BD.intValue();
            // 上下界限制
            batchLimit = Math.min(batchLimit, 200);
            batchLimit = Math.max(batchLimit, 1);
            parallelAction.setBatchLimit(batchLimit);
        }else{
            parallelAction.setBatchLimit(200);
        }
    }

}
