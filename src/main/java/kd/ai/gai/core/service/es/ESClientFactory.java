/*
 * Builds the ES settings of a cluster from system properties, falling back for each key to the
 * default at the same index.
 */
package kd.ai.gai.core.service.es;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 全文检索（ES）集群的配置：取系统配置 es.<集群>.<项>。
 */
public class ESClientFactory {
    private static final String[] KEYS = {"host", "index", "enable", "clustername", "totalfields", "shardsnumber", "replicasnumber"};
    private static final String[] DEFAULTS = {"localhost:9200", "gai_repo", "true", "gai", "1000", "1", "0"};

    public static Map<String, String> getServerConfig(String cluster) {
        Map<String, String> config = new LinkedHashMap<>();
        for (int i = 0; i < KEYS.length; i++) {
            // KEYS and DEFAULTS must stay aligned. For example, cluster main reads es.main.index
            // and defaults it to gai_repo.
            config.put(KEYS[i], System.getProperty("es." + cluster + "." + KEYS[i], DEFAULTS[i]));
        }
        return config;
    }
}
