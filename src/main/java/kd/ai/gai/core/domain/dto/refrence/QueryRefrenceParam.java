/*
 * Mutable query input that names a source entity, the ids within it and the referencing entity.
 * All three start out null.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.util.List;

/**
 * 引用关系的查询：实体 formId 的这些数据（dataIds）被实体 refrenceFormId 的哪些数据引用。
 */
public class QueryRefrenceParam {
    /**
     * Stored by reference as a List, so duplicate or null ids are not filtered here.
     */
    private List<Long> dataIds;
    private String formId;
    private String refrenceFormId;

    public List<Long> getDataIds() {
        return dataIds;
    }

    public void setDataIds(List<Long> dataIds) {
        this.dataIds = dataIds;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getRefrenceFormId() {
        return refrenceFormId;
    }

    public void setRefrenceFormId(String refrenceFormId) {
        this.refrenceFormId = refrenceFormId;
    }
}
