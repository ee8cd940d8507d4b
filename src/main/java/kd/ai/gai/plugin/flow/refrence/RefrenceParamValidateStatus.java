/*
 * Outcome of checking one reference parameter, one constant per case.
 */
package kd.ai.gai.plugin.flow.refrence;

/**
 * 引用参数的校验结果：有效；引用的节点已删除；参数不存在；节点不是上游节点。
 */
public enum RefrenceParamValidateStatus {
    PASS, NODE_NOTEXISTS, PARAM_NOTEXISTS, NODE_NOTPARENT
}
