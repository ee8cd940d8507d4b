/*
 * Flow node types, each with the numeric value used in flow JSON and a localized display name. It
 * also derives the property-mode designer form for each type and looks a type up by its number.
 */
package kd.ai.gai.core.enuz;

import kd.bos.dataentity.resource.ResManager;

/**
 * 任务流节点类型。值是节点在流程 JSON 中的 "type"（数字字符串）；Condition 是连线（条件）。
 */
public enum ProcessNodeType {
    Start(1, "开始"),
    End(2, "结束"),
    Llm(3, "大模型"),
    CusOption(4, "自定义操作"),
    PresetOption(5, "预置操作"),
    Message(6, "回复消息"),
    AskUser(7, "提问用户"),
    Repo(8, "知识库检索"),
    RepoReply(9, "知识库问答"),
    Condition(10, "条件"),
    ConditionNode(11, "条件分支"),
    Loop(12, "循环"),
    StartLoop(13, "循环开始"),
    SetVariable(14, "设置变量"),
    BreakLoop(15, "跳出循环"),
    Parallel(16, "批量执行"),
    StartParallel(17, "批量开始"),
    Code(18, "代码"),
    Tool(19, "服务组件"),
    Vision(20, "视觉识别"),
    BILLQUERY(21, "单据查询"),
    BillOperate(22, "单据操作"),
    BILLSave(23, "单据保存"),
    QuestionRewrite(24, "问题改写"),
    QueryEntity(25, "数据查询"),
    SetSessionVariable(26, "设置会话变量"),
    FileParse(27, "文件解析"),
    QuestionSplit(28, "问题拆分"),
    RecommendQuestion(29, "推荐问题");

    /**
     * Each value is unique, so valueOf(int) finds at most one type.
     */
    private final int value;
    private final String name;

    ProcessNodeType(int value, String name) {
        this.value = value;
        this.name = name;
    }

    public int getValue() {
        return value;
    }

    public String getName() {
        // The resource key is built from the number; for example, Loop uses "ProcessNodeType_12",
        // with the Chinese name as the default.
        return ResManager.loadKDString(name, "ProcessNodeType_" + value, "ai-gai-core");
    }

    /**
     * 属性模式下节点的配置表单：gai_process_ 加类型名（小写）；连线是 gai_process_transfer。
     */
    public String getNodeDesignerFormId() {
        // Derived from the constant name in lower case. For example, Llm gives "gai_process_llm"
        // and BILLQUERY gives "gai_process_billquery"; only Condition uses the fixed transfer
        // form.
        return this == Condition ? "gai_process_transfer" : "gai_process_" + name().toLowerCase();
    }

    /**
     * 未知的值返回 null。
     */
    public static ProcessNodeType valueOf(int value) {
        // This overloads Enum.valueOf(String) and does a linear search; a number with no type,
        // such as 30, gives null.
        for (ProcessNodeType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
