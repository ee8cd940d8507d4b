/*
 * Filters the prompt template list and supplies a lookup of language model names. setFilter
 * narrows rows by the enable show parameter when one is passed and, on the overseas product, hides
 * preset rows unless the matching configuration allows them. getLlmService maps each model number
 * from the aicc service's list to its localized name.
 */
package kd.ai.gai.plugin.prompt;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptTemplateListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        //针对打开提示词的数据过滤
        String enable = (String)fsp.getCustomParam("enable");
        if (StringUtils.isNotEmpty(enable)) {
            QFilter qFilter = new QFilter("enable", "=", enable);
            e.getCustomQFilters().add(qFilter);
            super.setFilter(e);
        }

        // 判断是否为海外版，如果为海外版，判断当前参数配置是否支持查看预设数据
        boolean overSeaProduct = VersionCompatibilityUtils.isOverSeaProduct();
        if (overSeaProduct) {
            String allow = GaiParamConfigService.getConfigValue(ParamConfigEnum.OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA.getId());
            // A missing configuration value fails the case-insensitive match, so presets stay
            // hidden unless the value is set.
            if (!StringUtils.equalsIgnoreCase(allow, EnableEnum.YES.getKeyStr())) {
                // 只查看自定义数据
                QFilter filter = new QFilter("ispreset", "=", false);
                e.getQFilters().add(filter);
            }
        }
    }


    protected Map<String, String> getLlmService() {
        List<Map<String, Object>> serviceList = (List)DispatchServiceHelper.invokeBizService("ai", "aicc", "AiccService", "getLlmList");
        // A repeated number keeps the name of its last occurrence; each entry needs a name, as it
        // is read with toString.
        Map<String, String> map = new HashMap(serviceList.size());
        Iterator serviceIterator = serviceList.iterator();

        while(serviceIterator.hasNext()) {
            Map<String, Object> service = (Map)serviceIterator.next();
            map.put((String)service.get("number"), (new LocaleString(service.get("name").toString())).getLocaleValue());
        }

        return map;
    }
}
