/*
 * Handles a save request from the flow designer: the JSON argument is checked for front-end
 * errors, parsed into a Flow, merged with the flow already held in the process model, then written
 * back and saved. The merge keeps the designer's names, types, layout and links. It keeps the
 * model's own node and transfer objects, id, max node id, start, end and parameter mode. Actions
 * the designer dropped are queued on the delete data manager. When the model's recommend-question
 * switch is false, the parsed flow is replaced by one with the recommend node removed, and the
 * merge must finish before updateFlow and save.
 */
package kd.ai.gai.plugin.flow.event;

import java.util.List;
import java.util.ListIterator;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.Transfer;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.util.RecommendNodeUtil;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;

public class SaveFlowEventHandler implements IEventHandler {

    private static final String KEY_SUPPORT_PARALLEL = "supportparallel";

    public SaveFlowEventHandler() {

    }

    @Override
    public void handleEvent(String eventArgs) {
        FlowEditingContext context = FlowEditingContext.get();
        // A failed front-end validation ends the save with nothing written to the model.
        if(!context.getService(ValidateService.class).validateFlowSaveFrontErrors(eventArgs)) {
            return;
        }

        //前端要保存的流程设计
        Flow flowToSave = JsonUtil.fromJson(eventArgs, Flow.class);
        IDataModel processModel = context.getService(ModelService.class).getProcessModel();

        // Must run before setFinalFlowToSave, because it may return a different Flow object, and
        // the merge has to act on the one that is finally saved.
        flowToSave = removeRecommendQuestion(eventArgs, processModel, flowToSave);
        setFinalFlowToSave(context, flowToSave);
        setFlowCompatibilitySetting(context,flowToSave);
        //流程设计数据保存在单据中
        context.getService(ModelService.class).updateFlow(flowToSave);
        // updateFlow only puts the merged flow into the model; save then persists it, so reversing
        // the two would persist the old flow.
        context.getService(ModelService.class).save();
    }

    /**
     * Only when eventArgs is non-empty and the switch equals Boolean.FALSE is the flow parsed
     * again from the same JSON, stripped of its recommend node and given the model's number; a
     * null or TRUE switch returns the input flow unchanged.
     */
    private static Flow removeRecommendQuestion(String eventArgs, IDataModel processModel, Flow flowToSave) {
        if (StringUtils.isNotEmpty(eventArgs) && (Boolean.FALSE.equals(processModel.getValue("recommend_question_enable")))) {
            // 关闭推荐问题
            Flow flowWithRecommend = JsonUtil.fromJson(eventArgs, Flow.class);
            RecommendNodeUtil.removeRecommendNode(flowWithRecommend);
            flowToSave = flowWithRecommend;
            // 同步一下编码
            Object number = processModel.getValue("number");
            if (number != null) {
                flowToSave.setNumber(number.toString());
            }
            }
        return flowToSave;
    }


    /**
     * 保存旧版本兼容设置
     * @param context
     * @param flowToSave
     */
    private void setFlowCompatibilitySetting(FlowEditingContext context  , Flow flowToSave){
        // 设置支持并行
        boolean isSupportParallel =context.getService(ModelService.class).getProcessModel().getDataEntity().getBoolean(KEY_SUPPORT_PARALLEL);
        // The value comes from the process model's data entity, not the designer JSON, so any
        // parallel setting the designer sent is overwritten.
        flowToSave.setSupportParallel(isSupportParallel);
    }



