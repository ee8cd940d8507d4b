// Host platform stand-in: the installed version of a product, from the store's industry version
// rows (entity bas_industry_version), the newest upgrade first; null when none is recorded.
package kd.bos.dbversion;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class IndustryVersionService {
    public static IndustryVersionInfo getVersion(String productNumber, String vendor) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bas_industry_version", "productnumber, version",
                new QFilter[]{new QFilter("productnumber", "=", productNumber)}, "upgradetime desc", 1);
        if (rows.isEmpty()) {
            return null;
        }
        DynamicObject row = rows.get(0);
        return new IndustryVersionInfo(row.getString("productnumber"), row.getString("version"));
    }
}
