/*
 * Backs the indicator configuration page, which keeps a script in a code editor and can test-run
 * the indicator. The script is stored in the "script_tag" field: afterBindData loads it into the
 * editor, and beforeDoOperation copies the editor text back before Save. The "test" operation
 * queries the indicator by primary key with the saved filter and the request trace id, then shows
 * the result as pretty JSON or as error text in a second editor; "clear" empties that editor. The
 * LLM combo is rebuilt on each bind from the service list returned by AiccService.
 */
package kd.ai.gai.plugin.aicreator;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.aicreator.dto.IndicatorResult;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.agent.IndicatorService;
import kd.ai.mindstack.script.adapter.orm.CachedORMScriptBindings;
import kd.ai.mindstack.script.adapter.orm.CachedScriptORM;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

/**
 * 智能体指标配置页面
 */
public class GaiAgentIndicatorPlugin extends AbstractFormPlugin {

    private final static Log log = LogFactory.getLog(GaiAgentIndicatorPlugin.class);
    private static final String CODEEDITAP = "codeeditap";
    private static final String CODEEDITAP_RESULT = "codeeditapresult";
    private static final String SCRIPT_TAG = "script_tag";
    private static final String PROMPT_TAG = "prompt_tag";
    private static final String KEY_FILTERS_TAG = "filters_tag";
    private static final String KEY_LLM = "llm";
    private static final String KEY_SUMMARY = "summary";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Editor text is not a model field, so it must be copied into script_tag before Save;
        // otherwise editor changes would not be saved.
        if (args.getSource() instanceof Save) {
            CodeEdit codeEdit = getControl(CODEEDITAP);
            String script = codeEdit.getText();
            getModel().setValue(SCRIPT_TAG, script);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Donothing) {
            Donothing donothing = (Donothing) args.getSource();
            if ("test".equalsIgnoreCase(donothing.getOperateKey())) {
                // The trace id is used both as the query's chatSessionId and as the key of the
                // cached script ORM bindings cleared after the query.
                String traceId = RequestContext.get().getTraceId();
                DynamicObject indicatorDo = this.getModel().getDataEntity();
                // json字符串
                String filter = (String) this.getModel().getValue(KEY_FILTERS_TAG);
                // An empty filter field is sent as the string "false".
                if (StringUtils.isEmpty(filter)) {
                    filter = "false";
                }
                Map<String, String> params = new HashMap<>();
                params.put("filter", filter);
                params.put("chatSessionId", traceId);

                CodeEdit resultCodeEdit = getControl(CODEEDITAP_RESULT);
                try {

                    IndicatorResult indicatorResult = IndicatorService.queryIndicator((Long) indicatorDo.getPkValue(), params);
                    // 清理轨迹缓存
                    CachedScriptORM cachedScriptORM = CachedORMScriptBindings.create(traceId);
                    cachedScriptORM.clearAllCache();

                    // The second argument to toJSONString turns on pretty formatting.
                    resultCodeEdit.setText(JSONObject.toJSONString(indicatorResult, true));
                } catch (Exception ex) {
                    log.error("test indicator execution failed", ex);

                    // Writes the trace id, message and full stack trace into the result editor as
                    // plain key/value lines.
                    String errorText = "error: true\n"
                            + "traceId: " + traceId + "\n"
                            + "errorMessage: " + ex.getMessage() + "\n"
                            + "stackTrace:\n" + ExceptionUtils.getStackTrace(ex);
                    resultCodeEdit.setText(errorText);
                }
            } else if ("clear".equalsIgnoreCase(donothing.getOperateKey())) {
                CodeEdit resultCodeEdit = getControl(CODEEDITAP_RESULT);
                resultCodeEdit.setText("");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        List<ComboItem> comboItems = createLlmComboItem();
        ComboEdit llmComboEdit = (ComboEdit) getView().getControl(KEY_LLM);
        llmComboEdit.setComboItems(comboItems);

        String script = (String) this.getModel().getValue(SCRIPT_TAG);
        CodeEdit codeEdit = getControl(CODEEDITAP);
        codeEdit.setText(script);
        getView().updateView(CODEEDITAP);
    }

    /**
     * Keeps a service only if it is not limited, or if its comma-separated agentIdsTag contains
     * this record's id as a string. For example, with the tag "12,34", id 34 is kept and id 3 is
     * skipped. Of the services kept, only those whose "active" flag is Boolean.TRUE are added,
     * with the service name formatted into the caption and its number as the value.
     */
    public List<ComboItem> createLlmComboItem() {
        List<Map<String, Object>> serviceList = AiccService.getLlmList();
        List<ComboItem> list = new ArrayList<>(serviceList.size());
        String id = String.valueOf(getModel().getValue("id"));
        for (Map<String, Object> service : serviceList) {
            boolean isLimit = (boolean) service.get("limit");
            if (isLimit) {
                String agentId = service.get("agentIdsTag").toString();
                List<String> agentIds = Arrays.asList(agentId.split(","));
                if (!agentIds.contains(id)) {
                    // 跳过
                    continue;
                }
            }
            ComboItem comboItem = new ComboItem();
            if (Boolean.TRUE.equals(service.get("active"))) {
                comboItem.setCaption(new LocaleString(ResManager.loadKDString("%1$s（实例已配置）", "GaiAgentFormPlugin_15173683", "ai-gai-plugin", service.get("name"))));
                comboItem.setValue((String) service.get("number"));
                list.add(comboItem);
            }
        }
        return list;
    }

}
