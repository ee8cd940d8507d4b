/*
 * Supplies model parameter descriptors for a style. It records each source that uses model
 * services in gai_aicc_source, once per source code and id. It also runs a synchronous prompt call
 * with placeholder filling and retries.
 */
package kd.ai.gai.core.service.llm;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.ai.gai.core.domain.dto.Prompt;
import kd.ai.gai.core.domain.llm.ModelParamLang;
import kd.ai.gai.core.domain.llm.base.Result2User;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.SourceCodeEnum;
import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.data.message.AIMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 模型服务：一个模型（是否流式输出）的参数；记录使用模型服务的来源（gai_aicc_source）。
 */
public class LlmService {
    private final LLM llm;
    private final boolean stream;

    public LlmService(LLM llm, boolean stream) {
        this.llm = llm;
        this.stream = stream;
    }

    /**
     * 风格下模型的参数：参数名 -> {name, title, desc, min, max, ranger（0 开区间……3 闭区间）, value}，以及
     * "max_tokens" -> 模型的最大回复长度参数的名称。均衡与自定义风格的初始值相同（自定义由调用者覆盖）。
     */
    public JSONObject getTypeParam(LlmStyle style) {
        ModelParamLang lang = new ModelParamLang();
        JSONObject params = new JSONObject(true);
        // temperature runs from 0 to 2 with default 0.7, and top_p from 0 to 1 with default 0.8.
        // Titles and descriptions come localized from ModelParamLang.
        params.put("temperature", param(lang, "temperature", "0", "2", "3", 0.7));
        params.put("top_p", param(lang, "top_p", "0", "1", "1", 0.8));
        // This is not a descriptor: it maps the max_tokens key to the name of the model's
        // reply-length parameter.
        params.put("max_tokens", "max_tokens");
        return params;
    }

    private static JSONObject param(ModelParamLang lang, String name, String min, String max, String ranger, double value) {
        JSONObject param = new JSONObject(true);
        param.put("name", name);
        param.put("title", lang.getTitle(name));
        param.put("desc", lang.getDesc(name));
        param.put("min", min);
        param.put("max", max);
        param.put("ranger", ranger);
        param.put("value", value);
        return param;
    }

    public static void addAiccSourceColumn(SourceCodeEnum source, Object sourceId, String sourceNumber) {
        QFilter[] filters = new QFilter[]{new QFilter("sourcecode", "=", source.getCode()), new QFilter("sourceid", "=", sourceId)};
        // Checks first, then inserts. An existing row for the same source code and id is left as
        // it is, including its sourceNumber.
        if (!QueryServiceHelper.exists("gai_aicc_source", filters)) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("gai_aicc_source");
            row.set("sourcecode", source.getCode());
            row.set("sourceid", sourceId);
            row.set("sourcenumber", sourceNumber);
            SaveServiceHelper.save(new DynamicObject[]{row});
        }
    }

    /**
     * 同步调用提示词的大模型：提示词中的 {{变量}} 换成 paramMap 中的值作为系统提示，userInput 作为提问；
     * 调用出错时最多再试 retry 次。chatSessionId 为空时不属于任何会话。
     */
    public static Result2User syncGpt(Prompt prompt, Map<String, String> paramMap, String chatSessionId, String userInput, int retry) {
        String system = prompt.getPrompt() == null ? "" : prompt.getPrompt();
        if (paramMap != null) {
            for (Map.Entry<String, String> param : paramMap.entrySet()) {
                // Null values become empty text, and placeholders with no entry stay as literal
                // text. For example, "Hi {{name}}" with name Ann gives "Hi Ann".
                system = system.replace("{{" + param.getKey() + "}}", param.getValue() == null ? "" : param.getValue());
            }
        }
        for (int i = 0; ; i++) {
            try {
                // The model is the prompt's LLM name when that is set, otherwise its service
                // number.
                AIMessage reply = MindStack.llmBuilder().model(prompt.getLlm() == null ? prompt.getServiceNumber() : prompt.getLlm().getName())
                        .system(system).build().generate(userInput);
                // Token use is prompt tokens plus completion tokens.
                return new Result2User(reply.getText(), reply.getPromptTokens() + reply.getCompletionTokens());
            } catch (RuntimeException e) {
                // Attempt i fails for good once i reaches retry, so retry 2 allows three calls and
                // retry 0 or below allows one. Only runtime exceptions are retried, with no pause
                // between attempts.
                if (i >= retry) {
                    throw e;
                }
            }
        }
    }
}
