/*
 * Enable flag with an int key. getKeyStr gives the same key as text.
 */
package kd.ai.gai.core.enuz.agent;

/**
 * 启用状态：字段 enable 的取值（"1" 启用，"0" 禁用）。
 */
public enum EnableEnum {
    YES(1),
    NO(0);

    private final int key;

    EnableEnum(int key) {
        this.key = key;
    }

    public int getKey() {
        return key;
    }

    public String getKeyStr() {
        // YES gives "1" and NO gives "0".
        return String.valueOf(key);
    }
}
