/*
 * Reads stored translations for one record from the aidb route by joining the t_gai_json_mlang
 * main and language tables. It returns a map from entry path to translated text for one locale.
 * The shorter overloads default the resource type to task flow and the locale to the current
 * request language.
 */
package kd.ai.gai.plugin.i18n;

import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.ai.gai.plugin.i18n.objects.MLangEnum;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 翻译后词条查询服务
 */
public class TranslatedMLEntryQueryService {

    public Map<String, String> queryTaskFlow(long pkId){
        return query(MLResourceType.TASKFLOW, pkId);
    }

    public Map<String, String> query(MLResourceType resourceType, long pkId){
        // The lang check in the full overload covers a null result from this conversion.
        return query(resourceType, pkId, MLangEnum.of(RequestContext.get().getLang().toString()));
    }

    public Map<String, String> query(MLResourceType resourceType, long pkId, MLangEnum lang) {
        ValidateUtils.requireNonNullEnum(resourceType, "resourceType");
        ValidateUtils.requireNonNullEnum(lang, "lang");

        String sql = "select a.fentrypath, b.ftranslatedentry from t_gai_json_mlang a inner join t_gai_json_mlang_l b on a.fid =b.fid where a.fresourcetype ='%s' and a.fpkid =%s and b.flocaleid ='%s'";
        sql = String.format(sql, resourceType.getValue(), pkId, lang.getValue());

        Map<String,String> map = new HashMap<>();
        return DB.query(DBRoute.of("aidb"), sql, resultSet -> {
            while (resultSet.next()) {
                String entryPath = resultSet.getString(1);
                String translatedEntry = resultSet.getString(2);
                // A repeated entry path keeps the last row read.
                map.put(entryPath,translatedEntry);
            }
            return map;
        });
    }
}
