/*
 * Helpers for form plugins that push style changes into a control's metadata and fill a bill's
 * number field from the coding rule. A custom style is stored as Base64 of a JSON object whose
 * content field holds CSS text. setCustomStyle writes that layout and appendCustomStyle reads it
 * back, so the two must keep it the same. The number helpers get a form id from the view and
 * overwrite the number only when it ends with the localized random-code suffix.
 */
package kd.ai.gai.plugin.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ColorUtils;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.bill.BillView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;

public class FormPulginUtil {
    /**
     * 控件的字体颜色
     * @param view
     * @param key
     * @param color
     */
    public static void setForeColor(IFormView view, String key, Color color) {
        HashMap<String,Object> fieldMap = new HashMap<String,Object>();
        // The control metadata key "fc" takes the color as a hex string made by ColorUtils.
        fieldMap.put("fc", new ColorUtils().toHexFromColor(color));
        view.updateControlMetadata(key,fieldMap);
    }

    /**
     * 设置控件的样式
     * @param view
     * @param key
     * @param sCustomStyle    例如：color: rgb(0,0,0);background:white；
     *              “color rgb 0,0,0；”  颜色R G B
     *              “background white；” 背景色
     */
    public static void setCustomStyle(IFormView view, String key, String sCustomStyle) {
        Map<String, Object> map = new HashMap<>();
        JSONObject jsonCustomStyle =new JSONObject();
        jsonCustomStyle.put("type",0);
        jsonCustomStyle.put("content",sCustomStyle);
        // The style is wrapped as {"type":0,"content":...}, Base64-encoded from UTF-8 bytes and
        // stored under "cstyles". This replaces any earlier custom style on the control.
        byte[] bytes = Base64.getEncoder().encode(jsonCustomStyle.toJSONString().getBytes(StandardCharsets.UTF_8));
        String sCustomStyleBase64 = new String(bytes, StandardCharsets.UTF_8);
        map.put("cstyles",sCustomStyleBase64);
        view.updateControlMetadata(key, map);
    }

    /**
     * 追加控件的样式
     * @param view
     * @param key
     * @param sCustomStyle 例如：color: rgb(0,0,0);background:white；
     *              “color rgb 0,0,0；”  颜色R G B
     *              “background white；” 背景色
     */
    public static void appendCustomStyle(IFormView view, String key, String sCustomStyle) {
        // A null or empty style returns at once without touching the control.
        if (StringUtils.isEmpty(sCustomStyle)) return;

        Control container = view.getControl(key);
        String sOldCustomStyle_Encoded = container.getCustomeStyles();
        String sOldCustomStyle = "";
        if (StringUtils.isNotEmpty(sOldCustomStyle_Encoded)) {
            // Decodes the stored Base64 and takes its content field, the reverse of
            // setCustomStyle. A control with no custom style starts from an empty string.
            String sOldCustomStyle_Decoded = new String(Base64.getDecoder().decode(sOldCustomStyle_Encoded));

            JSONObject jsonCustomStyle = JSON.parseObject(sOldCustomStyle_Decoded);
            sOldCustomStyle = jsonCustomStyle.getString("content");
        }
        // Joins the two styles with no separator; for example, old "color: red;" plus
        // "background:white;" gives "color: red;background:white;". Each fragment should therefore
        // end with a semicolon.
        sCustomStyle = sOldCustomStyle + sCustomStyle;
        setCustomStyle(view, key, sCustomStyle);
    }

    /**
     * 生成单据编号
     * @param model
     * @param view
     */
    public static void setNumber(IDataModel model, IFormView view){
        String formId = "";
        if (view instanceof BaseView){
            BaseView baseView = (BaseView)view;
            formId = baseView.getFormId();
        }else if(view instanceof BillView){
            BillView  billView = (BillView)view;
            formId = billView.getFormId();
        }
        // A view that is neither a BaseView nor a BillView leaves formId empty, and the overload
        // below then does nothing.
        setNumber(model,formId);
    }

    /**
     * 生成单据编号
     * @param model
     * @param formId
     */
    public static void setNumber(IDataModel model, String formId){
        if (model!=null && StringUtils.isNotEmpty(formId)){
            // A blank object of the form goes to the coding rule service along with the current
            // org id to get the next number.
            DynamicObject targetDo = BusinessDataServiceHelper.newDynamicObject(formId);
            String number = CodeRuleServiceHelper.getNumber(formId,targetDo,
                    String.valueOf(RequestContext.get().getOrgId()));
            //编码后缀为随机码时，赋值新编码
            String oldNumber = model.getValue("number").toString();
            if(StringUtils.isNotEmpty(number) && oldNumber.endsWith(ResManager.loadKDString("随机码","GaiPromptTemplatePlugin_15173853","ai-gai-plugin"))){
                model.setValue("number",number);
                // Clearing the changed flag means setting the generated number does not leave the
                // model marked as changed.
                model.setDataChanged(false);
            }
        }
    }
}
