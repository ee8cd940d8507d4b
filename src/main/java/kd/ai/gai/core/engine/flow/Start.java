package kd.ai.gai.core.engine.flow;

import java.util.List;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 开始节点：任务流的输入（含 system.* 系统参数）就是它提供给下游的输出。
 */
public class Start extends Action {
    @Override
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams() {
        return getParamByGroup(getInputParamGroup());
    }
}
