/*
 * Reads one prompt row by id with a single query and maps its columns onto a Prompt. No decryption
 * happens here, so prompt_tag is returned as stored.
 */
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
     * 提示词：模型服务取 language_model，文本取 prompt_tag（加密的是密文），encryptContent 取加密时保存的密码摘要（列 encrypt）；没有该记录时为 null。
     */
    public static Prompt getById(long id) {
        DynamicObject row = QueryServiceHelper.queryOne("gai_prompt", "id, remembercount, language_model, prompt_tag, encrypt", new QFilter[]{new QFilter("id", "=", id)});
        if (row == null) {
            return null;
        }
        Prompt prompt = new Prompt();
        prompt.setId(row.getLong("id"));
        prompt.setRemembercount(row.getInt("remembercount"));
        prompt.setServiceNumber(row.getString("language_model"));
        prompt.setPrompt(row.getString("prompt_tag"));
        // The encrypt column is passed through to encryptContent unchanged.
        prompt.setEncryptContent(row.getString("encrypt"));
        return prompt;
    }
}
