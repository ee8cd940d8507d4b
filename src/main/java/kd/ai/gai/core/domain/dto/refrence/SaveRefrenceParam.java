/*
 * Immutable save request; all four values are fixed by the constructor.
 */
package kd.ai.gai.core.domain.dto.refrence;

import java.util.Set;

/**
 * 要保存的引用关系：实体 entity 的数据 entityId 引用了实体 refEntity 的这些数据。
 */
public class SaveRefrenceParam {
    private final String refEntity;
    /**
     * A Set, so repeated ids collapse into one entry. The set is kept by reference, so later
     * changes to it still show through getRefIds even though the field is final.
     */
    private final Set<Long> refIds;
    private final String entity;
    private final long entityId;

    public SaveRefrenceParam(String refEntity, Set<Long> refIds, String entity, long entityId) {
        this.refEntity = refEntity;
        this.refIds = refIds;
        this.entity = entity;
        this.entityId = entityId;
    }

    public String getRefEntity() {
        return refEntity;
    }

    public Set<Long> getRefIds() {
        return refIds;
    }

    public String getEntity() {
        return entity;
    }

    public long getEntityId() {
        return entityId;
    }
}
