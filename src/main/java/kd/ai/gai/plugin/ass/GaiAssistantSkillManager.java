/*
 * Reads and writes the skill settings of one assistant, stored as gai_skill rows. The skill list
 * is built lazily: the first searchInternationalData call loads the rows, splits them by skill
 * type into agent and process ids, fills names from enabled gai_agent and gai_process records,
 * merges both groups and sorts them by order, then caches the result. saveSkillData copies each
 * entry's default language onto the matching stored rows and sets the assistant's skillenablelang
 * flag inside one new transaction.
 */
package kd.ai.gai.plugin.ass;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.Skill;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiAssistantSkillManager {

    private static final String GAI_SKILL = "gai_skill";

    private long assistantId;

    private List<Skill> skillList;

    /**
     * A list given here is returned as-is by searchInternationalData without any query.
     */
    public GaiAssistantSkillManager(long assistantId, List<Skill> list) {
        this.assistantId = assistantId;
        this.skillList = list;
    }


    public GaiAssistantSkillManager(long assistantId ) {
        this.assistantId = assistantId;
    }

    /**
     * An empty or null id gives assistant id -1 with a null list, so a later lookup queries
     * assistant -1 and finds no rows for it. Non-numeric text makes Long.parseLong throw
     * NumberFormatException.
     */
    public static GaiAssistantSkillManager create(String assistantId) {
        if (StringUtils.isNotEmpty(assistantId)) {
            long aLongId = Long.parseLong(assistantId);
            return new GaiAssistantSkillManager(aLongId);
        }
        return new GaiAssistantSkillManager(-1, null);
    }


    private void buildSkills() {
        // 用于获取国际化
        this.skillList = getSkills(assistantId);

    }

    private static List<Skill> getSkills(long aLongId) {
        // 查询助手下的技能，按顺序排列
        DynamicObject[] skillObj = BusinessDataServiceHelper.load(GAI_SKILL, "id,skillid,skilltype,defaultlang,order",
                new QFilter[]{new QFilter("assistant", "=", aLongId)},
                "order");

        List<Long> agents = new ArrayList<>();
        List<Long> process = new ArrayList<>();

        Map<Long, Skill> agentsMap = new HashMap<>();
        Map<Long, Skill> processMap = new HashMap<>();


        // A row joins a group only if skilltype equals the enum name; rows of any other type are
        // dropped.
        for (DynamicObject dynamicObject : skillObj) {
            buildSkillData(dynamicObject, agentsMap, agents, processMap, process);
        }

        List<Skill> agentSkillList = getAgentSkills(agents, agentsMap);
        List<Skill> processSkillList = getProcessSkills(process, "gai_process", processMap);

        List<Skill> skillList = new ArrayList<>();
        skillList.addAll(agentSkillList);
        skillList.addAll(processSkillList);
        // Agents come first, then processes; the sort by order, with nulls last, is stable.
        // Example: an agent with order 2 and a process with order 1 come out as the process first.
        return skillList.stream()
                .sorted(Comparator.comparing(Skill::getOrder, Comparator.nullsLast(Integer::compareTo)))
                .collect(Collectors.toList());
    }

    private static void buildSkillData(DynamicObject dynamicObject, Map<Long, Skill> agentsMap, List<Long> agents, Map<Long, Skill> processMap, List<Long> process) {
        Skill skill = new Skill();
        long skillId = dynamicObject.getLong("skillid");
        // The id is kept as a string, and an empty defaultlang falls back to "d_lang".
        skill.setId(skillId + "");
        skill.setOrder(dynamicObject.getInt("order"));
        String defaultlang = dynamicObject.getString("defaultlang");
        if (StringUtils.isEmpty(defaultlang)) {
            defaultlang = "d_lang";
        }
        skill.setDefaultLang(defaultlang);
        if (Skill.Type.AGENT.name().equals(dynamicObject.getString("skilltype"))) {
            agentsMap.put(skillId, skill);
            agents.add(skillId);
        }
        if (Skill.Type.PROCESS.name().equals(dynamicObject.getString("skilltype"))) {
            processMap.put(skillId, skill);
            process.add(dynamicObject.getLong("skillid"));
        }
    }

    /**
     * Serves both groups through the entity name and map passed in. Only enabled records among ids
     * are loaded, so a skill whose record is missing or disabled is left out. The name uses the
     * current-locale value, or the default item when that value is empty. Output follows load
     * order and is re-sorted by the caller.
     */
    private static List<Skill> getProcessSkills(List<Long> ids, String entityName, Map<Long, Skill> agentsMap) {

        DynamicObject[] processObj = BusinessDataServiceHelper.load(entityName, "id,name,number",
                new QFilter[]{new QFilter("id", "in", ids).and("enable", "=", "1")
                }
        );
        List<Skill> skills = new ArrayList<>(ids.size());

        for (DynamicObject dynamicObject : processObj) {

            Skill skill = agentsMap.get(dynamicObject.getLong("id"));
            skill.setId(dynamicObject.getString("id"));
            // 多语言处理下
            ILocaleString name = dynamicObject.getLocaleString("name");
            if (name != null) {
                // 获取当前语言环境的字符串
                String localeValue = name.getLocaleValue();
                if (StringUtils.isEmpty(localeValue)) {
                    localeValue = name.getDefaultItem();
                }
                skill.setName(localeValue);
            }

            skills.add(skill);
        }


        return skills;
    }

    /**
     * The same lookup, run against gai_agent with the agent map.
     */
    private static List<Skill> getAgentSkills(List<Long> ids, Map<Long, Skill> agentsMap) {
        return getProcessSkills(ids, "gai_agent", agentsMap);
    }

    public long getAssistantId() {
        return assistantId;
    }

    /**
     * The first call with a null list runs the queries and keeps the result in the field; later
     * calls reuse it.
     */
    public List<Skill> searchInternationalData() {
        if (skillList == null) {
            buildSkills();
        }
        return skillList;
    }

    /**
     * The filter also restricts rows to this assistant, so rows of other assistants that share a
     * skillid are left untouched.
     */
    private DynamicObject[] getSkillData(List<Long> skillIds ) {

       return BusinessDataServiceHelper.load(GAI_SKILL, "id,skillid,skilltype,defaultlang",
                new QFilter[]{new QFilter("skillid", "in", skillIds)
                        .and("assistant", "=", this.assistantId)
                }
        );
    }

    /**
     * Entries are matched to stored rows by skillid compared as strings. An entry with no stored
     * row is skipped, and no new rows are created. A non-empty reset stores "0" in
     * skillenablelang; otherwise "1" is stored.
     */
    public boolean saveSkillData(DynamicObjectCollection entryEntity, String reset) {

        List<Long> skillIds = entryEntity.stream().map(v-> v.getLong("skillid")).collect(Collectors.toList());

        DynamicObject[] skillData = getSkillData(skillIds);

        for (DynamicObject dynamicObject : entryEntity) {
            Arrays.stream(skillData).filter(
                    v-> v.getString("skillid").equals(dynamicObject.getString("skillid")))
                    .findFirst()
                    .ifPresent(v->{
                       v.set("defaultlang", dynamicObject.getString("defaultlang"));
                    });

        }
        // Both saves run in a new transaction. Any exception marks it for rollback and is
        // rethrown, so neither write is kept and true is returned only when both succeed.
        try(TXHandle tx = TX.requiresNew()){
            try {
                SaveServiceHelper.save(skillData);
                // 启用多语言
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(this.assistantId, "gai_gpt_assistant_config",
                        "skillenablelang");
                dynamicObject.set("skillenablelang", StringUtils.isNotEmpty(reset)?"0":"1");
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                return true;
            }catch (Exception ex){
                tx.markRollback();
                throw ex;
            }
        }

    }
}
