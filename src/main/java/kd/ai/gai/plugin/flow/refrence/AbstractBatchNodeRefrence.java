/*
 * Lists the parameters a batch-capable node exposes for reference and validates its batch input
 * references, building on the base node reference support. getOutParamsNew picks one of three
 * sources: batch outputs for other nodes, inner-group parameters for the node itself, or the base
 * class's plain outputs when batching is off. Each list is built through the inherited
 * createReferenceParam, which skips null or unnamed definitions. Validation appends batch-input
 * messages to the base input/output messages, except for parallel actions.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.BatchAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * 批处理节点参数支持类
 */
public class AbstractBatchNodeRefrence extends AbstractNodeRefrence {
    /**
     * Non-batch nodes yield an empty list. With batching enabled, the choice depends on who asks:
     * when the requesting config's node id differs from this node's id, the caller sees the batch
     * outputs; when it is this node, the caller sees the inner-group parameters. With batching
     * disabled, the base class's output definitions apply.
     */
    @Override
    public List<RefrenceParam> getOutParamsNew(RefrenceDataConfig config) {
        Node node = getNode();
        if (!(node instanceof BatchAction)) {
            return Collections.emptyList();
        }
        BatchAction batchAction = (BatchAction) node;
        if (batchAction.isEnableBatch() && config.getNodeId() != batchAction.getId())
            return getBatchOutParams(batchAction, config);
        else if (batchAction.isEnableBatch() && config.getNodeId() == batchAction.getId())
            return getBatchInnerParams(batchAction, config);
        // 默认处理
        return super.getOutParamsNew(config);
    }


    /**
     * Reads the "BATCH_INNER_GROUP" parameters, which are offered only when the batch node itself
     * is the requester; null entries and entries without a name are dropped.
     */
    protected List<RefrenceParam> getBatchInnerParams(BatchAction batchAction, RefrenceDataConfig config) {
        List<ParamDefinition> innerParams = batchAction.getParamByGroup("BATCH_INNER_GROUP");
        List<RefrenceParam> referenceParams = new ArrayList<>(innerParams.size());
        for (ParamDefinition param : innerParams) {
            if (param == null || StringUtils.isEmpty(param.getName()))
                continue;
            RefrenceParam referenceParam = createReferenceParam(param);
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }

    /**
     * A null batch output list becomes an empty result; otherwise each named definition becomes
     * one reference entry, in list order.
     */
    protected List<RefrenceParam> getBatchOutParams(BatchAction batchAction, RefrenceDataConfig config) {
        List<ParamDefinition> outputParams = batchAction.getBatchOutputParams();
        if (outputParams == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> referenceParams = new ArrayList<>(outputParams.size());
        for (ParamDefinition param : outputParams) {
            if (param == null || StringUtils.isEmpty(param.getName()))
                continue;
            RefrenceParam referenceParam = createReferenceParam(param);
            referenceParams.add(referenceParam);
        }
        return referenceParams;
    }

    /**
     * The base input and output messages come first, then the messages for "BATCH_INPUT_GROUP". A
     * ParallelAction contributes only the base messages, because its batch input group is not
     * checked.
     */
    @Override
    protected String getParamValidateMsgNewUniversal(Action action) {
        String msg = super.getParamValidateMsgNewUniversal(action);
        String batchInputMsg="";
        if (!(action instanceof ParallelAction)){
            batchInputMsg = validateGroupParamDefinitions(action, "BATCH_INPUT_GROUP", ResManager.loadKDString("批处理输入", "AbstractBatchNodeRefrence_15173729", "ai-gai-plugin"));
        }
        return msg + batchInputMsg;
    }

}
