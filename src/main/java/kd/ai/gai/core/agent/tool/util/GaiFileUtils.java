/*
 * Joins the GaiUtils host and a stored path with one slash; a leading slash is dropped, so "/a/b"
 * and "a/b" give the same URL.
 */
package kd.ai.gai.core.agent.tool.util;

import kd.ai.gai.core.util.GaiUtils;

/**
 * 智能体文件的地址。
 */
public class GaiFileUtils {
    /**
     * 文件服务中的路径在本服务下的完整地址；没有路径时为 null。
     */
    public static String getGaiFilePath(String path) {
        if (path == null || path.isEmpty()) {
            return null;
        }
        return GaiUtils.getHost() + "/" + (path.startsWith("/") ? path.substring(1) : path);
    }
}
