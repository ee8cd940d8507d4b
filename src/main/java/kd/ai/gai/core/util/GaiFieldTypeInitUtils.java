package kd.ai.gai.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.enuz.LLM;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 下拉选项的初始化。
 */
public class GaiFieldTypeInitUtils {
    /** 向量模型：值为模型编码。 */
    public static List<ComboItem> createEmbeddingComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (LLM llm : LLM.values()) {
            items.add(new ComboItem(new LocaleString(llm.getName()), llm.name()));
        }
        return items;
    }

    /** 已启用的重排序模型服务（aicc_service 中类型为 rerank），可再添加选项。 */
    public static List<ComboItem> createRerankComboItem() {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("aicc_service", "number,name",
                new QFilter[]{new QFilter("type", "=", "rerank"), new QFilter("enable", "=", "1")})) {
            items.add(new ComboItem(new LocaleString(o.getString("name")), o.getString("number")));
        }
        return items;
    }
}
