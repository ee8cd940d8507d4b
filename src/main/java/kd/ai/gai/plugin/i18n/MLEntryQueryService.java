package kd.ai.gai.plugin.i18n;

import java.util.Map;

import kd.ai.gai.plugin.i18n.objects.MLangEnum;

/**
 * 多语词条查询服务接口
 */
public interface MLEntryQueryService {

    /**
     * 查询待翻译词条
     * @param lang 语言
     */
    long[] query(MLangEnum lang);

    /**
     * 抽取词条
     *
     * @param lang 语言
     */
    Map<String, String> extract(long pkId, MLangEnum lang);


}
