/*
 * Supplies task flow entries to the translation services. query lists the ids of gai_process
 * records whose ispreset is 1. extract decodes one process's Base64 flow as UTF-8 and returns the
 * entry map that GaiMLServiceImpl extracts from it.
 */
package kd.ai.gai.plugin.i18n;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.mservice.GaiMLServiceImpl;
import kd.ai.gai.plugin.i18n.objects.MLangEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TaskFlowMLEntryQueryService implements MLEntryQueryService {

    @Override
    public long[] query(MLangEnum lang) {

        DynamicObjectCollection processCol = QueryServiceHelper.query("gai_process", "id", new QFilter[] {new QFilter("ispreset", "=", "1")});
        // No matching process yields an empty array rather than null.
        if (processCol == null || processCol.isEmpty()) {
            return new long[0];
        }
        return processCol.stream().mapToLong(p -> p.getLong("id")).toArray();
    }

    @Override
    public Map<String, String> extract(long pkId,MLangEnum lang) {
        Map<String, String> result = new HashMap<>();

        DynamicObject process = QueryServiceHelper.queryOne("gai_process", "flow", new QFilter[] {new QFilter("id", "=", pkId)});
        // A missing process yields an empty, modifiable map.
        if (process == null) {
            return result;
        }
        String flowStr = new String(Base64.getDecoder().decode(process.getString("flow")), StandardCharsets.UTF_8);
        GaiMLServiceImpl gaiLangService = new GaiMLServiceImpl();
        result.putAll(gaiLangService.extractFlow(flowStr));
        return result;
    }
}
