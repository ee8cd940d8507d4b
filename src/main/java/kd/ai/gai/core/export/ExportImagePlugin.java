/*
 * Loads the picture-library rows whose srcid points at exported records, reading only the id and
 * srcid fields.
 */
package kd.ai.gai.core.export;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 导出图片插件：找出被导出数据在图片库(gai_picturelib)中的图片
 */
public class ExportImagePlugin {

    /**
     * Each call returns a new instance. The instance holds no state.
     */
    public static ExportImagePlugin impl() {
        return new ExportImagePlugin();
    }

    /**
     * @param entityName 实体标识
     * @param ids 导出的数据ID
     * @return 这些数据的图片
     */
    public DynamicObject[] export(String entityName, Object[] ids) {
        // An empty id array returns at once with an empty result, so no query is built with an
        // empty in-list.
        if (ids.length == 0) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load("gai_picturelib", "id,srcid", new QFilter[]{new QFilter("srcid", "in", ids)});
    }
}
