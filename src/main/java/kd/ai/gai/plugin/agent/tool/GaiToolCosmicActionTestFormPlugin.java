/*
 * Runs a trial call of a custom operation tool from a dialog. afterCreateNewData caches the config
 * JSON passed by the opener and lists its inputParams as rows where the user types values. Each
 * click on the test toolbar item re-reads the cached config, builds a name-to-value map from the
 * rows, calls CosmicActionService, then shows and caches the result. On close, the cached result
 * is returned to the parent. If the config has a toolId, the gai_tool record's test_status is
 * reset to 0 before the test and set to 1 only after a successful call.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.ai.gai.core.service.agent.CosmicActionService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiToolCosmicActionTestFormPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(GaiToolCosmicActionTestFormPlugin.class);


    public static final String BTN_CANCEL = "btncancel";
    public static final String BTN_OK = "btnok";
    public static final String BTN_TEST = "bartest";
    private static final String KEY_INPUT_ENTITY = "input_entryentity";
    /**
     * Page cache key for the raw config string; a test click rebuilds the config from this entry.
     */
    private static final String COSMIC_ACTION_CONFIG_CACHE = "_cosmic_action_config_cache_";

    public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";

    /**
     * Page cache key for the last serialized BaseResult; each shown result overwrites it, and
     * beforeClosed reads it.
     */
    public static final String COSMIC_ACTION_TEST_CACHE = "cosmic_action_test_cache";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK, BTN_CANCEL, BTN_TEST});
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        // Only the test item is handled, and other toolbar items do nothing.
        switch (key) {
            case BTN_TEST:
                testCosmicAction();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String configTag = (String) formShowParameter.getCustomParam("config");
        this.getPageCache().put(COSMIC_ACTION_CONFIG_CACHE, configTag);
        // Only inputParams feed the grid; configParams and outputParams are read later, at test
        // time.
        JSONObject config = JSONObject.parseObject(configTag);
        showInputOutputParams(config.getJSONArray("inputParams"));
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String callbackData = this.getPageCache().get(COSMIC_ACTION_TEST_CACHE);
        // Returns the most recent shown result; failures from non-business exceptions never reach
        // this cache.
        JSONObject data = JSONObject.parseObject(callbackData);
        this.getView().returnDataToParent(data);
    }

    private void showInputOutputParams(JSONArray params) {
        // Rows are cleared first so that no earlier rows remain; with null or empty params the
        // grid stays empty.
        this.getModel().deleteEntryData(KEY_INPUT_ENTITY);
        DynamicObjectCollection billEntityCollection = this.getModel().getEntryEntity(KEY_INPUT_ENTITY);
        DynamicObjectType dynamicObjectType = this.getModel().getEntryEntity(KEY_INPUT_ENTITY).getDynamicObjectType();
        if (params == null || params.isEmpty()) {
            return;
        }
        for (int i = 0; i < params.size(); i++) {
            JSONObject map = params.getJSONObject(i);
            String varName = map.getString("paramName");
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            dynamicObject.set(String.format("%s_%s", KEY_INPUT_ENTITY, "name"), varName);
            billEntityCollection.add(dynamicObject);
        }
        // Rows were added straight to the collection rather than through the model, so the entry
        // cache and the view must be refreshed before they show.
        this.getModel().updateEntryCache(billEntityCollection);
        this.getView().updateView(KEY_INPUT_ENTITY);
    }

    private void testCosmicAction() {
        String configTag = this.getPageCache().get(COSMIC_ACTION_CONFIG_CACHE);
        JSONObject config = JSONObject.parseObject(configTag);

        // 保存工具状态
        Long toolId = config.getLong("toolId");
        DynamicObject toolDO = null;
        // The finally block saves this reset, so any test that fails, throws or stops at the class
        // check leaves the record at 0.
        if (toolId != null) {
            toolDO = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            toolDO.set("test_status", "0");
        }


        BaseResult br = null;
        try {
            JSONObject inputParams = buildRequestParameters();
            JSONArray configParams = config.getJSONArray("configParams");
            JSONArray outputParams = config.getJSONArray("outputParams");

            logger.info("cosmic action test config : {}", configTag);
            logger.info("cosmic action test input params : {},config params : {}", JSONObject.toJSONString(inputParams), JSONObject.toJSONString(configParams));

            // A missing key and an empty value for serviceName or appId give the same message and
            // return before any call is made.
            if (!config.containsKey("serviceName") || !config.containsKey("appId")) {
                String message = ResManager.loadKDString("类名不存在/不正确，请确认。", "GaiToolCosmicActionTestFormPlugin_0", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
                return;
            }
            String className = config.getString("serviceName");
            String appId = config.getString("appId");
            if (StringUtils.isEmpty(className) || StringUtils.isEmpty(appId)) {
                String message = ResManager.loadKDString("类名不存在/不正确，请确认。", "GaiToolCosmicActionTestFormPlugin_0", "ai-gai-plugin");
                this.getView().showErrorNotification(message);
                return;
            }
            br = CosmicActionService.call(config, inputParams, outputParams, configParams, null, 0L, 0L);
            logger.info("cosmic action test result : {}", JSONObject.toJSONString(br));
            this.showTestResult(br);
            if (br.getStatus() && toolDO != null) {
                toolDO.set("test_status", "1");
            }
        } catch (KDBizException e) {
            // Business exceptions become a failed BaseResult, so they appear in the editor and are
            // cached like a normal result; any other exception only raises a notification.
            br = BaseResult.fail(e.getMessage());
            this.showTestResult(br);
            return;
        } catch (Exception e) {
            String errorMsg = StringUtils.isNotEmpty(e.getMessage()) ? e.getMessage()
                    : ResManager.loadKDString("自定义操作测试失败", "GaiToolCosmicActionTestFormPlugin_auto_1", "ai-gai-plugin");
            this.getView().showErrorNotification(errorMsg);
            return;
        } finally {
            if (toolDO != null) {
                SaveServiceHelper.save(new DynamicObject[]{toolDO});
            }
        }
    }

    private void showTestResult(BaseResult br) {
        CodeEdit codeEdit = getControl(CONTROL_RESULT_CODE_EDIT);
        codeEdit.setText(JSONObject.toJSONString(br,
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.WriteNullListAsEmpty));
        this.getPageCache().put(COSMIC_ACTION_TEST_CACHE, JSONObject.toJSONString(br));
        // An errCode of -1, compared ignoring case, also shows errMsg as an error notification.
        String errCode = br.getErrCode();
        if (StringUtils.equalsIgnoreCase(errCode, "-1")) {
            String errMsg = br.getErrMsg();
            this.getView().showErrorNotification(errMsg);
        }
    }

    private JSONObject buildRequestParameters() {
        EntryGrid grid = getControl(KEY_INPUT_ENTITY);
        DynamicObject[] dynamicObjects = grid.getEntryData().getDataEntitys();
        JSONObject parameters = new JSONObject();
        // Values are read as strings from the bigval_tag column; a repeated name keeps the last
        // row's value, and an empty grid gives an empty map.
        for (DynamicObject object : dynamicObjects) {
            String paramName = object.getString(String.format("%s_name", KEY_INPUT_ENTITY));
            String paramValue = object.getString(String.format("%s_bigval_tag", KEY_INPUT_ENTITY));
            parameters.put(paramName, paramValue);
        }
        return parameters;
    }
}
