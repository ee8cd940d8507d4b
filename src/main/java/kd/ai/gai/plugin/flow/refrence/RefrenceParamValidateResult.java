/*
 * Mutable holder filled in with setters. All three fields stay null until they are set, so readers
 * must expect a missing node or param.
 */
package kd.ai.gai.plugin.flow.refrence;

import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.flow.model.RefrenceParam;

/**
 * 一个引用参数的校验结果：状态、引用的参数和节点（节点已删除时没有）。
 */
public class RefrenceParamValidateResult {
    /**
     * One of the RefrenceParamValidateStatus values; PASS marks a reference that still resolves.
     */
    private RefrenceParamValidateStatus status;
    private RefrenceParam refrenceParam;
    private Node refrenceNode;

    public RefrenceParamValidateStatus getStatus() {
        return status;
    }

    public void setStatus(RefrenceParamValidateStatus status) {
        this.status = status;
    }

    public RefrenceParam getRefrenceParam() {
        return refrenceParam;
    }

    public void setRefrenceParam(RefrenceParam refrenceParam) {
        this.refrenceParam = refrenceParam;
    }

    public Node getRefrenceNode() {
        return refrenceNode;
    }

    public void setRefrenceNode(Node refrenceNode) {
        this.refrenceNode = refrenceNode;
    }
}
