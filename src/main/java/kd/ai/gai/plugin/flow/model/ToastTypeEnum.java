/*
 * Toast kinds, each paired with the lowercase string returned by getType.
 */
package kd.ai.gai.plugin.flow.model;

public enum ToastTypeEnum {

    SUCCESS("success"),
    ERROR("error"),
    WARNING("warning");

    private final String type;

    ToastTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
