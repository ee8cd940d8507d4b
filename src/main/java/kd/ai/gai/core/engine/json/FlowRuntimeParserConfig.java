/*
 * A fastjson ParserConfig with auto-type support turned off, so type names inside stored JSON
 * never choose the class to create.
 */
package kd.ai.gai.core.engine.json;

import com.alibaba.fastjson.parser.ParserConfig;

/**
 * 读运行中保存的消息（如等待回答的提问）用的解析配置：不按 JSON 中的类型名创建对象。
 */
public class FlowRuntimeParserConfig extends ParserConfig {
    public FlowRuntimeParserConfig() {
        setAutoTypeSupport(false);
    }
}
