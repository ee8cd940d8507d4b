/*
 * Drives the assistant configuration form. On load it reloads a saved record, fixes up the avatar
 * path and shows either the H5 landing-page panels (type "C") or the custom panels. Skill editing
 * comes from the "gpt_skill" custom control as named request events. The working skill list and
 * the ids deleted since the last save are held in the page cache, keyed by assistant id, and reach
 * the database only on save. A Save is cancelled until the front end answers with doSaveSkillList,
 * which sets a cache marker, runs the save, then persists the skills and pushes a fresh initial
 * config to the "gpt_gai" chat control.
 */
package kd.ai.gai.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.dto.Assistant;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.Agent;
import kd.ai.gai.core.domain.dto.agent.PageQuery;
import kd.ai.gai.core.domain.dto.agent.PageResult;
import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.domain.vo.ResourceVO;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.helper.GptPrivacyHelper;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.core.service.SkillService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.util.GaiAssPictureHelper;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.ass.GaiAssistantSharePlugin;
import kd.ai.gai.plugin.ass.ReleaseChannel;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 助手配置
 */
public class GaiAssistantConfigPlugin extends AbstractGaiAssistantPlugin implements RowClickEventListener {
    private static final Log log = LogFactory.getLog(GaiAssistantConfigPlugin.class);
    
    /**
     * Relative chat path that buildUrl appends to the domain context URL to form the H5 link.
     */
    public static final String AI_H5_CHAT_DO = "ai/h5/chat.do";
    /**
     * Guide panel shown only while the working skill list holds more than one entry; hidden in the
     * custom layout.
     */
    public static final String KEY_PROMPT = "flexpanel_prompt";
    public static final String GAI_GPT_CONTROL = "gpt_gai";
    /**
     * Key in the front end's JSON payload that carries the ids already chosen, used to preselect
     * rows in the F7 list.
     */
    public static final String SKILL_ID_LIST = "skillIdList";
    /**
     * Page cache marker for the save handshake. While it is empty, beforeDoOperation cancels a
     * Save and asks the front end to send its skill list first. doSaveSkillList sets it to "true",
     * and every Save check clears it again.
     */
    public static final String DO_SAVE_SKILL_LIST = "do_save_skill_mark";
    public static final String ASSISTANT_MSG = "assistantMsg";
    /**
     * Page cache key holding the last URL built by buildUrl, read by the copy button and the share
     * form.
     */
    private static final String H5_URL_LABEL = "h5url_label";
    private static final String VECTOR_COPY_URL = "vectorcopyurl";
    
    /**
     * Panels shown together for the H5 type and hidden for every other type; CUSTOM_FLEX is
     * toggled the opposite way.
     */
    private static final String[] H5FLEX = new String[] { "flexpanel_h5url", "flexpanel_guest" };
    private static final String[] CUSTOM_FLEX = new String[] { "flexpanelap14", "flexpanelap142" };
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_3 = "GaiAssistantConfigPlugin_3";
    private static final String GAI_ASSISTANT_CONFIG_PLUGIN_4 = "GaiAssistantConfigPlugin_4";
    private static final String AI_GAI_PLUGIN = "ai-gai-plugin";
    
    /**
     * Localized prompt shown when sharing is requested before the assistant has a positive id.
     */
    private static String getMsgDescription3() {
        return ResManager.loadKDString("请先完成配置并保存数据。", "GaiAssistantConfigPlugin_15173747",
                AI_GAI_PLUGIN, new Object[0]);
    }
    
    /**
     * Localized prompt shown when copy or share is clicked while the model has unsaved changes.
     */
    private static String getMsgDescription4() {
        return ResManager.loadKDString("数据已修改，请先保存配置。", "GaiAssistantConfigPlugin_15173748",
                AI_GAI_PLUGIN, new Object[0]);
    }
  
    /**
     * Controls registered for clicks. The last one copies the cached H5 URL; the other three open
     * the share form.
     */
    private static final String[] COPY_NAME = new String[] { "copyflexpanelap", "copyvectorap", "copylabelap", "vectorcopyurl" };
    private static final String GAI_H5_SHARE_URL = "gai_h5_share_url";

