package kd.ai.gai.plugin.flow.refrence;

/**
 * 代码节点：按节点的参数定义提供输出参数、校验引用。
 */
public class CodeNodeRefrence extends AbstractNodeRefrence {
}
