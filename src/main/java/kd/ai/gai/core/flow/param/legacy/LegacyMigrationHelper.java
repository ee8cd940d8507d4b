/*
 * Converts a node's old property-style variables into parameter definitions in node.getParams(), a
 * map from group name to parameters keyed by name. migrateNode adds system parameters to a Start
 * node, then one STRING reference per input mapping, then one definition per declared output
 * variable, all through put. put never replaces an entry, so running it again, or on a node that
 * already has parameters, leaves existing definitions as they are.
 */
package kd.ai.gai.core.flow.param.legacy;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;

/**
 * 把旧版（属性模式）节点的变量迁移为新版（变量模式）的参数定义：入参映射成为引用上游的输入参数
 * （结束节点的成为输出参数），输出变量成为输出参数，开始节点补上系统参数。已有同名参数的保留。
 */
public class LegacyMigrationHelper {
    /**
     * 开始节点的系统参数：用户输入、对话历史、会话 id、使用环境。
     */
    public static final String[] SYSTEM_PARAMS = {"system.user_input", "system.chat_history", "system.chat_sessionid", "system.chat_environment"};

    public static void migrateNode(Action node) {
        if (node == null) {
            return;
        }
        if (node instanceof Start) {
            // System parameters are added first, so an input mapping with the same name is skipped
            // by put.
            for (String name : SYSTEM_PARAMS) {
                put(node, node.getInputParamGroup(), systemParam(name));
            }
        }
        // An End node's mappings describe the flow's result, so they go to its output group, which
        // is where FlowEngine reads an End node's values.
        String referenceGroup = node instanceof End ? node.getOutputParamGroup() : node.getInputParamGroup();
        if (node.getInParamMap() != null) {
            for (VarMapper mapper : node.getInParamMap()) {
                // Old mappings carry no type, so each referenced value is treated as text. The
                // path names the upstream output and has no property segments.
                BasicParamDefinition param = new BasicParamDefinition(mapper.getInVarName(), ParamType.STRING);
                param.setSource(ParamSource.REFERENCE);
                param.setReferencePath(new NodeParamPath(String.valueOf(mapper.getOutNodeId()), mapper.getOutVarName()));
                put(node, referenceGroup, param);
            }
        }
        List<Var> outputs = outputVars(node);
        if (outputs != null) {
            for (Var var : outputs) {
                put(node, node.getOutputParamGroup(), definition(var.getName(), var.getType()));
            }
        }
    }

    /**
     * 开始节点的一个系统参数的定义：对话历史是对象数组，其余是文本。
     */
    public static ParamDefinition systemParam(String name) {
        // The history item object declares no properties, although FlowEngine fills each item with
        // role and content.
        return "system.chat_history".equals(name) ? new ArrayParamDefinition(name, new ObjectParamDefinition("item"))
                : new BasicParamDefinition(name, ParamType.STRING);
    }

    /**
     * Each node class keeps its output variables in a different place. Node kinds not listed here,
     * and an LLM node without a prompt template, contribute no outputs.
     */
    private static List<Var> outputVars(Action node) {
        if (node instanceof LLMAction) {
            return ((LLMAction) node).getPromptTemplateContent() == null ? null
                    : ((LLMAction) node).getPromptTemplateContent().getOutputVarList();
        }
        if (node instanceof RepoAction) {
            return ((RepoAction) node).getOutputVarList();
        }
        if (node instanceof RepoReplyAction) {
            return ((RepoReplyAction) node).getOutputVarList();
        }
        if (node instanceof AskUserAction) {
            return ((AskUserAction) node).getOutputVarList();
        }
        if (node instanceof LoopAction) {
            return ((LoopAction) node).getOutputVars();
        }
        return null;
    }

    /**
     * 旧版变量类型（如 "String"、"Array<Object>"）对应的参数定义。
     */
    private static ParamDefinition definition(String name, String varType) {
        String type = varType == null ? "" : varType.trim();
        // "Array<Object>" gives an array with an object item, "Array" alone gives a String item,
        // and "Array<Array<Integer>>" recurses into an array of integer arrays. Every element
        // definition is named item.
        if (type.startsWith("Array")) {
            String item = type.contains("<") ? type.substring(type.indexOf('<') + 1, type.lastIndexOf('>')) : "String";
            return new ArrayParamDefinition(name, definition("item", item));
        }
        for (ParamType paramType : ParamType.values()) {
            // Display names match ignoring case; an empty or unknown type becomes STRING below.
            if (paramType.getDesc().equalsIgnoreCase(type)) {
                return paramType == ParamType.OBJECT ? new ObjectParamDefinition(name) : new BasicParamDefinition(name, paramType);
            }
        }
        return new BasicParamDefinition(name, ParamType.STRING);
    }

    private static void put(Action node, String group, ParamDefinition param) {
        // A parameter without a name cannot be keyed, so it is dropped.
        if (param.getName() == null || param.getName().isEmpty()) {
            return;
        }
        // Groups are created on demand and keep insertion order; putIfAbsent keeps any definition
        // already stored under the name.
        Map<String, ParamDefinition> params = node.getParams().computeIfAbsent(group, k -> new LinkedHashMap<>());
        params.putIfAbsent(param.getName(), param);
    }
}
