package kd.ai.gai.core.service.agent;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;

/**
 * 文件：把内容存为临时文件并给出下载地址。
 */
public class FileService {
    /**
     * 存为临时文件（保留 2 小时），返回 {name, url}。
     */
    public static Map<String, Object> uploadStringToCacheFile(String fileName, String content) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName, new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), 7200);
        Map<String, Object> map = new HashMap<>();
        map.put("name", fileName);
        map.put("url", url);
        return map;
    }
}
