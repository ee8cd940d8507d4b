/*
 * Reads and writes an assistant's ordered skill list held in gai_skill rows, where each row points
 * by skillid at either a gai_process or a gai_agent record. getList loads the rows in stored order
 * and resolves each target to build Skill objects, dropping missing or disabled targets and
 * applying the name search in memory. saveList first deletes the given ids, then updates or
 * inserts every listed skill with its list position as its order, so the two methods round-trip
 * the sequence.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import kd.ai.gai.core.domain.vo.Skill;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 助手的技能（gai_skill）：任务流或智能体，按顺序。
 */
public class SkillService {
    /**
     * 助手的技能；skillType 不为空时只取该类型（"process"、"agent"），searchKey 不为空时只取名称含它的；
     * onlyEnable 时只取启用的任务流、智能体；withSuggestedAsks 时带上推荐提问（暂无来源，为空）。
     */
    public static List<Skill> getList(long assistantId, String skillType, String searchKey, boolean onlyEnable,
            boolean withSuggestedAsks) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("assistant", "=", assistantId));
        if (skillType != null) {
            // Both the lower and upper case forms are matched because saveList stores the enum
            // name, for example PROCESS, while callers may pass "process".
            filters.add(new QFilter("skilltype", "in", Arrays.asList(skillType.toLowerCase(Locale.ROOT),
                    skillType.toUpperCase(Locale.ROOT))));
        }
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("gai_skill", "id,skillid,skilltype,order",
                filters.toArray(new QFilter[0]), "order")) {
            // Any type other than process, compared case-insensitively, is treated as an agent;
            // this decides both the entity loaded and the description field read.
            boolean isProcess = "process".equalsIgnoreCase(row.getString("skilltype"));
            DynamicObject target = BusinessDataServiceHelper.loadSingle(row.getLong("skillid"), isProcess ? "gai_process" : "gai_agent");
            // A target counts as disabled only when it has an enable property whose value is "0",
            // so entities without that property always pass; a deleted target is skipped even when
            // onlyEnable is false.
            if (target == null || (onlyEnable && target.containsProperty("enable") && "0".equals(target.getString("enable")))) {
                continue;
            }
            Skill skill = new Skill();
            skill.setId(String.valueOf(row.getLong("skillid")));
            skill.setType(isProcess ? Skill.Type.PROCESS : Skill.Type.AGENT);
            skill.setName(target.getLocaleString("name") == null ? null : target.getLocaleString("name").getLocaleValue());
            skill.setServiceDes(target.getString(isProcess ? "servicedesc" : "description"));
            // The search is a case-sensitive substring test on the localized name, done after
            // loading, so skills without a name are dropped whenever a searchKey is given.
            if (searchKey == null || (skill.getName() != null && skill.getName().contains(searchKey))) {
                skills.add(skill);
            }
        }
        return skills;
    }

    /**
     * 保存助手的技能：先删去 deletedIds 中的技能，再按列表顺序保存（已有的改顺序，没有的新增）。
     */
    public static void saveList(long assistantId, List<Skill> skills, List<Long> deletedIds) {
        if (deletedIds != null && !deletedIds.isEmpty()) {
            DeleteServiceHelper.delete("gai_skill", new QFilter[]{new QFilter("assistant", "=", assistantId),
                    new QFilter("skillid", "in", deletedIds)});
        }
        List<DynamicObject> rows = new ArrayList<>();
        // The loop index becomes the order value: list position 0 is stored as order 0, and
        // getList returns skills in this same sequence.
        for (int i = 0; skills != null && i < skills.size(); i++) {
            Skill skill = skills.get(i);
            // Skill ids must be numeric strings; parseLong throws on anything else after the
            // deletions have run but before anything is saved.
            long skillId = Long.parseLong(skill.getId());
            DynamicObject row = BusinessDataServiceHelper.loadSingle("gai_skill", new QFilter[]{
                    new QFilter("assistant", "=", assistantId), new QFilter("skillid", "=", skillId)});
            if (row == null) {
                row = BusinessDataServiceHelper.newDynamicObject("gai_skill");
                row.set("assistant", assistantId);
                row.set("skillid", skillId);
            }
            row.set("skilltype", skill.getType().name());
            row.set("order", i);
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
