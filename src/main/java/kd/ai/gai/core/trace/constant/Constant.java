/*
 * Holds the enums used to build and display the session-log tree. They cover the node levels, the
 * keys the log-viewing control uses to tell levels apart, its event names, and the step types with
 * their display names.
 */
package kd.ai.gai.core.trace.constant;

/**
 * 会话日志（gai_log）的常量。
 */
public class Constant {
    /** 日志树的节点类型。 */
    public enum NodeType {
        SESSION, TRACE, STEP
    }

    /** 日志的层级，给日志查看的自定义控件区分数据。 */
    public enum LogType {
        SESSION("session"),
        TRACE("trace"),
        STEP("step");

        private final String key;

        LogType(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** 发给自定义控件的事件。 */
    public enum CustomControlEventNameEnum {
        CREATE_NEW_DATA("createNewData");

        private final String key;

        CustomControlEventNameEnum(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }
    }

    /** step 的类型（分录字段 steptype）。 */
    public enum StepType {
        /**
         * The first value is the steptype code stored in the log, and the second is the display
         * name returned by getStepTypeName.
         */
        GPT_PROCESS_START("gpt_process_start", "流程开始"),
        GPT_PROCESS_END("gpt_process_end", "流程结束"),
        GPT_PROCESS_ACTION("gpt_process_action", "动作"),
        GPT_PROCESS_MESSAGE("gpt_process_message", "消息"),
        PROCESS("process", "流程"),
        LLM("llm", "大模型"),
        GPT_VECTOR_RETRIEVER("gpt_vector_retriever", "向量检索"),
        GPT_TRUST_LAYER("gpt_trust_layer", "可信层"),
        GPT_PROMPT("gpt_prompt", "提示词"),
        GPT_GENERATION("gpt_generation", "生成"),
        ASK_USER("ask_user", "询问用户"),
        REPO("repo", "知识库"),
        REPO_REPLY("repo_reply", "知识库回复"),
        CODE("code", "代码"),
        TOOL("tool", "工具"),
        OTHER("other", "其他");

        private final String type;
        private final String name;

        StepType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /** 类型编码对应的类型，未知的编码为 OTHER。 */
        public static StepType parseStepType(String type) {
            // Matching ignores case, so "LLM" and "llm" both give LLM. Null or unknown codes fall
            // through to OTHER.
            for (StepType stepType : values()) {
                if (stepType.type.equalsIgnoreCase(type)) {
                    return stepType;
                }
            }
            return OTHER;
        }

        public static String getStepTypeName(String type) {
            return parseStepType(type).getName();
        }
    }
}
