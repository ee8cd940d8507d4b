/*
 * Models a flow node that runs an action, keeping its parameters in an ordered map from group name
 * to a map from parameter name to definition. Which groups count as input and output is decided by
 * the names held in inputParamGroup and outputParamGroup, so getInputParams and getOutputParams
 * read whatever group those names point at. All group edits go through addParam, so a parameter is
 * keyed by its own name and groups keep insertion order.
 */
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
    /**
     * Both levels are LinkedHashMap, so groups and parameters come back in the order they were
     * first added.
     */
    private Map<String, Map<String, ParamDefinition>> params = new LinkedHashMap<>();
    private String inputParamGroup = "INPUT_GROUP";
    private String outputParamGroup = "OUTPUT_GROUP";
    private List<VarMapper> inParamMap;

    public Map<String, Map<String, ParamDefinition>> getParams() {
        return params;
    }

    public void setParams(Map<String, Map<String, ParamDefinition>> params) {
        // A null map is swapped for an empty one, keeping params non-null for every lookup below.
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
        // Returns a new list on each call, so adding to or removing from it never changes the
        // stored group.
        return groupParams == null ? new ArrayList<>() : new ArrayList<>(groupParams.values());
    }

    public Optional<ParamDefinition> getParamByName(String group, String name) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        return Optional.ofNullable(groupParams == null ? null : groupParams.get(name));
    }

    /**
     * 加入或替换分组中同名的参数。
     */
    public void addParam(String group, ParamDefinition param) {
        // Putting a name that is already present keeps that parameter's original position and only
        // swaps its definition.
        params.computeIfAbsent(group, g -> new LinkedHashMap<>()).put(param.getName(), param);
    }

    public void removeParam(String group, String name) {
        Map<String, ParamDefinition> groupParams = params.get(group);
        if (groupParams != null) {
            groupParams.remove(name);
        }
    }

    /**
     * 分组改为这些参数（按顺序）。
     */
    public void setParams(String group, List<? extends ParamDefinition> groupParams) {
        // The group is dropped first so names missing from the list disappear; with a list [a, b,
        // a2] where a2 is also named a, the group ends as a then b, holding a2's definition under
        // a.
        clearGroupParams(group);
        for (ParamDefinition param : groupParams) {
            addParam(group, param);
        }
    }

    public void clearGroupParams(String group) {
        params.remove(group);
    }

    @JSONField(serialize = false)
    public List<ParamDefinition> getInputParams() {
        return getParamByGroup(inputParamGroup);
    }

    @Override
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams() {
        return getParamByGroup(outputParamGroup);
    }
}
