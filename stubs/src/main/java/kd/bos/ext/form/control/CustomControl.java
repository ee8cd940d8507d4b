// Host platform stand-in: a custom (front-end) control; data set on it goes to the page, each in turn.
// Its voice input asks the host for a speech model's configuration (client event "audioConfig"
// {"audioModelId":ID}): the model service ID of the model configuration centre (aicc_service) names
// its IAudioConfigService extension (configclass), which builds the configuration from the service's
// connect setting (its first entry row's fields).
package kd.bos.ext.form.control;

import java.util.HashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.gptas.api.audio.IAudioConfigService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CustomControl extends Control {
    private Object data;

    public void setData(Object data) {
        this.data = data;
        told("data", data instanceof String ? data : JSON.toJSONString(data));
    }

    public Object getData() {
        return data;
    }

    @Override
    public boolean clientEvent(String name, String args) {
        if (!"audioConfig".equals(name)) {
            return false;
        }
        DynamicObject model = BusinessDataServiceHelper.loadSingle(Long.valueOf(JSON.parseObject(args).getString("audioModelId")), "aicc_service");
        IAudioConfigService service = (IAudioConfigService) standin.Registry.create(model.getString("configclass"));
        DynamicObject setting = model.getDynamicObjectCollection("entryentity").get(0);
        told("audioConfig", JSON.toJSONString(service.buildConfig(new HashMap<>(setting.toMap()))));
        return true;
    }
}
