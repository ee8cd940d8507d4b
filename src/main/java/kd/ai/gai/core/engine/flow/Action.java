package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.node.DesignNode;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 任务流中执行动作的节点。新版（变量模式）的参数按分组保存：分组名 -> 参数名 -> 参数定义；
 * 旧版（属性模式）的入参是 inParamMap 中对上游变量的映射。
 */
public class Action extends Node implements DesignNode {
    private Map<String, Map<String, ParamDefinition>> params = new LinkedHashMap<>();
    private String inputParamGroup = "INPUT_GROUP";
    private String outputParamGroup = "OUTPUT_GROUP";
    private List<VarMapper> inParamMap;

    public Map<String, Map<String, ParamDefinition>> getParams() {
        return params;
    }

    public void setParams(Map<String, Map<String, ParamDefinition>> params) {
        this.params = params == null ? new LinkedHashMap<>() : params;
    }

    public String getInputParamGroup() {
        return inputParamGroup;
    }

    public void setInputParamGroup(String inputParamGroup) {
        this.inputParamGroup = inputParamGroup;
    }

    public String getOutputParamGroup() {
        return outputParamGroup;
    }

    public void setOutputParamGroup(String outputParamGroup) {
        this.outputParamGroup = outputParamGroup;
    }

    public List<VarMapper> getInParamMap() {
        return inParamMap;
    }

    public void setInParamMap(List<VarMapper> inParamMap) {
        this.inParamMap = inParamMap;
    }

    /**
     * 自定义操作或预置操作节点。
     */
    @JSONField(serialize = false)
    public boolean isCusOptionNode() {
        return getNodeType() == ProcessNodeType.CusOption || getNodeType() == ProcessNodeType.PresetOption;
    }

    /**
     * 分组中的参数，按保存的顺序；没有该分组时为空列表。
     */
    public List<ParamDefinition> getParamByGroup(String group) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        return groupParams == null ? new ArrayList<>() : new ArrayList<>(groupParams.values());
    }

    public Optional<ParamDefinition> getParamByName(String group, String name) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        return Optional.ofNullable(groupParams == null ? null : groupParams.get(name));
    }

    @Override
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams() {
        return getParamByGroup(outputParamGroup);
    }
}