    /**
     * 处理设计器要保存的流程数据，得到最终要保存到单据上的流程数据
     * @param context  流程编辑上下文
     * @param flowToSave 当前要保存的流程数据，来自前端
     */
    public void setFinalFlowToSave(FlowEditingContext context, Flow flowToSave) {
        // Works in two passes: first designer data is copied onto the model's existing start, end,
        // actions and transfers, then those updated model objects are swapped back into
        // flowToSave, so flowToSave holds the model's object wherever an id matches.
        ModelService modelService = context.getService(ModelService.class);
        //当前单据中流程数据，作为更新的原始数据
        Flow flow = modelService.getFlow();
        //流程参数模式使用existing中的，前端不做维护
        flowToSave.setParamMode(flow.getParamMode());
        // 新的节点信息以前端传入的为准，名称、类型等基本信息以flowToSave中的为准
        updateNodeInfo(flow.getStart(), flowToSave.getStart());
        updateNodeInfo(flow.getEnd(), flowToSave.getEnd());
        //主要是针对一些引用参数的信息，如果从flow中查到的不为null，则以flow中的为准，否则直接以flowToSave中的为准，表示创建了新的节点
        List<Action> actions = flow.getActions();
        for(Action action:actions) {
            // An existing action whose id is absent from the designer flow is queued for physical
            // deletion; actions found only in the designer flow are new and stay as sent.
            if(flowToSave.isExistsNode(action.getId())) {
                updateNodeInfo(action, flowToSave.findNodeById(action.getId()));
            } else {
                // 如果前端保存的流程模型中没有了此节点，需要从数据库流程模型及数据表中物理删除
                modelService.getDeleteDataManager().addNode(action);
            }
        }
        List<Transfer> transfers = flow.getTransfers();
        // Existing transfers missing from the designer flow are not queued here; they just don't
        // appear in flowToSave.
        for(Transfer transfer:transfers) {
            if(flowToSave.isExistsTransfer(transfer.getId())) {
                updateTransferInfo(transfer, flowToSave.findTransferById(transfer.getId()));
            }
        }

        //前端传入的Flow，为保存时传入的完整数据，目前流程数据都全量传给前端，但是数据实体中的数据是从各业务实体中构造出来的，因此以existing中的为准
        flowToSave.setId(flow.getId());
        flowToSave.setMaxNodeId(flow.getMaxNodeId());
        // Start and end are replaced by the model's objects, which updateNodeInfo has already
        // refreshed with the designer's values above.
        flowToSave.setStart(flow.getStart());
        flowToSave.setEnd(flow.getEnd());
        List<Action> saveActions = flowToSave.getActions();
        ListIterator<Action> actionIterator = saveActions.listIterator();
        // ListIterator.set replaces in place, keeping the designer's order; e.g. designer actions
        // [3, 7] with only 3 in the model become [model action 3, designer action 7].
        while (actionIterator.hasNext()) {
            Action action = actionIterator.next();
            if(flow.isExistsNode(action.getId())) {
                actionIterator.set(flow.findActionById(action.getId()));
            }
        }
        List<Transfer> saveTransfers = flowToSave.getTransfers();
        ListIterator<Transfer> transferIterator = saveTransfers.listIterator();
        while (transferIterator.hasNext()) {
            Transfer transfer = transferIterator.next();
            if(flow.isExistsTransfer(transfer.getId())) {
                transferIterator.set(flow.findTransferById(transfer.getId()));
            }
        }



    }

    /**
     * Copies only name, type, link lists, position and size, so the target's other data, such as
     * reference parameters, stays as the model holds it; returns without change when the ids
     * differ.
     */
    private void updateNodeInfo(Node targetNode , Node sourceNode){
        if(targetNode.getId() != sourceNode.getId()) {
            return;
        }
        //名称等只以前端更新的为准，引用参数以模型中原有的为准
        targetNode.setName(sourceNode.getName());
        targetNode.setType(sourceNode.getType());
        //前端更新时，记录连线关系
        targetNode.setTransferInList(sourceNode.getTransferInList());
        targetNode.setTransferOutList(sourceNode.getTransferOutList());
        targetNode.setPostion(sourceNode.getPostion());
        targetNode.setHeight(sourceNode.getHeight());
        targetNode.setWidth(sourceNode.getWidth());
    }

    /**
     * Only the endpoints and output index are copied; nothing changes when the ids differ.
     */
    private void updateTransferInfo(Transfer targetTransfer , Transfer sourceTransfer){
        if(targetTransfer.getId() != sourceTransfer.getId()) {
            return;
        }
        targetTransfer.setFromNodeId(sourceTransfer.getFromNodeId());
        targetTransfer.setToNodeId(sourceTransfer.getToNodeId());
        targetTransfer.setOutputIndex(sourceTransfer.getOutputIndex());
    }
}
