/*
 * Handles a report-generation form. On confirm it reads the chosen event types, venues and event
 * time range, and turns them into a JSON filter array. It then starts an agent chat asynchronously
 * through the gai service, passing that filter as the single input parameter. The two static maps
 * turn stored option codes into value/name objects, so the filter carries both the code and a
 * localized label. The chat session id and skill id come from the form's custom show parameters,
 * set by the page that opened it. On close it finds the assistant page and asks the gai service to
 * switch side and clear the selected skill, while buildFilterDisplayText renders such a filter
 * array as readable lines.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.ai.gai.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * AI Report生成自定义表单
 */
public class GaiReportGenCustomHomePlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(GaiReportGenCustomHomePlugin.class);

    /**
     * Control keys of the two handled buttons; registerListener and click must use the same
     * strings or clicks are not routed.
     */
    private static final String BTN_OK = "btnok";
    private static final String CLOSE_BTN = "btnclose";
    /**
     * Maps each event-type option code to its {value, name} object; it is filled once in the
     * static block and only read afterwards.
     */
    private static final Map<String, JSONObject> incidentTypeMap = new HashMap<String, JSONObject>();
    /**
     * Same shape as incidentTypeMap but keyed by venue option code; it is assigned in the static
     * block, which lets it stay final without an initializer.
     */
    private static final Map<String, JSONObject> casinoMap;

    static {
        // 创建JSONObject对象
        JSONObject classify1 = new JSONObject();
        // Each entry's "value" equals its map key, so an object placed in the filter carries the
        // code itself next to its localized name.
        classify1.put("value", "ecf01-edt001");
        classify1.put("name", ResManager.loadKDString("發現假籌碼-博彩桌","GaiReportGenCustomHomePlugin_15176120",
                "ai-gai-plugin", new Object[0]));

        JSONObject classify2 = new JSONObject();
        classify2.put("value", "ecf01-edt002");
        classify2.put("name", ResManager.loadKDString("发现假筹码-点算室","GaiReportGenCustomHomePlugin_15176121",
                "ai-gai-plugin", new Object[0]));

        JSONObject classify3 = new JSONObject();
        classify3.put("value", "ecf01-edt003");
        classify3.put("name", ResManager.loadKDString("发现假筹码-账房","GaiReportGenCustomHomePlugin_15176122",
                "ai-gai-plugin", new Object[0]));

        // 添加到事件类型Map中
        incidentTypeMap.put("ecf01-edt001", classify1);
        incidentTypeMap.put("ecf01-edt002", classify2);
        incidentTypeMap.put("ecf01-edt003", classify3);

        casinoMap = new HashMap<String, JSONObject>();
        // 创建JSONObject对象
        JSONObject casino1 = new JSONObject();
        casino1.put("value", "MGMMacau");
        casino1.put("name", ResManager.loadKDString("澳门美高梅","GaiReportGenCustomHomePlugin_15176123",
                "ai-gai-plugin", new Object[0]));

        JSONObject casino2 = new JSONObject();
        casino2.put("value", "WynnPalace");
        casino2.put("name", ResManager.loadKDString("永利皇宫","GaiReportGenCustomHomePlugin_15176124",
                "ai-gai-plugin", new Object[0]));

        JSONObject casino3 = new JSONObject();
        casino3.put("value", "GrandEmperor");
        casino3.put("name", ResManager.loadKDString("英皇宫殿","GaiReportGenCustomHomePlugin_15176125",
                "ai-gai-plugin", new Object[0]));

        JSONObject casino4 = new JSONObject();
        casino4.put("value", "GrandLisboa");
        casino4.put("name", ResManager.loadKDString("新葡京","GaiReportGenCustomHomePlugin_15176126",
                "ai-gai-plugin", new Object[0]));

        casinoMap.put("MGMMacau", casino1);
        casinoMap.put("WynnPalace", casino2);
        casinoMap.put("GrandEmperor", casino3);
        casinoMap.put("GrandLisboa", casino4);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is not invoked for these two buttons.
        addClickListeners(BTN_OK, CLOSE_BTN);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String btnKey = ((Button) source).getKey();
            if (BTN_OK.equals(btnKey)) {
                FormShowParameter fsp = getView().getFormShowParameter();
                // Both ids are read from the show parameters of the page that opened this form; if
                // one was not supplied it arrives as null and is passed on as such.
                String chatSessionId = (String) fsp.getCustomParam("chatSessionId");
                String skillId = (String) fsp.getCustomParam("skillId");
                String query = (String) this.getModel().getValue("query");

                // Multi-select fields hold the selected codes as one comma-separated string, which
                // is split further down.
                String incidenttype = (String) this.getModel().getValue("incidenttype");

                // The date-range control keeps its two ends in separate model fields, so their
                // keys are read from the control instead of being hard-coded.
                DateRangeEdit incidentTimeEdit = (DateRangeEdit) this.getControl("incidenttime");
                String startTimeFieldKey = incidentTimeEdit.getStartDateFieldKey();
                String endTimeFieldKey = incidentTimeEdit.getEndDateFieldKey();
                Date startTime = (Date) this.getModel().getValue(startTimeFieldKey);
                Date endTime = (Date) this.getModel().getValue(endTimeFieldKey);

                String casino = (String) this.getModel().getValue("casino");
                // Filled in a fixed order: event type, then venue, then event time; each condition
                // has id, localized name, type and value.
                JSONArray filterJa = new JSONArray();

                JSONObject incidenttypeJo = new JSONObject();
                incidenttypeJo.put("id", "incidenttype");
                incidenttypeJo.put("name", ResManager.loadKDString("事件类型","GaiReportGenCustomHomePlugin_15176127",
                        "ai-gai-plugin", new Object[0]));
                incidenttypeJo.put("type", "enum");
                JSONArray incidenttypeValueJa = new JSONArray();
                // Example: "ecf01-edt001,ecf01-edt003" yields two objects, and commons-lang split
                // drops empty tokens. A code missing from the map adds a null element, and an
                // empty selection keeps the condition with an empty value array.
                if (StringUtils.isNotEmpty(incidenttype)) {
                    for (String type : StringUtils.split(incidenttype, ",")) {
                        incidenttypeValueJa.add(incidentTypeMap.get(type));
                    }
                }
                incidenttypeJo.put("value", incidenttypeValueJa);

                JSONObject casinoJo = new JSONObject();
                casinoJo.put("id", "casino");
                casinoJo.put("name", ResManager.loadKDString("娱乐场","GaiReportGenCustomHomePlugin_15176128",
                        "ai-gai-plugin", new Object[0]));
                casinoJo.put("type", "enum");
                JSONArray casinoValueJa = new JSONArray();
                if (StringUtils.isNotEmpty(casino)) {
                    for (String type : StringUtils.split(casino, ",")) {
                        casinoValueJa.add(casinoMap.get(type));
                    }
                }
                casinoJo.put("value", casinoValueJa);

                JSONObject incidenttimeJo = new JSONObject();
                incidenttimeJo.put("id", "incidenttime");
                incidenttimeJo.put("name", ResManager.loadKDString("事件时间","GaiReportGenCustomHomePlugin_15176129",
                        "ai-gai-plugin", new Object[0]));
                // For "datetime" the value is a two-element array, start first and end second;
                // buildFilterDisplayText reads the two ends by those positions.
                incidenttimeJo.put("type", "datetime");
                JSONArray incidenttimeValueJa = new JSONArray();
                JSONObject startTimeJo = new JSONObject();
                startTimeJo.put("name", ResManager.loadKDString("开始时间","GaiReportGenCustomHomePlugin_15176130",
                        "ai-gai-plugin", new Object[0]));
                // Both ends are sent as text in the platform date-time format, or as "" when unset.
                startTimeJo.put("value", startTime == null ? "" : KDDateFormatUtils.getDateTimeFormat().format(startTime));
                JSONObject endTimeJo = new JSONObject();
                endTimeJo.put("name", ResManager.loadKDString("结束时间","GaiReportGenCustomHomePlugin_15176131",
                        "ai-gai-plugin", new Object[0]));
                endTimeJo.put("value", endTime == null ? "" : KDDateFormatUtils.getDateTimeFormat().format(endTime));
                incidenttimeValueJa.add(startTimeJo);
                incidenttimeValueJa.add(endTimeJo);
                incidenttimeJo.put("value", incidenttimeValueJa);

                filterJa.add(incidenttypeJo);
                filterJa.add(casinoJo);
                filterJa.add(incidenttimeJo);


                // 对话参数
                ChatParams chatParams = new ChatParams();
                chatParams.setSessionId(chatSessionId);

                ChatParams.Message message = new ChatParams.Message();
                message.setSkillType(Skill.Type.AGENT.name());
                message.setSkillId(skillId);
                // The whole filter travels as one JSON string under the key "filter", not as
                // nested structured data.
                Map<String, String> inputParams = new HashMap<>(1);
                inputParams.put("filter", filterJa.toJSONString());
                message.setInputParams(inputParams);
                // The click returns without waiting for the chat. The task serializes chatParams
                // to JSON when it runs, and nothing here handles its result or failure.
                chatParams.setMessage(message);

                // 此处异步执行对话
                ThreadUtils.execute(() -> DispatchServiceHelper.invokeBizService("ai", "gai",
                        "GaiService", "chat", new Object[]{JSONObject.toJSONString(chatParams)}));
            }else if (CLOSE_BTN.equalsIgnoreCase(btnKey)){
                // Close path: the assistant page id comes from the show parameters. The page's
                // main view is used, or its parent view when there is no main view, and the config
                // change is sent to that page's id.
                FormShowParameter fsp = getView().getFormShowParameter();
                String pageId = (String) fsp.getCustomParam("assistantPageId");
                IFormView iFormView = SessionManager.getCurrent().getViewNoPlugin(pageId);
                IFormView mainView = iFormView.getMainView();
                if (mainView == null) {
                    mainView = iFormView.getParentView();
                }
                String mainPageId = mainView.getPageId();
                Map<String, Object> params = new HashMap<>(3);
                // Both flags reach changeConfig together as one serialized JSON object, with the
                // target page id as the first argument.
                params.put("switchSide", true);
                params.put("cancelSelectedSkill", true);
                DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService",
                        "changeConfig", new Object[]{mainPageId, JSONObject.toJSONString(params)});
            }
        }
    }

    /**
     * 将filterJa中的筛选条件拼接为展示文本，每个条件一行，格式为"名称：值"
     */
    private String buildFilterDisplayText(JSONArray filterJa) {
        // A null or empty filter yields the localized default title instead of an empty string.
        if (filterJa == null || filterJa.isEmpty()) {
            return ResManager.loadKDString("生成报告","GaiReportGenCustomHomePlugin_12",
                    "ai-gai-plugin", new Object[0]);
        }
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < filterJa.size(); i++) {
            JSONObject item = filterJa.getJSONObject(i);
            String name = item.getString("name");
            String type = item.getString("type");
            JSONArray valueArr = item.getJSONArray("value");
            String valueStr = "";

            // Enum values are shown as their names joined with "、", e.g. two selected types give
            // "name1、name2"; codes themselves are not shown.
            if ("enum".equals(type)) {
                if (valueArr != null && !valueArr.isEmpty()) {
                    StringBuilder enumSb = new StringBuilder();
                    for (int j = 0; j < valueArr.size(); j++) {
                        if (j > 0) enumSb.append("、");
                        enumSb.append(valueArr.getJSONObject(j).getString("name"));
                    }
                    valueStr = enumSb.toString();
                }
            } else if ("datetime".equals(type)) {
                // Missing start or end positions become "". Since "~" is always added, a time
                // condition with both ends unset still prints as "name：~".
                String start = (valueArr != null && valueArr.size() > 0) ? valueArr.getJSONObject(0).getString("value") : "";
                String end = (valueArr != null && valueArr.size() > 1) ? valueArr.getJSONObject(1).getString("value") : "";
                valueStr = start + "~" + end;
            }

            // Conditions whose value text is empty are skipped, and "\n" goes only between printed
            // lines, so there is no trailing newline.
            if (!StringUtils.isEmpty(valueStr)) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(name).append("：").append(valueStr);
            }
        }
        // If every condition was skipped, the same default title as for an empty filter is
        // returned.
        return sb.length() > 0 ? sb.toString() : ResManager.loadKDString("生成报告","GaiReportGenCustomHomePlugin_12",
                "ai-gai-plugin", new Object[0]);
    }
}
