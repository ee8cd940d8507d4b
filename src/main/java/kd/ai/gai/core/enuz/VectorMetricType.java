/*
 * Vector distance metrics, parsed from a name without regard to case.
 */
package kd.ai.gai.core.enuz;

/**
 * 向量距离类型。
 */
public enum VectorMetricType {
    L2, IP, COSINE;

    /** 按名称取距离类型，未填时为 L2。 */
    public static VectorMetricType parse(String value) {
        for (VectorMetricType t : values()) {
            // Matching ignores case, so "cosine" gives COSINE.
            if (t.name().equalsIgnoreCase(value)) {
                return t;
            }
        }
        // A null or unknown name, e.g. "dot", falls back to L2.
        return L2;
    }
}
