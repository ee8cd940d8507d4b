// Host platform stand-in: the main entity of a bill or basedata: its key column and signing rules.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ca.CertRule;

public class BillEntity extends MainEntity {
    private String pkFieldName = "FID";
    private String entityTypeId;
    private final List<CertRule> signField = new ArrayList<>();

    public String getPkFieldName() {
        return pkFieldName;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public List<CertRule> getSignField() {
        return signField;
    }
}
