/*
 * Mutable pair of form id and record key. Both are strings and both are null until set.
 */
package kd.ai.gai.core.domain.dto.agent.annotations;

/**
 * 对话中标注的表单：表单 id，单据主键（没有时打开新表单）。
 */
public class FormAnnotation {
    private String formId;
    private String pkId;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getPkId() {
        return pkId;
    }

    public void setPkId(String pkId) {
        this.pkId = pkId;
    }
}
