/*
 * Forwards localized-text lookups, with all arguments unchanged, to the platform resource manager
 * of the same name.
 */
package kd.ai.gai.dataentity.resource;

/**
 * 本产品的多语言资源：按资源编号取文本，交给平台的资源管理
 */
public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return kd.bos.dataentity.resource.ResManager.loadKDString(text, resourceId, project, args);
    }
}
