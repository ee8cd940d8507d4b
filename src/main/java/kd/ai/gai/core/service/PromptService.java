package kd.ai.gai.core.service;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 提示词记录（gai_prompt）的读取。
 */
public class PromptService {
    /**
     * 没有该记录时为 null。
     */
    public static Prompt getById(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("gai_prompt", "id, remembercount", new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        Prompt prompt = new Prompt();
        prompt.setId(row.getLong("id"));
        prompt.setRemembercount(row.getInt("remembercount"));
        return prompt;
    }
}
