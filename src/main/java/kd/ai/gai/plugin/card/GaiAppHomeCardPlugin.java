/*
 * Drives the home card of a generative-AI app page by filling one custom control with JSON and
 * answering the events that control sends back. When a new page is created, loadData checks a
 * saved initialization flag: if set, it sends the current user's latest agents and processes,
 * process templates, enabled models and article links; if not, it sends only the flag. customEvent
 * parses each event's arguments as JSON and opens bill, list or menu pages, reloads a section, or
 * runs the setup checks. beginInitial starts background checks that push results over websocket,
 * and finishedInitial saves the flag and halts pending model checks. Every payload is wrapped by
 * buildData.
 */
package kd.ai.gai.plugin.card;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.aicc.core.ConnectExecutor;
import kd.ai.gai.core.flow.template.FlowTemplate;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.n2aparam.N2aParamConfig;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.util.PropertiesLoader;
import kd.ai.gai.core.util.ShowFormUtil;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.gptas.adapter.vectordb.vdb.service.VDBServiceProxy;
import kd.bos.gptas.api.vector.DynamicEmbeddingModel;
import kd.bos.gptas.common.vectordb.VectorStoreFactory;
import kd.bos.gptas.common.vectordb.model.VectorQuery;
import kd.bos.gptas.common.vectordb.service.VectorStoreService;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.service.KDDateFormatUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;

import org.apache.commons.lang3.StringUtils;

public class GaiAppHomeCardPlugin extends AbstractFormPlugin {


    /**
     * Key of the custom control; it is both the local control and the target control id for
     * websocket pushes.
     */
    private static final String CUSTOM_CONTROL = "newhome";

    private static final String GAI_AGENT = "gai_agent";
    private static final String AGENT_SELECT_PROPERTIES = "picture,name,id,description";
    private static final String CREATE_TIME_DESC = "createtime desc";
    /**
     * Row limit for the agent, process and process template queries, which all sort newest first.
     */
    private static final int TOP = 8;
    private static final String GAI_PROCESS = "gai_process";
    private static final String PROCESS_SELECT_PROPERTIES = "id,name,servicedesc,desc";

    /**
     * Used for process templates; flow and ispreset are needed to build a FlowTemplate and count
     * its nodes.
     */
    private static final String SELECT_PROPERTIES = "id,name,servicedesc,desc,group.name,flow,ispreset";

    private static final String GAI_PROCESS_TEMPLATE = "gai_process_template";
    private static final String PROCESS_TEMPLATE_NAME = "processTemplate";
    private static final Log log = LogFactory.getLog(GaiAppHomeCardPlugin.class);

    private static final String SELECT_PROPERTIES1 = "name,modeltype,modelowner,llmtype,embeddingconfig,configmodel,entryentity.authtype,entryentity.modelurl,entryentity.authurl,entryentity.clientid,entryentity.secretkey,entryentity.usersecretkey,,entryentity.apikey,entryentity.paralleltype,entryentity.maxparallel,entryentity.customparam";


    private static final String ARTICLE = "article";

    private static final String SDK = "sdk";

    private static final String GAI_HOME_ARTICLE = "gai_home_article";

    private static final String AICC_SERVICE = "aicc_service";

    private static final String GAI_GPT_ASSISTANT_CONFIG = "gai_gpt_assistant_config";


    private static final String ENABLE = "enable";

    private static final String GAI_HOME_INITIAL = "gai_home_initial";

    private CustomControl customControl;
    /**
     * Built in initialize and shared by loadAgent and loadProcess, so both list only enabled rows
     * created by the current user; it is null until initialize runs.
     */
    private QFilter[] creatorFilter;

    /**
     * Maps the type or entity string sent by the front end to the form id to open; the names agent
     * and process match the type tags written by loadAgent and loadProcess.
     */
    enum PageType {
        AGENT("agent", GAI_AGENT),
        PROCESS("process", GAI_PROCESS),
        PROCESS_TEMPLATE(PROCESS_TEMPLATE_NAME, GAI_PROCESS_TEMPLATE),
        MODEL("model", AICC_SERVICE),
        KNOWLEDGE("knowledge", "aikm_knl_manager"),
        TOOL("tool", "gai_tool"),
        EVALUATION("evaluation", "aikm_evaluationstart"),
        LOG("log", "gai_log")
        ;
        private final String name;

