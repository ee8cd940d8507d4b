/*
 * Carries a task flow template in two shapes. The record constructor fills preset, id, name, desc
 * and the Base64 JSON flowData. The setters fill the decoded flow, the upload settings and the
 * per-node validation results, which is what FlowTemplateFactory.getTemplateById does. Whichever
 * way a template is built, the other group stays at its defaults: null, 0 or false.
 */
package kd.ai.gai.core.flow.template;

import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;

/**
 * 任务流模板：模板的流程，文件上传设置，以及套用时各节点的校验结果（nodeId、validMessage、status）。
 */
public class FlowTemplate {
    private Flow flow;
    private String fileTypes;
    /**
     * Stays 0 when never set.
     */
    private int maxUploadNums;
    private boolean upload;
    /**
     * Null until set; the getter hands back the same list, not a copy.
     */
    private List<Map<String, String>> validateContents;
    private boolean preset;
    private String id;
    private String name;
    private String desc;
    /**
     * FlowTemplateFactory.getNodeNumByTemplateId reads this and decodes it again; it does not read
     * flow.
     */
    private String flowData;

    public FlowTemplate() {
    }

    /**
     * 模板记录：是否预置、id、名称、说明与保存的流程（Base64 的 JSON）。
     */
    public FlowTemplate(boolean preset, String id, String name, String desc, String flowData) {
        this.preset = preset;
        this.id = id;
        this.name = name;
        this.desc = desc;
        this.flowData = flowData;
    }

    public String getFlowData() {
        return flowData;
    }

    public Flow getFlow() {
        return flow;
    }

    public void setFlow(Flow flow) {
        this.flow = flow;
    }

    public String getFileTypes() {
        return fileTypes;
    }

    public void setFileTypes(String fileTypes) {
        this.fileTypes = fileTypes;
    }

    public int getMaxUploadNums() {
        return maxUploadNums;
    }

    public void setMaxUploadNums(int maxUploadNums) {
        this.maxUploadNums = maxUploadNums;
    }

    public boolean isUpload() {
        return upload;
    }

    public void setUpload(boolean upload) {
        this.upload = upload;
    }

    public List<Map<String, String>> getValidateContents() {
        return validateContents;
    }

    public void setValidateContents(List<Map<String, String>> validateContents) {
        this.validateContents = validateContents;
    }
}
