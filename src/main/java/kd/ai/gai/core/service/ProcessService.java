/*
 * Moves task flows (gai_process) between JSON and stored rows and turns them into skills. Export
 * and import share the three field lists, so a field added to a list is both written and read
 * back. The flow text is Base64 and is decoded only to rewrite its id or to collect its plugin
 * actions. deleteProcessRefOperation loads the process rows to find what they reference, so it
 * must run while they still exist. Every skill list goes through doToSkill, so every skill carries
 * id, name and service description.
 */
package kd.ai.gai.core.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务流（gai_process）的引出、引入与删除前的清理。
 */
public class ProcessService {
    private static final String ENTITY_PROCESS = "gai_process";
    /**
     * Copied as plain strings in both directions.
     */
    private static final String[] TEXT_FIELDS = {"number", "flow", "filetypes"};
    /**
     * Localized fields are exported as whatever process.get returns and imported from a
     * language-to-text JSON object through LocaleString.fromMap.
     */
    private static final String[] LOCALE_FIELDS = {"name", "desc", "servicedesc"};
    /**
     * Copied as raw values, with no conversion either way.
     */
    private static final String[] VALUE_FIELDS = {"isupload", "maxuploadnums", "supportparallel"};

    /**
     * 引出的任务流：每个一个 JSON 对象，多语言字段为 语言 -> 文本，flow 为单据中保存的 Base64 文本。
     */
    public static JSONArray assemblyExportProcess(Object[] processIds) {
        JSONArray array = new JSONArray();
        // The entity type comes from a fresh empty object because load needs a DynamicObjectType.
        for (DynamicObject process : BusinessDataServiceHelper.load(processIds, BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS).getDynamicObjectType())) {
            // The true flag keeps insertion order, so keys appear in the order of the field lists.
            JSONObject json = new JSONObject(true);
            for (String field : TEXT_FIELDS) {
                json.put(field, process.getString(field));
            }
            for (String field : LOCALE_FIELDS) {
                json.put(field, process.get(field));
            }
            for (String field : VALUE_FIELDS) {
                json.put(field, process.get(field));
            }
            array.add(json);
        }
        return array;
    }

    /**
     * 引入引出的任务流（JSON 数组）。编码已存在的任务流：增量引入时忽略并记下原因，否则覆盖它。
     * 新的任务流属于组织 createOrg，启用；流程中的 id 改为任务流的 id。返回 {successCount, ingoreCount}。
     */
    public static Map<String, Integer> importProcessWithResult(StringBuilder ignoreMsg, String content, String importType,
            boolean increment, long createOrg) {
        int success = 0;
        int ignore = 0;
        // content must be a JSON array whose elements each describe one process, in the shape
        // assemblyExportProcess writes.
        JSONArray array = JSONArray.parseArray(content);
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            String number = json.getString("number");
            // The number alone decides whether the entry is skipped, overwrites an existing row or
            // creates a new one.
            DynamicObject process = BusinessDataServiceHelper.loadSingle(ENTITY_PROCESS, new QFilter[]{new QFilter("number", "=", number)});
            // Increment mode never overwrites. For example, entries A (already exists) and B (new)
            // give successCount 1 and ingoreCount 1, and one line is appended to ignoreMsg.
            if (process != null && increment) {
                ignoreMsg.append(ResManager.loadKDString("任务流编码“%s”已存在，已忽略。", "ProcessService_0", "ai-gai-core", number)).append("\n");
                ignore++;
                continue;
            }
            // Only new rows get id, creator, the three orgs, status "A" and enable; an overwritten
            // row keeps its own values for these.
            if (process == null) {
                process = BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS);
                process.set("id", ID.genLongId());
                process.set("creator", RequestContext.get().getCurrUserId());
                process.set("org", createOrg);
                process.set("createorg", createOrg);
                process.set("useorg", createOrg);
                process.set("status", "A");
                process.set("enable", EnableEnum.YES.getKeyStr());
            }
            for (String field : TEXT_FIELDS) {
                process.set(field, json.getString(field));
            }
            for (String field : LOCALE_FIELDS) {
                JSONObject text = json.getJSONObject(field);
                // A localized field missing from the JSON clears the stored value instead of
                // keeping the old one.
                process.set(field, text == null ? null : LocaleString.fromMap(text.toJavaObject(Map.class)));
            }
            for (String field : VALUE_FIELDS) {
                process.set(field, json.get(field));
            }
            // Imported processes are always marked as not preset, even when they overwrite a
            // preset one.
            process.set("ispreset", false);
            process.set("modifier", RequestContext.get().getCurrUserId());
            // Decodes the flow just copied from the JSON so that its id can be set to this row's
            // key. Otherwise it would keep the id of the process it was exported from.
            Flow flow = JsonUtil.fromBase64String(process.getString("flow"));
            if (flow != null) {
                flow.setId((Long) process.getPkValue());
                process.set("flow", JsonUtil.toBase64String(flow));
            }
            // Each process is saved on its own, so entries already saved stay saved if a later one
            // throws.
            SaveServiceHelper.save(new DynamicObject[]{process});
            success++;
        }
        Map<String, Integer> result = new HashMap<>();
        result.put("successCount", success);
        // The key is spelled "ingoreCount", and callers must read that exact key.
        result.put("ingoreCount", ignore);
        return result;
    }

    /**
     * 删除任务流前清理它引用的数据：自定义操作节点的操作定义（gai_operation）和引用关系。
     */
    public static void deleteProcessRefOperation(Object[] processIds) {
        List<Long> operationIds = new ArrayList<>();
        for (DynamicObject process : BusinessDataServiceHelper.load(processIds, BusinessDataServiceHelper.newDynamicObject(ENTITY_PROCESS).getDynamicObjectType())) {
            Flow flow = JsonUtil.fromBase64String(process.getString("flow"));
            // A row whose flow cannot be decoded contributes nothing.
            for (Action action : flow == null ? new ArrayList<Action>() : flow.getActions()) {
                if (action instanceof JavaPluginAction) {
                    // Only JavaPluginAction nodes are collected; their action id is used as the
                    // gai_operation row id.
                    operationIds.add(((JavaPluginAction) action).getActionId());
                }
            }
        }
        // The delete is skipped when no plugin nodes were found.
        if (!operationIds.isEmpty()) {
            DeleteServiceHelper.delete("gai_operation", new QFilter[]{new QFilter("id", "in", operationIds)});
        }
        // Relations are removed even when there were no operations to remove, and only where these
        // processes are the referencing side.
        RefrenceRelationService.deleteRelation(ENTITY_PROCESS, processIds);
    }

    /**
     * 任务流作为对话技能：id、名称、服务说明，类型 PROCESS。
     */
    public static Skill doToSkill(DynamicObject process) {
        Skill skill = new Skill();
        // The primary key is turned into text for the skill id.
        skill.setId(String.valueOf(process.getPkValue()));
        skill.setName(process.getLocaleString("name") == null ? null : process.getLocaleString("name").getLocaleValue());
        skill.setDesc(process.getLocaleString("servicedesc") == null ? null : process.getLocaleString("servicedesc").getLocaleValue());
        skill.setType(Skill.Type.PROCESS);
        return skill;
    }

    /**
     * 编码对应的任务流；没有时为 null。
     */
    public static kd.ai.gai.core.domain.dto.Process getProcessByNumber(String number) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(ENTITY_PROCESS, new QFilter[]{new QFilter("number", "=", number)});
        if (row == null) {
            return null;
        }
        kd.ai.gai.core.domain.dto.Process process = new kd.ai.gai.core.domain.dto.Process();
        // The cast assumes the primary key is a Long.
        process.setId((Long) row.getPkValue());
        process.setNumber(number);
        process.setName(row.getLocaleString("name") == null ? null : row.getLocaleString("name").getLocaleValue());
        return process;
    }

    /**
     * 分组中启用的任务流，作为技能。
     */
    public static List<Skill> getProcessListDataByGroupIds(Long[] groupIds) {
        List<Skill> skills = new ArrayList<>();
        // Only rows that are in one of groupIds and enabled are returned, and only the fields
        // doToSkill reads are loaded.
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,name,servicedesc,group,enable",
                new QFilter[]{new QFilter("group", "in", groupIds), new QFilter("enable", "=", EnableEnum.YES.getKeyStr())})) {
            skills.add(doToSkill(row));
        }
        return skills;
    }

    /**
     * 这些任务流（启用的），作为技能，带服务说明。
     */
    public static List<Skill> getProcessByIds(List<Long> ids) {
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,number,name,servicedesc,enable",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("enable", "=", EnableEnum.YES.getKeyStr())})) {
            Skill skill = doToSkill(row);
            skill.setNumber(row.getString("number"));
            // The service description is also copied into serviceDes, so both getters return the
            // same text.
            skill.setServiceDes(skill.getDesc());
            skills.add(skill);
        }
        return skills;
    }

    /**
     * 应用（bizappid）中启用的任务流，作为技能；name 不为空时只取名称含它的。
     */
    public static List<Skill> getProcessListDataByAppid(String appId, String name) {
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("bizappid", "=", appId));
        filters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
        // A null or empty name means there is no name filter.
        if (name != null && !name.isEmpty()) {
            // Wrapping name in % makes any name that contains it match, e.g. "order" becomes
            // "%order%".
            filters.add(new QFilter("name", "like", "%" + name + "%"));
        }
        List<Skill> skills = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(ENTITY_PROCESS, "id,name,servicedesc,enable", filters.toArray(new QFilter[0]))) {
            skills.add(doToSkill(row));
        }
        return skills;
    }
}
