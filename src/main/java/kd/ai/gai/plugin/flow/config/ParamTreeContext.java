/*
 * Pairs a tree config with two functions that work out, for each action, the parameter group and
 * the direction the tree's values belong to. The functions run on every getter call and are not
 * cached, so one context can give different results for different actions.
 */
package kd.ai.gai.plugin.flow.config;

import java.util.function.Function;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;

/**
 * 节点表单上一个参数树的上下文：树的配置，以及它在节点上保存到的参数分组和参数方向。
 */
public class ParamTreeContext {
    private final ParamTreeConfig config;
    private final Function<Action, String> paramGroupProvider;
    private final Function<Action, ParamDirection> directionProvider;

    public ParamTreeContext(ParamTreeConfig config, Function<Action, String> paramGroupProvider,
                            Function<Action, ParamDirection> directionProvider) {
        this.config = config;
        this.paramGroupProvider = paramGroupProvider;
        this.directionProvider = directionProvider;
    }

    public ParamTreeConfig getConfig() {
        return config;
    }

    public String getParamGroup(Action action) {
        // For example, the batch input tree's provider returns "BATCH_INPUT_GROUP" for any action.
        return paramGroupProvider.apply(action);
    }

    public ParamDirection getParamDirection(Action action) {
        return directionProvider.apply(action);
    }
}
