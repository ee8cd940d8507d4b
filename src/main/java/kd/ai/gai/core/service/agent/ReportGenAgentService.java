/*
 * Serves report-generation chats: it recomputes indicator results for a list of ids and rewrites
 * the stored content of a report message.
 */
package kd.ai.gai.core.service.agent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.script.ScriptException;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 报告生成智能体的对话数据。
 */
public class ReportGenAgentService {
    /**
     * 对话中引用的指标的结果（按指标当前的脚本和数据计算）；算不出的指标不在其中。
     */
    public static List<IndicatorResult> loadIndicatorHistory(String chatTraceId, List<Long> indicatorIds) {
        List<IndicatorResult> results = new ArrayList<>();
        // Results keep the order of indicatorIds, and each indicator is queried with an empty
        // parameter map.
        for (Long indicatorId : indicatorIds) {
            try {
                IndicatorResult result = IndicatorService.queryIndicator(indicatorId, new HashMap<>());
                // Null results and script or runtime failures are skipped, so the list can be
                // shorter than the ids.
                if (result != null) {
                    results.add(result);
                }
            } catch (ScriptException | RuntimeException e) {
                // 算不出的指标略过
            }
        }
        return results;
    }

    /**
     * 改写对话中一条消息（报告）的内容。
     */
    public static void updateReportContent(long messageId, String content) {
        DynamicObject message = BusinessDataServiceHelper.loadSingle(messageId, "gai_chat_message");
        // A missing message is ignored without error.
        if (message != null) {
            message.set("content", content);
            SaveServiceHelper.save(new DynamicObject[]{message});
        }
    }
}
