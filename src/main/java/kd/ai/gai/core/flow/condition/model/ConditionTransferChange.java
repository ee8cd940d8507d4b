/*
 * Carries the result of a condition-group change, set and read through plain getters and setters.
 */
package kd.ai.gai.core.flow.condition.model;

import java.util.List;
import java.util.Map;

/**
 * 条件组变更后出口的变化：删掉的旧出口序号，以及旧序号到新序号的映射。
 */
public class ConditionTransferChange {
    /**
     * Output indices that no longer exist after the change.
     */
    private List<Integer> deletedOutputIndices;
    /**
     * Keyed by old output index, with the new index as the value.
     */
    private Map<Integer, Integer> indexRemapping;

    public List<Integer> getDeletedOutputIndices() {
        return deletedOutputIndices;
    }

    public void setDeletedOutputIndices(List<Integer> deletedOutputIndices) {
        this.deletedOutputIndices = deletedOutputIndices;
    }

    public Map<Integer, Integer> getIndexRemapping() {
        return indexRemapping;
    }

    public void setIndexRemapping(Map<Integer, Integer> indexRemapping) {
        this.indexRemapping = indexRemapping;
    }
}
