/*
 * Dialog that shows a schedule's number, name, effective and invalid time and cron expression,
 * creates a plan from them when OK is clicked, and hands the edited values back to the opening
 * form. afterCreateNewData fills the fields from the show parameters. The OK click creates the
 * plan, notifies the parent view, stores a JSON result in the page cache and closes. beforeClosed
 * then returns that cached string to the parent. The cache entry under dlgResult is the only state
 * linking the click to the close.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.util.ScheduleUtils;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.service.KDDateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 编辑定时任务，并将信息回传给父界面
 **/
public class EditScheduleForm extends BaseFormPlugin {

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_DLG_RESULT = "dlgResult";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_EFFECTIVE_TIME = "effectivetime";
    private static final String KEY_INVALID_TIME = "invalidtime";
    private static final String KEY_CRON = "cron";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();

        if (KEY_BTN_OK.equals(btnKey)) {
            FormShowParameter fsp = this.getView().getFormShowParameter();
            // 图谱schemaID
            long graphizeSchemaId = (Long) fsp.getCustomParam("id");

            String number = (String) this.getModel().getValue(KEY_NUMBER);
            String name = (String) this.getModel().getValue(KEY_NAME);
            // Both times are written as text in the shared date-time format. The same text is
            // cached for the parent, and afterCreateNewData parses it back when the dialog is
            // opened again with these values.
            String effectiveTime = KDDateFormatUtils.getDateTimeFormat().format(this.getModel().getValue(KEY_EFFECTIVE_TIME));
            String invalidTime = KDDateFormatUtils.getDateTimeFormat().format(this.getModel().getValue(KEY_INVALID_TIME));
            String cron = (String) this.getModel().getValue(KEY_CRON);

            Map<String, Object> paramsMap = new HashMap<>(3);
            paramsMap.put("graphizeSchemaId", graphizeSchemaId);
            // 创建定时任务
            ScheduleUtils.createPlan(number, name, effectiveTime, invalidTime, cron, paramsMap);

            String message = ResManager.loadKDString("定时任务创建成功", "EditScheduleForm_0", "ai-gai-plugin");
            // The notice goes to the parent view because this dialog closes right after.
            this.getView().getParentView().showSuccessNotification(message);

            // 关闭前将最新的值给传回父界面
            JSONObject jo = new JSONObject();
            jo.put(KEY_EFFECTIVE_TIME, effectiveTime);
            jo.put(KEY_INVALID_TIME, invalidTime);
            jo.put(KEY_CRON, cron);
            // beforeClosed reads this entry, so it must be written before close is called below.
            // The cached text has the form
            // {"effectivetime":"...","invalidtime":"...","cron":"..."}.
            this.getCache().put(KEY_DLG_RESULT, jo.toJSONString());

            this.getView().close();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter fsp = this.getView().getFormShowParameter();
        // 定时任务编码
        String number = (String) fsp.getCustomParam(KEY_NUMBER);
        // 定时任务名称
        String name = (String) fsp.getCustomParam(KEY_NAME);
        // 生效时间
        String effectiveTime = (String) fsp.getCustomParam(KEY_EFFECTIVE_TIME);
        // 失效时间
        String invalidTime = (String) fsp.getCustomParam(KEY_INVALID_TIME);
        // cron表达式
        String cron = (String) fsp.getCustomParam(KEY_CRON);

        this.getModel().setValue(KEY_NUMBER, number);
        this.getModel().setValue(KEY_NAME, name);

        // Invalid time and cron are loaded only when an effective time was passed. Without one,
        // all three fields keep their defaults even if invalid time or cron were supplied.
        if (StringUtils.isNotEmpty(effectiveTime)) {
            this.getModel().setValue(KEY_EFFECTIVE_TIME, KDDateUtils.parseDateTime(effectiveTime));
            this.getModel().setValue(KEY_INVALID_TIME, KDDateUtils.parseDateTime(invalidTime));
            this.getModel().setValue(KEY_CRON, cron);
        }

        this.getView().updateView();
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Returns what the OK handler cached; if OK was never clicked, this form stored nothing
        // under that key.
        this.getView().returnDataToParent(this.getCache().get(KEY_DLG_RESULT));
    }
}
