/*
 * Swaps the current service host in avatar addresses for the placeholder ${host} before storing,
 * and back when showing, so stored addresses do not depend on the host.
 */
package kd.ai.gai.core.util;

import org.apache.commons.lang3.StringUtils;

/**
 * 助手头像的地址：保存时服务的地址换成 ${host}，显示时再换回来。
 */
public class GaiAssPictureHelper {
    private static final String HOST = "${host}";

    public static String getHost() {
        return GaiUtils.getHost();
    }

    public static String replaceHost(String picture) {
        return picture == null ? null : picture.replace(HOST, getHost());
    }

    public static String deleteHost(String picture) {
        // getHost never ends in a slash, so the stored address keeps the path's own leading slash
        // after the placeholder.
        return StringUtils.isEmpty(picture) ? picture : picture.replace(getHost(), HOST);
    }
}