        private final String entryName;

        PageType(String name, String entryName) {
            this.name = name;
            this.entryName = entryName;
        }

        public String getName() {
            return name;
        }

        public String getEntryName() {
            return entryName;
        }

        /**
         * Linear scan by exact, case-sensitive name; an unknown or null name returns null, and
         * every caller then does nothing.
         */
        public static PageType getByName(String name) {
            for (PageType value : PageType.values()) {
                if (value.getName().equals(name)) {
                    return value;
                }
            }
            return null;
        }
    }


    @Override
    public void initialize() {
        super.initialize();
        this.customControl = this.getView().getControl(CUSTOM_CONTROL);
        this.creatorFilter = new QFilter[]{new QFilter("creator", "=", RequestContext.get().getCurrUserId()).and(ENABLE, "=", "1")};

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        loadData();
    }

    private void loadData() {
        final boolean initial = isInitial();
        final JSONObject data = buildInitData(initial);
        // A true flag sends the full data as type initData; otherwise type initial carries only
        // init false and the overseas marker.
        customControl.setData(buildData(data, initial ? "initData" : "initial"));
    }

    /**
     * With success false the result has only init and isOverSeaProduct; processes are appended to
     * the agents array, so the front end gets one mixed list told apart by each item's type field.
     */
    private JSONObject buildInitData(boolean success) {
        final JSONObject data = new JSONObject();
        if (success) {
            final JSONArray agents = loadAgent();
            final JSONArray process = loadProcess();
            final JSONArray processTemplates = loadProcessTemplate();
            final List<JSONObject> modelData = loadModelData();
            agents.addAll(process);
            data.put("agents", agents);
            data.put("processTemplate", processTemplates);
            data.put("modelData", modelData);
            data.put(ARTICLE, buildArticle());
        }
        data.put("init", success);
        data.put("isOverSeaProduct", VersionCompatibilityUtils.isOverSeaProduct());
        return data;
    }

    /**
     * A config entry with a non-empty article is returned whole, including any other keys it has;
     * otherwise both URLs come from the core properties file and either may be null.
     */
    private JSONObject buildArticle() {
        final JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo(GAI_HOME_ARTICLE);
        if (appConfigInfo != null && StringUtils.isNotEmpty(appConfigInfo.getString(ARTICLE))) {
            return appConfigInfo;
        }
        final JSONObject object = new JSONObject();
        final String articleUrl = PropertiesLoader.getProperty("ai-gai-core.properties", "app_home_article_url");
        final String sdkUrl = PropertiesLoader.getProperty("ai-gai-core.properties", "app_home_sdk_url");
        object.put(ARTICLE, articleUrl);
        object.put(SDK, sdkUrl);
        return object;
    }

    /**
     * Reads the same config entry that finishedInitial writes; a missing entry or missing success
     * key both give false.
     */
    private boolean isInitial() {
        final JSONObject appConfigInfo = N2aParamConfig.getAppConfigInfo(GAI_HOME_INITIAL);
        if (appConfigInfo == null) {
            return false;
        }
        return appConfigInfo.getBooleanValue("success");
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        final String eventArgs = e.getEventArgs();

        final String eventName = e.getEventName();

        final JSONObject requestData = JSON.parseObject(eventArgs);

        switch (eventName) {
            case "openDataPage": {
                final String type = requestData.getString("type");
                final PageType pageType = PageType.getByName(type);
                if (pageType != null) {
                    final String entryName = pageType.getEntryName();
                    final String id = requestData.getString("id");
                    final String name = requestData.getString("name");
                    openDataPage(entryName, id, name);
                }
                break;
            }

            case "openMoreData": {
                final String billType = requestData.getString("type");
                final PageType billPageType = PageType.getByName(billType);
                if (billPageType != null) {
                    final String entryName = billPageType.getEntryName();
                    openMoreData(entryName);
                }
                break;
            }

            case "createAgent": {
                createAgent();
                break;
            }

            case "refresh":
                final String type = requestData.getString("type");
                refresh(type);
                break;

            case "initial":
                loadData();
                break;

            case "createProcessByTemplate": {
                final String id = requestData.getString("id");
                createProcessByTemplate(id);
                break;
            }
            case "beginInitial":
                beginInitial();
                break;
            case "finishedInitial":
                finishedInitial();
                break;

            case "createModel":
                createModel();
                break;

            // Uses the PageType form id as the entity to look up in the app's menus.
            case "openMenu": {
                String entity = requestData.getString("entity");
                PageType name = PageType.getByName(entity);
                if (name != null) {
                    openMenu(name.entryName);
                }
                break;
            }

            case "createAssistant": {
                final String channel = requestData.getString("entity");
                createAssistant(channel);
                break;
            }


        }


    }