    /**
     * Field that stores the assistant type. "C" selects the H5 layout, any other non-empty value
     * selects the custom layout, and "A" is forced for the default assistant.
     */
    private static final String TYPE = "type";
    private static final String H5 = "C";
    private static final String DEFAULT_TYPE = "A";
    public static final String CUSTOM = "B";

    /**
     * Page cache key prefix, suffixed with the assistant id, for a JSON list of skill ids removed
     * since the last save. After a successful save it is passed to SkillService.saveList.
     */
    private static final String TEMP_DELETED_SKILL_LIST = "skill_id_list_cache_deleted";

    /**
     * Registers the copy and share buttons for click events and makes this plugin the row-click
     * listener of the entry grid.
     */
    @Override
    public void initialize() {
        addClickListeners(COPY_NAME);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addRowClickListener(this);
    }

    /**
     * Reloads an existing record and adjusts the default assistant before binding.
     */
    @Override
    public void beforeBindData(EventObject e) {
        this.getView().getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        super.beforeBindData(e);
        Object pkId = this.getModel().getValue("id");
        // id 非 0 时重新加载已有数据
        if (pkId != null && !(pkId + "").equals("0")) {
            final IBillModel model = (IBillModel) this.getModel();
            model.load(pkId);
            getView().getFormShowParameter().setCaption(getStringValue(model.getValue("name")));
            getModel().setDataChanged(false);
        }
        // id为 10000 的系统助手
        if (pkId != null) {
            // The id is cast to Long here. The default assistant always gets type "A" and has its
            // tips panels hidden.
            final long id = (Long)pkId;
            if (id == AssistantService.DEFAULT_ASSISTANT_ID) {
                getModel().setValue(TYPE, DEFAULT_TYPE);
                this.getView().setVisible(false, "flexpanelap141", "flex_tips");
            }
        }
    }

    /**
     * Turns a field value into display text. null becomes "", a String is returned as is, a
     * multilingual OrmLocaleValue gives its current-locale text, and anything else uses toString.
     */
    private String getStringValue(Object value) {
        if (value == null) {
            return StringUtils.EMPTY;
        }
        if (value instanceof String) {
            return (String) value;
        }
        if(value instanceof OrmLocaleValue){
            return ((OrmLocaleValue) value).getLocaleValue();
        }
        return value.toString();
    }

    /**
     * Mirrors the stored type into "asstype" and into the "chooseType" cache entry, because
     * beforeDoOperation reads the type to save from that cache. It then switches the layout.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView formView = getView();
        FormShowParameter parameter = formView.getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        Long assistantId = (Long) getModel().getValue("id");
        this.setReleaseChannel(assistantId);
        assistantFormInit(formView, null, assistantId);
        Object type = getModel().getValue(TYPE);
        if (type != null && !StringUtils.EMPTY.equals(type)) {
            getModel().setValue("asstype", type);
            IPageCache pageCache = this.getPageCache();
            pageCache.put("chooseType", (String) type);
            if (type.equals(H5)) {
                h5EditPage();
            } else {
                customEditPage();
            }
        }
        // The setValue calls above (picture, asstype) mark the model dirty. Without this reset,
        // click would refuse copy and share right after opening the form.
        getModel().setDataChanged(false);
    }

    /**
     * 设置 发布渠道的数据
     *
     * @param assistantId 助手id
     */
    private void setReleaseChannel(Long assistantId) {
        Object picPath = getModel().getValue("picture");
        if (assistantId == AssistantService.DEFAULT_ASSISTANT_ID) {
            if (null == picPath || StringUtils.EMPTY.equals(picPath)) {
              picPath = GaiAssPictureHelper.getHost()+"/kingdee/gai/images/pc/icon/Cosmic_48_48.png";
            }
        } else if (assistantId == 0L) {
            picPath = GaiAssPictureHelper.getHost()+"/kingdee/gai/images/pc/tool/avatar.png";
        }
        if (picPath != null && ((String)picPath).contains("${host}")) {
            picPath = GaiAssPictureHelper.replaceHost((String)picPath);
        }
        getModel().setValue("picture", picPath);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change entry is read. An empty new value returns early, so the cached
        // "chooseType" keeps the previous choice. Otherwise the cache is updated so the next Save
        // stores the new type.
        if ("asstype".equals(name)) {
            ChangeData[] changeSet = e.getChangeSet();
            if (changeSet != null) {
                if (changeSet.length > 0) {
                    Object newValue = changeSet[0].getNewValue();
                    if (newValue == null || StringUtils.EMPTY.equals(newValue)) {
                        return;
                    }
                    String type = newValue + "";
                    IPageCache pageCache = this.getPageCache();
                    pageCache.put("chooseType", type);
                    if (type.equals(H5)) {
                        h5EditPage();
                    } else {
                        customEditPage();
                    }
                }
            }
        }
    }
    
