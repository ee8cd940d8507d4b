/*
 * Finds the task flow numbered gai_vipknowledge and exposes it as a skill and as a list of
 * suggested questions. The id is looked up by number first, and the full record is then loaded by
 * that id. An empty id text means the flow does not exist, which the other methods turn into a
 * null skill or an empty list.
 */
package kd.ai.gai.vipknowledge;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.domain.vo.SuggestedAskData;
import kd.ai.gai.core.service.ProcessService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 会员知识问答：由预置的任务流（编码 gai_vipknowledge）提供的技能。
 */
public class KnowledgeService {
    /** 会员知识问答任务流的编码。 */
    public static final String PROCESS_NUMBER = "gai_vipknowledge";

    /**
     * 该任务流的 id（文本）；没有时为空文本。
     */
    public static String getVipKnowledgeSkillIdStr() {
        // Only the id field is loaded. With no match, loadSingle yields null and the method
        // returns an empty text.
        DynamicObject process = BusinessDataServiceHelper.loadSingle("gai_process", "id",
                new QFilter[]{new QFilter("number", "=", PROCESS_NUMBER)});
        return process == null ? "" : String.valueOf(process.getPkValue());
    }

    /**
     * 任务流作为技能；没有时为 null。
     */
    public static Skill getVipKnowledgeSkill(String skillId) {
        // An empty text is what getVipKnowledgeSkillIdStr returns when the flow is missing. Any
        // other non-numeric text makes Long.parseLong throw NumberFormatException.
        if (skillId == null || skillId.isEmpty()) {
            return null;
        }
        DynamicObject process = BusinessDataServiceHelper.loadSingle(Long.parseLong(skillId), "gai_process");
        return process == null ? null : ProcessService.doToSkill(process);
    }

    /**
     * 推荐提问：该任务流的推荐问题（gai_process 的 entryentity_suggestedask）。
     */
    public static List<SuggestedAskData> getSuggestedAskData() {
        List<SuggestedAskData> list = new ArrayList<>();
        String id = getVipKnowledgeSkillIdStr();
        // The flow is read twice here: once by number to get the id, then in full by that id.
        DynamicObject process = id.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(Long.parseLong(id), "gai_process");
        if (process != null) {
            for (DynamicObject row : process.getDynamicObjectCollection("entryentity_suggestedask")) {
                SuggestedAskData data = new SuggestedAskData();
                // A row without a question still produces a SuggestedAskData, with a null
                // question, instead of being skipped. Rows keep their entry order.
                data.setQuestion(row.getLocaleString("question") == null ? null : row.getLocaleString("question").getLocaleValue());
                list.add(data);
            }
        }
        return list;
    }
}
