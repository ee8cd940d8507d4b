/*
 * Maps a style name to a constant: empty input gives DEFAULT, other names match ignoring case,
 * unknown ones throw.
 */
package kd.ai.gai.plugin.export.objects;

import kd.bos.dataentity.utils.StringUtils;

/**
 * 单据模式
 */
public enum OpenBillStyle {

    DEFAULT,

    BYPLUGIN,

    CANCEL;

    public static OpenBillStyle from(String model) {
        if (StringUtils.isEmpty(model)) {
            return DEFAULT;
        }
        return OpenBillStyle.valueOf(model.toUpperCase());
    }
}
