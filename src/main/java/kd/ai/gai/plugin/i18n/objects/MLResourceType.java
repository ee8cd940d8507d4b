/*
 * Maps each resource kind to the short code stored in the resourcetype column, and back again.
 */
package kd.ai.gai.plugin.i18n.objects;

import kd.bos.exception.KDBizException;

public enum MLResourceType {
    TASKFLOW("tf"),
    TOOLS("tl");
    private String value;

    MLResourceType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matches codes exactly, so null or an unknown code such as "TF" throws KDBizException.
     */
    public static MLResourceType of(String value) {
        for (MLResourceType enumItem : values()) {
            if (enumItem.getValue().equals(value)) {
                return enumItem;
            }
        }
        throw new KDBizException("Can't not find MLangEnum by value:" + value);
    }
}