    /**
     * A new record gets the same slide setting and form initialisation as afterBindData. It skips
     * the type-based layout switch because no type is stored yet.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
      IFormView formView = getView();
      FormShowParameter parameter = formView.getFormShowParameter();
      parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
      Long assistantId = (Long) getModel().getValue("id");
      assistantFormInit(formView, null, assistantId);
    }

    /**
     * 自定义落地页编辑展示
     */
    private void customEditPage() {
        this.getView().setVisible(false, H5FLEX);
        this.getView().setVisible(true, CUSTOM_FLEX);
        this.getView().setVisible(false, KEY_PROMPT);
    }

    /**
     * h5 落地页展示
     */
    private void h5EditPage() {
        this.getView().setVisible(true, H5FLEX);
        this.getView().setVisible(false, CUSTOM_FLEX);
        buildUrl();
    }

    /**
     * Builds the H5 chat link and stores it both in the label and in the page cache. Example: id
     * 42 with guest on gives the context URL plus
     * "ai/h5/chat.do?accountId=<account>&assistant=42&userId=guest"; id 0 leaves out the assistant
     * parameter.
     */
    private void buildUrl() {
        StringBuilder appendUrl = new StringBuilder();
        appendUrl.append(addEndString(UrlService.getDomainContextUrl())).append(AI_H5_CHAT_DO);
        Long assistantId = (Long) getModel().getValue("id");
        appendUrl.append("?accountId=").append(RequestContext.get().getAccountId());
        if (assistantId > 0) {
            appendUrl.append("&assistant=").append(assistantId);
        }
        // Unboxed directly, so the "isguest" value must be a non-null Boolean.
        boolean isguest = (boolean) getModel().getValue("isguest");
        if (isguest) {
            appendUrl.append("&userId=guest");
        }
        Label label = getControl("h5url");
        label.setText(appendUrl.toString());
        getPageCache().put(H5_URL_LABEL, appendUrl.toString());
    }

    /**
     * Adds a single trailing slash when it is missing so the relative chat path joins cleanly; a
     * URL that already ends in "/" is returned unchanged.
     */
    private String addEndString(String urlStr) {
        if (urlStr.endsWith("/")) {
            return urlStr;
        }
        return urlStr + "/";
    }

