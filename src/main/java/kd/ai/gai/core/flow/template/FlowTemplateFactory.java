/*
 * Reads templates from the gai_process_template entity. getTemplateById decodes the stored Base64
 * flow into a Flow and copies the upload settings into a FlowTemplate. getNodeNumByTemplateId
 * decodes a template's flowData to count its nodes. getFlowTemplateList loads the listed fields of
 * the enabled records.
 */
package kd.ai.gai.core.flow.template;

import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 从任务流模板（gai_process_template）取模板。
 */
public class FlowTemplateFactory {
    private static final String ENTITY_TEMPLATE = "gai_process_template";

    /**
     * 没有该模板时为空。
     */
    public static Optional<FlowTemplate> getTemplateById(long templateId) {
        // The filter is on id, so at most one record can match.
        DynamicObject template = BusinessDataServiceHelper.loadSingle(ENTITY_TEMPLATE, new QFilter[]{new QFilter("id", "=", templateId)});
        if (template == null) {
            return Optional.empty();
        }
        FlowTemplate flowTemplate = new FlowTemplate();
        flowTemplate.setFlow(JsonUtil.fromBase64String(template.getString("flow")));
        flowTemplate.setFileTypes(template.getString("filetypes"));
        flowTemplate.setMaxUploadNums(template.getInt("maxuploadnums"));
        flowTemplate.setUpload(template.getBoolean("isupload"));
        return Optional.of(flowTemplate);
    }

    /**
     * 模板流程的节点数：开始、结束与其余节点；没有流程时为 0。
     */
    public static int getNodeNumByTemplateId(FlowTemplate template) {
        // Reads flowData, which only the five-argument constructor sets; a template returned by
        // getTemplateById carries none.
        Flow flow = JsonUtil.fromBase64String(template.getFlowData());
        if (flow == null) {
            return 0;
        }
        // Example: a flow with a start, an end and 3 actions gives 1 + 1 + 3 = 5; the same flow
        // without an end gives 4.
        return (flow.getStart() == null ? 0 : 1) + (flow.getEnd() == null ? 0 : 1) + flow.getActions().size();
    }

    /**
     * 启用的模板，按修改时间排序。
     */
    public static DynamicObject[] getFlowTemplateList() {
        // Only records whose enable equals the key string of EnableEnum.YES are returned.
        return BusinessDataServiceHelper.load(ENTITY_TEMPLATE, "id, number, name, servicedesc, group, ispreset, modifytime",
                new QFilter[]{new QFilter("enable", "=", EnableEnum.YES.getKeyStr())}, "modifytime");
    }
}
