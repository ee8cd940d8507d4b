/*
 * Returns a new KnowledgeDataService on each call; the service has no fields to share.
 */
package kd.ai.gai.core.search.helper;

import kd.ai.gai.core.search.impl.KnowledgeDataService;

/**
 * 知识服务的入口。
 */
public class KnowledgeRepoServiceHelper {
    public static KnowledgeDataService getDataService() {
        return new KnowledgeDataService();
    }
}