    /**
     * Guards Save in two ways: it rejects a blank avatar, and it enforces the skill-list
     * handshake.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            IPageCache pageCache = this.getPageCache();
            // 设置助手的类型
            String choose = pageCache.get("chooseType");
            getModel().setValue(TYPE, choose);
            // 校验字段有效性
            String picture = (String) getModel().getValue("picture");
            if (StringUtils.isBlank(picture)) {
                getView().showTipNotification(
                        ResManager.loadKDString("请上传头像。", "RelChannelPlugin_4", AI_GAI_PLUGIN, new Object[0]));
                args.setCancel(true);
                return;
            }
            String doSave = this.getView().getPageCache().get(DO_SAVE_SKILL_LIST);
            // No marker means this Save did not come from doSaveSkillList. The Save is cancelled,
            // and the front end is asked through "gpt_skill" to submit its list, which later
            // re-enters via doSaveSkillList.
            if (StringUtils.isEmpty(doSave)) {

                Map<String, Object> resultMap = ResultVoHelper.buildPreSaveSkillList();
                CustomControl control = getControl("gpt_skill");
                control.setData(resultMap);
                args.setCancel(true);
            }
            // Cleared on every Save check, whether it passed or was cancelled, so each later Save
            // repeats the handshake.
            this.getView().getPageCache().put(DO_SAVE_SKILL_LIST, null);
        }
    }

    /**
     * After saving, reloads the persisted record and saves it again with the host removed from the
     * picture path. The stored path then carries no host, and setReleaseChannel restores one for
     * display.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        Object source = args.getSource();
        if (source instanceof Save) {
            Long assistantId = (Long) getModel().getValue("id");
            DynamicObject update = BusinessDataServiceHelper.loadSingle(assistantId,
                    "gai_gpt_assistant_config");
            if (update == null) {
                return;
            }
            String picture = update.getString("picture");
            update.set("picture", GaiAssPictureHelper.deleteHost(picture));
            SaveServiceHelper.save(new DynamicObject[]{update});
        }
    }

    /**
     * Events from "gpt_skill" are handled by invokeCustomEvent; every other key goes to the parent
     * plugin. The slide setting is reapplied on each event.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        IFormView formView = this.getView();
        FormShowParameter parameter = formView.getFormShowParameter();
        parameter.setCustomParam("slideEnv", SLIDEENV.ASSISTANT);
        String key = e.getKey();
        final String eventArgs = e.getEventArgs();
        final String eventName = e.getEventName();
        if (key.equals("gpt_skill")) {
            invokeCustomEvent(eventName, eventArgs, key);
            return;
        }
        super.customEvent(e);
    }

    /**
     * Dispatches a "gpt_skill" request. The event name must match a RequestActionType constant,
     * because valueOf throws otherwise, and the arguments must be a JSON object. Cases that return
     * skip the final reply, while cases that break reply to "gpt_skill" only when resultMap is
     * non-empty.
     */
    private void invokeCustomEvent(String eventName, String eventArgs, String controlKey) {

        RequestActionType requestActionType = RequestActionType.valueOf(eventName.trim());
        JSONObject requestData = JSON.parseObject(eventArgs);
        CustomControl customControl = getControl(controlKey);
        Map<String, Object> resultMap = new HashMap<>();
        switch (requestActionType) {
            case doAddAgent: {
                // Opens the agent picker, preselecting the ids the front end reports as already
                // chosen.
                JSONArray skillIdArr = requestData.getJSONArray(SKILL_ID_LIST);
                showSkillF7("gai_agent", skillIdArr);
                break;
            }
            case doAddProcess: {
                JSONArray processIdArr = requestData.getJSONArray(SKILL_ID_LIST);
                showSkillF7("gai_process", processIdArr);
                break;
            }
            case doSaveSkillList: {
                // The marker must be set before invokeOperation below, so that beforeDoOperation
                // lets this Save through.
                this.getView().getPageCache().put(DO_SAVE_SKILL_LIST, "true");
                String skillJsonArrString = requestData.getString("skillList");
                // Caches the submitted list under the current id, which is 0 for a record not yet
                // saved.
                this.getView().getPageCache().put("skill_id_list_cache" + getModel().getValue("id"), skillJsonArrString);
                List<Skill> skillList = JSON.parseObject(skillJsonArrString, new TypeReference<List<Skill>>() {
                });
                final String introduce = getStringValue(getModel().getValue("introduce"));
                if (introduce != null) {
                    getModel().setValue("introduce", GaiUtils.removeExtraNewLines(introduce));
                }
                String number = (String) getModel().getValue("number");
                if (StringUtils.isEmpty(number)) {
                    getModel().setValue("number", ReleaseChannel.createNumber());
                }
                OperationResult result = this.getView().invokeOperation("save");
                if (result.isSuccess()) {
                    // Uses the first saved primary key, which is the real id even when the form
                    // started as a new record.
                    long pkId = (Long) result.getSuccessPkIds().get(0);
                    //补充删除的skillIds
                    String deletedIdStr = getView().getPageCache().get(TEMP_DELETED_SKILL_LIST + pkId);
                    // When deletions are pending they are passed along. This branch returns, so no
                    // reply goes to "gpt_skill"; only the chat control is updated inside
                    // saveSkillAndSendMsg.
                    if (StringUtils.isNotEmpty(deletedIdStr)) {
                        List<Long> ids = JSON.parseObject(deletedIdStr, new TypeReference<List<Long>>() {
                        });
                        saveSkillAndSendMsg(skillList, pkId, ids);
                        return;
                    } else {
                        resultMap = (saveSkillAndSendMsg(skillList, pkId));
                    }
                }
                break;
            }
            // Opens the skill manager modally with the assistant id as a string. Its close is
            // handled under the "skillManage" action id in closedCallBack.
            case skillManage: {
                Object assistantId = getModel().getValue("id");
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setCustomParam("assistant", assistantId + "");
                formShowParameter.setFormId("gai_assi_skill_manage");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "skillManage"));
                getView().showForm(formShowParameter);
                break;
            }
            case preSaveSkillList:
                return;
            // Removes the requested ids from the working list by string comparison with
            // Skill.getId. Ids are appended to the deleted-id cache across calls without removing
            // duplicates. Example: list [1,2,3] with ids ["2"] leaves [1,3] and records ["2"]; a
            // later ["3"] makes the record ["2","3"].
            case deleteSkill: {
                final List<Skill> skills = new ArrayList<>(getTemList((Long) getModel().getValue("id")));
                List<String> ids = JSON.parseObject(requestData.getString("ids"), new TypeReference<List<String>>() {
                });
                // Deletion works on the current list (cached, or else loaded from the database),
                // which is then written back to the cache.
                skills.removeIf(v -> ids.contains(v.getId()));
                //保存到缓存中
                String deleteIds = getView().getPageCache().get(TEMP_DELETED_SKILL_LIST + (getModel().getValue("id")));
                List<String> deletedIds = new ArrayList<>();
                if (StringUtils.isNotEmpty(deleteIds)) {
                    deletedIds = JSON.parseObject(deleteIds, new TypeReference<List<String>>() {
                    });
                }
                deletedIds.addAll(ids);
                getView().getPageCache().put(
                        TEMP_DELETED_SKILL_LIST + ((Long) getModel().getValue("id")),
                        JSON.toJSONString(deletedIds));
                // 保存前不修改数据库,仅在前端展示
                // 更新cache中数据
                getView().getPageCache().put("skill_id_list_cache" + ((Long) getModel().getValue("id")), JSON.toJSONString(skills));
                customControl.setData(ResultVoHelper.buildProcessList(skills));
                return;
            }
            // Caches the submitted list as the working list and redraws the chat control
            // "gpt_gai", not "gpt_skill". The prompt is visible only for two or more skills: a
            // null list, an empty list or a single skill hides it.
            case saveTempSkillList: {
                Object pkId = getModel().getValue("id");
                String skillJsonArrString = requestData.getString("skillList");
                List<Skill> skillList = JSON.parseObject(skillJsonArrString, new TypeReference<List<Skill>>() {
                });
                //添加新功能指引flexpanel_prompt
                getView().setVisible(skillList != null && !skillList.isEmpty() && skillList.size() != 1, KEY_PROMPT);
                getView().getPageCache().put("skill_id_list_cache" + ((Long) pkId), skillJsonArrString);
                CustomControl gptGaiControl = getControl(GAI_GPT_CONTROL);
                gptGaiControl.setData(ResultVoHelper.buildProcessList(skillList));
                return;
            }
            // Replies to "gpt_skill" with the working list, taken from the cache or else from the
            // database, and applies the same prompt rule as saveTempSkillList.
            case getTempSkillList: {
                Object pkId = getModel().getValue("id");
                List<Skill> skillList = getTemList((Long) pkId);
                //添加新功能指引flexpanel_prompt
                getView().setVisible(skillList != null && !skillList.isEmpty() && skillList.size() != 1, KEY_PROMPT);
                resultMap = ResultVoHelper.buildProcessList(skillList);
                break;
            }
            // Shows the front end's message. resultMap stays empty, so nothing is sent back.
            case doNotSaveSkillList:
                String errMsg = requestData.getString("msg");
                getView().showErrorNotification(errMsg);
                break;
            default:
                resultMap = new HashMap<>();
        }
        if (!resultMap.isEmpty()) {
            customControl.setData(resultMap);
        }
    }

    /**
     * Returns the cached working list when the cache string is non-empty; otherwise it loads the
     * assistant's skills through SkillService. A cached "[]" counts as non-empty, so after every
     * skill is deleted the empty list is returned rather than the saved one.
     */
    public List<Skill> getTemList(Long pkId) {
        String temList = getView().getPageCache().get("skill_id_list_cache" + pkId);
        List<Skill> skillList;
        if (StringUtils.isNotEmpty(temList)) {
            skillList = JSON.parseObject(temList, new TypeReference<List<Skill>>() {
            });
        } else {
            skillList = SkillService.getList(pkId, null, null, true, false);
        }
        return skillList;
    }

    /**
     * Same as the three-argument form with no deleted ids.
     */
    public Map<String, Object> saveSkillAndSendMsg(List<Skill> skillList, long pkId) {
        return saveSkillAndSendMsg(skillList, pkId, null);
    }

    /**
     * Persists the list together with the deletions, opens a new chat context in the slide for
     * pkId, and sends the chat control two actions. The first is "initial", with a config built
     * from the saved assistant; the second is "processList", with the skills. If the assistant is
     * not found, the config is sent with only its defaults. The URL is rebuilt because the id may
     * have just become positive.
     */
    public Map<String, Object> saveSkillAndSendMsg(List<Skill> skillList, long pkId, List<Long> deletedIds) {
        Map<String, Object> resultMap = new HashMap<>();
        SkillService.saveList(pkId, skillList, deletedIds);
        GaiUtils.newContextInSlide(getView(), getChatSessionId(), pkId);
        GaiInitConfig gaiInitConfig = new GaiInitConfig();
        Assistant assistant = AssistantService.getOne(pkId);
        if (null != assistant) {
            String picture = assistant.getPicture();
            // The avatar is set only for a non-empty stored picture, converted to a web URL by
            // AgentService.
            if (kd.bos.util.StringUtils.isNotEmpty(picture)) {
                String avatar = AgentService.assemblyPictureWebUrl(picture);
                gaiInitConfig.setAvatar(avatar);        
            }
            gaiInitConfig.setAssistantId(StrUtils.longAsString(assistant.getId()));
            gaiInitConfig.setAssistantName(assistant.getName());
            gaiInitConfig.setIntroduce(assistant.getIntroduce());
            gaiInitConfig.setOpeningSpeech(assistant.getOpeningSpeech());
            // 当前用户是否已同意隐私协议
            gaiInitConfig.setUserAgree(GptPrivacyHelper.isUserAgree(RequestContext.get().getCurrUserId()));
        }
        ActionVO actionVO1 = new ActionVO();
        actionVO1.setType(ResultActionType.initial);
        actionVO1.setData(gaiInitConfig);
        ActionVO actionVO2 = new ActionVO();
        actionVO2.setType(ResultActionType.processList);
        actionVO2.setData(skillList);
        // The "time" entry is set to the current milliseconds, so every payload differs from the
        // one before.
        resultMap.put("time", System.currentTimeMillis() + "");
        List<ActionVO> list = new ArrayList<>();
        list.add(actionVO1);
        list.add(actionVO2);
        resultMap.put("actionList", list);
        CustomControl gptGaiControl = getControl(GAI_GPT_CONTROL);
        if (!resultMap.isEmpty()) {
            gptGaiControl.setData(resultMap);
        }
        buildUrl();
        return resultMap;
    }

    /**
     * Handles the F7 pickers, whose action id is the form id set in showSkillF7, and the skill
     * manager.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(GaiFormIdEnum.GAI_AGENT.getId())
                || event.getActionId().equals(GaiFormIdEnum.GAI_PROCESS.getId())) {
            ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) event.getReturnData();
            // A cancelled picker, or one with no selected rows, changes nothing.
            if (listSelectedRowCollection == null||listSelectedRowCollection.isEmpty()) {
                return;
            }
            List<Skill> temList = getTemList((Long)getModel().getValue("id"));
            // 根据暂存的skillList收集已有的id
            List<Long> skillIds = new ArrayList<>();
            if (!temList.isEmpty()) {
                // Existing ids are parsed as longs, so every skill id in the working list must be
                // numeric.
                List<Long> collect = temList.stream()
                        .map(v -> Long.parseLong(v.getId())).collect(Collectors.toList());
                skillIds.addAll(collect);
            }
            //排除出已经选择的id
            List<Long> selectedIdList = new ArrayList<>(listSelectedRowCollection.size());
            // Skips rows already in the working list. Example: a working list [5,7] with a
            // selection of [7,9] queries only 9.
            for (ListSelectedRow listSelectedRow : listSelectedRowCollection) {
                Long primaryKeyValue = (Long) listSelectedRow.getPrimaryKeyValue();
                if (skillIds.contains(primaryKeyValue)) {
                    continue;
                }
                selectedIdList.add(primaryKeyValue);
            }
            //获取skillList
            PageQuery pageQuery = new PageQuery();
            // The agent query fetches at most 100 selected ids in one page.
            pageQuery.setPageSize(100);
            pageQuery.setIdList(selectedIdList);
            PageResult<Agent> agentPage = AgentService.getAgentPage(pageQuery);
            List<Agent> agentList = agentPage.getList();
            //向前端返回选择的智能体
            CustomControl customControl = getControl("gpt_skill");
            CustomControl customControl2 = getControl(GAI_GPT_CONTROL);
            List<Skill> skills = new ArrayList<>(10);
            // Agents are mapped to skills one by one; for the process picker the skills come from
            // ProcessService by id instead.
            if ("gai_agent".equals(event.getActionId())) {
                for (Agent agent : agentList) {
                    Skill skill = getSkill(agent);
                    skills.add(skill);
                }
            } else {
                //智能流程添加
                skills = ProcessService.getProcessByIds(selectedIdList);
            }
            if (skills != null) {
                temList.addAll(skills);
            }
            // The merged list is pushed to both controls, while the page cache keeps its previous
            // working list.
            customControl.setData(ResultVoHelper.buildProcessList(temList));
            customControl2.setData(ResultVoHelper.buildProcessList(temList));
        } else if (event.getActionId().equals("skillManage")) {
            Object returnData = event.getReturnData();
            if (returnData != null) {
                Map<String, Object> data = (Map<String, Object>)returnData;
                Object success = data.get("success");
                // The success notice appears only when the manager returns a map whose "success"
                // entry equals true.
                if (success != null && success.equals(true)) {
                    getView().showSuccessNotification(ResManager
                            .loadKDString("保存成功。", "GaiAssSkillManagePlugin_3", AI_GAI_PLUGIN, new Object[0]));
                }
            }
        }
    }
    
    /**
     * Copies agent fields into a Skill of type AGENT. The agent's resources JSON array is joined
     * with commas, so ["image","file"] becomes "image,file"; an empty value leaves the string
     * empty.
     */
    private static Skill getSkill(Agent agent) {
        Skill skill = new Skill();
        skill.setId(agent.getAgentId()+"");
        skill.setName(agent.getName());
        skill.setNumber(agent.getNumber());
        skill.setType(Skill.Type.AGENT);
        skill.setPicture(agent.getPicture());
        skill.setBgColor(agent.getBgColor());
        skill.setPrologue(agent.getPrologue());
        skill.setServiceDes(agent.getDescription());
        ResourceVO resourceVO = new ResourceVO();
        String resourceType=StringUtils.EMPTY;
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(agent.getResources())) {
            resourceType = JSONArray.parseArray(agent.getResources()).stream()
                    .map(Object::toString).collect(Collectors.joining(","));
        }
        resourceVO.setResources(resourceType);
        resourceVO.setSupport(agent.getSupport());
        resourceVO.setMaxNumber(agent.getMaxNumber());
        resourceVO.setOtherMaxSzie(150);
        resourceVO.setPicMaxSize(10);
        skill.setResourceVO(resourceVO);
        return skill;
    }

    /**
     * @param formId             要展示的f7列表页面formId
     * @param selectedIdJsonArr 已经被选择的的智能体id集合
     */
    private void showSkillF7(String formId, JSONArray selectedIdJsonArr) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setShowApproved(true);
        lsp.setBillFormId(formId);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700px");
        inlineStyleCss.setWidth("1200px");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        lsp.setLookUp(true);
        // 过滤启用的智能体
        QFilter qFilter = new QFilter("enable", "=", EnableEnum.YES.getKeyStr());
        RequestContext.get().getCurrUserId();
        MetadataServiceHelper.getDataEntityType(formId);
        List<QFilter> qFilters= Collections.singletonList(qFilter);
        lsp.getListFilterParameter().setQFilters(qFilters);
        // 设置选中的集合
        // 多选时设置选中的智能体id
        lsp.setLookUp(true);
        Long[] idList = new Long[selectedIdJsonArr.size()];
        for (int i = 0; i < selectedIdJsonArr.size(); i++) {
            idList[i] = selectedIdJsonArr.getLong(i);
        }
        lsp.setSelectedRows(idList);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), formId));
        getView().showForm(lsp);
    }

    /**
     * For the copy and share controls, any unsaved change blocks the action with a prompt. The URL
     * button copies the cached link. The others open the share form only when the assistant has a
     * positive id, which means it has been saved.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        List<String> list = Arrays.asList(COPY_NAME);
        if (list.contains(source.getKey())) {
            boolean dataChanged = getModel().getDataChanged();
            if (dataChanged) {
                getView().showTipNotification(ResManager.loadKDString(getMsgDescription4(),
                        GAI_ASSISTANT_CONFIG_PLUGIN_4, AI_GAI_PLUGIN, new Object[0]));
                return;
            }

            if (VECTOR_COPY_URL.equals(source.getKey())) {
                GaiAssistantSharePlugin.copy(getPageCache().get(H5_URL_LABEL),getView());
                return;
            }
            Long assistantId = (Long)getModel().getValue("id");
            if (assistantId >0) {
                showShareForm(assistantId);
            } else {
                getView().showTipNotification(ResManager
                        .loadKDString(getMsgDescription3(), GAI_ASSISTANT_CONFIG_PLUGIN_3, AI_GAI_PLUGIN, new Object[0]));
            }
        }
    }

    /**
     * Passes the localized name, the opening speech, the cached H5 URL and the current working
     * skill list to the share form as one custom parameter.
     */
    private void showShareForm(Long assistantId) {
        Map<String, Object> map = new HashMap<>();
        Object name =  getModel().getValue("name");
        Object openingSpeech = getModel().getValue("openingspeech");
        map.put("name", getStringValue(name));
        map.put("openingspeech", getStringValue(openingSpeech));
        map.put("url", getPageCache().get(H5_URL_LABEL));
        map.put("skillList", getTemList((long)assistantId));
        FormShowParameter bsp = new FormShowParameter();
        bsp.setFormId(GAI_H5_SHARE_URL);
        bsp.getOpenStyle().setShowType(ShowType.Modal);
        bsp.setCustomParam(ASSISTANT_MSG,map);
        getView().showForm(bsp);
    }
}
