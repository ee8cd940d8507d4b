/*
 * Maps incoming translated entries onto gai_json_mlang records, one record per entry path, keyed
 * by resource type and owner pkid. build loads the existing records for that owner and merges the
 * new languages into each record whose path already exists. It creates records for new paths and
 * returns them all without saving anything.
 */
package kd.ai.gai.plugin.i18n.objects.dyn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class GaiJsonMLang {
    public static final String entityName = "gai_json_mlang";
    public static final String field_resourceType = "resourcetype";
    public static final String field_pkId = "pkid";
    public static final String field_entryPath = "entrypath";
    public static final String field_translatedEntry = "translatedentry";
    /**
     * The column names are the field names prefixed with "f", for example "fresourcetype", plus
     * the id column "fid".
     */
    public static String[] allMainFields = new String[]{"fid", "f" + field_resourceType, "f" + field_pkId, "f" + field_entryPath, "f" + field_translatedEntry};
    /**
     * Columns of the per-language rows, including the locale and the translated text.
     */
    public static String[] allLangFields = new String[]{"FPKID", "fid", "FLOCALEID", "FTRANSLATEDENTRY"};

    /**
     * Builds a new in-memory record from the entity's cached metadata; nothing is saved here.
     */
    private static DynamicObject create(String resourceType, long pkId, String entryPath, LocaleString translatedEntries) {
        DynamicObject dynObj = new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        dynObj.set(field_resourceType, resourceType);
        dynObj.set(field_pkId, pkId);
        dynObj.set(field_entryPath, entryPath);
        dynObj.set(field_translatedEntry, translatedEntries);
        return dynObj;
    }

    public static DynamicObject[] build(MLResourceType resourceType, long pkid, List<Map<String, LocaleString>> localeEntries) {
        QFilter filter = new QFilter(field_pkId, "=", pkid);
        QFilter resourceTypeFilter = new QFilter(field_resourceType, "=", resourceType.getValue());
        String selectProperties = String.join(",", field_resourceType, field_pkId, field_entryPath, field_translatedEntry);
        DynamicObject[] dyns = BusinessDataServiceHelper.load(entityName, selectProperties, new QFilter[]{filter, resourceTypeFilter});
        // Indexes the loaded records by entry path. If two loaded records share a path, the later
        // one wins and the earlier one is never updated.
        Map<String, Integer> entryPathIdx = new HashMap<>(dyns.length);
        for (int i = 0; i < dyns.length; i++) {
            DynamicObject dyn = dyns[i];
            String entryPath = dyn.getString(field_entryPath);
            entryPathIdx.put(entryPath, i);
        }
        List<DynamicObject> dynObjs = new ArrayList<>(localeEntries.size());
        // Example: pkid 7 with TOOLS, one loaded record "a.b" holding zh_CN, and input {"a.b":
        // {en_US}, "c": {zh_CN}}. This gives two records: "a.b" now holding zh_CN and en_US, and a
        // new record "c".
        for (Map<String, LocaleString> localeEntry : localeEntries) {
            for (Map.Entry<String, LocaleString> entry : localeEntry.entrySet()) {
                String entryPath = entry.getKey();
                DynamicObject dyn;
                // values may arrive as plain maps from JSON parsing, so they are read as Map
                if (entryPathIdx.containsKey(entryPath)) {
                    dyn = dyns[entryPathIdx.get(entryPath).intValue()];
                    ILocaleString oldLocaleString = dyn.getLocaleString(field_translatedEntry);
                    ILocaleString newLocaleString = LocaleString.fromMap((Map) entry.getValue());
                    dyn.set(field_translatedEntry, merge(oldLocaleString, newLocaleString));
                } else {
                    dyn = create(resourceType.getValue(), pkid, entryPath, LocaleString.fromMap((Map) entry.getValue()));
                }
                // A path repeated across the input maps adds the same loaded record twice, or two
                // separate new records when no record existed for it.
                dynObjs.add(dyn);
            }
        }
        return dynObjs.toArray(new DynamicObject[0]);
    }

    /**
     * Writes each language of the new value into the old value in place and returns it. Languages
     * found only in the old value survive, and shared languages take the new text.
     */
    private static ILocaleString merge(ILocaleString oldLocaleString, ILocaleString newLocaleString) {
        ILocaleString ret = oldLocaleString;
        for (Map.Entry<String, String> entry : newLocaleString.entrySet()) {
            ret.setItem(entry.getKey(), entry.getValue());
        }
        return ret;
    }
}