    /**
     * The sidebar channel opens the default assistant record for editing; any other channel opens
     * a new assistant config bill with the channel passed as a custom parameter.
     */
    private void createAssistant(String channel) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(GAI_GPT_ASSISTANT_CONFIG);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam("channel", channel);
        if ("sidebar".equals(channel)) {
            bsp.setStatus(OperationStatus.EDIT);
            bsp.setPkId(AssistantService.DEFAULT_ASSISTANT_ID);
        }
        getView().showForm(bsp);
    }

    /**
     * Looks the menu up by form id in the current app; if no menu matches, nothing opens. The
     * menu's params string is parsed into a map for the open call.
     */
    private void openMenu(String entity) {
        final AppMenuInfo menu = getMenu(entity);
        if (menu == null) {
            return;
        }
        final String appId = this.getView().getFormShowParameter().getAppId();
        final AppInfo appInfoByNumber = AppMetadataCache.getAppInfoByNumber(appId);
        OpenPageUtils.openMenu(this.getView(), menu.getId(), appInfoByNumber.getId(), JSON.parseObject(menu.getParams(), Map.class));
    }

    private void createModel() {
        openMenu(AICC_SERVICE);
    }

    /**
     * Returns the first menu whose form id equals the entity, or null when the app has no menus or
     * none match.
     */
    private AppMenuInfo getMenu(String entity) {
        final String appId = this.getView().getFormShowParameter().getAppId();

        final List<AppMenuInfo> menulist = AppMetadataCache.getAppMenusInfoByAppId(appId);

        if (menulist == null || menulist.isEmpty())
            return null;

        for (final AppMenuInfo menu : menulist) {
            // 实体标识
            final String menuFormId = menu.getFormId();
            if (menuFormId != null && menuFormId.equals(entity)) {
                return menu;
            }
        }
        return null;
    }


    /**
     * Saves success, the formatted current time and the user id as the initialization flag, so
     * later isInitial calls return true. The same JSON goes into the page cache, where
     * buildDataToExecute sees it and stops its connection attempts, and loadData then sends the
     * full data.
     */
    private void finishedInitial() {
        final JSONObject data = new JSONObject();
        data.put("success", true);
        final DateFormat dateTimeFormat = KDDateFormatUtils.getDateTimeFormat();
        data.put("date", dateTimeFormat.format(new Date()));
        data.put("user", RequestContext.get().getCurrUserId());
        N2aParamConfig.save(GAI_HOME_INITIAL, data.toJSONString());
        getView().getPageCache().put(GAI_HOME_INITIAL, data.toJSONString());
        loadData();
    }

    /**
     * The three checks run as separate background tasks and report on their own, so the front end
     * gets checkVector, checkLLM and checkEmbedding messages in no fixed order.
     */
    private void beginInitial() {
        checkVector();
        checkLLM();
        checkEmbedding();
    }

    private void checkEmbedding() {
        ThreadPools.executeOnce(
                "gai-check-embedding",
                () -> buildDataToExecute("EMBEDDING")
        );
    }

    private void checkLLM() {
        ThreadPools.executeOnce(
                "gai-check-llm",
                () -> buildDataToExecute("LLM")
        );
    }

    /**
     * For each enabled, visible service of the given type, tries its connection entries in order.
     * The first entry that connects adds the service's name and owner to a growing array, pushes
     * the whole array, and moves on to the next service. A failing entry is logged and the next is
     * tried. Example: service A connects on its second entry and B on its first, giving pushes of
     * [A] and then [A, B], followed by a finished message holding [A, B].
     */
    private void buildDataToExecute(String modelType) {
        final String type = "LLM".equals(modelType) ? "checkLLM" : "checkEmbedding";
        final DynamicObject[] load = BusinessDataServiceHelper.load(AICC_SERVICE, SELECT_PROPERTIES1, new QFilter[]{
                new QFilter(ENABLE, "=", "1").and("modeltype", "=", modelType).and("isvisible", "=", "1")
        });

        final JSONObject object = new JSONObject();
        final JSONArray objects = new JSONArray();
        for (final DynamicObject dynamicObject : load) {
            final DynamicObjectCollection connectSettings = dynamicObject.getDynamicObjectCollection("entryentity");
            for (final DynamicObject v : connectSettings) {
                try {
                    // Checked before every connection attempt; once finishedInitial has stored the
                    // flag the task returns at once and sends no finished message.
                    final String s = getView().getPageCache().get(GAI_HOME_INITIAL);
                    if (StringUtils.isNotEmpty(s)) {
                        return;
                    }
                    final ConnectExecutor executor = new ConnectExecutor(dynamicObject, v);
                    final boolean connected = executor.executeConnect();
                    if (connected) {
                        final JSONObject data = new JSONObject();
                        final ILocaleString name = dynamicObject.getLocaleString("name");
                        if (name != null) {
                            data.put("name", name.getLocaleValue());
                        }
                        data.put("modelowner", dynamicObject.getString("modelowner"));
                        objects.add(data);
                        object.put("data", objects);
                        PushMsgService.pushWSData(getView().getPageId(),
                                getView().getFormShowParameter().getRootPageId(),
                                CUSTOM_CONTROL,
                                buildData(object, type)
                        );
                        break;
                    }
                } catch (Exception e) {
                    log.error(e);
                }
            }
        }
        // Runs after all services are tried; if none connected, the message has finished true and
        // no data key.
        object.put("finished", true);
        PushMsgService.pushWSData(getView().getPageId(),
                getView().getFormShowParameter().getRootPageId(),
                CUSTOM_CONTROL,
                buildData(object, type)
        );
    }

    /**
     * Reports init false with the exception message if the store cannot be created or the test
     * search throws; otherwise reports the support flags, the store type and init true.
     */
    private void checkVector() {
        ThreadPools.executeOnce("gai-check-vector", () -> {
            final JSONObject object = new JSONObject();
            VectorStoreService vectorStoreService;
            try {
                vectorStoreService = VectorStoreFactory.create(DynamicEmbeddingModel.KINGDEE_EMBEDDING_NEW);
            } catch (Exception e) {
                object.put("init", false);
                object.put("data", e.getMessage());
                PushMsgService.pushWSData(getView().getPageId(),
                        getView().getFormShowParameter().getRootPageId(),
                        CUSTOM_CONTROL,
                        buildData(object, "checkVector")
                );
                log.error("check vector error", e);
                return;
            }
            final boolean supportVector = vectorStoreService.supportVector();
            final boolean supportFullText = vectorStoreService.supportFullText();
            VectorQuery vectorQuery = new VectorQuery();
            vectorQuery.setTopK(1);
            vectorQuery.setQueryText("hi");
            vectorQuery.setTopK(10);
            // Searches a fixed repository with a query text and a synthetic vector; only whether
            // the search throws matters, and its result is discarded.
            vectorQuery.setRepositoryIds(Collections.singletonList("aikm_hometest"));
            vectorQuery.setQueryVector(mockVectorFloat());
            try {
                vectorStoreService.search(vectorQuery);
            } catch (Exception e) {
                object.put("init", false);
                object.put("data", e.getMessage());
                PushMsgService.pushWSData(getView().getPageId(),
                        getView().getFormShowParameter().getRootPageId(),
                        CUSTOM_CONTROL,
                        buildData(object, "checkVector")
                );
                log.error("check vector error", e);
                return;
            }
            object.put("supportVector", supportVector);
            object.put("supportFullText", supportFullText);
            object.put("vectorType", getVectorType(vectorStoreService));
            object.put("init", true);
            PushMsgService.pushWSData(getView().getPageId(),
                    getView().getFormShowParameter().getRootPageId(),
                    CUSTOM_CONTROL,
                    buildData(object, "checkVector")
            );
        });
    }

    /**
     * Builds 1024 rising values 0.01, 0.02, 0.03 and so on, ending near 10.24 with float rounding,
     * as the query vector for the test search.
     */
    private List<Float> mockVectorFloat() {
        final ArrayList<Float> floats = new ArrayList<>();
        float f = 0f;
        for (int i = 0; i < 1024; i++) {
            f = f + 0.01f;
            floats.add(f);
        }
        return floats;
    }

    /**
     * Any store that is not a VDBServiceProxy is reported as Milvus.
     */
    private String getVectorType(VectorStoreService vectorStoreService) {
        if (vectorStoreService instanceof VDBServiceProxy) {
            return "Elasticsearch";
        }
        return "Milvus";
    }

    /**
     * A blank type sends nothing, while an unrecognised type still sends a refresh message with an
     * empty data object. Unlike the initial load, agents and processes are sent under separate
     * keys here.
     */
    private void refresh(String type) {
        if (StringUtils.isBlank(type)) {
            return;
        }
        final JSONObject data = new JSONObject();
        switch (type) {
            case "agent": {
                final JSONArray agents = loadAgent();
                final JSONArray process = loadProcess();
                data.put("agents", agents);
                data.put(PageType.PROCESS.getName(), process);
                break;
            }
            case PROCESS_TEMPLATE_NAME: {
                final JSONArray dynamicObjects = loadProcessTemplate();
                data.put(PROCESS_TEMPLATE_NAME, dynamicObjects);
                break;
            }
            default:
                break;
        }
        customControl.setData(buildData(data, "refresh"));
    }

    /**
     * Common message shape for setData and websocket pushes: type names the message, data holds
     * the content, and time is the current epoch milliseconds.
     */
    private static JSONObject buildData(JSONObject data, String type) {
        final JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("data", data);
        object.put("time", System.currentTimeMillis());
        return object;
    }

    /**
     * The list form id comes from the entity's list form config, and the entity itself is set as
     * the bill form the list shows.
     */
    private void openMoreData(String entryName) {
        ListShowParameter bsp = new ListShowParameter();
        final FormConfig listFormConfig = FormMetadataCache.getListFormConfig(entryName);
        bsp.setBillFormId(entryName);
        bsp.setFormId(listFormConfig.getListFormId());
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(bsp);
    }

    /**
     * Opens a new process bill and passes the template id as a custom parameter. The current org
     * id is stored as createOrg only if it is not already there, so the first value in the page
     * cache stays.
     */
    private void createProcessByTemplate(String id) {
        BillShowParameter bsp = new BillShowParameter();
        bsp.setFormId(PageType.PROCESS.getEntryName());
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setCustomParam("templateId", id);
        if (getPageCache().get("createOrg") == null)
            getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
        getView().showForm(bsp);
    }

    private void createAgent() {
        BillShowParameter bsp = new BillShowParameter();
        final String entryName = PageType.AGENT.getEntryName();
        bsp.setFormId(entryName);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        if (getPageCache().get("createOrg") == null)
            getPageCache().put("createOrg", String.valueOf(RequestContext.get().getOrgId()));
        getView().showForm(bsp);
    }

    /**
     * A blank id opens nothing; a non-numeric id makes Long.parseLong throw. The page id is
     * derived from the main view, form id and primary key, and the bill opens in edit mode with
     * the given name as caption.
     */
    private void openDataPage(String entryName, String id, String name) {
        BillShowParameter bsp = new BillShowParameter();
        if (StringUtils.isBlank(id)) {
            return;
        }
        bsp.setPkId(Long.parseLong(id));
        bsp.setFormId(entryName);
        bsp.setPageId(ShowFormUtil.getBillPageId(getView().getMainView(), bsp.getFormId(), bsp.getPkId() + ""));
        bsp.setCaption(name);
        bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        bsp.setStatus(OperationStatus.EDIT);
        getView().showForm(bsp);
    }

    /**
     * Lists every enabled model service regardless of creator, with no row limit.
     */
    private List<JSONObject> loadModelData() {
        final DynamicObject[] load = BusinessDataServiceHelper.load(AICC_SERVICE, "id,name,modeltype,modelowner", new QFilter[]{
                new QFilter(ENABLE, "=", "1")
        });

        return Arrays.stream(load).map(v -> {
            final JSONObject object = new JSONObject();
            object.put("name", getLocaleNameWithFallback(v.getLocaleString("name")));
            object.put("modeltype", v.getString("modeltype"));
            object.put("id", v.getString("id"));
            object.put("modelowner", v.getString("modelowner"));
            return object;
        }).collect(Collectors.toList());
    }

    /**
     * Newest eight enabled templates; each becomes a FlowTemplate only to count its nodes.
     */
    private JSONArray loadProcessTemplate() {

        final DynamicObject[] load = BusinessDataServiceHelper.load(GAI_PROCESS_TEMPLATE, SELECT_PROPERTIES, new QFilter[]{
                new QFilter(ENABLE, "=", "1"),

        }, CREATE_TIME_DESC, TOP);

        final JSONArray objects = new JSONArray();
        for (final DynamicObject dynamicObject : load) {
            final FlowTemplate flowTemplate = new FlowTemplate(dynamicObject.getBoolean("ispreset"),
                    dynamicObject.getString("id"), dynamicObject.getString("name"),
                    dynamicObject.getString("desc"), dynamicObject.getString("flow")
                    );
            final int nodeNumByTemplateId = FlowTemplateFactory.getNodeNumByTemplateId(flowTemplate);
            final JSONObject object = new JSONObject();
            final ILocaleString localeString = dynamicObject.getLocaleString("group.name");
            // Localized default group label, used when the template has no group name.
            String name = ResManager.loadKDString("未分类", "GaiAppHomeCardPlugin_0", "ai-gai-plugin");
            if (localeString != null) {
                name = localeString.getLocaleValue();
            }
            object.put("groupName", name);
            object.put("nodeNumber", nodeNumByTemplateId);
            object.put("id", dynamicObject.getString("id"));
            object.put("name", dynamicObject.getString("name"));
            // The desc key is filled from servicedesc; the desc column only feeds the
            // FlowTemplate.
            object.put("desc", dynamicObject.getString("servicedesc"));
            objects.add(object);
        }
        return objects;
    }

    private JSONArray loadProcess() {
        // Only the current user's enabled processes, newest eight, each tagged with type process
        // so the front end can route a later openDataPage event.
        final DynamicObject[] load = BusinessDataServiceHelper.load(GAI_PROCESS, PROCESS_SELECT_PROPERTIES, creatorFilter, CREATE_TIME_DESC, TOP);
        final JSONArray objects = new JSONArray();
        for (final DynamicObject dynamicObject : load) {
            final JSONObject object = new JSONObject();
            object.put("name", getLocaleNameWithFallback(dynamicObject.getLocaleString("name")));
            object.put("servicedesc", dynamicObject.getString("servicedesc"));
            object.put("desc", dynamicObject.getString("desc"));
            object.put("id", dynamicObject.getString("id"));
            object.put("type", "process");
            objects.add(object);
        }
        return objects;
    }

    private JSONArray loadAgent() {
        final DynamicObject[] load = BusinessDataServiceHelper.load(GAI_AGENT, AGENT_SELECT_PROPERTIES, creatorFilter, CREATE_TIME_DESC, TOP);
        final JSONArray objects = new JSONArray();
        for (final DynamicObject dynamicObject : load) {
            final JSONObject object = new JSONObject();
            object.put("name", getLocaleNameWithFallback(dynamicObject.getLocaleString("name")));
            final String picture = dynamicObject.getString("picture");
            if (StringUtils.isNotEmpty(picture)) {
                // The stored picture value is turned into a full image URL; an empty value leaves
                // the picture key out.
                object.put("picture", UrlService.getImageFullUrl(picture));
            }
            object.put("id", dynamicObject.getString("id"));
            object.put("description", dynamicObject.getString("description"));
            object.put("type", "agent");
            objects.add(object);
        }
        return objects;
    }

    /**
     * Falls back from the current-locale value to the default item and then to the zh_CN entry.
     * Example: an empty current value with a null default item and a zh_CN value X returns X; a
     * null argument returns an empty string.
     */
    private String getLocaleNameWithFallback(ILocaleString localeString) {
        if (localeString == null) {
            return "";
        }
        String value = localeString.getLocaleValue();
        if (StringUtils.isEmpty(value)) {
            final String val = localeString.getDefaultItem();
            value = val == null ? (String) localeString.get("zh_CN") : val;
        }
        return value;
    }
}
