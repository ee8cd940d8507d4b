// Host platform stand-in: the OpenAPI module: the show parameter of its forms.
package kd.bos.openapi.form.util;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {

    public static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String formId, String caption,
            Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        p.getCustomParams().putAll(params);
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        return p;
    }
}
