package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.agent.tool.model.AuthType;
import kd.ai.gai.core.agent.tool.model.ImageParam;
import kd.ai.gai.core.enuz.agent.CtrlStrategyEnum;
import kd.ai.gai.core.service.tool.handler.ToolRegistry;
import kd.ai.gai.core.service.tool.handler.ToolTypeHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * [工具自定义编辑页]
 * [工具APP编辑页]
 *
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private final static String entryentity = "headerentryentity";

    private static final String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    private static final String TOOL_CONFIG_CACHE = "gai_tool_config";
    private static final String CONTROL_OPENAPI_AP = "openapi_ap";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";
    private static final String authContainer = "authinfo";
    private static final String apilistContainer = "apilistcontainer";
    private static final String headerContainer = "headercontainer";
    private static final String actionContainer = "actioncontainer";
    private static final String actionVarContainer = "actionvarcontainer";

    private static final String FLEX_API_CONFIG = "apiconfig";

    private static final String FLEX_MCP = "flexmcp";
    private static final String FLEX_MCP_EMPTY = "flex_mcp_empty";
    private static final String FLEX_MCP_NOT_EMPTY = "flex_mcp_not_empty";

    /**
     * 添加api
     */
    private static final String buttonaddapi = "buttonap";
    private static final String btneditapi = "editapi";

    private static final String TOOL_APP_API_FORM_ID = "gai_tool_add_api";

    private static final String apientryentity = "apientryentity";

    private static final String INPUTTREE = "inputtree";
    private static final String OUTPUTTREE = "outputtree";

    /**
     * 生成工具编号所用的字符集
     */
    private static final String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final String deleteapi = "deleteapi";
    private static final String btntestapi = "operation_test";
    private static final String outoper = "out_oper_column";
    private static final String btntestapiok = "test_ok";
    private static final String btntestingapi = "testing";
    private static final String btntestapifail = "test_fail";
    private static final String MCP_TOOL_ENTRY_ENTITY = "mcptoolentryentity";

    private ToolPageCache cache;
    /**
     * 同步工具
     */
    private static final String SYNC_TOOL = "synctool";
    private static final String ADD_API = "addapi";
    private static final String ADD_OPEN_API = "addopenapi";
    private static final String btnmcptestapi = "mcp_operation_test";
    private static final String btnmcptestapiok = "mcp_test_ok";
    private static final String btnmcptestingapi = "mcp_testing";
    private static final String btnmcptestapifail = "mcp_test_fail";
    /**
     * 工具名称的图标缓存key
     */
    private static final String CACHE_KEY_PREFIX = "toolname_images_cache";
    private static final String BTN_SYNC_TOOL = "advconbaritemap12";

    private final static Gson gson = new Gson();
    private static final String INSERTENTRYOUTPUT = "insert_action_out";

    private static final String DELETEENTRYOUTPUT = "deleteentryoutput";
    /**
     * 工具来源的缓存key
     */
    private static final String TOOL_SOURCE_CACHE = "_tool_source_cache_";
    private static final String IMPORT_API = "importinterface";
    private static final String ENABLE_TOOL = "enable";
    private static final String DISABLE_TOOL = "disable";

    private ToolTypeHandler toolTypeHandler = null;
    private static final String IMPORT_API_MODEL_TOOL = "tool";
    private static final String IMPORT_API_MODEL_API = "api";

    private static final String DISABLED_CONFIRM_ID = "DISABLED_CONFIRM_ID";
    private static final String CALLBACK_KEY_AFTER_EDIT_API = "edit_api_callback";
    private static final String CALLBACK_KEY_AFTER_ADD_API = "add_api_callback";
    private static final String CALLBACK_KEY_AFTER_IMPORT_RESTFUL_API = "afterImportRestfulAPICallback";
    private static final String CALLBACK_KEY_AFTER_TEST_RESTFUL_API = "afterTestRestfulApiCallback";
    private static final String CALLBACK_KEY_AFTER_TEST_MCP_TOOL = "afterTestMcpToolCallback";
    private static final String CALLBACK_KEY_AFTER_SELECT_OPENAPI = "select_openapi_callback";
    private static final String CALLBACK_KEY_AFTER_MCP_TOOL_DETAIL = "mcp_tool_detail_callback";
    private static final String CACHE_KEY_EDIT_API_ROW = "editapi_row";

    private static final String CACHE_KEY_TOOL_TYPE = "tool_type";
    private static final String CACHE_KEY_TOOL_ID = "tool_id";
    private static final String BUTTON_KEY_DELETE_OPENAPI = "deleteopenapi";
    private static final String BUTTON_KEY_EDIT_MCP = "editmcp";
    private static final int MAX_API_COUNT = 20;

    private static final Logger log = LoggerFactory.getLogger(GaiToolEditPlugin.class);

    @Override
    public void initialize() {
        super.initialize();
        // One ToolPageCache per plugin instance, keyed by this page's id.
        if (cache == null) {
            cache = new ToolPageCache(this.getView().getPageId());
        }

        // 初始化工具类型处理器
        if (getView().getPageCache().get("tool_type") != null) {
            toolTypeHandler =
                ToolRegistry.getHandler(ToolConstant.ToolType.fromType(getView().getPageCache().get("tool_type")));
        }

    }

    public ToolPageCache getCache() {
        return cache;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 绑定监听
        Button btnaddapi = this.getControl("buttonap");
        btnaddapi.addClickListener(this);

        Button btnEditapi = this.getControl("editapi");
        btnEditapi.addClickListener(this);

        Button btndeleteapi = this.getControl("deleteapi");
        btndeleteapi.addClickListener(this);

        // getControl returns a plain Control, so this cast fails with ClassCastException if the
        // control is not clickable.
        Control btntestapi = this.getControl("operation_test");
        ((ISuportClick)btntestapi).addClickListener(this);

        Control btntestapifail = this.getControl("test_fail");
        ((ISuportClick)btntestapifail).addClickListener(this);

        Control btntestapiok = this.getControl("test_ok");
        ((ISuportClick)btntestapiok).addClickListener(this);

        Control btntestingapi = this.getControl("testing");
        ((ISuportClick)btntestingapi).addClickListener(this);

        addItemClickListeners("toolbarap");
        // The card entry reports hyperlink clicks to this plugin, which is why the class
        // implements HyperLinkClickListener.
        CardEntry cardEntry = getControl(MCP_TOOL_ENTRY_ENTITY);
        cardEntry.addHyperClickListener(this);

        addClickListeners("vectorap_edit");
        addClickListeners(BUTTON_KEY_DELETE_OPENAPI,BUTTON_KEY_EDIT_MCP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化隐藏控件
        this.getView().setVisible(false, CONTROL_SERVICE_AUTH_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        // OpenAPI导入按钮默认隐藏
        this.getView().setVisible(false, CONTROL_OPENAPI_AP);

        // The toolId parameter must be a Long. Any other type throws ClassCastException.
        Long toolId = (Long)getView().getFormShowParameter().getCustomParam("toolId");
        if (null != toolId) {
            this.initToolData(toolId);
            // The page cache stores strings, so the id is kept in text form.
            getPageCache().put(CACHE_KEY_TOOL_ID, toolId.toString());
        } else {
            // 如果没有获取到toolId，创建新的工具
            String type = (String)getView().getFormShowParameter().getCustomParam("toolType");
            // The lambda at 220 can only capture effectively final locals, and type is reassigned
            // at 215, so the resolved type code is carried into the filter through this
            // one-element array.
            String[] types = {type};
            if (StringUtils.isEmpty(type)) {
                types[0] = ToolConstant.ToolType.RESTFUL_API.getType();
                type = ToolConstant.ToolType.RESTFUL_API.getType();
            }
            getView().getPageCache().put(CACHE_KEY_TOOL_TYPE, type);
            this.getPageCache().put(TOOL_SOURCE_CACHE,ToolConstant.ToolSource.CUSTOMIZE.getSource());
            String typeName = Arrays.stream(ToolConstant.ToolType.values())
                .filter(v -> v.getType().equals(types[0])).findFirst().get().getTypeName();
            String number = this.generateNumber();
            this.getModel().setValue("tool_number", number);
            this.getModel().setValue("tool_type", typeName);
            // advconbaritemap3 is hidden for every new tool, whatever its type.
            this.getView().setVisible(false,
                new String[] {"serviceauth_ap", "openapi_ap", "cosmic_at_ap", "advconbaritemap3"});
            // 按工具类型初始化控件状态
                if(type.equals("cosmic_action")) {
                    // 隐藏导入按钮
                    setImportBtnVisible(Boolean.FALSE);
                    this.getView().setVisible(Boolean.FALSE, new String[] {authContainer, "advconap"});
                } else if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType()) || type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                setImportBtnVisible(Boolean.FALSE);
                this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_MCP_NOT_EMPTY, BTN_SYNC_TOOL,ADD_OPEN_API,
                    "serviceauth_ap", "cosmic_at_ap", "openapi_ap", actionContainer, actionVarContainer,
                    "api_entity_container", "baractiontest"});
            } else {
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"serviceauth_ap", "cosmic_at_ap", "openapi_ap", actionContainer, actionVarContainer,
                        "api_entity_container", "baractiontest"});
            }
            // The authorization selector is read-only for internal MCP tools.
            if(type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())){
                // 选择授权信息设为禁用状态
                this.getView().setEnable(Boolean.FALSE, "auth_selector");
            }
            if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                // 获取授权类型，来设置auth_selector字段
                List<ComboItem> paramItems = getMCPAuthComboItem();
                final ComboEdit inputSourceParam = this.getControl("auth_selector");
                inputSourceParam.setComboItems(paramItems);
            }

            this.setEnableVisible(null);
        }
        // This runs for both new and existing tools.
        this.getModel().setValue("textfield", ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("picture_title", ResManager.loadKDString("工具标识", "GaiToolEditPlugin_28", "ai-gai-plugin", new Object[0]));
        this.getView().setEnable(false, new String[] {"tool_type"});
        // The tool_type field holds the display name (set at 223), so it is mapped back to the
        // type code here. An unmatched name is left as is, and then none of the type checks below
        // match.
        String toolType = (String)this.getModel().getValue("tool_type");
        for (ToolConstant.ToolType type : ToolConstant.ToolType.values()) {
            if (type.getTypeName().equals(toolType)) {
                toolType = type.getType();
                break;
            }
        }
        // Action tools hide the auth and MCP panels. All other types hide the action containers.
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {authContainer, FLEX_MCP});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {actionContainer, actionVarContainer});
        }
        if (!ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {apilistContainer, headerContainer, "too_url"});
        }else{
            // api类型隐藏MCP字段面板
            this.getView().setVisible(Boolean.FALSE, FLEX_MCP);
        }
        if (!ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"buttonap2", BTN_SYNC_TOOL, "mcp_url"});
            this.getModel().setValue("textfield2", ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        }

        // This runs after the MCP_TOOL block, so for every type except INTERNAL_MCP this text
        // replaces the one set at 277. Only INTERNAL_MCP keeps the earlier text.
        if (!ToolConstant.ToolType.INTERNAL_MCP.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE,  new String[]{"buttonap21","tool_cloud",ADD_OPEN_API});
            this.getModel().setValue("textfield2", ResManager.loadKDString("暂无接口，请先同步", "GaiToolEditPlugin_26",
                "ai-gai-plugin", new Object[0]));
        }

    }

    /**
     * 处理选定方案时的图像设置
     */
    private void handleImageForSelectedProgramme() {
        // The current-locale name is the image cache key, so the same name reuses the same icon
        // within this page. A null tool_name throws NullPointerException here.
        String name = ((OrmLocaleValue)this.getModel().getValue("tool_name")).getLocaleValue();

        // 尝试从缓存中获取图标
        Optional<String> cachedImage = this.getImageFromCache(name);
        if (cachedImage.isPresent()) {
            this.getModel().setValue("picture", cachedImage.get());
            return;
        }
        // 缓存中没有，生成新的图标并缓存
        Optional<String> images = ImageParam.createImages(name, "tool");
        // If no image can be created, the picture field is left unchanged and nothing is cached.
        images.ifPresent(imagePath -> {
            this.saveImageToCache(name, imagePath);
            this.getModel().setValue("picture", imagePath);
        });
    }

    /**
     * The cache holds a JSON map from tool name to image path. Empty or unreadable content is
     * treated as a cache miss.
     */
    private Optional<String> getImageFromCache(String programmeName) {
        String cacheContent = getPageCache().get(CACHE_KEY_PREFIX);

        if (StringUtils.isEmpty(cacheContent)) {
            return Optional.empty();
        }

        try {
            Map<String, String> imageMap =
                gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            return Optional.ofNullable(imageMap.get(programmeName));
        } catch (Exception e) {
            log.error("Failed to deserialize image cache: cache_key={}, error={}", CACHE_KEY_PREFIX, e.getMessage(), e);
            return Optional.empty();
        }
    }
    private void saveImageToCache(String toolName, String imagePath) {
        String cacheContent = getPageCache().get(CACHE_KEY_PREFIX);

        Map<String, String> imageMap;
        if (StringUtils.isEmpty(cacheContent)) {
            imageMap = new HashMap<>();
        } else {
            try {
                imageMap = gson.fromJson(cacheContent, new TypeToken<HashMap<String, String>>() {
                }.getType());
            } catch (Exception e) {
                log.error("Failed to deserialize image cache while saving: cache_key={}, error={}", CACHE_KEY_PREFIX, e.getMessage(), e);
                imageMap = new HashMap<>();
            }
        }

        imageMap.put(toolName, imagePath);
        // The whole map is re-serialized on every save.
        getPageCache().put(CACHE_KEY_PREFIX, gson.toJson(imageMap));
    }

    /**
     * 构建工具信息
     *
     * @return 工具信息
     */
    private DynamicObject buildToolInfo(){
        // Same display-name to type-code mapping as in afterCreateNewData. An unmatched name is
        // stored as is.
        String picture = (String)this.getModel().getValue("picture");
        String toolType = (String)this.getModel().getValue("tool_type");
        for (ToolConstant.ToolType type : ToolConstant.ToolType.values()) {
            if (type.getTypeName().equals(toolType)) {
                toolType = type.getType();
                break;
            }
        }

        String number = (String)this.getModel().getValue("tool_number");

        OrmLocaleValue description = (OrmLocaleValue)this.getModel().getValue("tool_description");
        DynamicObject cloud = (DynamicObject)this.getModel().getValue("tool_cloud");
        DynamicObject group = (DynamicObject)this.getModel().getValue("tool_group");
        OrmLocaleValue name = (OrmLocaleValue)this.getModel().getValue("tool_name");
        OrmLocaleValue illustrate = (OrmLocaleValue)this.getModel().getValue("illustrate");
        String url = (String)this.getModel().getValue("too_url");
        String mcpUrl = (String)getModel().getValue("mcp_url");
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("gai_tool");
        dynamicObject.set("number", number);

        // 默认全量发布
        dynamicObject.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("picture", picture);

        // Source is always customize here, whatever value is held in TOOL_SOURCE_CACHE.
        dynamicObject.set("source", "customize");

        // Creator and modifier are both the current user on every build, because a new object is
        // created each time rather than loaded.
        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        dynamicObject.set("org", BusinessDataServiceHelper.loadSingle(RequestContext.getOrCreate().getOrgId(), "bos_org"));
        dynamicObject.set("group", group);
        dynamicObject.set("cloud", cloud);

        // A selected service app replaces the cloud set at 384 with the app's business cloud, and
        // also writes that cloud back to the tool_cloud field. The app id is cached under
        // tool_app_id_ plus the tool number.
        if (null != this.getModel().getValue("serviceapp")) {
            DynamicObject appObject = (DynamicObject)this.getModel().getValue("serviceapp");
            String appid = appObject.getString("id");
            getPageCache().put("tool_app_id_" + dynamicObject.getString("number"), appid);
            dynamicObject.set("app", appObject);
            DynamicObject app = BusinessDataServiceHelper.loadSingleFromCache(appid, "bos_devportal_bizapp");
            this.getModel().setValue("tool_cloud", app.getDynamicObject("bizcloud"));
            dynamicObject.set("cloud", app.getDynamicObject("bizcloud"));
        }

        dynamicObject.set("tool_type", toolType);
        dynamicObject.set("description", description);
        dynamicObject.set("name", name);
        dynamicObject.set("illustrate", illustrate);

        JSONObject config = new JSONObject();
        // 读取缓存的工具配置
        if (StringUtils.isNotEmpty(this.getPageCache().get(TOOL_CONFIG_CACHE + dynamicObject.getString("number")))) {
            config =
                JSONObject.parseObject(this.getPageCache().get(TOOL_CONFIG_CACHE + dynamicObject.getString("number")));
        }
        // too_url takes precedence. mcp_url is used only when too_url is null or empty.
        config.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
        // authtype is reset to NO_AUTH on every build, overwriting any value from the cached
        // config.
        config.put("authtype", AuthType.NO_AUTH.getType());

        // headerList is written only when rows exist. With zero header rows, a headerList already
        // present in the cached config is kept unchanged.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
        if (entryentity.size() > 0) {
            JSONArray headerlist = new JSONArray();
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entity = entryentity.get(i);
                JSONObject headerParam = new JSONObject();
                headerParam.put("key", entity.getString("header_key"));
                headerParam.put("value", entity.getString("header_value"));
                headerlist.add(headerParam);
            }
            config.put("headerList", headerlist);
        }

        // This runs after picture was copied into the object at 376, so an icon generated here
        // reaches the model field but not this object.
        if (StringUtils.isEmpty((String)this.getModel().getValue("picture"))) {
            this.handleImageForSelectedProgramme();
        }
        dynamicObject.set("config_tag", config.toJSONString());
        // A freshly built tool always starts with status C and disabled.
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", 0);
        // The merged config is written back, so the next build starts from it.
        getPageCache().put(TOOL_CONFIG_CACHE + dynamicObject.getString("number"), config.toJSONString());

        this.getModel().setValue("tool_detail", dynamicObject);

        return dynamicObject;
    }

    /**
     * 构建swagger的请求头列表
     * 
     * @param swagger swagger
     */
    private void buildHeader(JSONObject swagger) {
        // A missing or empty list leaves the existing header rows untouched. Only a non-empty list
        // replaces them.
        JSONArray headerList = swagger.getJSONArray("headerList");
        if (null == headerList || headerList.isEmpty()) {
            return;
        }
        // 清空原有请求头后重新填充
        getModel().deleteEntryData(entryentity);
        for (int i = 0; i < headerList.size(); i++) {
            JSONObject parameter = headerList.getJSONObject(i);
            String name = parameter.getString("key");
            String value = parameter.getString("value");
            int newEntryRow = getModel().createNewEntryRow(entryentity);
            getModel().setValue("header_key", name, newEntryRow);
            getModel().setValue("header_value", value, newEntryRow);
        }
    }

    /**
     * 生成工具编号
     * 
     * @return 工具编号
     */
    private String generateNumber() {
        // The number is tool- followed by 8 characters drawn from 62 symbols, for 13 characters in
        // total. That gives 62^8 = 218,340,105,584,896 combinations. Uniqueness against existing
        // tools is not checked here.
        StringBuilder number = new StringBuilder("tool-");
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            int index = random.nextInt(charSet.length());
            number.append(charSet.charAt(index));
        }
        return number.toString();
    }



}
