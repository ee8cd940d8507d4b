/*
 * Builds ComboItem lists for dropdown fields. Model choices come from the LLM enum, the
 * aicc_service table or AiccService lists, and parameter types come from ParamType, where array
 * types are shown and stored as "Array<desc>" strings. defaultService picks a replacement service
 * when a template is applied, and getServicesCache returns raw service tags for callers to read.
 */
package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.service.AiccService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 下拉选项的初始化。
 */
public class GaiFieldTypeInitUtils {
    /** 向量模型：值为模型编码。 */
    public static List<ComboItem> createEmbeddingComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            if (llm.isEmbedding()) {
                // Caption is the model's display name, value the enum constant name.
                items.add(new ComboItem(new LocaleString(llm.getName()), llm.name()));
            }
        }
        return items;
    }

    /** 已启用的重排序模型服务（aicc_service 中类型为 rerank），可再添加选项。 */
    public static List<ComboItem> createRerankComboItem() {
        List<ComboItem> items = new ArrayList<>();
        // Only rows with type rerank and enable "1" are listed; the result is a new ArrayList, so
        // callers may append items.
        for (DynamicObject o : QueryServiceHelper.query("aicc_service", "number,name",
                new QFilter[]{new QFilter("type", "=", "rerank"), new QFilter("enable", "=", "1")})) {
            items.add(new ComboItem(new LocaleString(o.getString("name")), o.getString("number")));
        }
        return items;
    }

    /**
     * 大模型下拉项：值是服务编码；showInstance 时已配置实例的服务标题带“（实例已配置）”。
     */
    public static List<ComboItem> createLlmComboItem(String taskType, String id, boolean showInstance) {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> llm : AiccService.getLlmList()) {
            String name = (String) llm.get("name");
            // Only a Boolean true active flag adds the localized suffix; the value stays the
            // service number, so the suffix never reaches stored data.
            if (showInstance && Boolean.TRUE.equals(llm.get("active"))) {
                name = ResManager.loadKDString("%1$s（实例已配置）", "GaiFieldTypeInitUtils_0", "ai-gai-core", name);
            }
            items.add(new ComboItem(new LocaleString(name), (String) llm.get("number")));
        }
        return items;
    }

    /** 同上，不标出已配置实例的服务。 */
    public static List<ComboItem> createLlmComboItem(String taskType, String id) {
        return createLlmComboItem(taskType, id, false);
    }

    /**
     * 套用模板时的大模型：该服务已配置实例时保留，否则取第一个已配置实例的大模型，都没有时保留原值。
     */
    public static String getDefaultLLMService(String number) {
        return defaultService(AiccService.getLlmList(), number);
    }

    /**
     * 套用模板时的重排序模型，规则同大模型。
     */
    public static String getDefaultRerankService(String number) {
        return defaultService(AiccService.getServiceList("rerank"), number);
    }

    /**
     * Scans services in order: an active service whose number equals the requested one returns at
     * once; otherwise the first active number is kept. With A inactive and B, C active, asking for
     * C gives C, asking for D gives B, and with nothing active D comes back unchanged.
     */
    private static String defaultService(List<Map<String, Object>> services, String number) {
        String first = null;
        for (Map<String, Object> service : services) {
            if (Boolean.TRUE.equals(service.get("active"))) {
                if (service.get("number").equals(number)) {
                    return number;
                }
                // Keeps only the first active number and ignores later ones.
                first = first == null ? (String) service.get("number") : first;
            }
        }
        return first == null ? number : first;
    }

    /**
     * 数组类型的显示：元素类型为文本时是 "Array<String>"。
     */
    public static String buildDisplayedArrayType(ParamType itemType) {
        // A null element type is shown as an array of String.
        return "Array<" + (itemType == null ? ParamType.STRING : itemType).getDesc() + ">";
    }

    /**
     * 参数类型：各类型（数组除外）及元素为各类型的数组，如 "String"……"Object"、"Array<String>"……"Array<Object>"。
     */
    public static List<ComboItem> createParamTypeComboItem() {
        // ARRAY is removed so neither a bare array nor an array of arrays is offered; the list is
        // copied because Arrays.asList cannot shrink.
        List<ParamType> types = new ArrayList<>(Arrays.asList(ParamType.values()));
        types.remove(ParamType.ARRAY);
        List<ComboItem> items = createParamTypeComboItem(types.toArray(new ParamType[0]));
        // Array entries come after all plain types in the same order, with caption and value both
        // the displayed string, such as "Array<String>".
        for (ParamType type : types) {
            String desc = buildDisplayedArrayType(type);
            items.add(new ComboItem(new LocaleString(desc), desc));
        }
        return items;
    }

    /**
     * 只有给定的参数类型。
     */
    public static List<ComboItem> createParamTypeComboItem(ParamType... types) {
        List<ComboItem> items = new ArrayList<>();
        for (ParamType type : types) {
            // Caption and value are both the description, so stored values match what
            // buildDisplayedArrayType writes for arrays.
            items.add(new ComboItem(new LocaleString(type.getDesc()), type.getDesc()));
        }
        return items;
    }

    /** 变量类型：同参数类型。 */
    public static List<ComboItem> createVarTypeComboItem() {
        return createParamTypeComboItem();
    }

    /** 提示词输出参数的类型：文本，对象（按 JSON 解析的回答）。 */
    public static List<ComboItem> createVarTypeComboItemForPromptOutput() {
        return createParamTypeComboItem(ParamType.STRING, ParamType.OBJECT);
    }

    /** 文档解析服务：值为服务编码。 */
    public static List<ComboItem> createDocParseComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (Map<String, Object> service : AiccService.getDocParseList()) {
            items.add(new ComboItem(new LocaleString((String) service.get("name")), (String) service.get("number")));
        }
        return items;
    }

    /**
     * 模型服务的编码、服务标签（servicetag，含 "D" 表示支持视觉理解）与模型标签（modelTags，JSON 数组 [{tagKey}]）。
     */
    @SuppressWarnings("rawtypes")
    public static List<Map> getServicesCache() {
        List<Map> list = new ArrayList<>();
        // Reads every aicc_service row with no filter, enabled or not.
        for (DynamicObject row : QueryServiceHelper.query("aicc_service", "number, servicetag, modeltags", new QFilter[0])) {
            Map<String, Object> service = new HashMap<>();
            service.put("number", row.getString("number"));
            service.put("servicetag", row.getString("servicetag"));
            // The modeltags column is exposed under the key modelTags; the values stay raw strings
            // for callers to parse.
            service.put("modelTags", row.getString("modeltags"));
            list.add(service);
        }
        return list;
    }
}
