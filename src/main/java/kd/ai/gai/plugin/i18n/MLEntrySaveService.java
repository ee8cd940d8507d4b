/*
 * Turns per-locale entry maps for one record into gai_json_mlang objects through
 * GaiJsonMLang.build and saves them. When build returns no objects, the save call is skipped.
 */
package kd.ai.gai.plugin.i18n;

import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.ai.gai.plugin.i18n.objects.dyn.GaiJsonMLang;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MLEntrySaveService {
    Log log = LogFactory.getLog(MLEntrySaveService.class);

    public void save(MLResourceType resourceType, long pkid, List<Map<String,LocaleString>> localeEntries){
        DynamicObject[] dynamicObjects = GaiJsonMLang.build(resourceType, pkid,localeEntries);
        if(dynamicObjects.length > 0){
            SaveServiceHelper.save(dynamicObjects);
        }
    }
}
