/*
 * Block nodes implement compileParamReference to rebuild the per-element parameters seen inside
 * the block, and the static compileItemParams does that work for one pair of groups. It walks the
 * block's parameters in arrayGroup, follows each reference to an upstream output through
 * FlowConfigParamHelper and ParamReferenceHelper, and stores the item definition of every array it
 * reaches.
 */
package kd.ai.gai.core.engine.flow;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;

/**
 * 按数组执行块内节点的块节点（循环、批量）：块内可引用的元素参数由它引用的数组推出。
 */
public interface ArrayBlockAction {
    /**
     * 按当前引用的数组重建块内的元素参数。
     */
    void compileParamReference(Flow flow);

    /**
     * 同 compileParamReference。
     */
    default void compileArrayParamReference(Flow flow) {
        compileParamReference(flow);
    }

    /**
     * 块节点 arrayGroup 中每个引用了数组的参数 x，在 innerGroup 中得到它的元素 "x[index]"；
     * 引用已不存在或不是数组的参数没有元素参数。
     */
    static void compileItemParams(Action block, Flow flow, String arrayGroup, String innerGroup) {
        // A new map replaces the inner group wholesale at the end, so item entries from an earlier
        // compile never linger.
        Map<String, ParamDefinition> inner = new LinkedHashMap<>();
        for (ParamDefinition param : block.getParamByGroup(arrayGroup)) {
            if (!param.isReference()) {
                continue;
            }
            NodeParamPath path = param.getReferencePath();
            Optional<ParamDefinition> source = FlowConfigParamHelper.findParentParamDefinition(flow, block,
                    path.getNodeId(), path.getOutputParamName());
            if (!source.isPresent()) {
                continue;
            }
            ParamDefinition array;
            try {
                // A reference that cannot be resolved throws IllegalArgumentException here and is
                // skipped instead of aborting the whole compile.
                array = ParamReferenceHelper.resolveReference(param.getName(), source.get(), path);
            } catch (IllegalArgumentException e) {
                continue;
            }
            if (array instanceof ArrayParamDefinition && ((ArrayParamDefinition) array).getItemDefinition() != null) {
                ParamDefinition item = ((ArrayParamDefinition) array).getItemDefinition();
                // For a parameter named orders the item is stored as orders[index]; the rename is
                // applied to the item definition taken from the resolved array.
                item.setName(param.getName() + "[index]");
                inner.put(item.getName(), item);
            }
        }
        block.getParams().put(innerGroup, inner);
    }
}
