/*
 * Holds a structured repository's codes, its ordered data fields and its source business object.
 * GaiStructRepoHelper.queryStructRepo fills it, and the import task then reads it.
 */
package kd.ai.gai.core.repo.entity;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 结构化知识库（gai_struct_repo）：编码、知识服务中的知识库编码（reponumber）、数据字段和来源业务对象。
 */
public class StructRepo {
    private String number;
    private String repoNumber;
    /**
     * The list order is the field order: the import task aliases the i-th field's source column as
     * "f" + i.
     */
    private List<StructRepoField> fields;
    private String sourceBizObjectNumber;
    private LocaleString sourceBizObjectName;

    public StructRepo(String number, String repoNumber, List<StructRepoField> fields) {
        this.number = number;
        this.repoNumber = repoNumber;
        this.fields = fields;
    }

    public String getNumber() {
        return number;
    }

    public String getRepoNumber() {
        return repoNumber;
    }

    public List<StructRepoField> getFields() {
        return fields;
    }

    public String getSourceBizObjectNumber() {
        return sourceBizObjectNumber;
    }

    public LocaleString getSourceBizObjectName() {
        return sourceBizObjectName;
    }

    /**
     * This is the only place the source business object is set, after construction; until it is
     * called both values are null.
     */
    public void setSourceBizObject(String number, LocaleString name) {
        this.sourceBizObjectNumber = number;
        this.sourceBizObjectName = name;
    }
}
