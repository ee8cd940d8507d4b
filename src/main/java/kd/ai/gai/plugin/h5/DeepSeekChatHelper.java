/*
 * Looks up the id of the assistant whose number is ASSISTANT_NUMBER and queries it again on every
 * call.
 */
package kd.ai.gai.plugin.h5;

import kd.ai.gai.core.service.AssistantService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * DeepSeek 对话（chatType "ds"）所用的助手。
 */
public class DeepSeekChatHelper {
    /** DeepSeek 对话助手的编码。 */
    public static final String ASSISTANT_NUMBER = "gai_deepseek_chat";

    /**
     * 该助手的 id；没有时为默认助手（10000）。
     */
    public static Long getAssId() {
        // Only the id column is read. When no row matches, the null row selects the default
        // assistant id.
        DynamicObject row = QueryServiceHelper.queryOne("gai_gpt_assistant_config", "id",
                new QFilter[]{new QFilter("number", "=", ASSISTANT_NUMBER)});
        return row == null ? AssistantService.DEFAULT_ASSISTANT_ID : row.getLong("id");
    }
}
