/*
 * Edits one AI tool of four kinds (RESTful API, cosmic action, MCP tool, and internal MCP built on
 * platform OpenAPI records): it loads a saved tool or starts a new one, renders its APIs as card
 * rows, opens dialogs to add, import, inspect and test them, and saves the record. The shared
 * state is a JSON config in the page cache, keyed by gai_tool_config plus the tool number. Loaders
 * write it, field changes and dialog callbacks edit it, and updateToolField merges it with the
 * grid before saveTool persists it. Card rows and apiList entries are paired by operationId or by
 * row index, so their order must match.
 */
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
import java.util.ArrayList;
import kd.ai.gai.core.service.tool.handler.RestfulApiToolHandler;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import com.alibaba.fastjson.parser.Feature;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.service.tool.handler.OpenApiToolHandler;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.mcp.spec.McpSchema;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.collections4.CollectionUtils;
import java.util.Objects;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.agent.tool.util.EnhancedCrlfValidator;
import kd.ai.gai.core.agent.tool.util.HttpHeaderValidator;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.UrlValidator;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.ai.gai.core.agent.tool.CosmicOpenAPIConstant;
import kd.ai.gai.core.agent.tool.model.OperationParam;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.util.HashSet;
import java.util.Iterator;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.base.util.OpenApiDataPreviewUtil;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiDataToJsonFormatUtils;
import kd.bos.xdb.util.Pair;

/**
 * [工具自定义编辑页]
 * [工具APP编辑页]
 *
 */
public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Key of the request-header grid. buildHeader and propertyChanged reach it through this
     * constant, while buildToolInfo and updateToolField use the same literal directly.
     */
    private final static String entryentity = "headerentryentity";

    /**
     * Panels holding the credential fields of each auth type: serviceauth_ap for service keys,
     * openapi_ap for OAuth and cosmic_at_ap for the cosmic_access_token type. The select* helpers
     * show at most one of them, so adding a type means adding a panel here and a helper below.
     */
    private static final String CONTROL_SERVICE_AUTH_AP = "serviceauth_ap";
    /**
     * Prefix of the page-cache key for the tool's JSON config. The full key appends the tool
     * number, e.g. gai_tool_config followed by tool-Ab3xQ9kZ, so editing tool_number points later
     * reads at a different entry.
     */
    private static final String TOOL_CONFIG_CACHE = "gai_tool_config";
    private static final String CONTROL_OPENAPI_AP = "openapi_ap";
    private static final String CONTROL_COSMIC_ACCESS_TOKEN_AP = "cosmic_at_ap";
    /**
     * Containers hidden or shown per tool type: auth info for RESTful and MCP tools, the API list
     * and header grid for RESTful tools, and the two action containers for cosmic-action tools.
     */
    private static final String authContainer = "authinfo";
    private static final String apilistContainer = "apilistcontainer";
    private static final String headerContainer = "headercontainer";
    private static final String actionContainer = "actioncontainer";
    private static final String actionVarContainer = "actionvarcontainer";

    /**
     * Key of the RESTful API list panel; resetApiCount rewrites its title text with the current
     * API count.
     */
    private static final String FLEX_API_CONFIG = "apiconfig";

    /**
     * MCP list panel and its two children; the code shows flex_mcp_empty when there are no MCP
     * rows and flex_mcp_not_empty otherwise, and swaps them whenever the list empties or fills.
     */
    private static final String FLEX_MCP = "flexmcp";
    private static final String FLEX_MCP_EMPTY = "flex_mcp_empty";
    private static final String FLEX_MCP_NOT_EMPTY = "flex_mcp_not_empty";

    /**
     * 添加api
     */
    private static final String buttonaddapi = "buttonap";
    /**
     * Key of the per-row edit button on the RESTful API card; click matches the same text in lower
     * case.
     */
    private static final String btneditapi = "editapi";

    /**
     * Form id of the add/edit API dialog, opened with an empty form by showAddApiForm and with the
     * selected API's JSON by the edit click.
     */
    private static final String TOOL_APP_API_FORM_ID = "gai_tool_add_api";

    /**
     * Card entry listing RESTful APIs. Its row i shows apiList element i, and rows are also
     * matched to config entries by the operationid field.
     */
    private static final String apientryentity = "apientryentity";

    /**
     * Tree grids of cosmic-action input and output parameters; child rows carry the id of their
     * parent in pid, with pid 0 on top-level rows.
     */
    private static final String INPUTTREE = "inputtree";
    private static final String OUTPUTTREE = "outputtree";

    /**
     * 生成工具编号所用的字符集
     */
    private static final String charSet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final String deleteapi = "deleteapi";
    /**
     * Per-row test controls of the RESTful API card: operation_test while untested, test_ok after
     * a pass, test_fail after a failure, testing while a test dialog is open. The code shows one
     * of them per row and hides the rest.
     */
    private static final String btntestapi = "operation_test";
    private static final String outoper = "out_oper_column";
    private static final String btntestapiok = "test_ok";
    private static final String btntestingapi = "testing";
    private static final String btntestapifail = "test_fail";
    /**
     * Card entry shared by MCP tools and internal MCP tools; rows are matched to config entries
     * through mcptool_operationid.
     */
    private static final String MCP_TOOL_ENTRY_ENTITY = "mcptoolentryentity";

    /**
     * Page cache wrapper keyed by the page id, created in initialize and exposed through getCache.
     */
    private ToolPageCache cache;
    /**
     * 同步工具
     */
    private static final String SYNC_TOOL = "synctool";
    /**
     * Operation keys handled in afterDoOperation: addapi opens the add-API dialog, addopenapi
     * opens the OpenAPI picker.
     */
    private static final String ADD_API = "addapi";
    private static final String ADD_OPEN_API = "addopenapi";
    /**
     * MCP card counterparts of the RESTful test controls, with the same untested, passed, failed
     * and running roles.
     */
    private static final String btnmcptestapi = "mcp_operation_test";
    private static final String btnmcptestapiok = "mcp_test_ok";
    private static final String btnmcptestingapi = "mcp_testing";
    private static final String btnmcptestapifail = "mcp_test_fail";
    /**
     * 工具名称的图标缓存key
     */
    private static final String CACHE_KEY_PREFIX = "toolname_images_cache";
    /**
     * Toolbar item that triggers MCP synchronisation; hidden for tool types other than MCP tool.
     */
    private static final String BTN_SYNC_TOOL = "advconbaritemap12";

    /**
     * Used only to read and write the tool-name-to-icon map kept in the page cache.
     */
    private final static Gson gson = new Gson();
    /**
     * Operation keys checked in beforeDoOperation before a row is added to or removed from the
     * output parameter tree.
     */
    private static final String INSERTENTRYOUTPUT = "insert_action_out";

    private static final String DELETEENTRYOUTPUT = "deleteentryoutput";
    /**
     * 工具来源的缓存key
     */
    private static final String TOOL_SOURCE_CACHE = "_tool_source_cache_";
    /**
     * Operation keys handled in afterDoOperation: importinterface imports APIs, enable and disable
     * change the saved tool's enable flag.
     */
    private static final String IMPORT_API = "importinterface";
    private static final String ENABLE_TOOL = "enable";
    private static final String DISABLE_TOOL = "disable";

    /**
     * Builds request and response parameter JSON from the tree grids in
     * saveCosmicActionDataToJsonConfig. It is set only when the page cache already holds tool_type
     * when initialize runs, and otherwise stays null.
     */
    private ToolTypeHandler toolTypeHandler = null;
    /**
     * Import dialog modes: tool (from the btnimport toolbar item) also fills name, description and
     * URL from the import, api (from the importinterface operation) only merges APIs.
     */
    private static final String IMPORT_API_MODEL_TOOL = "tool";
    private static final String IMPORT_API_MODEL_API = "api";

    /**
     * Callback id of the confirm box shown when disabling a tool that agents or task flows still
     * reference.
     */
    private static final String DISABLED_CONFIRM_ID = "DISABLED_CONFIRM_ID";
    /**
     * Close-callback action ids of child dialogs; closedCallBack switches on the same literal
     * texts, so renaming one here needs the matching case changed there.
     */
    private static final String CALLBACK_KEY_AFTER_EDIT_API = "edit_api_callback";
    private static final String CALLBACK_KEY_AFTER_ADD_API = "add_api_callback";
    private static final String CALLBACK_KEY_AFTER_IMPORT_RESTFUL_API = "afterImportRestfulAPICallback";
    private static final String CALLBACK_KEY_AFTER_TEST_RESTFUL_API = "afterTestRestfulApiCallback";
    private static final String CALLBACK_KEY_AFTER_TEST_MCP_TOOL = "afterTestMcpToolCallback";
    private static final String CALLBACK_KEY_AFTER_SELECT_OPENAPI = "select_openapi_callback";
    private static final String CALLBACK_KEY_AFTER_MCP_TOOL_DETAIL = "mcp_tool_detail_callback";
    /**
     * Page-cache key for the row an API dialog works on. The edit click and editMCP store the
     * selected row, showAddApiForm stores the row count (the append position),
     * afterEditRestfulApiCallback reads and removes it, afterMcpToolDetailCallback only reads it.
     */
    private static final String CACHE_KEY_EDIT_API_ROW = "editapi_row";

    /**
     * tool_type holds the type code and lets initialize pick a type handler; tool_id holds the
     * saved primary key, written on load and after save and read when deleting an internal MCP
     * API.
     */
    private static final String CACHE_KEY_TOOL_TYPE = "tool_type";
    private static final String CACHE_KEY_TOOL_ID = "tool_id";
    private static final String BUTTON_KEY_DELETE_OPENAPI = "deleteopenapi";
    private static final String BUTTON_KEY_EDIT_MCP = "editmcp";
    /**
     * Cap on APIs per tool, checked by isExceedMaxApiCount as a strict greater-than: 18 existing
     * plus 2 new gives 20 and is allowed, 18 plus 3 gives 21 and is refused.
     */
    private static final int MAX_API_COUNT = 20;

    private static final Logger log = LoggerFactory.getLogger(GaiToolEditPlugin.class);

    /**
     * Runs before the other event handlers of this plugin instance, so the cache wrapper and the
     * type handler are ready for them.
     */
    @Override
    public void initialize() {
        super.initialize();
        // Created once per plugin instance, bound to this page's id so all reads share the same
        // page cache.
        if (cache == null) {
            cache = new ToolPageCache(this.getView().getPageId());
        }

        // 初始化工具类型处理器
        if (getView().getPageCache().get("tool_type") != null) {
            // Resolves the handler from the type code cached by afterCreateNewData or
            // initToolData; fromType must recognise the cached code.
            toolTypeHandler =
                ToolRegistry.getHandler(ToolConstant.ToolType.fromType(getView().getPageCache().get("tool_type")));
        }

    }

    public ToolPageCache getCache() {
        return cache;
    }

    @Override
    public void registerListener(EventObject e) {
        // Every listener registered here routes into click, itemClick or hyperLinkClick of this
        // class.
        super.registerListener(e);
        // 绑定监听
        Button btnaddapi = this.getControl("buttonap");
        btnaddapi.addClickListener(this);

        Button btnEditapi = this.getControl("editapi");
        btnEditapi.addClickListener(this);

        Button btndeleteapi = this.getControl("deleteapi");
        btndeleteapi.addClickListener(this);

        // getControl returns a plain Control for these keys, so each is cast to ISuportClick to
        // receive clicks on the test status controls.
        Control btntestapi = this.getControl("operation_test");
        ((ISuportClick)btntestapi).addClickListener(this);

        Control btntestapifail = this.getControl("test_fail");
        ((ISuportClick)btntestapifail).addClickListener(this);

        Control btntestapiok = this.getControl("test_ok");
        ((ISuportClick)btntestapiok).addClickListener(this);

        Control btntestingapi = this.getControl("testing");
        ((ISuportClick)btntestingapi).addClickListener(this);

        // Toolbar item clicks arrive in itemClick, which handles baractiontest and btnimport.
        addItemClickListeners("toolbarap");
        // Hyperlink clicks on MCP card rows open the linked OpenAPI record in hyperLinkClick, for
        // internal MCP tools only.
        CardEntry cardEntry = getControl(MCP_TOOL_ENTRY_ENTITY);
        cardEntry.addHyperClickListener(this);

        // The description edit button switches a row into editing mode; the delete and edit-MCP
        // buttons act on the current MCP row.
        addClickListeners("vectorap_edit");
        addClickListeners(BUTTON_KEY_DELETE_OPENAPI,BUTTON_KEY_EDIT_MCP);
    }

    /**
     * Fills the form either from a saved tool (toolId passed by the caller) or as a new tool of
     * the passed toolType, defaulting to RESTful API, then hides panels by tool type.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 初始化隐藏控件
        this.getView().setVisible(false, CONTROL_SERVICE_AUTH_AP, CONTROL_COSMIC_ACCESS_TOKEN_AP);
        // OpenAPI导入按钮默认隐藏
        this.getView().setVisible(false, CONTROL_OPENAPI_AP);

        // The caller passes the saved tool's id; its absence means a new tool is being created.
        Long toolId = (Long)getView().getFormShowParameter().getCustomParam("toolId");
        if (null != toolId) {
            // Loads the record, copies it first when isCopy is 1, and renders it by type.
            this.initToolData(toolId);
            // Recorded so the internal MCP delete can look up whether an API is referenced.
            getPageCache().put(CACHE_KEY_TOOL_ID, toolId.toString());
        } else {
            // 如果没有获取到toolId，创建新的工具
            String type = (String)getView().getFormShowParameter().getCustomParam("toolType");
            // A one-element array lets the lambda below read the type while the variable type is
            // reassigned in the empty case.
            String[] types = {type};
            if (StringUtils.isEmpty(type)) {
                types[0] = ToolConstant.ToolType.RESTFUL_API.getType();
                type = ToolConstant.ToolType.RESTFUL_API.getType();
            }
            // Cached type code lets initialize resolve the type handler on later requests of this
            // page.
            getView().getPageCache().put(CACHE_KEY_TOOL_TYPE, type);
            // New tools are custom tools; the edit dialog receives this source with the API JSON.
            this.getPageCache().put(TOOL_SOURCE_CACHE,ToolConstant.ToolSource.CUSTOMIZE.getSource());
            // Maps the type code to its display name; findFirst().get() throws
            // NoSuchElementException when the passed code matches no ToolType.
            String typeName = Arrays.stream(ToolConstant.ToolType.values())
                .filter(v -> v.getType().equals(types[0])).findFirst().get().getTypeName();
            // New tools get a random number such as tool-Ab3xQ9kZ; the page-cache config key is
            // derived from it.
            String number = this.generateNumber();
            this.getModel().setValue("tool_number", number);
            // The form holds the display name, not the code, so code comparisons below first
            // convert it back.
            this.getModel().setValue("tool_type", typeName);
            this.getView().setVisible(false,
                new String[] {"serviceauth_ap", "openapi_ap", "cosmic_at_ap", "advconbaritemap3"});
            // 按工具类型初始化控件状态
                if(type.equals("cosmic_action")) {
                    // 隐藏导入按钮
                    setImportBtnVisible(Boolean.FALSE);
                    // Cosmic-action tools configure an app and service instead of auth, so the
                    // auth container and the advanced panel are hidden.
                    this.getView().setVisible(Boolean.FALSE, new String[] {authContainer, "advconap"});
                } else if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType()) || type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())) {
                setImportBtnVisible(Boolean.FALSE);
                // Both MCP kinds start with the empty-list panel and hide the RESTful and action
                // controls and the sync button until tools exist.
                this.getView().setVisible(Boolean.FALSE, new String[] {FLEX_MCP_NOT_EMPTY, BTN_SYNC_TOOL,ADD_OPEN_API,
                    "serviceauth_ap", "cosmic_at_ap", "openapi_ap", actionContainer, actionVarContainer,
                    "api_entity_container", "baractiontest"});
            } else {
                // RESTful tools hide the action containers and the API cards until the first API
                // is added.
                this.getView().setVisible(Boolean.FALSE,
                    new String[] {"serviceauth_ap", "cosmic_at_ap", "openapi_ap", actionContainer, actionVarContainer,
                        "api_entity_container", "baractiontest"});
            }
            // Internal MCP tools do not offer an auth choice, so the selector is disabled.
            if(type.equals(ToolConstant.ToolType.INTERNAL_MCP.getType())){
                // 选择授权信息设为禁用状态
                this.getView().setEnable(Boolean.FALSE, "auth_selector");
            }
            // MCP tools offer only the two auth choices built by getMCPAuthComboItem.
            if(type.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                // 获取授权类型，来设置auth_selector字段
                List<ComboItem> paramItems = getMCPAuthComboItem();
                final ComboEdit inputSourceParam = this.getControl("auth_selector");
                inputSourceParam.setComboItems(paramItems);
            }

            // Null makes setEnableVisible show the enable button and hide the disable button,
            // since a new tool is not enabled.
            this.setEnableVisible(null);
        }
        // Placeholder texts shown in the empty API list and beside the tool icon.
        this.getModel().setValue("textfield", ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("picture_title", ResManager.loadKDString("工具标识", "GaiToolEditPlugin_28", "ai-gai-plugin", new Object[0]));
        // The tool type is fixed once the tool exists or is created here.
        this.getView().setEnable(false, new String[] {"tool_type"});
        // Converts the display name back to the type code; if no type name matches, toolType keeps
        // the display name and none of the type checks below match.
        String toolType = (String)this.getModel().getValue("tool_type");
        for (ToolConstant.ToolType type : ToolConstant.ToolType.values()) {
            if (type.getTypeName().equals(toolType)) {
                toolType = type.getType();
                break;
            }
        }
        // Cosmic-action tools hide auth and the MCP panel; all other types hide the action
        // parameter containers.
        if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {authContainer, FLEX_MCP});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] {actionContainer, actionVarContainer});
        }
        // Only RESTful tools keep the API list, header grid and URL field; for them the MCP panel
        // is hidden instead.
        if (!ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {apilistContainer, headerContainer, "too_url"});
        }else{
            // api类型隐藏MCP字段面板
            this.getView().setVisible(Boolean.FALSE, FLEX_MCP);
        }
        // Non-MCP-tool types lose the add button, sync button and MCP URL field.
        if (!ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"buttonap2", BTN_SYNC_TOOL, "mcp_url"});
            // For RESTful and cosmic-action tools both this branch and the next run, so the next
            // branch's text is the one left in textfield2; an MCP tool only gets the next text, an
            // internal MCP tool only this one.
            this.getModel().setValue("textfield2", ResManager.loadKDString("工具内暂无接口，请先添加", "GaiToolEditPlugin_25", "ai-gai-plugin", new Object[0]));
        }

        // Non-internal-MCP types lose the OpenAPI add buttons and cloud field.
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
        // Uses the current-language tool name as key into the cached icon map; only when no icon
        // is cached is one generated with ImageParam.createImages and stored. If generation yields
        // nothing, picture stays unchanged.
        String name = ((OrmLocaleValue)this.getModel().getValue("tool_name")).getLocaleValue();

        // 尝试从缓存中获取图标
        Optional<String> cachedImage = this.getImageFromCache(name);
        if (cachedImage.isPresent()) {
            this.getModel().setValue("picture", cachedImage.get());
            return;
        }
        // 缓存中没有，生成新的图标并缓存
        Optional<String> images = ImageParam.createImages(name, "tool");
        images.ifPresent(imagePath -> {
            this.saveImageToCache(name, imagePath);
            this.getModel().setValue("picture", imagePath);
        });
    }

    /**
     * Reads the JSON map of tool name to image path from the page cache; an empty cache or a name
     * that is absent returns an empty Optional.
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
    /**
     * Read-modify-write of the icon map: the new path is added under the tool name and the whole
     * map is written back.
     */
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
        getPageCache().put(CACHE_KEY_PREFIX, gson.toJson(imageMap));
    }

    /**
     * 构建工具信息
     *
     * @return 工具信息
     */
    private DynamicObject buildToolInfo(){
        // Builds an unsaved gai_tool record from the form for a tool without tool_detail. As side
        // effects it caches the app id, may rewrite tool_cloud and picture, and rewrites the
        // cached config.
        String picture = (String)this.getModel().getValue("picture");
        String toolType = (String)this.getModel().getValue("tool_type");
        // Same display-name-to-code conversion as in afterCreateNewData; the record stores the
        // code.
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
        // Create and modify times both take the current time for the new record.
        dynamicObject.set("createtime", new Date());
        dynamicObject.set("modifytime", new Date());
        dynamicObject.set("picture", picture);

        // Tools built here are marked custom; only loaded tools can carry the preset source.
        dynamicObject.set("source", "customize");

        dynamicObject.set("modifier", RequestContext.get().getCurrUserId());
        dynamicObject.set("creator", RequestContext.get().getCurrUserId());
        // The owning org is the org of the current request.
        dynamicObject.set("org", BusinessDataServiceHelper.loadSingle(RequestContext.getOrCreate().getOrgId(), "bos_org"));
        dynamicObject.set("group", group);
        dynamicObject.set("cloud", cloud);

        // Binding an app overrides the cloud: the app's bizcloud replaces tool_cloud in both the
        // form and the record.
        if (null != this.getModel().getValue("serviceapp")) {
            DynamicObject appObject = (DynamicObject)this.getModel().getValue("serviceapp");
            String appid = appObject.getString("id");
            // updateToolField reads this key to reload the app by id, so it must use the same
            // number the record carries.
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
            // Starting from the cached config keeps APIs and auth blocks gathered before the first
            // save.
            config =
                JSONObject.parseObject(this.getPageCache().get(TOOL_CONFIG_CACHE + dynamicObject.getString("number")));
        }
        // The RESTful URL wins; when too_url is empty the MCP URL is stored, so a tool uses one
        // url key for both kinds.
        config.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
        // Auth is reset to noauth here; updateToolField later calls buildAuthInfo for RESTful and
        // MCP types and writes the selected type back.
        config.put("authtype", AuthType.NO_AUTH.getType());

        // Headers from the grid replace the cached list; with no header rows any cached headerList
        // is left as it was.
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

        // The generated icon lands in the form's picture field; updateToolField re-reads picture
        // from the model, which carries it into the record.
        if (StringUtils.isEmpty((String)this.getModel().getValue("picture"))) {
            this.handleImageForSelectedProgramme();
        }
        dynamicObject.set("config_tag", config.toJSONString());
        // New tools are saved disabled; enabling needs at least one enabled API, checked in
        // updateEnable.
        dynamicObject.set("status", "C");
        dynamicObject.set("enable", 0);
        // Keeps the cache in step with the config put on the record.
        getPageCache().put(TOOL_CONFIG_CACHE + dynamicObject.getString("number"), config.toJSONString());

        return dynamicObject;
    }

    /**
     * 构建swagger的请求头列表
     * 
     * @param swagger swagger
     */
    private void buildHeader(JSONObject swagger) {
        // Replaces the header grid with the swagger's headerList; a missing or empty list leaves
        // the existing rows untouched.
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
        // Builds tool- plus 8 characters drawn with SecureRandom from 62 letters and digits, e.g.
        // tool-Ab3xQ9kZ; that gives 62^8, about 2.2e14, possible numbers.
        StringBuilder number = new StringBuilder("tool-");
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            int index = random.nextInt(charSet.length());
            number.append(charSet.charAt(index));
        }
        return number.toString();
    }




    /**
     * Keeps the cached config JSON in step with field edits. It loads the config (or builds one
     * from URL and headers), applies the change named by the property, and writes the config back
     * to the cache at the end.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Only the first change in the set is used; the per-row cases read its row index.
        ChangeData data = e.getChangeSet()[0];
        JSONObject configTag = new JSONObject();
        // Same key as TOOL_CONFIG_CACHE plus the tool number.
        String configTagStr = this.getPageCache().get("gai_tool_config" + this.getModel().getValue("tool_number"));
        // Without a cached config one is assembled the way buildToolInfo does: URL, noauth and the
        // header grid.
        if (StringUtils.isEmpty(configTagStr)) {
            String url = (String) this.getModel().getValue("too_url");
            String mcpUrl = (String) this.getModel().getValue("mcp_url");
            configTag.put("url", StringUtils.isNotEmpty(url) ? url : mcpUrl);
            configTag.put("authtype", AuthType.NO_AUTH.getType());
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity(GaiToolEditPlugin.entryentity);
            if (entryentity.size() > 0) {
                JSONArray headerlist = new JSONArray();
                for (int i = 0; i < entryentity.size(); ++i) {
                    DynamicObject entity = entryentity.get(i);
                    JSONObject headerParam = new JSONObject();
                    headerParam.put("key", entity.getString("header_key"));
                    headerParam.put("value", entity.getString("header_value"));
                    headerlist.add(headerParam);
                }
                configTag.put("headerList", headerlist);
            }
        } else {
            configTag = JSONObject.parseObject(configTagStr);
        }
        // Switching auth type: if the config already holds that type's block its values refill the
        // fields, else the other blocks are removed and a fresh block is built from the fields.
        // The per-field branches below then find a block to write into.
        if (propertyName.equals("auth_selector") && null != data.getNewValue()) {
            switch (data.getNewValue().toString()) {
                // OAuth shows the OAuth panel; an existing oauthConfig refills its five fields.
                case "oauth" -> {
                    this.selectOAuth();
                    if (configTag.containsKey("oauthConfig")) {
                        JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                        this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                        this.getModel().setValue("client_secret", oauthConfig.getString("client_secret"));
                        this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                        this.getModel().setValue("scope", oauthConfig.getString("scope"));
                        this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    } else {
                        // Only one credential block is kept, so selecting OAuth anew discards the
                        // cosmic and service blocks.
                        configTag.remove("cosmicAccessTokenConfig");
                        configTag.remove("serviceConfig");
                        JSONObject oauthConfig = new JSONObject();
                        oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                        oauthConfig.put("client_secret", this.getModel().getValue("client_secret"));
                        oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                        oauthConfig.put("scope", this.getModel().getValue("scope"));
                        oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                        configTag.put("oauthConfig", oauthConfig);
                    }
                }
                // cosmic_access_token keeps client id, secret, username, account id and token URL
                // in cosmicAccessTokenConfig.
                case "cosmic_access_token" -> {
                    this.selectCosmicAccessToken();
                    if (configTag.containsKey("cosmicAccessTokenConfig")) {
                        JSONObject cosmicAccessTokenConfig = JSONObject
                                .parseObject(configTag.getString("cosmicAccessTokenConfig"));
                        this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                        this.getModel().setValue("cosmic_client_secret",
                                cosmicAccessTokenConfig.getString("client_secret"));
                        this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                        this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                        this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("serviceConfig");
                        JSONObject cosmicAccessTokenConfig = new JSONObject();
                        cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                        cosmicAccessTokenConfig.put("client_secret", this.getModel().getValue("cosmic_client_secret"));
                        cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                        cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                        cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                        configTag.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    }
                }
                // Service auth stores where the key goes (location), its name and its value in
                // serviceConfig.
                case "service" -> {
                    this.selectServiceAuth();
                    if (configTag.containsKey("serviceConfig")) {
                        JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                        this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                        this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                        this.getModel().setValue("param_value", serviceConfig.getString("paramValue"));
                    } else {
                        configTag.remove("oauthConfig");
                        configTag.remove("cosmicAccessTokenConfig");
                        JSONObject serviceConfig = new JSONObject();
                        serviceConfig.put("location", this.getModel().getValue("key_selector"));
                        serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                        serviceConfig.put("paramValue", this.getModel().getValue("param_value"));
                        configTag.put("serviceConfig", serviceConfig);
                    }
                }
                // noauth and unknown values only hide the credential panels; stored blocks stay in
                // the config.
                default -> this.selectNOauth();
            }
            // The selected type is recorded last, after its block exists.
            configTag.put("authtype", data.getNewValue().toString());
        }
        else if (propertyName.equals("cosmic_client_id") && null != data.getNewValue()) {
            // Credential edits write into the block created when the matching auth type was
            // selected; getJSONObject returns null when that block is absent.
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_id", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("client_secret", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_username") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("username", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_accountid") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("accountId", data.getNewValue());
        }
        else if (propertyName.equals("cosmic_token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("cosmicAccessTokenConfig").put("token_url", data.getNewValue());
        }
        else if (propertyName.equals("client_id") && null != data.getNewValue()) {
            // OAuth field edits go into oauthConfig by the same pattern.
            configTag.getJSONObject("oauthConfig").put("client_id", data.getNewValue());
        }
        else if (propertyName.equals("client_secret") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("client_secret", data.getNewValue());
        }
        else if (propertyName.equals("token_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("token_url", data.getNewValue());
        }
        else if (propertyName.equals("scope") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("scope", data.getNewValue());
        }
        else if (propertyName.equals("authorization_url") && null != data.getNewValue()) {
            configTag.getJSONObject("oauthConfig").put("authorization_url", data.getNewValue());
        }
        else if (propertyName.equals("key_selector") && null != data.getNewValue()) {
            // Service field edits: key_selector maps to location, param_name to paramName,
            // param_value to paramValue.
            configTag.getJSONObject("serviceConfig").put("location", data.getNewValue());
        }
        else if (propertyName.equals("param_name") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramName", data.getNewValue());
        }
        else if (propertyName.equals("param_value") && null != data.getNewValue()) {
            configTag.getJSONObject("serviceConfig").put("paramValue", data.getNewValue());
        }
        else if (propertyName.equals("mcp_url") && null != data.getNewValue()) {
            // Both URL properties set the config's url key, the same key buildToolInfo fills from
            // too_url or mcp_url.
            configTag.put("url", data.getNewValue());
        }
        else if (propertyName.equals("url") && null != data.getNewValue()) {
            configTag.put("url", data.getNewValue());
        }
        else if (propertyName.equals("enable") && (Boolean) data.getNewValue()) {
            // Enabling a RESTful API row is gated on its test result: 1 (failed) and any status
            // other than 0 (e.g. untested, empty) are refused; 0 is allowed and highlights the
            // card.
            int selectRow = data.getRowIndex();
            String testStatus = this.getModel().getEntryEntity("apientryentity").get(selectRow).getString("test_status");
            if (testStatus.equals("1")) {
                String message = ResManager.loadKDString("启用失败，api测试不通过。", "GaiToolEditPlugin_11",
                        "ai-gai-plugin", new Object[0]);
                // The refusal sets the value on the row object and refreshes that cell, then shows
                // why.
                this.getModel().getEntryEntity("apientryentity").get(selectRow).set("enable", false);
                this.getView().updateView("enable", selectRow);
                this.getView().showErrorNotification(message);
            } else if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                this.getModel().getEntryEntity("apientryentity").get(selectRow).set("enable", false);
                this.getView().updateView("enable", selectRow);
                this.getView().showErrorNotification(
                        ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
            } else {
                // An accepted enable changes the card background through the card's custom
                // properties.
                CardEntry cardEntry = this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            }
        } else if (propertyName.equals("enable") && !(Boolean) data.getNewValue()) {
            // Disabling resets the card to the disabled background without any test check.
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl("mcptoolentryentity");
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("apicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
        } else if (propertyName.equals("mcptool_enable") && (Boolean) data.getNewValue()) {
            // Enabling an MCP row: internal MCP tools skip the test gate, other MCP tools need
            // status 0. Rejected rows are reset; accepted and internal rows have their state
            // copied into the config.
            int selectRow = data.getRowIndex();
            Boolean success = true;
            if (!this.getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
                String testStatus = this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).getString("mcptool_test_status");
                if (!StringUtils.equalsIgnoreCase(testStatus, "0")) {
                    this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).set("mcptool_enable", false);
                    this.getView().updateView("mcptool_enable", selectRow);
                    this.getView().showErrorNotification(
                            ResManager.loadKDString("启用失败，测试通过后才能启用。", "GaiToolEditPlugin_7", "ai-gai-plugin", new Object[0]));
                    success = false;
                } else {
                    CardEntry cardEntry = this.getControl("mcptoolentryentity");
                    Map<String, Object> customProperties = new HashMap<>();
                    Map<String, String> properties = new HashMap<>();
                    properties.put("bc", "#f2f6ff");
                    customProperties.put("mcpapicardcontainer", properties);
                    cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
                }
            }
            if (success) {
                // Copies the row's test status and enable flag into the matching apiList element
                // of configTag, which is written to the cache at the end of this method.
                this.saveMcpTestAndEnableToConfig(configTag, selectRow);
            }
        } else if (propertyName.equals("mcptool_enable") && !(Boolean) data.getNewValue()) {
            // Disabling an MCP row always updates the config, so the saved enable flag matches the
            // switch.
            int selectRow = data.getRowIndex();
            CardEntry cardEntry = this.getControl("mcptoolentryentity");
            Map<String, Object> customProperties = new HashMap<>();
            Map<String, String> properties = new HashMap<>();
            properties.put("bc", "#FAFAFA");
            customProperties.put("mcpapicardcontainer", properties);
            cardEntry.setCustomProperties(cardEntry.getKey(), selectRow, customProperties);
            this.saveMcpTestAndEnableToConfig(configTag, selectRow);
        } else if (propertyName.equals("tool_name") && null != data.getNewValue()
                && StringUtils.isEmpty(((String) this.getModel().getValue("picture")))) {
            // 工具图标为空时处理图标
            this.handleImageForSelectedProgramme();
        }
        else if (propertyName.equals("input_var_type")) {
            // When a parameter becomes object or array<object> a child row is added; when it stops
            // being one its children are removed. The new value is lower-cased before comparing,
            // the old value is compared as it is.
            String newValue = data.getNewValue().toString();
            // 新类型是否为object或array<object>
            boolean toObj = StringUtils.isNotEmpty(newValue)
                    && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()));
            TreeEntryGrid inputtreeEntryGrid = this.getControl("inputtree");
            // 原类型是否为object或array<object>
            boolean fromObj = null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString())
                    && ("object".equals(data.getOldValue().toString())
                            || "array<object>".equals(data.getOldValue().toString()));
            if (toObj && !fromObj) {// input_var_type原先类型不是object，现在改为object
                // insertEntryRow with the focused row's index adds a child under it, the same call
                // innerBuildCosmicActionOutput uses to nest properties; the row is expanded so the
                // child shows.
                int row = inputtreeEntryGrid.getEntryState().getFocusRow();
                this.getModel().insertEntryRow("inputtree", row);
                inputtreeEntryGrid.expand(row);
            } else if (!toObj && fromObj) {// input_var_type原先类型是object，现在改为非object
                int row = inputtreeEntryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection inputArrays = this.getModel().getEntryEntity("inputtree");
                // Groups all rows by parent id so deleteChildTree can find each row's children;
                // top-level rows fall under pid 0.
                Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                for (DynamicObject input : inputArrays) {
                    if (null == pidMap.get(input.getLong("pid"))) {
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(input);
                        pidMap.put(input.getLong("pid"), list);
                    } else {
                        pidMap.get(input.getLong("pid")).add(input);
                    }
                }
                DynamicObject deleteObj = inputArrays.get(row);
                // Passing the focused row as exceptRow removes its descendants but keeps the row
                // whose type changed, e.g. object to string with two children removes those two
                // rows only.
                this.deleteChildTree(pidMap, deleteObj, "inputtree", row);
            }
        }
        else if (propertyName.equals("output_var_type")) {
            // Mirror of the input case for the output tree, with the same insert and delete rules.
            String newValue = data.getNewValue().toString();
            // 新类型是否为object或array<object>
            boolean toObj = StringUtils.isNotEmpty(newValue)
                    && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()));
            TreeEntryGrid outputtreeEntryGrid = this.getControl("outputtree");
            // 原类型是否为object或array<object>
            boolean fromObj = null != data.getOldValue() && StringUtils.isNotEmpty(data.getOldValue().toString())
                    && ("object".equals(data.getOldValue().toString())
                            || "array<object>".equals(data.getOldValue().toString()));
            if (toObj && !fromObj) {// output_var_type原先类型不是object，现在改为object
                int row = outputtreeEntryGrid.getEntryState().getFocusRow();
                this.getModel().insertEntryRow("outputtree", row);
                outputtreeEntryGrid.expand(row);
            } else if (!toObj && fromObj) {// output_var_type原先类型是object，现在改为非object
                int row = outputtreeEntryGrid.getEntryState().getFocusRow();
                DynamicObjectCollection inputArrays = this.getModel().getEntryEntity("outputtree");
                Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                for (DynamicObject input : inputArrays) {
                    if (null == pidMap.get(input.getLong("pid"))) {
                        List<DynamicObject> list = new ArrayList<>();
                        list.add(input);
                        pidMap.put(input.getLong("pid"), list);
                    } else {
                        pidMap.get(input.getLong("pid")).add(input);
                    }
                }
                DynamicObject deleteObj = inputArrays.get(row);
                this.deleteChildTree(pidMap, deleteObj, "outputtree", row);
            }
        }
        else if (propertyName.equals("mcptool_description_edit")) {
            // Ends editing of a description: the display field and edit button come back, the edit
            // box hides, and the current-locale text is copied into the display field.
            int selectRow = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow,
                    "mcptool_description");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow, "vectorap_edit");
            ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                    "mcptool_description_edit");
            OrmLocaleValue descLocalValue = (OrmLocaleValue) this.getModel().getValue("mcptool_description_edit",
                    selectRow);
            this.getModel().getEntryEntity("mcptoolentryentity").get(selectRow).set("mcptool_description",
                    descLocalValue.getLocaleValue());
            this.getView().updateView("mcptool_description", selectRow);
            // The multilingual value is also stored as the description of apiList element
            // selectRow, relying on rows and apiList sharing order.
            JSONArray apiList = configTag.getJSONArray("apiList");
            if (apiList != null && apiList.size() > selectRow) {
                JSONObject api = (JSONObject) apiList.get(selectRow);
                if (api != null) {
                    api.put("description", descLocalValue);
                }
            }
        }
        // Written back after every property change, including properties that matched no branch
        // above.
        this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"),
                configTag.toJSONString());
    }

    /**
     * 递归删除树状参数
     * @param pidMap 参数的父id和子节点列表
     * @param deleteObj 删除的参数实体
     * @param entryKey 录入实体id
     * @param exceptRow 要保留的行
     */
    private void deleteChildTree(Map<Long, List<DynamicObject>> pidMap, DynamicObject deleteObj, String entryKey,
                                 int exceptRow) {
            // Recursively deletes the subtree under deleteObj: children come from pidMap by
            // deleteObj's id, a child with its own children recurses, a leaf's row is deleted.
            // Finally deleteObj's row is deleted unless it is exceptRow.
            if (pidMap.get(deleteObj.getLong("id")) != null) {
            List<DynamicObject> list = pidMap.get(deleteObj.getLong("id"));
            // Children are visited last to first, so rows lower in the grid are deleted before the
            // rows above them.
            for (int i = list.size() - 1; i >= 0; i--) {
                DynamicObject input = list.get(i);
                List<DynamicObject> childList = pidMap.get(input.getLong("id"));
                if (null != childList) {
                    this.deleteChildTree(pidMap, input, entryKey, exceptRow);
                } else {
                    // The row index is taken as the value at property index 1 of the row minus
                    // one.
                    this.getModel().deleteEntryRow(entryKey, input.getInt(1) - 1);
                }
            }
        }
        // Example: row 2 is an object with children at rows 3 and 4; a call with exceptRow 2
        // deletes row 4, then row 3, and leaves row 2 in place.
        if (exceptRow != deleteObj.getInt(1) - 1) {
            this.getModel().deleteEntryRow(entryKey, deleteObj.getInt(1) - 1);
        }
    }

    /**
     * Routes each child dialog's result by the action id given to its CloseCallBack; a null result
     * means the dialog closed without data.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String action = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        switch (action) {
            case "afterTestRestfulApiCallback":
                // A cancelled RESTful test restores the control that was showing before the test
                // started.
                if (returnData != null) {
                    JSONObject testRestfulApiData = (JSONObject) returnData;
                    this.afterTestRestfulApiCallback(testRestfulApiData);
                } else {
                    this.setNoTestButtonStatus();
                }
                break;
            case "afterTestMcpToolCallback":
                // Null is passed through; afterTestMcpToolCallback then resets the row's controls
                // from its stored status.
                JSONObject testMcpData = returnData == null ? null : (JSONObject) returnData;
                this.afterTestMcpToolCallback(testMcpData);
                break;
            case "select_openapi_callback":
                if (returnData != null) {
                    // The picker returns selected rows; their primary keys, the OpenAPI record
                    // ids, are collected as Longs.
                    ListSelectedRowCollection selectRows = (ListSelectedRowCollection) returnData;
                    List<Long> apiIds = new ArrayList<>(0);
                    selectRows.forEach(row -> {
                        apiIds.add((Long) row.getPrimaryKeyValue());
                    });
                    this.afterSelectOpenApiCallback(apiIds);
                }
                break;
            case "mcp_tool_detail_callback":
                this.afterMcpToolDetailCallback(returnData);
                break;
            case "edit_api_callback":
            case "add_api_callback":
                // Add and edit share one handler; the cached editapi_row tells addNewApi which row
                // is affected, the row count meaning append.
                this.afterEditRestfulApiCallback(returnData);
                break;
            case "afterImportRestfulAPICallback":
                if (returnData != null) {
                    JSONObject info = (JSONObject) returnData;
                    // The import dialog returns the APIs to merge plus, in tool mode, name,
                    // description and server.
                    this.handlerImportToolFromSwagger(info);
                }
                break;
        }
    }
    /**
     * Consumes the row cached by the edit click or showAddApiForm. The key is removed before the
     * null check, so a cancelled dialog leaves no stale row for the next callback.
     */
    private void afterEditRestfulApiCallback(Object returnData) {
        String editApiRowStr = this.getPageCache().get("editapi_row");
        if (editApiRowStr == null) {
            return;
        }
        int selectRow = Integer.parseInt(this.getPageCache().get("editapi_row"));
        this.getPageCache().remove("editapi_row");
        if (returnData == null) {
            return;
        }
        JSONObject apiInfo = (JSONObject) returnData;
        String configTag = this.getPageCache().get("gai_tool_config" + this.getModel().getValue("tool_number"));
        JSONObject configJson = JSONObject.parseObject(configTag);
        if (null == configJson) {
            configJson = new JSONObject();
        }
        try {
            // addNewApi places the returned API at selectRow in configJson and reports whether
            // anything changed; a KDBizException from it is shown as an error and the config is
            // left as it was.
            Boolean isChanged = new RestfulApiToolHandler().addNewApi(configJson, apiInfo, selectRow);
            if (isChanged) {
                // Deleting row 0 size times clears the grid before it is rebuilt from the config.
                int size = this.getModel().getEntryEntity("apientryentity").size();
                for (int i = 0; i < size; i++) {
                    this.getModel().deleteEntryRow("apientryentity", 0);
                }
                // The API list now has entries, so the empty placeholder gives way to the card
                // list and its toolbar.
                this.getView().setVisible(false, new String[] { "api_empty_container" });
                this.getView().setVisible(true, new String[] { "api_entity_container", "advconbaritemap3" });
                this.buildRESTfulApiList(configJson, false);
                this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"),
                        configJson.toJSONString());
                // Marks the form dirty so closing asks for confirmation and saving checks
                // references.
                this.getView().getModel().setDataChanged(true);
            }
        } catch (KDBizException e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }



    /**
     * Applies a RESTful test result: the row and the apiList element with the returned operationId
     * both receive testStatus 0 on errCode 0, else 1, and the card controls switch to ok or fail.
     */
    private void afterTestRestfulApiCallback(JSONObject data) {

        if (data != null) {
            String errorCode = data.getString("errCode");
            String operationId = data.getString("operationId");
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("apientryentity");
            int row = 0;
            DynamicObject selectData = null;
            for (; row < entryEntity.size(); row++) {
                DynamicObject entryRow = entryEntity.get(row);
                // Rows are matched by operation id, not by the row that started the test.
                if (entryRow.getString("operationid").equals(operationId)) {
                    selectData = entryRow;
                    
                    break;
                }
            }

            // When no row has that operation id an error is shown and the config is left
            // unchanged.
            if (null == selectData) {
                ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                    new String[] {"operation_test", "test_ok", "testing"});
                ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                    new String[] {"apistatusfail", "test_fail"});
                String message = ResManager.loadKDString("测试接口异常。", "GaiToolEditPlugin_1",
                    "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(message);
                return;
            }
            // The config's testStatus is what updateToolField later overwrites from the row's
            // test_status, so both are kept equal here.
            JSONObject config =
                JSONObject.parseObject(getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")));

            JSONArray apiList = config.getJSONArray("apiList");
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiJSON = apiList.getJSONObject(i);
                if (apiJSON.getString("operationId").equals(operationId)) {
                    // Passing enables the row's enable switch; failing leaves it as it is, and
                    // propertyChanged refuses enabling while the status is 1.
                    if (StringUtils.equalsIgnoreCase(errorCode, "0")) {
                        getModel().setValue("test_status", "0", row);
                        apiJSON.put("testStatus", "0");
                        ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                            new String[] {"apistatusfail", "operation_test", "test_fail", "testing"});
                        ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                            new String[] {"apistatus_ok", "test_ok"});
                        ((CardEntry) getControl("apientryentity")).setChildEnable(true, row, new String[] {"enable"});
                    } else {
                        getModel().setValue("test_status", "1", row);
                        apiJSON.put("testStatus", "1");
                        ((CardEntry) getControl("apientryentity")).setChildVisible(true, row,
                            new String[] {"apistatusfail", "test_fail"});
                        ((CardEntry) getControl("apientryentity")).setChildVisible(false, row,
                            new String[] {"apistatus_ok", "operation_test", "test_ok", "testing"});
                    }
                    apiList.set(i, apiJSON);
                }
            }
            config.put("apiList", apiList);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), config.toJSONString());
        } else { // 无返回数据时恢复测试按钮的状态
            setNoTestButtonStatus();
        }

    }

    /**
     * Applies an MCP test result to the row with the returned operationId: errCode 0 or a true
     * status marks the test passed with 0, any other result marks it failed with 1. The config is
     * updated later, by saveMcpTestAndEnableToConfig on enable or by updateToolField on save.
     */
    private void afterTestMcpToolCallback(JSONObject data) {

        if (data != null) {
            String errorCode = data.getString("errCode");
            String operationId = data.getString("operationId");
            boolean status = false;
            // status is optional in the result; without it only errCode decides.
            if (data.containsKey("status")) {
                status = data.getBoolean("status");
            }
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("mcptoolentryentity");
            int row = 0;
            DynamicObject selectData = null;
            for (; row < entryEntity.size(); row++) {
                DynamicObject entryRow = entryEntity.get(row);
                if (entryRow.getString("mcptool_operationid").equals(operationId)) {
                    selectData = entryRow;
                    break;
                }
            }

            // No row with the returned operation id: an error is shown and nothing changes.
            if (null == selectData) {
                String message =
                    ResManager.loadKDString("测试工具异常。", "GaiToolEditPlugin_6", "ai-gai-plugin", new Object[0]);
                getView().showErrorNotification(message);
                return;
            }
            // 当返回状态是ok，则显示测试成功，否则显示测试失败
            if (StringUtils.equalsIgnoreCase(errorCode, "0") || status) {
                // Test status 0 is what propertyChanged requires before an MCP tool row can be
                // enabled.
                getModel().setValue("mcptool_test_status", 0, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row,
                    new String[] {"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_testing"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_ok", "mcp_test_ok"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildEnable(true, row, new String[] {"enable"});
            } else if (StringUtils.equalsIgnoreCase(errorCode, "1")) {
                getModel().setValue("mcptool_test_status", 1, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_fail", "mcp_test_fail"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                    "mcptool_status_ok", "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
            } else {
                // Error codes other than 0 and 1 are treated the same as 1.
                getModel().setValue("mcptool_test_status", 1, row);
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(true, row,
                    new String[] {"mcptool_status_fail", "mcp_test_fail"});
                ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                    "mcptool_status_ok", "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
            }

        } else {
            // 无返回数据时重置状态
            setOpenAPINOTestButtonStatus();
        }

    }

    // 添加接口回调
    private void afterSelectOpenApiCallback(List<Long> apiIds) {
        // The picker pre-checks the APIs already present, so the selection is the desired full
        // list: chosen existing APIs keep their JSON and state, new ones are fetched, unchosen
        // ones drop out. Example: existing A and B, selection B and C gives B (old) then C (new).
        // The limit counts only the selection size.
        if (apiIds != null && !apiIds.isEmpty()) {
            // 检查添加后是否超过最大数量
            if (isExceedMaxApiCount(0, apiIds.size())) {
                showMaxApiCountError();
                return;
            }

            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            JSONObject configJson = JSONObject.parseObject(configTag);
            if (null == configJson) {
                configJson = new JSONObject();
            }

            // 获取现有API列表
            JSONArray existingApiList = configJson.getJSONArray("apiList");
            // Linked map so existing entries keep their original order when looked up.
            Map<Long, JSONObject> existingApiMap = new LinkedHashMap<>();

            // 构建现有API的Map，便于快速查找
            if (existingApiList != null && !existingApiList.isEmpty()) {
                for (int i = 0; i < existingApiList.size(); i++) {
                    JSONObject api = existingApiList.getJSONObject(i);
                    Long openApiId = api.getLong("openApiId");
                    if (openApiId != null) {
                        existingApiMap.put(openApiId, api);
                    }
                }
            }

            // 找出需要新增的API IDs
            List<Long> newApiIds = apiIds.stream()
                    .filter(id -> !existingApiMap.containsKey(id))
                    .collect(Collectors.toList());

            // 批量获取新增的API信息
            Map<Long, JSONObject> newApiMap = new HashMap<>();
            // Only ids not already present are fetched through OpenApiToolHandler.getApiInfo.
            if (!newApiIds.isEmpty()) {
                OpenApiToolHandler openApiToolHandler = new OpenApiToolHandler();
                JSONArray newApiInfos = openApiToolHandler.getApiInfo(newApiIds);
                if (newApiInfos != null) {
                    for (int i = 0; i < newApiInfos.size(); i++) {
                        JSONObject api = newApiInfos.getJSONObject(i);
                        Long openApiId = api.getLong("openApiId");
                        if (openApiId != null) {
                            newApiMap.put(openApiId, api);
                        }
                    }
                }
            }

            // 构建最终的API列表
            JSONArray finalApiList = new JSONArray();
            
            // 按用户选择的顺序构建列表
            for (Long apiId : apiIds) {
                // Order follows the selection; an id for which getApiInfo returned nothing is left
                // out.
                if (existingApiMap.containsKey(apiId)) {
                    // 复用现有API
                    finalApiList.add(existingApiMap.get(apiId));
                } else if (newApiMap.containsKey(apiId)) {
                    // 添加新API
                    JSONObject newApi = newApiMap.get(apiId);
                    // Newly added APIs start disabled.
                    newApi.put("enable", "0");
                    finalApiList.add(newApi);
                }
            }

            // The whole apiList is replaced by the rebuilt one.
            configJson.put("apiList", finalApiList);

            // 更新界面和缓存
            getView().setVisible(false, new String[] {"api_empty_container"});
            getView().setVisible(true, new String[] {"flex_mcp_not_empty", "addopenapi"});
            // Clearing the rows before buildInternalMCPToolList prevents duplicates, since that
            // method only appends rows.
            getModel().deleteEntryData("mcptoolentryentity");
            buildInternalMCPToolList(configJson);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
            getView().getModel().setDataChanged(true);
        }
    }

    /**
     * Replaces apiList element editapi_row with the JSON returned by the MCP detail dialog; a null
     * result leaves the config unchanged.
     */
    private void afterMcpToolDetailCallback(Object returnData) {
        JSONObject apiInfo = (JSONObject) returnData;
        if (null != apiInfo) {
            // editMCP stores this row before opening the dialog; it is read but not removed here.
            int selectRow = Integer.parseInt(getPageCache().get("editapi_row"));
            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            JSONObject configJson = JSONObject.parseObject(configTag);
            if (null == configJson) {
                configJson = new JSONObject();
            }
            JSONArray apiList = configJson.getJSONArray("apiList");
            if (apiList != null) {
                apiList.set(selectRow, apiInfo);
            }
            // If the config had no apiList, apiList is written back as null.
            configJson.put("apiList", apiList);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
        }
    }

    /**
     * Restores the RESTful test control that was visible before a test, using the row and control
     * key stored when the test started; both keys must be present.
     */
    private void setNoTestButtonStatus() {
        Integer apiRow = Integer.valueOf(getPageCache().get("test_api_row"));
        String testApiStatus = getPageCache().get("test_api_status");
        ((CardEntry) getControl("apientryentity")).setChildVisible(false, apiRow, new String[] {"testing"});
        ((CardEntry) getControl("apientryentity")).setChildVisible(true, apiRow, new String[] {testApiStatus});
    }

    /**
     * Resets the focused MCP row's test controls from its stored status: 0 shows passed, 1 shows
     * failed, empty shows the untested button.
     */
    private void setOpenAPINOTestButtonStatus() {
        EntryGrid entryGrid = (EntryGrid)getControl("mcptoolentryentity");
        int row = entryGrid.getEntryState().getFocusRow();
        String status = (String) getModel().getValue("mcptool_test_status", row);
        if (StringUtils.equalsIgnoreCase(status, "0")) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_test_ok"});
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_operation_test", "mcp_test_fail", "mcp_testing"});
        } else if (StringUtils.equalsIgnoreCase(status, "1")) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_test_fail" });
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_operation_test", "mcp_test_ok", "mcp_testing"});
        } else if (StringUtils.isEmpty(status)) {
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(
                true, row, new String[] {"mcp_operation_test"});
            ((CardEntry) getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {
                "mcp_test_fail", "mcp_test_ok", "mcp_testing" });
        }
    }

    /**
     * Reports a change when any key of the new API info is missing from the old entry at selectRow
     * or holds a different value. Keys present only in the old entry are ignored, e.g. old
     * {name:a, x:1} against new {name:a} gives false.
     */
    private boolean checkApiChanged(JSONObject apiInfo, int selectRow, JSONArray apiList) {
        JSONObject apiOldData = apiList.getJSONObject(selectRow);
        boolean change = false;
        Set<Map.Entry<String, Object>> entries = apiInfo.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            if (null == apiOldData.get(entry.getKey())
                || !entry.getValue().equals(apiOldData.get(entry.getKey()))) {
                change = true;
                break;
            }
        }
        return change;
    }

    @Override
    public void click(EventObject evt) {
        // Control keys are compared in lower case for the RESTful buttons and as they are for the
        // MCP buttons.
        String key = ((Control)evt.getSource()).getKey();
        // Edit: caches the selected row, sends that row's apiList JSON plus the tool source to the
        // add-API dialog, and handles the result in afterEditRestfulApiCallback.
        if (StringUtils.lowerCase(key).equals("editapi")) {
            String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            getPageCache().put("editapi_row", selectRow + "");
            // OrderedField keeps the JSON key order so the dialog shows fields in stored order.
            JSONArray apiList = JSONObject.parseObject(configTag, Feature.OrderedField)
                .getJSONArray("apiList");

            JSONObject apiInfo = apiList.getJSONObject(selectRow);
            apiInfo.put("source", getPageCache().get("_tool_source_cache_"));
            // 弹出添加API页面
            FormShowParameter lsp = new FormShowParameter();
            lsp.setFormId("gai_tool_add_api");
            lsp.getOpenStyle().setShowType(ShowType.Modal);
            lsp.setCustomParam("apiInfo", apiInfo.toJSONString());
            lsp.setShowTitle(false);
            lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "edit_api_callback"));
            getView().showForm(lsp);
        } else if (StringUtils.lowerCase(key).equals("deleteapi")) {
            // Delete: the grid row is removed first; the config is then taken from the page cache,
            // or from the cache or record of the saved tool, and all APIs with that operation id
            // are removed from it.
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            String deleteOperationid =
                getModel().getEntryEntity("apientryentity").get(selectRow).getString("operationid");
            getModel().deleteEntryRow("apientryentity", selectRow);
            String configTag = "";
            DynamicObject toolDetail = (DynamicObject)getModel().getValue("tool_detail");
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            } else {
                // Neither a cached config nor a saved tool is available, so the user is asked to
                // save.
                if (null == toolDetail || null == toolDetail.getPkValue()) {
                    getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29",
                        "ai-gai-plugin", new Object[0]));
                    return;
                } else {
                    if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))) {
                        configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                    } else {
                        // No cached config under either number: the saved record's config_tag is
                        // used.
                        DynamicObject tool =
                            BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                        configTag = tool.getString("config_tag");
                    }
                }
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            JSONArray apiList = configJo.getJSONArray("apiList");
            List<JSONObject> deleteApis = apiList.stream().filter(apiItem -> ((JSONObject)apiItem)
                .getString("operationId").equals(deleteOperationid))
                .map(apiItem -> (JSONObject)apiItem).collect(Collectors.toList());
            apiList.removeAll(deleteApis);
            configJo.put("apiList", apiList.toJSONString());
            // The result is stored under the saved tool's number when a saved tool exists, else
            // under the form's number.
            if (toolDetail != null) {
                getPageCache().put("gai_tool_config" + toolDetail.getString("number"), configJo.toJSONString());
            } else {
                getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
            }
            // The panel title shows the new count; at zero the empty placeholder replaces the
            // cards.
            int count = getModel().getEntryEntity("apientryentity").size();
            resetApiCount("apiconfig", count);
            if (count == 0) {
                getView().setVisible(false, new String[] {"api_entity_container"});
                getView().setVisible(true, new String[] {"api_empty_container"});
            }
        } else if (StringUtils.lowerCase(key).equals("test_fail") || StringUtils.lowerCase(key).equals("test_ok")
            || StringUtils.lowerCase(key).equals("operation_test")) {
            // A test control was clicked: the row shows testing, and the row plus the clicked
            // control's key are cached so setNoTestButtonStatus can restore that control.
            int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
            ((CardEntry)getControl("apientryentity")).setChildVisible(false, selectRow,
                new String[] {"test_fail", "test_ok", "operation_test"});
            ((CardEntry)getControl("apientryentity")).setChildVisible(true, selectRow, new String[] {"testing"});
            getPageCache().put("test_api_row", selectRow + "");
            getPageCache().put("test_api_status", key);
            operaTestApi();
        } else if (StringUtils.lowerCase(key).equals("testing")) {
            // Clicking the running indicator opens the test dialog again without changing the
            // cached state.
            operaTestApi();
        } else if ("vectorap_edit".equals(key)) {
            // Puts the row into description editing: text and edit button hide, the multilingual
            // edit box shows; propertyChanged on mcptool_description_edit switches back.
            int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                new String[] {"mcptool_description"});
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(false, selectRow,
                new String[] {"vectorap_edit"});
            ((CardEntry)getControl("mcptoolentryentity")).setChildVisible(true, selectRow,
                new String[] {"mcptool_description_edit"});
            getView().updateView("mcptool_description_edit", selectRow);
        } else if ("editmcp".equals(key)) {
            // Opens the MCP tool detail dialog for the current row.
            editMCP();
        } else if ("deleteopenapi".equals(key)) {
            // Deletes an internal MCP API. The config is found the same way as for RESTful
            // deletes, the API is located by operation id, and for a saved tool an API referenced
            // by agents or task flows is refused.
            int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
            String needDeleteOperationid =
                getModel().getEntryEntity("mcptoolentryentity").get(selectRow).getString("mcptool_operationid");
            String configTag = "";
            DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            }  else {
                if (null == toolDetail || null == toolDetail.getPkValue()) {
                    getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29",
                        "ai-gai-plugin", new Object[0]));
                    return;
                } else {
                    if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))) {
                        configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                    } else {
                        DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                        configTag = tool.getString("config_tag");
                    }
                }
            }
            JSONObject configJo = JSONObject.parseObject(configTag);
            JSONArray apiList = configJo.getJSONArray("apiList");
            Optional<JSONObject> optional = apiList.stream()
                .filter(apiItem -> ((JSONObject)apiItem).getString("operationId")
                    .equals(needDeleteOperationid))
                .map(apiItem -> (JSONObject)apiItem)
                .findFirst();
            // The row has no matching config entry, so nothing is deleted.
            if (!optional.isPresent()) {
                getView().showTipNotification(ResManager.loadKDString("系统出错，未能找到当前操作的接口",
                    "GaiToolEditPlugin_46", "ai-gai-plugin", new Object[0]));
                return;
            }
            JSONObject deleteApi = optional.get();
            // tool_id exists only for saved tools, so an unsaved tool skips the reference check.
            String toolIdStr = getPageCache().get("tool_id");
            if (toolIdStr != null && !toolIdStr.isEmpty()) {
                long toolId = Long.parseLong(toolIdStr);
                if (toolId <= 0) {
                    getView().showTipNotification(ResManager.loadKDString("系统出错，未能找到当前操作的ToolId",
                        "GaiToolEditPlugin_48", "ai-gai-plugin", new Object[0]));
                    return;
                }
                // Counts references to this OpenAPI id from this tool; any count above zero blocks
                // the delete.
                Integer count = ToolUtils.queryRelationCount(toolId, deleteApi.getString("openApiId"));
                // 只要关系数据大于0，说明该数据正在被使用，无法删除
                if (count > 0) {
                    getView().showTipNotification(ResManager.loadKDString("当接口已经被引用时，无法删除",
                        "GaiToolEditPlugin_47", "ai-gai-plugin", new Object[0]));
                    return;
                }
            }
            // Unlike the RESTful delete, the grid row is removed only after every check has
            // passed.
            getModel().deleteEntryRow("mcptoolentryentity", selectRow);
            apiList.remove(deleteApi);
            configJo.put("apiList", apiList.toJSONString());
            if (toolDetail != null) {
                getPageCache().put("gai_tool_config" + toolDetail.getString("number"), configJo.toJSONString());
            } else {
                getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
            }
            // Updates the MCP panel title and switches to the empty placeholder when no rows
            // remain.
            int count = getModel().getEntryEntity("mcptoolentryentity").size();
            resetApiCount("flexmcp", count);
            if (count == 0) {
                getView().setVisible(true, new String[] {"flex_mcp_empty"});
                getView().setVisible(false, new String[]{"flex_mcp_not_empty"});
            }
        }
    }

    /**
     * Opens the add-API dialog unless one more API would pass the cap; the append position is
     * cached for afterEditRestfulApiCallback.
     */
    private void showAddApiForm() {

        // 检查是否已达到最大数量
        int currentCount = getCurrentApiCount();
        // Adding one to the current count: with 20 APIs configured, 21 exceeds the cap and the
        // dialog is not opened.
        if (isExceedMaxApiCount(currentCount, 1)) {
            showMaxApiCountError();
            return;
        }

        // The row count is the index a new API takes, e.g. 3 rows means the new API goes to index
        // 3.
        int selectRow = getModel().getEntryRowCount("apientryentity");
        getPageCache().put("editapi_row", selectRow + "");
        FormShowParameter lsp = new FormShowParameter();
        lsp.setFormId("gai_tool_add_api");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "add_api_callback"));
        getView().showForm(lsp);
    }

    /**
     * kd.ai.gai.plugin.agent.tool.GaiToolEditPlugin
     * Description:
     * The form plugin for gai tool detail.
     */



    private void showOpenAPISelectList() {

        // Opens a multi-select OpenAPI list for internal MCP tools with existing APIs pre-checked;
        // the selection returns to afterSelectOpenApiCallback. With 20 APIs configured the list is
        // not opened, even though the selection would replace them.
        int currentCount = getCurrentApiCount();
        if (isExceedMaxApiCount(currentCount, 1)) {
            showMaxApiCountError();
            return;
        }

        ListShowParameter lsp = new ListShowParameter();
        // The list shows openapi_apilist records inside the bos_listf7 lookup form.
        String billFormId = "openapi_apilist";
        lsp.setBillFormId(billFormId);
        lsp.setShowApproved(true);
        lsp.setFormId("bos_listf7");
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setShowTitle(false);
        lsp.setMultiSelect(Boolean.TRUE);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("700");
        inlineStyleCss.setWidth("1200");
        lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        DynamicObject cloud = (DynamicObject) this.getModel().getValue("tool_cloud");
        // With a cloud chosen, the list shows only version 2 APIs of apps in that cloud; without a
        // cloud no filter is set.
        if (null != cloud) {
            QFilter qFilter = new QFilter("appid.bizcloud.Id", "=",
                    cloud.getString("id")).and(new QFilter("version", "=", "2")
            );
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            listFilterParameter.setFilter(qFilter);
            lsp.setListFilterParameter(listFilterParameter);
        }

        // 回填已选择的openapi id
        ListSelectedRowCollection selectedRowCollection = new ListSelectedRowCollection();
        // Pre-checks every configured API that has an openApiId, so the dialog returns the full
        // desired set.
        String configTagStr = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        if (StringUtils.isNotEmpty(configTagStr)) {
            JSONObject configJson = JSONObject.parseObject(configTagStr);
            JSONArray apiList = configJson.getJSONArray("apiList");
            if (apiList != null && !apiList.isEmpty()) {
                for (int i = 0; i < apiList.size(); i++) {
                    JSONObject apiInfo = apiList.getJSONObject(i);
                    Long openApiId = apiInfo.getLong("openApiId");
                    // APIs without an openApiId cannot be pre-checked and are skipped.
                    if (openApiId == null) {
                        continue;
                    }

                    ListSelectedRow row = new ListSelectedRow();
                    row.setPrimaryKeyValue(openApiId);
                    selectedRowCollection.add(row);
                }
            }
        }

        lsp.setListSelectedRowCollection(selectedRowCollection);
        // Lookup mode returns the selected rows to the close callback.
        lsp.setLookUp(true);
        lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "select_openapi_callback"));
        this.getView().showForm(lsp);
    }

    @Override
    public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
        super.beforeFieldPostBack(e);
        String fieldName = e.getKey();
        // Stops an unsupported auth choice before it reaches the model: for MCP tools only
        // service, cosmic_access_token and noauth pass.
        if ("auth_selector".equals(fieldName)) {
            String authtype = (String) e.getValue();
            String toolType = (String) getModel().getValue("tool_type");
            // mcp工具仅支持服务认证、访问令牌、无认证
            if (ToolConstant.ToolType.MCP_TOOL.getTypeName().equals(toolType)
                && !AuthType.SERVICE.getType().equals(authtype)
                && !AuthType.COSMIC_ACCESS_TOKEN.getType().equals(authtype)
                && !AuthType.NO_AUTH.getType().equals(authtype)) {
                // Refreshing the field shows the previous value again after the postback is
                // cancelled.
                this.getView().updateView(fieldName);
                e.setCancel(true);
                this.getView()
                    .showTipNotification(ResManager.loadKDString("暂不支持该鉴权方式", "GaiToolEditPlugin_8",
                        "ai-gai-plugin", new Object[0]));
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Sync asks for confirmation when MCP rows already exist, because syncTool replaces them;
        // confirmCallBack then runs it.
        if (eventArgs.getOperateKey().equals("synctool")) {
            DynamicObjectCollection mcpEntryEntity = this.getModel().getEntryEntity("mcptoolentryentity");
            if (mcpEntryEntity != null && !mcpEntryEntity.isEmpty()) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("synctool", this);
                this.getView().showConfirm(ResManager.loadKDString("确定重新同步？", "GaiToolEditPlugin_10",
                    "ai-gai-plugin", new Object[0]), MessageBoxOptions.OKCancel, listener);
            } else {
                this.syncTool();
            }
        } else if (eventArgs.getOperateKey().equals("addapi")) {
            this.showAddApiForm();
        } else if (eventArgs.getOperateKey().equals("addopenapi")) {
            this.showOpenAPISelectList();
        } else if (eventArgs.getOperateKey().equals("importinterface")) {
            this.importToolFromSwagger("api");
        } else if (eventArgs.getOperateKey().equals("enable")) {
            updateEnable("1");
        } else if (eventArgs.getOperateKey().equals("disable")) {
            updateEnable("0");
        }
    }

    /**
     * Shows the success tip for both enabling and disabling.
     */
    private void updateEnable(String value) {
        updateEnable(value, true);
    }

    /**
     * Changes the saved tool's enable flag to value, 1 or 0. The tool is loaded from the toolId
     * parameter or the saved tool_detail; an unsaved tool gets a tip and no change.
     */
    private void updateEnable(String value, boolean isShowTips) {

        Long toolId = (Long) getView().getFormShowParameter().getCustomParam("toolId");
        DynamicObject tool = null;
        if (toolId != null) {
            tool = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        } else {
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("tool_detail");
            if (dynamicObject == null) {
                this.getView()
                    .showTipNotification(ResManager.loadKDString("请先保存数据。", "GaiToolEditPlugin_43",
                        "ai-gai-plugin", new Object[0]));
                return;
            }
            // The record is loaded from the cache here but from the database in the toolId branch.
            tool = BusinessDataServiceHelper.loadSingleFromCache(dynamicObject.getPkValue(), "gai_tool");
        }

        // Enabling needs at least one enabled row in the grid for MCP tool and RESTful tools;
        // other types need no check.
        if (value.equals("1")) {
            String toolType = tool.getString("tool_type");
            boolean enable = false;
            if (toolType.equals(ToolConstant.ToolType.MCP_TOOL.getType())) {
                enable = getEnable("mcptoolentryentity", "mcptool_enable");
            } else if (toolType.equals(ToolConstant.ToolType.RESTFUL_API.getType())) {
                enable = getEnable("apientryentity", "enable");
            } else {
                enable = true;
            }
            if (enable) {
                // A tool already enabled only gets a tip; otherwise the flag is set and saved.
                if (value.equals(tool.getString("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已为可用状态。", "GaiToolEditPlugin_44",
                        "ai-gai-plugin", new Object[0]));
                } else {
                    tool.set("enable", value);
                    this.getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "GaiToolEditPlugin_41",
                        "ai-gai-plugin", new Object[0]));

                    SaveServiceHelper.save(new DynamicObject[] {tool});
                }
                // Switches the toolbar so the disable button shows for an enabled tool and the
                // enable button otherwise.
                setEnableVisible(tool);
            } else {
                // The template takes the tool name, giving the name followed by the failure text.
                String message = ResManager.loadKDString("%s启用失败，工具下无启用接口。",
                    "GaiToolBillListPlugin_2004",
                    "ai-gai-plugin", new Object[0]);
                String name = tool.getLocaleString("name").getLocaleValue();
                this.getView().showErrorNotification(String.format(message, name));
            }
        } else {
            // Disabling a referenced tool goes through a confirm box; confirmCallBack with
            // DISABLED_CONFIRM_ID then saves.
            Integer count = ToolUtils.queryRelationCount(tool.getPkValue());
            if (count > 0) {
                ConfirmCallBackListener listener = new ConfirmCallBackListener("DISABLED_CONFIRM_ID", this);
                this.getView().showConfirm(ResManager.loadKDString("智能体/任务流引用了此数据，禁用工具，将影响智能体/任务流正常使用。",
                            "GaiToolBillListPlugin_disable1", "ai-gai-plugin", new Object[0]) + '\n'
                        + ResManager.loadKDString("确认要禁用吗？", "GaiToolBillListPlugin_disable2", "ai-gai-plugin",
                            new Object[0]), MessageBoxOptions.OKCancel, listener);
            } else {
                if (value.equals(tool.getString("enable"))) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据已为禁用状态。", "GaiToolEditPlugin_45",
                        "ai-gai-plugin", new Object[0]));
                } else {
                    tool.set("enable", value);
                    SaveServiceHelper.save(new DynamicObject[] {tool});
                    // isShowTips only controls the success tip of this direct disable.
                    if (isShowTips) {
                        this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolEditPlugin_42",
                            "ai-gai-plugin", new Object[0]));
                    }
                }
                setEnableVisible(tool);
            }
        }
    }

    /**
     * Returns true when any row's boolean property reads as the text true; an empty grid gives
     * false.
     */
    private boolean getEnable(String entryentity, String propertyName) {
        boolean enable = false;
        DynamicObjectCollection entities = this.getModel().getEntryEntity(entryentity);
        for (DynamicObject dynamicObject : entities) {
            if (dynamicObject.getString(propertyName).equals("true")) {
                enable = true;
                break;
            }
        }
        return enable;
    }

    /**
     * Handles the answers of this page's confirm boxes: re-sync, close without saving, save
     * despite references, and disable despite references.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        String callBackId = messageBoxClosedEvent.getCallBackId();
        if (StringUtils.equalsIgnoreCase("synctool", callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            // The sync confirm is opened with OK and Cancel; its result is compared against the
            // Yes value.
            if (value == MessageBoxResult.Yes.getValue()) {
                syncTool();
            }
        } else if (StringUtils.equals("bar_close", callBackId)) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Setting confirmClose to 1 lets the next beforeClosed pass without asking again.
                this.getPageCache().put("confirmClose", "1");
                this.getView().close();
            }
        } else if (StringUtils.equalsIgnoreCase("tool_save_check_ref_callback", callBackId)) {
            int value = messageBoxClosedEvent.getResult().getValue();
            if (value == MessageBoxResult.Yes.getValue()) {
                // 工具
                DynamicObject tool;
                // Repeats the save path of beforeDoOperation after the reference warning was
                // accepted: build or reload the tool, merge and validate the form, then save.
                if (null == this.getModel().getValue("tool_detail")) {
                    tool = buildToolInfo();
                } else {
                    tool = (DynamicObject) this.getModel().getValue("tool_detail");
                    tool = BusinessDataServiceHelper.loadSingleFromCache(tool.getPkValue(), "gai_tool");
                }

                if (updateToolField(tool, true)) {
                    return;
                }
                this.saveTool(tool);
            }
        } else if (StringUtils.equalsIgnoreCase("DISABLED_CONFIRM_ID", callBackId)
            && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {

            // The tool comes from the toolId parameter or, when absent, from the saved
            // tool_detail.
            Long toolId = (Long) getView().getFormShowParameter().getCustomParam("toolId");
            DynamicObject dynamicObject;
            if (toolId != null) {
                dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
            } else {
                DynamicObject toolDetail = (DynamicObject) this.getModel().getValue("tool_detail");
                dynamicObject = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
            }
            dynamicObject.set("enable", "0");
            SaveServiceHelper.save(new DynamicObject[] {dynamicObject});

            this.getView().showSuccessNotification(ResManager.loadKDString("禁用成功。", "GaiToolEditPlugin_42",
                "ai-gai-plugin", new Object[0]));
            setEnableVisible(dynamicObject);
        }
    }

    /**
     * Re-reads the tool list from the MCP server and rebuilds the MCP rows and apiList. Previously
     * enabled tool names keep their enable flag and a passed test; all others come back untested.
     * Any exception ends in one connection-failed message.
     */
    private void syncTool() {
        try {
            String configTag = "";
            // The saved record's config is the base, replaced by the cached config when one
            // exists.
            if (null != this.getModel().getValue("tool_detail")) {
                DynamicObject toolDetail = (DynamicObject) this.getModel().getValue("tool_detail");
                DynamicObject tool = BusinessDataServiceHelper.loadSingleFromCache(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
            if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))) {
                configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
            }
            // Without any config there is no server URL to call, so the URL-required error is
            // shown.
            if (StringUtils.isEmpty(configTag)) {
                this.getView().showErrorNotification(
                        // URL不能为空
                        ResManager.loadKDString("URL不能为空", "GaiToolInfoPlugin_3", "ai-gai-plugin", new Object[0])
                );
                return;
            }

            JSONObject configJo = JSONObject.parseObject(configTag);

            // 记录各工具的启用状态
            // 使用 stream 遍历，并使用 Collectors.toMap 进行转换
            Map<String, Boolean> nameEnableMap = this.getModel().getEntryEntity("mcptoolentryentity").stream()
                .collect(Collectors.toMap(
                    v -> v.getString("mcptool_name"),
                    v -> v.getBoolean("mcptool_enable")
                ));
            // Puts the form's current auth into the config, with secrets encoded, so the
            // tools/list call uses what is on screen.
            buildAuthInfo(configJo);
            JSONArray apiListJa = new JSONArray();
            // The call receives the whole config JSON; a null result or an empty list shows the
            // empty placeholder.
            McpSchema.ListToolsResult listToolsResult = MCPService.getService().toolsList(configJo.toJSONString());
            int apiCount = 0;
            if (listToolsResult != null && CollectionUtils.isNotEmpty(listToolsResult.tools())) {
                apiCount = listToolsResult.tools().size();
                // The server's tool count alone is checked against the cap, since synced tools
                // replace the rows; over the cap nothing is changed.
                if (this.isExceedMaxApiCount(0, apiCount)) {
                    this.showMaxApiCountError();
                    return;
                }
                this.getView().setVisible(false, new String[] {"flex_mcp_empty"});
                this.getView().setVisible(true, new String[] {"flex_mcp_not_empty", "advconbaritemap12"});
                List<McpSchema.Tool> toolList = listToolsResult.tools();
                // Existing rows are dropped and exactly one row per server tool is created.
                this.getModel().deleteEntryData("mcptoolentryentity");
                this.getModel().batchCreateNewEntryRow("mcptoolentryentity", toolList.size());
                for (int row = 0; row < toolList.size(); ++row) {
                    McpSchema.Tool mcpTool = toolList.get(row);
                    this.getModel().setValue("mcptool_operationid", mcpTool.name(), row);
                    this.getModel().setValue("mcptool_name", mcpTool.name(), row);
                    // A tool enabled before the sync keeps test status 0 so it can stay enabled;
                    // others get an empty status and the untested button.
                    this.getModel().setValue("mcptool_test_status", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE) ? "0" : "", row);
                    this.setToolDescToEntry(mcpTool.description(), row);
                    if (nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE)) {
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(true, row, new String[] {"mcp_test_ok", "mcptool_status_ok"});
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcp_operation_test", "mcptool_status_fail", "mcp_test_fail", "mcp_testing"});
                    } else {
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(true, row, new String[] {"mcp_operation_test"});
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcptool_status_ok", "mcptool_status_fail", "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
                    }
                    // Rows and apiList take the same enable flag and test status, so a save
                    // reproduces them.
                    this.getModel().setValue("mcptool_enable", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE), row);
                    JSONObject apiInfoJo = new JSONObject();
                    // 测试状态
                    apiInfoJo.put("testStatus", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE) ? "0" : "");
                    // 启用状态
                    apiInfoJo.put("enable", nameEnableMap.getOrDefault(mcpTool.name(), Boolean.FALSE));
                    // 接口名
                    apiInfoJo.put("name", mcpTool.name());
                    // 操作ID
                    apiInfoJo.put("operationId", mcpTool.name());
                    // 接口描述
                    apiInfoJo.put("description", mcpTool.description());
                    // 请求类型
                    apiInfoJo.put("method", HttpMethod.POST.toString());
                    // 支持格式
                    apiInfoJo.put("contentType", ToolConstant.ContentType.APPLICATION_JSON.getType());

                    McpSchema.JsonSchema inputSchema = mcpTool.inputSchema();
                    log.info("inputSchema:{}", JSONObject.toJSONString(inputSchema));
                    try {
                        // Jackson turns the schema properties into JSON text, which fastjson
                        // parses into inputParams.
                        String inputParamsStr = new ObjectMapper().writeValueAsString(inputSchema.properties());
                        JSONObject jsonObject = JSONObject.parseObject(inputParamsStr);
                        // Fills a missing type with string on each property.
                        checkMCPParams(jsonObject);
                        apiInfoJo.put("inputParams", jsonObject);
                        // Tool names containing {id} get inputParams replaced by a single string
                        // parameter id, whose description is built from a localised template.
                        if (StringUtils.contains(mcpTool.name(), "{id}")) {
                            apiInfoJo.put("inputParams", JSONObject.parseObject(String.format(ResManager.loadKDString("%1$s属性%2$s", "GaiToolEditPlugin_13885618",
                                "ai-gai-plugin", new Object[0]), "{\"id\":{\"description\":\"id", "\",\"type\":\"string\"}}")));
                        }
                    } catch (JsonProcessingException e) {
                        // Wrapped as unchecked; the outer catch turns it into the
                        // connection-failed message.
                        throw new RuntimeException(e);
                    }
                    apiListJa.add(apiInfoJo);
                    if (inputSchema.properties() != null) {
                        Map<String, McpSchema.JsonSchema> properties = inputSchema.properties();
                        Set<String> propertiesSet = properties.keySet();
                        // Five parameter slots per card: with more than five parameters slot 4
                        // shows "...", e.g. 7 parameters show four names and "..."; 3 parameters
                        // fill slots 0 to 2 and hide 3 and 4.
                        for (int p = 0; p < 5; ++p) {
                            if (p < propertiesSet.size()) {
                                if (p == 4 && propertiesSet.size() > 5) {
                                    this.getModel().setValue("mcp_api_var_" + p, "...", row);
                                } else {
                                    String paramName = propertiesSet.toArray(new String[0])[p];
                                    this.getModel().setValue("mcp_api_var_" + p, paramName, row);
                                }
                            } else {
                                ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcp_api_var_" + p});
                            }
                        }
                        ((CardEntry)this.getControl("mcptoolentryentity")).setChildVisible(false, row, new String[] {"mcptool_description_edit"});
                    }
                }
            } else {
                this.getView().setVisible(true, new String[] {"flex_mcp_empty"});
                this.getView().setVisible(false, new String[] {"flex_mcp_not_empty"});
            }
            // The panel title shows the server's tool count, 0 when the list was empty.
            this.resetApiCount("flexmcp", apiCount);

            this.getView().showSuccessNotification(
                // 成功同步%1$s个接口
                ResManager.loadKDString("成功同步%1$s个接口", "GaiToolEditPlugin_9",
                    "ai-gai-plugin", new Object[] {apiListJa.size()})
            );
            // apiList is replaced wholesale by the synced tools, dropping entries the server no
            // longer returns.
            configJo.put("apiList", apiListJa);
            this.getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJo.toJSONString());
        } catch (Exception e) {
            log.info("toolslist error:{}", e.getMessage(), e);
            String message = ResManager.loadKDString("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常：%s",
                "GaiMCPServerPlugin_2",
                "ai-gai-plugin", new Object[0]);
            String detailMessage = "";
            if (null != e.getMessage()) {
                // The shown detail is the text after the last colon of the exception message, e.g.
                // a: b: timeout gives " timeout".
                String[] split = e.getMessage().split(":");
                detailMessage = split.length > 0 ? split[split.length - 1] : e.getMessage();
            }
            this.getView().showErrorNotification(String.format(message, detailMessage));
        }

    }

    /**
     * mcp服务返回的属性可能缺少type，补充为最基础的string
     */
    private void checkMCPParams(JSONObject params) {
        // Each property value must be a JSON object; a property without type gets string.
        Set<Map.Entry<String, Object>> entries = params.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject param = (JSONObject) entry.getValue();
            if (!param.containsKey("type")) {
                param.put("type", "string");
            }
        }
    }

    /**
     * 接口入参中的属性可能缺少type，补充为最基础的string
     */
    private void checkMCPAPIParams(JSONObject params) {
        // Same default for one API's inputParams; an API without inputParams is left as it is.
        // Used before saving MCP tools and before opening an MCP test.
        JSONObject inputParams = params.getJSONObject("inputParams");
        if (inputParams != null) {
            Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
            for (Map.Entry<String, Object> entry : entries) {
                JSONObject param = (JSONObject) entry.getValue();
                if (!param.containsKey("type")) {
                    param.put("type", "string");
                }
            }
        }
    }

    /**
     * Rewrites the panel title with the count, e.g. 3 gives the list title with 3 in it; zh_CN and
     * en_US both receive the same formatted text.
     */
    private void resetApiCount(String flexKey, int apiCount) {
        String title = ResManager.loadKDString("接口列表(%s个)", "GaiToolEditPlugin_13",
            "ai-gai-plugin", new Object[0]);
        title = String.format(title, apiCount);
        Map<String, Object> text = new HashMap<>();
        Map<String, Object> text1 = new HashMap<>();
        text.put("zh_CN", title);
        text.put("en_US", title);
        text1.put("text", text);
        this.getView().updateControlMetadata(flexKey, text1);
    }

    /**
     * 工具编辑插件
     */


    // 删除Api标识

    //根据工具类型隐藏按钮
    private void initToolFieldVisiable(String toolType) {
        // Locks a preset tool: basic fields are disabled, RESTful tools also lose header editing
        // and API delete, and the edit button becomes a view button. MCP tools lose sync, internal
        // MCP tools lose adding; the detail and delete buttons on MCP cards are hidden for every
        // type.
        this.getView().setEnable(false, new String[]{"basicinfocontainer", "picture", "tool_type", "tool_number", "tool_name", "tool_description", "tool_group", "too_url", "mcp_url", "tool_cloud", "auth_selector", "illustrate"});

        //隐藏不用的字段
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            //restful api需要置灰一键导入中的相关字段
            this.getView().setEnable(false, new String[]{"headerentryentity", "param_name", "key_selector"});
            //新增header等crud的操作不能使用
            this.getView().setVisible(false, new String[]{"add_header", "delete_header", "advconbaritemap3", deleteapi});
            //操作的按钮变化
            Map<String, Object> deleteapi = new HashMap<>(0);
            deleteapi.put("vi", false);
            this.getView().updateControlMetadata("deleteapi", deleteapi);
            Map<String, Object> editapi = new HashMap<>(0);
            Map<String, Object> data = new HashMap<>(0);
            editapi.put("text", data);
            // Only the zh_CN caption of the edit button is replaced.
            data.put("zh_CN", ResManager.loadKDString("查看", "GaiToolEditPlugin_15173684", "ai-gai-plugin"));
            this.getView().updateControlMetadata("editapi", editapi);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{"advconbaritemap12"});
            this.getView().setEnable(false, new String[]{"key_selector", "param_name"});
            setDescriptionEditHidden();
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            this.getView().setVisible(false, new String[]{"addopenapi", "buttonap21"});
            setDescriptionEditHidden();
        }
        //内置工具的查看
        Map<String, Object> controls = new HashMap<>(0);
        controls.put("vi", false);
        this.getView().updateControlMetadata("editmcp", controls);
        this.getView().updateControlMetadata("deleteopenapi", controls);
    }

    /**
     * Loads the tool record into the form and renders it by type; with isCopy set to 1 a copy is
     * saved first and edited instead of the original.
     */
    private void initToolData(Long toolId) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(toolId, "gai_tool");
        //当前页面如果是复制跳转过来，那么isCopy参数为1，需要生成新的工具信息
        if (StringUtils.isNotEmpty((CharSequence) this.getView().getFormShowParameter().getCustomParam("isCopy")) && "1".equals(this.getView().getFormShowParameter().getCustomParam("isCopy"))) {
            // The copy takes a new number, a name with _copy appended, the disabled state and the
            // same config, and is saved before any edit.
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject("gai_tool");
            //需要数据生成一条新的数据，也就是复制
            object.set("status", "C");
            //未启用
            object.set("enable", 0);
            //编号设置，应该是唯一
            object.set("number", generateNumber());
            object.set("createtime", new Date());
            object.set("modifytime", new Date());
            object.set("ctrlstrategy", CtrlStrategyEnum.ALL.getId());
            object.set("picture", dynamicObject.getString("picture"));
            object.set("source", dynamicObject.getString("source"));
            object.set("modifier", RequestContext.get().getCurrUserId());
            object.set("creator", RequestContext.get().getCurrUserId());
            object.set("ispreset", dynamicObject.getBoolean("ispreset"));
            object.set("org", dynamicObject.getDynamicObject("org"));
            object.set("app", dynamicObject.getDynamicObject("app"));
            object.set("tool_type", dynamicObject.getString("tool_type"));
            object.set("description", dynamicObject.getString("description"));
            object.set("name", dynamicObject.getString("name") + "_copy");
            object.set("config_tag", dynamicObject.getString("config_tag"));
            SaveServiceHelper.save(new DynamicObject[]{object});
            dynamicObject = object;
        }
        // tool_detail marks the tool as saved; save, delete and test paths use it to find the
        // record.
        this.getModel().setValue("tool_detail", dynamicObject);
        String picture = dynamicObject.getString("picture");
        OrmLocaleValue name = (OrmLocaleValue) dynamicObject.getLocaleString("name");
        OrmLocaleValue illustrate = (OrmLocaleValue) dynamicObject.getLocaleString("illustrate");
        String number = dynamicObject.getString("number");
        OrmLocaleValue description = (OrmLocaleValue) dynamicObject.get("description");
        String toolType = dynamicObject.getString("tool_type");
        String source = dynamicObject.getString("source");
        // The source travels with the API JSON to the edit dialog and decides below whether the
        // tool is preset.
        this.getPageCache().put("_tool_source_cache_", source);
        DynamicObject app = dynamicObject.getDynamicObject("app");
        DynamicObject cloud = dynamicObject.getDynamicObject("cloud");
        DynamicObject groupDo = dynamicObject.getDynamicObject("group");
        if (groupDo != null) {
            this.getModel().setValue("tool_group", groupDo);
        }
        //判断是不是预定义工具
        Boolean ispreset = null == dynamicObject.get("ispreset") ? false : dynamicObject.getBoolean("ispreset");
        //开始设值
        this.getModel().setValue("tool_description", description);
        this.getModel().setValue("tool_name", name);
        this.getModel().setValue("picture", picture);
        // The stored code, upper-cased, must equal an enum constant name; otherwise valueOf throws
        // IllegalArgumentException.
        this.getModel().setValue("tool_type", ToolConstant.ToolType.valueOf(toolType.toUpperCase()).getTypeName());
        // Lets initialize resolve the type handler on later requests of this page.
        this.getView().getPageCache().put("tool_type", toolType);
        this.getModel().setValue("tool_number", number);
        this.getModel().setValue("tool_cloud", cloud);
        this.getModel().setValue("illustrate", illustrate);
        if (null != app) {
            DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(app.getPkValue(), "bos_devportal_bizapp");
            this.getModel().setValue("serviceapp", appObject);
        }

        this.getView().setVisible(false, new String[]{"tool_app", "baractiontest"});

        String configTag = dynamicObject.getString("config_tag");

        //判断工具的来源和类型
        if (StringUtils.isEmpty(source) || !StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
            //自定义工具的编辑，不需要隐藏部分字段
        } else {
            //预置工具的编辑。需要隐藏掉部分字段
            //部分字段的置灰和显示隐藏
            initToolFieldVisiable(toolType);
            //缓存预置工具的图片，方便和默认的图片作比较
            this.getPageCache().put("kingdee_tool_origin_picture_cache", picture);
            // The stored path is cached above so saveTool can write it back instead of this
            // display URL.
            this.getModel().setValue("picture", getHost() + picture);

            JSONObject configJson = JSONObject.parseObject(configTag);
            //需要处理下预置工具的认证和api的状态
            ToolUtils.handlerPresetToolAuthAndAPIStatusInfo(toolId, configJson);
            configTag = JSONObject.toJSONString(configJson);
        }

        //根据工具类型分类加载页面展示内容
        if (ToolConstant.ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
            JSONObject configJson = JSONObject.parseObject(configTag);
            // Headers are loaded only here, when the tool is opened, not when the list is rebuilt
            // after edits.
            buildRESTfulApiList(configJson, ispreset, true);
            this.getPageCache().put("gai_tool_config" + dynamicObject.getString("number"), configTag);
            this.getView().setVisible(false, new String[]{"baractiontest", "flexmcp"});
        } else if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"authinfo", "flexmcp", "too_url"});
            this.getView().setVisible(true, new String[]{"tool_app", "baractiontest"});
            JSONObject actionConfig = JSONObject.parseObject(configTag, Feature.OrderedField);
            // The bound app is stored by id in the config and reloaded from it.
            if (null != actionConfig.get("app")) {
                DynamicObject appObject = BusinessDataServiceHelper
                        .loadSingle("bos_devportal_bizapp", new QFilter("id", "=", actionConfig.getString("app")).toArray());
                this.getModel().setValue("serviceapp", appObject);
            }
            this.getModel().setValue("servicename", actionConfig.getString("serviceName"));
            this.getModel().setValue("actionname", actionConfig.getString("action"));
            buildCosmicActionInput(actionConfig);
            buildCosmicActionOutput(actionConfig);
            cosmicActionPreset(ispreset);
        } else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"actioncontainer", "actionvarcontainer", "mcp_test_ok", "mcp_test_fail", "mcp_testing"});
            this.getView().setVisible(true, new String[]{"authinfo", "flexmcp", "too_url"});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildMCPToolList(configJson);
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(StringUtils.lowerCase(toolType))) {
            setImportBtnVisible(Boolean.FALSE);
            this.getView().setVisible(false, new String[]{"actionvarcontainer", "mcp_test_ok", "mcp_test_fail", "mcp_testing", "advconbaritemap12", "servicename", "actionname"});
            this.getView().setVisible(true, new String[]{"flexmcp"});
            JSONObject configJson = JSONObject.parseObject(configTag);
            buildInternalMCPToolList(configJson);
            this.getView().setEnable(false, new String[]{"auth_selector"});
        }

        //工具是否启用?启用则显示停用按钮，反之则显示启用按钮
        setEnableVisible(dynamicObject);
    }


    /**
     * 避免描述编辑文本框同时出现，隐藏描述编辑框
     */
    private void setDescriptionEditHidden() {
        // Hides the description edit button for the whole column through control metadata, not per
        // row.
        Map<String, Object> map = new HashMap<>(0);
        map.put("vi", false);
        this.getView().updateControlMetadata("vectorap_edit", map);
    }

    /**
     * 保存前判断，需要避免只有描述编辑框出现
     */
    private void setDescriptionEditHiddenForSave() {
        // Returns every MCP row to display mode so no row is left with only the edit box showing.
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("mcptoolentryentity");
        for (int i = 0; i < entryEntityCollection.size(); i++) {
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(true, i, new String[]{"mcptool_description"});
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(true, i, new String[]{"vectorap_edit"});
            ((CardEntry) this.getControl("mcptoolentryentity"))
                    .setChildVisible(false, i, new String[]{"mcptool_description_edit"});
        }
    }


    /**
     * Button baritemap2 disables and baritemap1 enables: enable 1 shows baritemap2, any other
     * value or a null tool shows baritemap1.
     */
    private void setEnableVisible(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            String enable = dynamicObject.getString("enable");
            if (enable.equals("1")) {
                this.getView().setVisible(false, new String[]{"baritemap1"});
                this.getView().setVisible(true, new String[]{"baritemap2"});
            } else {
                this.getView().setVisible(false, new String[]{"baritemap2"});
                this.getView().setVisible(true, new String[]{"baritemap1"});
            }
        } else {
            this.getView().setVisible(false, new String[]{"baritemap2"});
            this.getView().setVisible(true, new String[]{"baritemap1"});
        }
    }

    /**
     * A JSON map of locale to text is merged into the field's existing multilingual value, e.g.
     * {"en_US":"Name"} updates only en_US; other values are set as they are. Row index -1 writes a
     * header field.
     */
    private void setLocaleValue(String key, Object value, int rowindex) {
        if (value instanceof JSONObject) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue(key, rowindex);
            JSONObject json = (JSONObject) value;
            for (String locale : json.keySet()) {
                ormLocaleValue.put(locale, json.getString(locale));
            }
            value = ormLocaleValue;
        }
        if (rowindex == -1) {
            this.getModel().setValue(key, value);
        } else {
            this.getModel().setValue(key, value, rowindex);
        }
    }

    /**
     * 构建cosmicaction入参
     *
     * @param actionConfig
     */
    private void buildCosmicActionInput(JSONObject actionConfig) {
        // Builds input parameter rows as a flat list; an array parameter shows its item type, e.g.
        // array with items of type string becomes array<string>.
        JSONArray inputParams = actionConfig.getJSONArray("inputParams");
        for (int in = 0; in < inputParams.size(); in++) {
            JSONObject inputParam = inputParams.getJSONObject(in);
            int newEntryRow = this.getModel().createNewEntryRow("inputtree");
            this.getModel().setValue("input_var_name", inputParam.getString("paramName"), newEntryRow);
            setLocaleValue("input_var_desc", inputParam.get("paramDesc"), newEntryRow);
            this.getModel().setValue("input_var_default", inputParam.getString("paramDefault"), newEntryRow);
            String paramType = inputParam.getString("paramType");
            //array类型特殊处理
            if (paramType.equals("array")) {
                JSONObject items = inputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
            }
            this.getModel().setValue("input_var_type", paramType, newEntryRow);
        }
    }

    /**
     * 构建树形表
     *
     * @param actionConfig
     */
    private void buildCosmicActionOutput(JSONObject actionConfig) {
        // Builds the output tree and expands every row that received children.
        List<Integer> expandRows = new ArrayList<>();
        JSONArray outputParams = actionConfig.getJSONArray("outputParams");
        innerBuildCosmicActionOutput(outputParams, -1, expandRows);
        TreeEntryGrid outputtreeEntryGrid = (TreeEntryGrid) this.getControl("outputtree");
        // Collected row numbers are turned into the int array that expand takes.
        int[] rows = expandRows.stream().filter(Objects::nonNull).mapToInt(Integer::intValue).toArray();
        outputtreeEntryGrid.expand(rows);
    }

    /**
     * Adds each output parameter as a top-level row (parantRow -1) or as a child of parantRow,
     * then recurses into items.properties of arrays and into properties of objects. A row with
     * children is recorded for expansion after its children exist.
     */
    private void innerBuildCosmicActionOutput(JSONArray outputParams, int parantRow, List<Integer> expandRows) {
        for (int in = 0; in < outputParams.size(); in++) {
            JSONObject outputParam = outputParams.getJSONObject(in);
            int newEntryRow = 0;
            if (parantRow != -1) {
                newEntryRow = this.getModel().insertEntryRow("outputtree", parantRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow("outputtree");
            }
            this.getModel().setValue("output_var_name", outputParam.getString("paramName"), newEntryRow);
            setLocaleValue("output_var_desc", outputParam.get("paramDesc"), newEntryRow);
            //array类型需特殊处理
            String paramType = outputParam.getString("paramType");
            if (paramType.equals("array")) {
                JSONObject items = outputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
                if (items.containsKey("properties")) {
                    innerBuildCosmicActionOutput(items.getJSONArray("properties"), newEntryRow, expandRows);
                    expandRows.add(newEntryRow);
                }
            }
            this.getModel().setValue("output_var_type", paramType, newEntryRow);

            if (outputParam.containsKey("properties")) {
                innerBuildCosmicActionOutput(outputParam.getJSONArray("properties"), newEntryRow, expandRows);
                // Example: object data with properties a and b gives a row for data, two child
                // rows under it, and data's row in expandRows.
                expandRows.add(newEntryRow);
            }
        }
    }

    /**
     * 构建cosmicaction的output树形表
     *
     * @param outputParams
     * @param parantRow
     * @param expandRows
     */
    private void buildCAOutput(JSONArray outputParams, int parantRow, List<Integer> expandRows) {
        // Same recursion as innerBuildCosmicActionOutput, except the description is set as plain
        // text rather than merged into a multilingual value.
        for (int in = 0; in < outputParams.size(); in++) {
            JSONObject outputParam = outputParams.getJSONObject(in);
            int newEntryRow = 0;
            if (parantRow != -1) {
                newEntryRow = this.getModel().insertEntryRow("outputtree", parantRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow("outputtree");
            }
            this.getModel().setValue("output_var_name", outputParam.getString("paramName"), newEntryRow);
            this.getModel().setValue("output_var_desc", outputParam.getString("paramDesc"), newEntryRow);
            //array类型需特殊处理
            String paramType = outputParam.getString("paramType");
            if (paramType.equals("array")) {
                JSONObject items = outputParam.getJSONObject("items");
                String type = items.getString("paramType");
                paramType = "array" + "<" + type + ">";
                if (items.containsKey("properties")) {
                    buildCAOutput(items.getJSONArray("properties"), newEntryRow, expandRows);
                    expandRows.add(newEntryRow);
                }
            }
            this.getModel().setValue("output_var_type", paramType, newEntryRow);

            if (outputParam.containsKey("properties")) {
                buildCAOutput(outputParam.getJSONArray("properties"), newEntryRow, expandRows);
                expandRows.add(newEntryRow);
            }
        }
    }

    /**
     * Strips one trailing slash from the client context path, so appending an image path that
     * begins with a slash gives no double slash.
     */
    private static String getHost() {
        String host = RequestContext.get().getClientFullContextPath();
        // 结尾是否有'/'
        if(!StringUtils.isEmpty(host) && host.endsWith("/")){
            host = host.substring(0,host.length() - 1);
        }
        return host;
    }

    /**
     * Renders MCP tool rows from the config: URL, one card per API with name, description, status
     * controls, enable switch and up to five parameter names. It then caches the config, updates
     * the count, shows the auth fields and sets the two MCP auth choices.
     */
    private void buildMCPToolList(JSONObject configJson) {

        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            getModel().setValue("mcp_url", configJson.getString("url"));
        }
        //解析MCP工具列表
        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;

        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap12", "flex_mcp_not_empty"});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"flex_mcp_empty"});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                Object nameObj = apiInfo.get("name");
                // A multilingual name is turned into text; an empty name falls back to the
                // operation id.
                String name = nameObj instanceof OrmLocaleValue ? nameObj.toString() : MLUtils.getLocaleValue(nameObj);
                name = StringUtils.isNotEmpty(name) ? name : apiInfo.getString("operationId");
                //工具contianer控制
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");

                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = new ArrayList<>();
                if (null != inputParams && inputParams.size() > 0) {
                    paramterNames = inputParams.keySet().stream().collect(Collectors.toList());
                }

                int newEntryRow = getModel().createNewEntryRow("mcptoolentryentity");
                getModel().setValue("mcptool_name", name, newEntryRow);
                getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                setToolDescToEntry(apiInfo.get("description"), newEntryRow);
                getModel().setValue("mcptool_test_status", testStatus, newEntryRow);
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"deleteopenapi"});

                //设置自定义属性
                CardEntry cardEntry = (CardEntry) this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                // Empty or 0 enable gives the disabled background, other values the enabled
                // background.
                if (StringUtils.isEmpty(enable) || enable.equals("0")) {
                    properties.put("bc", "#FAFAFA");
                } else {
                    properties.put("bc", "#f2f6ff");
                }
                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // Empty status shows only the untested button, 0 shows the passed controls,
                // anything else the failed controls.
                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcp_operation_test"});

                } else if (testStatus.equals("0")) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_test_ok"});
                } else {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_test_fail"});
                }

                // The switch is on only when enable equals EnableEnum.YES's key.
                if (StringUtils.equalsIgnoreCase(enable, EnableEnum.YES.getKeyStr())) {
                    getModel().setValue("mcptool_enable", true, newEntryRow);
                } else {
                    getModel().setValue("mcptool_enable", false, newEntryRow);
                }

                // Same five-slot parameter display as in syncTool.
                for (int p = 0; p < 5; p++) {
                    if (p >= paramterNames.size()) {
                        ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    } else {
                        if (p == 4 && paramterNames.size() > 5) {
                            getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    }
                }
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                        new String[]{"mcptool_description_edit"});
            }
        }
        // Makes the loaded config the working copy for later edits.
        this.getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
        //展示工具总数
        resetApiCount("flexmcp", apiCount);
        //展示认证信息
        showAuthInfo(configJson);

        List<ComboItem> paramItems = this.getMCPAuthComboItem();
        ComboEdit inputSourceParam = this.getControl("auth_selector");
        inputSourceParam.setComboItems(paramItems);
    }

    /**
     * Accepts a description as a locale-to-text JSON map, a plain string stored under the current
     * language, or a multilingual value; anything else, including null, leaves both fields
     * unchanged. The display field receives the current-locale text, the edit field the
     * multilingual value.
     */
    private void setToolDescToEntry(Object description, int newEntryRow) {
        JSONObject descLocaleValue;
        if (description instanceof JSONObject) {
            descLocaleValue = (JSONObject) description;
        } else if (description instanceof String) {
            String descValue = (String) description;
            descLocaleValue = new JSONObject();
            // A plain string is stored under the current language name, e.g. en_US.
            descLocaleValue.put(RequestContext.get().getLang().name(), descValue);
        } else if (description instanceof OrmLocaleValue) {
            OrmLocaleValue localeValue = (OrmLocaleValue) description;
            this.getModel().setValue("mcptool_description", localeValue.getLocaleValue(), newEntryRow);
            this.getModel().setValue("mcptool_description_edit", localeValue, newEntryRow);
            return;
        } else {
            return;
        }

        this.getModel().setValue("mcptool_description", MLUtils.getLocaleValue(descLocaleValue), newEntryRow);
        OrmLocaleValue ormLocaleValue = (OrmLocaleValue) this.getModel().getValue("mcptool_description_edit", newEntryRow);
        // Merges the locales into the edit field's existing value rather than replacing other
        // locales.
        descLocaleValue.forEach((x, y) -> ormLocaleValue.put(x, (String) y));
        this.getModel().setValue("mcptool_description_edit", ormLocaleValue, newEntryRow);
    }

    /**
     * Renders internal MCP rows from the config; parameter names come from the body entries of the
     * openapi_customapi record with the API's openApiId, and a missing record shows no parameters.
     * Test controls start hidden, and cards stay without the detail button.
     */
    private void buildInternalMCPToolList(JSONObject configJson) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        int apiCount = 0;
        if (null == apiList || apiList.isEmpty()) {
            this.getView().setVisible(false, new String[]{
                    "api_entity_container",
                    "flex_mcp_not_empty",
                    "addopenapi"});
        } else {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"flex_mcp_empty"});
            for (int i = 0; i < apiList.size(); i++) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                Object nameObj = apiInfo.get("name");
                String name = (nameObj instanceof OrmLocaleValue) ? nameObj.toString() : MLUtils.getLocaleValue(nameObj);
                name = StringUtils.isNotEmpty(name) ? name : apiInfo.getString("operationId");
                Long apiId = apiInfo.getLong("openApiId");
                // Loaded by the API's openApiId; only its body parameter names are used.
                DynamicObject customapi = BusinessDataServiceHelper.loadSingleFromCache(apiId, "openapi_customapi");
                List<String> paramterNames = new ArrayList<>();
                if (null != customapi && customapi.getDynamicObjectCollection("bodyentryentity").size() > 0) {
                    DynamicObjectCollection bodyentryentity = customapi.getDynamicObjectCollection("bodyentryentity");
                    paramterNames = bodyentryentity.stream().map(v -> {
                        return v.getString("paramname");
                    }).collect(Collectors.toList());
                }

                int newEntryRow = this.getModel().createNewEntryRow("mcptoolentryentity");
                this.getModel().setValue("mcptool_name", name, newEntryRow);
                this.getModel().setValue("mcptool_operationid", apiInfo.getString("operationId"), newEntryRow);
                this.setToolDescToEntry(apiInfo.get("description"), newEntryRow);
                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                        new String[]{"mcptool_status_ok", "mcptool_status_fail", "labelap1", "mcp_operation_test", "mcp_test_fail",
                                "mcp_test_ok", "mcp_testing", "editmcp"});
                CardEntry cardEntry = (CardEntry) this.getControl("mcptoolentryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                properties.put("bc", "#f2f6ff");
                String testStatus = apiInfo.getString("testStatus");
                // Test status and enable switch take their stored values directly from the config
                // entry.
                this.getModel().initValue("mcptool_test_status", testStatus, newEntryRow);
                String enable = apiInfo.getString("enable");
                this.getModel().initValue("mcptool_enable", !StringUtils.isEmpty(enable) && !enable.equals("0"), newEntryRow);
                // Enable 1 gives the enabled background, anything else the disabled one.
                if (StringUtils.isNotEmpty(enable) && enable.equals("1")) {
                    properties.put("bc", "#f2f6ff");
                } else {
                    properties.put("bc", "#FAFAFA");
                }

                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcp_operation_test"});
                }

                customProperties.put("mcpapicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // Sets the status controls by test status the same way as buildMCPToolList.
                if (StringUtils.isEmpty(testStatus)) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcptool_status_fail", "mcp_operation_test", "mcp_test_fail",
                                    "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcp_operation_test"});
                } else if (testStatus.equals("0")) {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_fail", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_ok", "mcp_test_ok"});
                } else {
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"mcptool_status_ok", "mcp_operation_test", "mcp_test_fail", "mcp_test_ok", "mcp_testing"});
                    ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, newEntryRow, new String[]{"mcptool_status_fail", "mcp_test_fail"});
                }

                // The switch is set again from the stored flag, on only when it equals
                // EnableEnum.YES's key.
                if (StringUtils.equalsIgnoreCase(enable, EnableEnum.YES.getKeyStr())) {
                    this.getModel().setValue("mcptool_enable", true, newEntryRow);
                } else {
                    this.getModel().setValue("mcptool_enable", false, newEntryRow);
                }

                for (int p = 0; p < 5; ++p) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("mcp_api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("mcp_api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcp_api_var_" + p});
                    }
                }

                ((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, newEntryRow, new String[]{"mcptool_description_edit"});
            }
        }
        // Makes this config the working copy and refreshes the count and auth fields.
        this.getPageCache().put("gai_tool_config" + this.getModel().getValue("tool_number"), configJson.toJSONString());
        this.resetApiCount("flexmcp", apiCount);
        showAuthInfo(configJson);
    }

    /**
     * Rebuilds the list without reloading headers.
     */
    private void buildRESTfulApiList(JSONObject configJson, Boolean ispreset) {
        this.buildRESTfulApiList(configJson, ispreset, Boolean.FALSE);
    }

    /**
     * Renders one RESTful card per API with name, description, status controls, enable switch and
     * up to five parameter names, then refreshes count and auth, optionally headers, and the
     * preset locks. Each API must carry inputParams, whose keys are read directly.
     */
    private void buildRESTfulApiList(JSONObject configJson, Boolean ispreset, Boolean buildHeader) {
        JSONArray apiList = configJson.getJSONArray("apiList");
        if (StringUtils.isNotEmpty(configJson.getString("url"))) {
            this.getModel().setValue("too_url", configJson.getString("url"));
        }

        int apiCount = 0;
        if (null != apiList && apiList.size() > 0) {
            apiCount = apiList.size();
            this.getView().setVisible(false, new String[]{"api_empty_container"});

            for (int i = 0; i < apiList.size(); ++i) {
                JSONObject apiInfo = apiList.getJSONObject(i);
                String apiname = MLUtils.getLocaleValue(apiInfo.get("name"));
                String apidescription = MLUtils.getLocaleValue(apiInfo.get("description"));
                String testStatus = apiInfo.getString("testStatus");
                String enable = apiInfo.getString("enable");
                JSONObject inputParams = apiInfo.getJSONObject("inputParams");
                List<String> paramterNames = inputParams.keySet().stream().collect(Collectors.toList());
                int newEntryRow = this.getModel().createNewEntryRow("apientryentity");
                // The three test labels get the localised word for test.
                this.getModel().setValue("textfield1", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("textfield11", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("textfield111", ResManager.loadKDString("测试", "GaiToolEditPlugin_17", "ai-gai-plugin"), newEntryRow);
                this.getModel().setValue("apiname", apiname, newEntryRow);
                this.getModel().setValue("operationid", apiInfo.getString("operationId"), newEntryRow);
                this.getModel().setValue("apidescription", apidescription, newEntryRow);
                this.getModel().setValue("test_status", testStatus, newEntryRow);
                CardEntry cardEntry = (CardEntry) this.getControl("apientryentity");
                Map<String, Object> customProperties = new HashMap<>();
                Map<String, String> properties = new HashMap<>();
                if (StringUtils.isNotEmpty(enable) && enable.equals("1")) {
                    properties.put("bc", "#f2f6ff");
                } else {
                    properties.put("bc", "#FAFAFA");
                }

                customProperties.put("apicardcontainer", properties);
                cardEntry.setCustomProperties(cardEntry.getKey(), newEntryRow, customProperties);
                // The switch can be on only after a passed test: status 0 with enable 1 gives on,
                // status 1 with enable 1 gives off, and an empty status gives off.
                if ("0".equals(testStatus)) {
                    this.getModel().setValue("enable", !StringUtils.isEmpty(enable) && !enable.equals("0"), newEntryRow);
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "operation_test", "test_fail", "testing"});
                } else if (StringUtils.isNotEmpty(testStatus)) {
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatus_ok", "operation_test", "test_ok", "testing"});
                    this.getModel().setValue("enable", false, newEntryRow);
                } else {
                    ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow,
                            new String[]{"apistatusfail", "apistatus_ok", "test_fail", "test_ok", "testing"});
                    this.getModel().setValue("enable", false, newEntryRow);
                }

                for (int p = 0; p < 5; ++p) {
                    if (p < paramterNames.size()) {
                        if (p == 4 && paramterNames.size() > 5) {
                            this.getModel().setValue("api_var_" + p, "...", newEntryRow);
                        } else {
                            String paramName = paramterNames.get(p);
                            this.getModel().setValue("api_var_" + p, paramName, newEntryRow);
                        }
                    } else {
                        ((CardEntry) this.getControl("apientryentity")).setChildVisible(false, newEntryRow, new String[]{"api_var_" + p});
                    }
                }
            }
        } else {
            // No APIs: the card list and its toolbar are hidden.
            this.getView().setVisible(false, new String[]{"api_entity_container", "advconbaritemap3"});
        }

        this.resetApiCount("apiconfig", apiCount);
        showAuthInfo(configJson);
        if (buildHeader) {
            this.buildHeader(configJson);
        }

        // Preset tools lose editing of their APIs.
        this.apiPreset(ispreset);
    }

    /**
     * Preset cosmic-action tools cannot change app, service, action or parameter trees.
     */
    private void cosmicActionPreset(Boolean ispreset) {
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"baritemap"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"serviceapp", "servicename", "actionname", "inputtree", "outputtree", "advcontoolbarap4", "advcontoolbarap5"});
        }
    }

    /**
     * Preset RESTful tools cannot edit or delete APIs or change auth.
     */
    private void apiPreset(Boolean ispreset) {
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"editapi", "deleteapi", "buttonap1", "authinfo"});
        }
    }

    /**
     * Fills the auth fields from the config and shows the matching panel; secrets pass through
     * ToolUtils.decoderToolAuthSecret, reversing the encoding applied by buildAuthInfo.
     */
    private void showAuthInfo(JSONObject configTag) {
        // Called for every tool type, so it also hides the cosmic-action containers.
        this.getView().setVisible(false, new String[]{"actionvarcontainer", "actioncontainer"});
        if (StringUtils.isNotEmpty(configTag.getString("authtype"))) {
            String authtype = configTag.getString("authtype");
            this.getModel().setValue("auth_selector", authtype);
            switch (authtype) {
                case "cosmic_access_token":
                    this.selectCosmicAccessToken();
                    JSONObject cosmicAccessTokenConfig = JSONObject.parseObject(configTag.getString("cosmicAccessTokenConfig"));
                    this.getModel().setValue("cosmic_client_id", cosmicAccessTokenConfig.getString("client_id"));
                    this.getModel().setValue("cosmic_client_secret", ToolUtils.decoderToolAuthSecret(cosmicAccessTokenConfig.getString("client_secret")));
                    this.getModel().setValue("cosmic_username", cosmicAccessTokenConfig.getString("username"));
                    this.getModel().setValue("cosmic_accountid", cosmicAccessTokenConfig.getString("accountId"));
                    this.getModel().setValue("cosmic_token_url", cosmicAccessTokenConfig.getString("token_url"));
                    break;
                case "oauth":
                    this.selectOAuth();
                    JSONObject oauthConfig = JSONObject.parseObject(configTag.getString("oauthConfig"));
                    this.getModel().setValue("client_id", oauthConfig.getString("client_id"));
                    this.getModel().setValue("client_secret", ToolUtils.decoderToolAuthSecret(oauthConfig.getString("client_secret")));
                    this.getModel().setValue("token_url", oauthConfig.getString("token_url"));
                    this.getModel().setValue("scope", oauthConfig.getString("scope"));
                    this.getModel().setValue("authorization_url", oauthConfig.getString("authorization_url"));
                    break;
                case "service":
                    this.selectServiceAuth();
                    JSONObject serviceConfig = JSONObject.parseObject(configTag.getString("serviceConfig"));
                    this.getModel().setValue("key_selector", serviceConfig.getString("location"));
                    this.getModel().setValue("param_name", serviceConfig.getString("paramName"));
                    this.getModel().setValue("param_value", ToolUtils.decoderToolAuthSecret(serviceConfig.getString("paramValue")));
                    break;
                case "noauth":
                default:
                    this.selectNOauth();
                    break;
            }
        } else {
            this.selectNOauth();
        }

    }

    /**
     * Writes the selected auth type and its fields into the config, encoding secrets with
     * ToolUtils.encoderToolAuthSecret. It runs before saving, syncing and testing so those see the
     * current form values; other auth blocks already in the config are left in place.
     */
    private void buildAuthInfo(JSONObject configJo) {
        this.getView().setVisible(false, new String[]{"actionvarcontainer", "actioncontainer"});
        String authType = (String) this.getModel().getValue("auth_selector");
        if (StringUtils.isNotEmpty(authType)) {
            configJo.put("authtype", authType);
            switch (authType) {
                case "cosmic_access_token":
                    JSONObject cosmicAccessTokenConfig = new JSONObject();
                    cosmicAccessTokenConfig.put("client_id", this.getModel().getValue("cosmic_client_id"));
                    cosmicAccessTokenConfig.put("client_secret", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("cosmic_client_secret")));
                    cosmicAccessTokenConfig.put("username", this.getModel().getValue("cosmic_username"));
                    cosmicAccessTokenConfig.put("accountId", this.getModel().getValue("cosmic_accountid"));
                    cosmicAccessTokenConfig.put("token_url", this.getModel().getValue("cosmic_token_url"));
                    configJo.put("cosmicAccessTokenConfig", cosmicAccessTokenConfig);
                    break;
                case "oauth":
                    JSONObject oauthConfig = new JSONObject();
                    oauthConfig.put("client_id", this.getModel().getValue("client_id"));
                    oauthConfig.put("client_secret", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("client_secret")));
                    oauthConfig.put("token_url", this.getModel().getValue("token_url"));
                    oauthConfig.put("scope", this.getModel().getValue("scope"));
                    oauthConfig.put("authorization_url", this.getModel().getValue("authorization_url"));
                    configJo.put("oauthConfig", oauthConfig);
                    break;
                case "service":
                    this.selectServiceAuth();
                    JSONObject serviceConfig = new JSONObject();
                    serviceConfig.put("location", this.getModel().getValue("key_selector"));
                    serviceConfig.put("paramName", this.getModel().getValue("param_name"));
                    serviceConfig.put("paramValue", ToolUtils.encoderToolAuthSecret((String) this.getModel().getValue("param_value")));
                    configJo.put("serviceConfig", serviceConfig);
                    break;
                case "noauth":
                default:
                    this.selectNOauth();
                    break;
            }
        } else {
            // An empty selection is stored as noauth.
            configJo.put("authtype", "noauth");
            this.selectNOauth();
        }

    }

    /**
     * OAuth fields live in openapi_ap.
     */
    private void selectOAuth() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"openapi_ap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "cosmic_at_ap"});
    }

    private void selectNOauth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "openapi_ap", "cosmic_at_ap"});
    }

    private void selectServiceAuth() {
        this.getView().setVisible(Boolean.FALSE, new String[]{"openapi_ap", "cosmic_at_ap"});
        this.getView().setVisible(Boolean.TRUE, new String[]{"serviceauth_ap"});
    }

    private void selectCosmicAccessToken() {
        this.getView().setVisible(Boolean.TRUE, new String[]{"cosmic_at_ap"});
        this.getView().setVisible(Boolean.FALSE, new String[]{"serviceauth_ap", "openapi_ap"});
    }


	/**
	 * Header参数分录标识
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
		// Runs before the platform executes an operation: save validates and persists here,
		// testapi and testmcp open test dialogs, and the two output-tree operations are guarded.
		// Errors on required fields break out of the switch after showing a message.
		super.beforeDoOperation(eventArgs);
		// 获取操作对象
		FormOperate op = (FormOperate)eventArgs.getSource();
		// 获取操作Key
		String opKey = op.getOperateKey();
		// 分发控制器
		switch (opKey) {
			// 保存
			case "save":
				// 检验必填项
				if (StringUtils.isEmpty((String) this.getModel().getValue("tool_number"))){
					this.getView().showErrorNotification(ResManager.loadKDString("工具编码不能为空", "GaiToolEditPlugin_13885619", "ai-gai-plugin",new Object[]{}));
					break;
				}
				if (StringUtils.isEmpty(this.getModel().getValue("tool_name").toString())){
					this.getView().showErrorNotification(ResManager.loadKDString("工具名称不能为空", "GaiToolEditPlugin_13885620", "ai-gai-plugin",new Object[]{}));
					break;
				}
				if (StringUtils.isEmpty(this.getModel().getValue("tool_description").toString())){
					this.getView().showErrorNotification(ResManager.loadKDString("工具描述不能为空", "GaiToolEditPlugin_13885621", "ai-gai-plugin",new Object[]{}));
					break;
				}
				// An unsaved tool is built from the form; a saved one is reloaded so the form is
				// merged into the current record.
				DynamicObject tool;

				if (null == this.getModel().getValue("tool_detail")) { // 保存工具，如果工具不存在的话要创建
					tool = this.buildToolInfo();
				} else {
					tool = (DynamicObject) this.getModel().getValue("tool_detail");
					tool = BusinessDataServiceHelper.loadSingleFromCache(
							tool.getPkValue(),
							"gai_tool");
				}
				// A true result means validation failed and its message is already shown.
				if(updateToolField(tool,true)){
					return;
				}
				//当数据发生变化 & 该工具存在 在智能体&任务流中使用时，才需要进行提示。

				boolean dataChanged = this.getView().getModel().getDataChanged();
				// Only a changed form whose tool is referenced by agents or task flows asks for
				// confirmation; the confirmed save runs in confirmCallBack.
				if(dataChanged && isRefAgentOrProcess(tool)){
					ConfirmCallBackListener listener = new ConfirmCallBackListener("tool_save_check_ref_callback", this);
					this.getView().showConfirm(
							ResManager.loadKDString("该工具被智能体/任务流引用，修改工具，可能影响智能体/任务流正常使用", "GaiToolBillListPlugin_1004", "ai-gai-plugin",new Object[]{})
									+ "\n"
									+ ResManager.loadKDString("确认要保存修改吗？", "GaiToolBillListPlugin_1005", "ai-gai-plugin",new Object[]{})
							, MessageBoxOptions.OKCancel, listener);
					return;
				}
				saveTool(tool);

				break;
			// 测试API
			case "testapi":
				// Marks the row as testing and caches which control to restore: empty status
				// restores operation_test, 0 restores test_ok, other values test_fail.
				int selectRow = this.getModel().getEntryCurrentRowIndex("apientryentity");
				String testStatus = this.getModel().getEntryEntity("apientryentity").get(selectRow).getString("test_status");
				((CardEntry) this.getControl("apientryentity")).setChildVisible(false, selectRow,
						new String[]{"test_fail", "test_ok", "operation_test"});
				((CardEntry) this.getControl("apientryentity")).setChildVisible(true, selectRow,
						new String[]{"testing"});
				// 存储测试API的行号
				this.getPageCache().put("test_api_row", selectRow + "");
				if (StringUtils.isEmpty(testStatus)){
					this.getPageCache().put("test_api_status", "operation_test");
				} else if (testStatus.equals("0")){
					this.getPageCache().put("test_api_status", "test_ok");
				} else {
					this.getPageCache().put("test_api_status", "test_fail");
				}
				this.operaTestApi();
				break;
			// 测试MCP
			case "testmcp":
				// Shows the running state on the current MCP row before openTestMCP opens the
				// dialog.
				int selectRow1 = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
				((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, selectRow1,
						new String[]{"mcp_test_fail", "mcp_test_ok", "mcp_operation_test"});
				((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow1,
						new String[]{"mcp_testing"});
				this.openTestMCP();
				break;
			// 新增输出参数
			case "insert_action_out":
				// A child may be added only under a focused row whose type contains object, which
				// covers object and array<object>; otherwise the operation is cancelled with a
				// message.
				TreeEntryGrid outputtree = (TreeEntryGrid)this.getControl("outputtree");
				int focusRow = outputtree.getEntryState().getFocusRow();
				String ouputtype = (String)this.getModel().getValue("output_var_type", focusRow);
				if (StringUtils.isEmpty(ouputtype)) {
					String msg = ResManager.loadKDString("请先选择参数类型", "GaiToolAddApiPlugin_1","ai-gai-plugin", new Object[0]);
					this.getView().showTipNotification(msg);
					eventArgs.setCancelMessage(msg);
					eventArgs.setCancel(true);
					break;
				}
				if (!StringUtils.lowerCase(ouputtype).contains("object")) {
					String msg = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin",new Object[0]);
					this.getView().showTipNotification(msg);
					eventArgs.setCancelMessage(msg);
					eventArgs.setCancel(true);
				}
				break;
			// 删除输出参数
			case "deleteentryoutput":
				// Removing the only child of a non-root parent is refused. Otherwise the focused
				// row's descendants are removed, while the row itself is kept out of
				// deleteChildTree through exceptRow.
				TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("outputtree");
				int deleteOutputRow = treeEntryGrid.getEntryState().getFocusRow();
				DynamicObjectCollection outputArrays = this.getModel().getEntryEntity("outputtree");
				Map<Long, List<DynamicObject>> pidMap1 = new HashMap<>(outputArrays.size());
				for (DynamicObject output : outputArrays) {
					if (null == pidMap1.get(output.getLong("pid"))) {
						List<DynamicObject> list = new ArrayList<>();
						list.add(output);
						pidMap1.put(output.getLong("pid"), list);
					} else {
						pidMap1.get(output.getLong("pid")).add(output);
					}
				}
				DynamicObject deleteOutObj = outputArrays.get(deleteOutputRow);
				// pid 0 marks a top-level row, which may be deleted even when it is the only one.
				if (0L != deleteOutObj.getLong("pid") &&
						pidMap1.get(deleteOutObj.getLong("pid")).size() == 1) {
					String msg = ResManager.loadKDString("当前父节点下唯一子节点，不允许删除！", "GaiToolAddApiPlugin_18", "ai-gai-plugin",new Object[0]);
					this.getView().showErrorNotification(msg);
					eventArgs.setCancelMessage(msg);
					eventArgs.setCancel(true);
					break;
				}
				deleteChildTree(pidMap1, deleteOutObj, "outputtree", deleteOutputRow);
				break;
			case "cosmicactiontest":
			default:
				break;
		}
	}

	/**
	 * True when ToolUtils counts at least one agent or task-flow reference to the tool.
	 */
	private boolean isRefAgentOrProcess(DynamicObject tool){
		Object toolId = tool.getPkValue();
		Integer count = ToolUtils.queryRelationCount(toolId);
		return count > 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	/**
	 * Saves the tool; for preset tools it also restores the stored icon path and writes the config
	 * into the tool's gai_tool_auth record. It then refreshes tool_detail, the cached config and
	 * tool_id, and clears the dirty flag.
	 */
	private void saveTool(DynamicObject tool) {

		String source = tool.getString("source");

		boolean isKingdee = false;
		// The picture field holds the host-prefixed display URL for preset tools, so the original
		// path cached at load is saved instead.
		if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
			String originStr = this.getPageCache().get("kingdee_tool_origin_picture_cache");
			tool.set("picture", originStr);
			isKingdee = true;
		}
		SaveServiceHelper.save(new DynamicObject[]{tool});

		if(isKingdee){
			DynamicObject authDo = null ;

			long toolId =  tool.getLong("id");
			QFilter filter = new QFilter("toolid","=",toolId);
			// Looks up the tool's auth record; a missing record is created with the config as
			// auth_tag, an existing one has auth_tag updated.
			authDo =  BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth","id,toolid,auth_tag", new QFilter[]{filter});
			if(authDo == null){
				authDo =  BusinessDataServiceHelper.newDynamicObject("gai_tool_auth");
				authDo.set("toolid",toolId);
				// Number and name follow the tool's with -auth appended, e.g. tool-Ab3xQ9kZ-auth.
				authDo.set("number",String.format("%s-auth",tool.getString("number")));
				authDo.set("name",String.format("%s-auth",tool.getString("name")));
				authDo.set("status","C");
				authDo.set("enable","1");
				authDo.set("auth_tag",tool.getString("config_tag"));
				SaveServiceHelper.save(new DynamicObject[]{authDo});
			}else {
				authDo.set("auth_tag",tool.getString("config_tag"));
				SaveServiceHelper.update(new DynamicObject[]{authDo});
			}
		}

		this.getModel().setValue("tool_detail", tool);
		// The cache now holds the saved config, so later edits start from what was persisted.
		this.getPageCache().put("gai_tool_config" + tool.getString("number"), tool.getString("config_tag"));
		// 提交成功信息
		String message = ResManager.loadKDString("保存成功。", "GaiToolEditPlugin_0", "ai-gai-plugin", new Object[0]);
		this.getView().getModel().setDataChanged(false);
		this.getView().showSuccessNotification(message);
		this.getPageCache().put("tool_id", tool.getPkValue().toString());
	}


	/**
	 * Copies the form's basic fields into the tool and rebuilds its config by type from the cached
	 * config and the grid rows. Returns true, after showing a message, when validation fails;
	 * isSave only gates the cosmic-action checks.
	 */
	private boolean updateToolField(DynamicObject tool,boolean isSave) {
		// 绑定应用
		if (StringUtils.isNotEmpty(this.getPageCache().get("tool_app_id_" + tool.getString("number")))) {
			// Uses the app id cached by buildToolInfo under the tool number to bind the app.
			String appId = this.getPageCache().get("tool_app_id_" + tool.getString("number"));
			DynamicObject appObject = BusinessDataServiceHelper.loadSingle(
					appId,
					"bos_devportal_bizapp"
			);
			tool.set("app", appObject);
		}
		String toolType = tool.getString("tool_type");
		String toolNumber = (String) this.getModel().getValue("tool_number");
		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("tool_name");
		OrmLocaleValue illustrate = (OrmLocaleValue) this.getModel().getValue("illustrate");
		String picture = (String) this.getModel().getValue("picture");
		DynamicObject group = (DynamicObject)this.getModel().getValue("tool_group");
		DynamicObject cloud = (DynamicObject)this.getModel().getValue("tool_cloud");
		String url = (String)this.getModel().getValue("too_url");
		String mcpUrl = (String)this.getModel().getValue("mcp_url");
		// 保存工具分类
		tool.set("group", group);
		//保存所属云
		tool.set("cloud", cloud);
		// 保存工具标识
		tool.set("number", toolNumber);
		// 保存工具描述
		tool.set("description", this.getModel().getValue("tool_description"));
		// 保存工具名称
		tool.set("name", name);
		//保存多语言
		tool.set("illustrate", illustrate);
		// An empty icon is generated before the picture is copied, so the record receives the new
		// icon.
		if (StringUtils.isEmpty(picture)) {
			this.handleImageForSelectedProgramme();
		}
		tool.set("picture", this.getModel().getValue("picture"));

		// The cached config, found by the number just copied from the form, replaces the record's
		// stored config when present.
		String configTag = tool.getString("config_tag");
		if (StringUtils.isNotEmpty(this.getPageCache().get("gai_tool_config" + tool.getString("number")))) {
			configTag = this.getPageCache().get("gai_tool_config" + tool.getString("number"));
		}
		// 保存工具参数
		JSONObject config = JSONObject.parseObject(configTag, Feature.OrderedField);
		// Cosmic-action tools are validated first, then app, service, action and parameter JSON
		// are written into the config.
		if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
			if(isSave && this.checkRequiredParam()){
				return true;
			}

			saveCosmicActionDataToJsonConfig(config,tool);

		} else if (ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)){
			// RESTful tools: auth from the form, each API's test status and enable flag from its
			// row by operation id, then headers and URL are validated.
			buildAuthInfo(config);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apientryentity");
			// toMap throws IllegalStateException when two rows share an operation id.
			Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("operationid"), v -> v));
			JSONArray apiList = config.getJSONArray("apiList");
			if (null != apiList && apiList.size() > 0) {
				int disableCount = 0;
				for (int j = 0; j < apiList.size(); j++) {
					JSONObject jsonObject = apiList.getJSONObject(j);
					DynamicObject dynamicObject = entryMap.get(jsonObject.getString("operationId"));
					if (null != dynamicObject) {
						jsonObject.put("testStatus", dynamicObject.getString("test_status"));
						jsonObject.put("enable", dynamicObject.getBoolean("enable") ? "1" : "0");
						if (!dynamicObject.getBoolean("enable")){
							disableCount++;
						}
					}
				}
				// The tool is disabled when every API is disabled. APIs without a matching row are
				// not counted, e.g. 3 APIs with 2 rows, both disabled, leave the tool's flag
				// unchanged.
				if (disableCount == apiList.size()) {
					tool.set("enable", EnableEnum.NO.getKeyStr());
				}
			}
			config.put("apiList", apiList);
			// Header rows replace headerList after three checks; with no rows headerList is
			// removed from the config.
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
			if (entryentity.size()>0){
				JSONArray headerlist = new JSONArray();
				for (int i = 0; i < entryentity.size(); i++) {
					DynamicObject entity = entryentity.get(i);
					JSONObject headerParam = new JSONObject();
					headerParam.put("key",entity.getString("header_key"));
					headerParam.put("value",entity.getString("header_value"));
					headerlist.add(headerParam);
				}
				// 校验重复的key
				Set<String> duplicateKeys = headerlist.stream()
						.map(s -> ((JSONObject) s).getString("key"))
						.collect(Collectors.groupingBy(key -> key, Collectors.counting()))
						.entrySet().stream()
						.filter(entry -> entry.getValue() > 1)
						.map(Map.Entry::getKey)
						.collect(Collectors.toSet());
				// Keys are grouped case-sensitively, e.g. A, a and A report only A as duplicated.
				if (!duplicateKeys.isEmpty()) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("Header参数名重复，请检查参数名\"%1$s\"。","GaiToolEditPlugin_35",
									"ai-gai-plugin",StringUtils.join(duplicateKeys,",")));
					return true;
				}
				// 校验非法key
				Set<String> validHeaders = headerlist.stream()
							.map(s -> ((JSONObject) s).getString("key"))
							.collect(Collectors.toSet())
						.stream().filter(s -> !HttpHeaderValidator.isValidHeaderName(s)).collect(Collectors.toSet());
				// Names rejected by HttpHeaderValidator.isValidHeaderName are listed together in
				// one message.
				if (!validHeaders.isEmpty()) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("Header参数名不合法，包含非法字符，请检查参数名\"%1$s\"。","GaiToolEditPlugin_36",
									"ai-gai-plugin",StringUtils.join(validHeaders,",")));
					return true;
				}
				// 校验非法value
				Map<String,String> validaHeaderValues = headerlist.stream()
							.map(obj -> (JSONObject) obj)
							.filter(jsonObj -> EnhancedCrlfValidator.containsCrlfVariant(jsonObj.getString("value")))
							.collect(Collectors.toMap(
									jsonObj -> jsonObj.getString("key"),
									jsonObj -> jsonObj.getString("value")
							));

				// Values containing CR or LF variants, as detected by EnhancedCrlfValidator, are
				// rejected and reported by header name.
				if (!validaHeaderValues.isEmpty()) {
					this.getView().showErrorNotification(
							ResManager.loadKDString("Header参数值不合法，包含非法字符，请检查参数名\"%1$s\"对应的参数值。","GaiToolEditPlugin_37",
									"ai-gai-plugin",StringUtils.join(validaHeaderValues.keySet(),",")));
					return true;
				}
				config.put("headerList",headerlist);
			}else {
				config.remove("headerList");
			}

			// The URL must pass UrlValidator and must not point to an internal IP before it is
			// stored.
			if (!UrlValidator.isValidUrl(url)){
				this.getView().showTipNotification(ResManager.loadKDString("工具URL无效，请检查URL是否正确。", "GaiToolEditPlugin_38", "ai-gai-plugin",new Object[]{}));
				return true;
			}
			if (OpenAPIUtils.containsInternalIP(url)) {
				this.getView().showTipNotification(ResManager.loadKDString("工具URL不支持访问该类IP。", "GaiToolEditPlugin_33", "ai-gai-plugin",new Object[]{}));
				return true;
			}
			config.put("url",url);
		}  else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
			// MCP tools: besides status and enable, each API takes its description from the row's
			// edit field and has missing parameter types defaulted; the MCP URL becomes the config
			// url.
			buildAuthInfo(config);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mcptoolentryentity");
			Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("mcptool_operationid"), v -> v));
			JSONArray apiList = config.getJSONArray("apiList");
			if (null != apiList && apiList.size() > 0) {
				int disableCount = 0;
				for (int j = 0; j < apiList.size(); j++) {
					JSONObject jsonObject = apiList.getJSONObject(j);
					// 校验参数配置的正确性
					checkMCPAPIParams(jsonObject);
					// checkMCPAPIParams has just set missing types before the row values are
					// copied.
					DynamicObject dynamicObject = entryMap.get(jsonObject.getString("operationId"));
					if (null != dynamicObject) {
						jsonObject.put("testStatus", dynamicObject.getString("mcptool_test_status"));
						jsonObject.put("enable", dynamicObject.getBoolean("mcptool_enable") ? "1" : "0");
						jsonObject.put("description",dynamicObject.get("mcptool_description_edit"));
						if (!dynamicObject.getBoolean("mcptool_enable")){
							disableCount++;
						}
					}
				}
				if (disableCount == apiList.size()) {
					tool.set("enable", EnableEnum.NO.getKeyStr());
				}
				config.put("apiList", apiList);
			}
			config.put("url",mcpUrl);
			setDescriptionEditHiddenForSave();

		} else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(toolType)) {
			// Internal MCP tools follow the MCP merge without URL or parameter-type handling.
			buildAuthInfo(config);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mcptoolentryentity");
			Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("mcptool_operationid"), v -> v));
			JSONArray apiList = config.getJSONArray("apiList");
			if (null != apiList && apiList.size() > 0) {
				int disableCount = 0;
				for (int j = 0; j < apiList.size(); j++) {
					JSONObject jsonObject = apiList.getJSONObject(j);
					DynamicObject dynamicObject = entryMap.get(jsonObject.getString("operationId"));
					if (null != dynamicObject) {
						jsonObject.put("testStatus", dynamicObject.getString("mcptool_test_status"));
						jsonObject.put("enable", dynamicObject.getBoolean("mcptool_enable") ? "1" : "0");
						jsonObject.put("description",dynamicObject.get("mcptool_description_edit"));
						if (!dynamicObject.getBoolean("mcptool_enable")){
							disableCount++;
						}
					}
				}
				if (disableCount == apiList.size()) {
					tool.set("enable", EnableEnum.NO.getKeyStr());
				}
				config.put("apiList", apiList);
			}
			setDescriptionEditHiddenForSave();
		}

		// Only config and modify time are set here; the caller saves.
		tool.set("config_tag", config.toJSONString());
		tool.set("modifytime", new Date());

		return false;
	}



    /**
     * Opens the MCP tool detail dialog for the current row with the tool id, the whole config, the
     * row's API JSON and the type code; the result returns to afterMcpToolDetailCallback.
     */
    private void editMCP()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");
        // Cached so the callback writes the returned API back to the same position.
        getPageCache().put("editapi_row", selectRow + "");
        JSONObject configJo = JSONObject.parseObject(configTag);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(GaiFormIdEnum.GAI_MCP_TOOL_DETAIL.getId());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("toolId", null != toolDetail && null != toolDetail.getPkValue() ? toolDetail.getPkValue() : null);
        parameter.setCustomParam("configJo", configJo);
        parameter.setCustomParam("apiInfoJo", apiInfo);
        // The form holds the display name, so the code sent to the dialog is picked by comparing
        // display names.
        if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
            parameter.setCustomParam("toolType", ToolConstant.ToolType.INTERNAL_MCP.getType());
        } else if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.MCP_TOOL.getTypeName())) {
            parameter.setCustomParam("toolType", ToolConstant.ToolType.MCP_TOOL.getType());
        }

        parameter.setCloseCallBack(new CloseCallBack(this, "mcp_tool_detail_callback"));
        this.getView().showForm(parameter);
    }

    /**
     * Opens the test for the current MCP row: MCP tools get the MCP test dialog, internal MCP
     * tools the OpenAPI test. The type comes from the saved record, or from the toolType parameter
     * for an unsaved tool.
     */
    private void openTestMCP()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        String toolType = "";
        if (toolDetail != null) {
            toolDetail = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
            toolType = toolDetail.getString("tool_type");
        } else {
            toolType = (String) getView().getFormShowParameter().getCustomParam("toolType");
        }

        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
                toolType = toolDetail.getString("tool_type");
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
                toolType = tool.getString("tool_type");
            }
        }
        int selectRow = getModel().getEntryCurrentRowIndex("mcptoolentryentity");

        JSONObject configJo = JSONObject.parseObject(configTag);
        // Current auth fields go into the config passed to the dialog.
        buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);

        if (ToolConstant.ToolType.MCP_TOOL.getType().equalsIgnoreCase(toolType)) {
            // Missing parameter types are defaulted so the dialog can build inputs.
            checkMCPAPIParams(apiInfo);
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(GaiFormIdEnum.GAI_TOOL_MCP_TEST.getId());
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCustomParam("toolId", null != toolDetail && null != toolDetail.getPkValue() ? toolDetail.getPkValue() : null);
            parameter.setCustomParam("configJo", configJo);
            parameter.setCustomParam("apiInfoJo", apiInfo);
            parameter.setCustomParam("toolType", toolType);
            parameter.setCloseCallBack(new CloseCallBack(this, "afterTestMcpToolCallback"));
            this.getView().showForm(parameter);
        } else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equalsIgnoreCase(toolType)) {
            // Internal MCP tests resolve their config again and dispatch by OpenAPI service type.
            openCosmicOpenAPITest();
        }
    }

    /**
     * Opens the RESTful test for the current row: resolves the config, applies current auth, then
     * checks the form URL before testApi. Each failure restores the test controls through
     * setNoTestButtonStatus.
     */
    private void operaTestApi()
    {
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        int selectRow = getModel().getEntryCurrentRowIndex("apientryentity");
        JSONObject configJo = JSONObject.parseObject(configTag);
        buildAuthInfo(configJo);
        JSONArray apiList = configJo.getJSONArray("apiList");
        // A missing headerList is sent as an empty list.
        JSONArray headerList = (configJo.getJSONArray("headerList") == null) ? new JSONArray() : configJo.getJSONArray("headerList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        String operationId = apiInfo.getString("operationId");
        String url = (String) getModel().getValue("too_url");
        // 检查URL是否合法
        if (!StringUtils.isEmpty(url))
        {
            if (!UrlValidator.isValidUrl(url))
            {
                setNoTestButtonStatus();
                this.getView().showTipNotification(ResManager.loadKDString("工具URL无效，请检查URL是否正确。", "GaiToolEditPlugin_38", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (OpenAPIUtils.containsInternalIP(url))
            {
                setNoTestButtonStatus();
                this.getView().showTipNotification(ResManager.loadKDString("工具URL不支持访问该类IP。", "GaiToolEditPlugin_33", "ai-gai-plugin", new Object[0]));
                return;
            }
            // The form URL replaces the config url, so unsaved URL edits are tested.
            configJo.put("url", url);
            configTag = JSONObject.toJSONString(configJo);
            testApi(operationId, configTag, headerList);
        }
        else
        {
            setNoTestButtonStatus();
            this.getView().showTipNotification(ResManager.loadKDString("请先配置工具URL。", "GaiToolEditPlugin_32", "ai-gai-plugin", new Object[0]));
        }
    }

    /**
     * Returns true after showing the first problem found: an input or output row without name or
     * type, no app, or no service name.
     */
    private boolean checkRequiredParam()
    {
        if (getModel().getEntryEntity("inputtree").size() > 0)
        {
            for (int i = 0; i < getModel().getEntryEntity("inputtree").size(); i++)
            {
                if (StringUtils.isEmpty((String) getModel().getValue("input_var_name", i)))
                {
                    String message = ResManager.loadKDString("输入参数名不能为空", "GaiToolEditPlugin_2", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) getModel().getValue("input_var_type", i)))
                {
                    String message = ResManager.loadKDString("输入参数类型不能为空", "GaiToolEditPlugin_3", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        if (getModel().getEntryEntity("outputtree").size() > 0)
        {
            for (int i = 0; i < getModel().getEntryEntity("outputtree").size(); i++)
            {
                if (StringUtils.isEmpty((String) getModel().getValue("output_var_name", i)))
                {
                    String message = ResManager.loadKDString("输出参数名不能为空", "GaiToolEditPlugin_4", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) getModel().getValue("output_var_type", i)))
                {
                    String message = ResManager.loadKDString("输出参数类型不能为空", "GaiToolEditPlugin_5", "ai-gai-plugin", new Object[0]);
                    getView().showErrorNotification(message);
                    return true;
                }
            }
        }

        if (null == getModel().getValue("serviceapp"))
        {
            String message = ResManager.loadKDString("应用不能为空", "GaiToolEditPlugin_31", "ai-gai-plugin", new Object[0]);
            getView().showErrorNotification(message);
            return true;
        }

        if (StringUtils.isEmpty((String) getModel().getValue("servicename")))
        {
            String message = ResManager.loadKDString("类名不能为空", "GaiToolEditPlugin_30", "ai-gai-plugin", new Object[0]);
            getView().showErrorNotification(message);
            return true;
        }

        return false;
    }

    /**
     * Builds a service auth block from the fields; unlike buildAuthInfo it copies the value
     * without encoding.
     */
    private JSONObject buildServiceAuthFields()
    {
        JSONObject serviceConfig = new JSONObject();
        serviceConfig.put("location", getModel().getValue("key_selector"));
        serviceConfig.put("paramName", getModel().getValue("param_name"));
        serviceConfig.put("paramValue", getModel().getValue("param_value"));
        return serviceConfig;
    }

    /**
     * Builds an OAuth block from the fields, copying the secret without encoding.
     */
    private JSONObject buildOAuthFields()
    {
        JSONObject oauthConfig = new JSONObject();
        oauthConfig.put("client_id", getModel().getValue("client_id"));
        oauthConfig.put("client_secret", getModel().getValue("client_secret"));
        oauthConfig.put("scope", getModel().getValue("scope"));
        oauthConfig.put("authorization_url", getModel().getValue("authorization_url"));
        oauthConfig.put("token_url", getModel().getValue("token_url"));
        return oauthConfig;
    }

    /**
     * Builds a cosmic_access_token block from the fields, copying the secret without encoding.
     */
    private JSONObject buildCosmicAccessTokenAuthFields()
    {
        JSONObject cosmicConfig = new JSONObject();
        cosmicConfig.put("client_id", getModel().getValue("cosmic_client_id"));
        cosmicConfig.put("client_secret", getModel().getValue("cosmic_client_secret"));
        cosmicConfig.put("username", getModel().getValue("cosmic_username"));
        cosmicConfig.put("accountId", getModel().getValue("cosmic_accountid"));
        cosmicConfig.put("token_url", getModel().getValue("cosmic_token_url"));
        return cosmicConfig;
    }

    /**
     * Returns the form data to the parent on each close attempt once a tool number exists. A dirty
     * form asks first and cancels this close; bar_close with Yes sets confirmClose to 1, and the
     * second attempt passes and resets it to 0.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e)
    {
        if (StringUtils.isNotEmpty((String) getModel().getValue("tool_number")))
        {
            setReturnData();
        }
        boolean dataChanged = this.getView().getModel().getDataChanged();
        String confirmClose = getPageCache().get("confirmClose");
        if (dataChanged && (StringUtils.isEmpty(confirmClose) || confirmClose.equals("0")))
        { // 发生了数据变更 且 非回调二次提示
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("bar_close", this);
            String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？", "GaiToolEditPlugin_14", "ai-gai-plugin", new Object[0]);
            String msg1 = ResManager.loadKDString("若不保存，将丢失这些更改", "GaiToolEditPlugin_15", "ai-gai-plugin", new Object[0]);
            this.getView().showConfirm(msg + "\n" + msg1, MessageBoxOptions.YesNo, confirmCallBackListener);
            e.setCancel(true);
        }
        else
        {
            getPageCache().put("confirmClose", "0");
        }
    }

    private void setReturnData()
    {
        // Hands the form's data entity to the parent page.
        getView().returnDataToParent(getModel().getDataEntity());
    }

    /**
     * Writes app id and number, action, service name and the two parameter trees into the config,
     * and sets the tool's cloud from the app's bizcloud. The app must be set, which
     * checkRequiredParam ensures on save, and toolTypeHandler must have been resolved.
     */
    private void saveCosmicActionDataToJsonConfig(JSONObject config, DynamicObject tool)
    {
        config.put("app", ((DynamicObject) getModel().getValue("serviceapp")).getString("id"));
        config.put("appId", ((DynamicObject) getModel().getValue("serviceapp")).getString("number"));
        DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(((DynamicObject) getModel().getValue("serviceapp")).getString("id"), "bos_devportal_bizapp");
        tool.set("cloud", appObject.getDynamicObject("bizcloud"));
        config.put("action", getModel().getValue("actionname"));
        config.put("serviceName", getModel().getValue("servicename"));
        DynamicObjectCollection inputArrays = getModel().getEntryEntity("inputtree");
        toolTypeHandler.buildParamJson(inputArrays, config, ApiParamTarget.REQUEST);
        DynamicObjectCollection outputArrays = getModel().getEntryEntity("outputtree");
        toolTypeHandler.buildParamJson(outputArrays, config, ApiParamTarget.RESPONSE);
    }

    private void testApi(String operationId, String toolConfig, JSONArray headerList)
    {
        // OpenAPIUtils extracts the one operation with this id from the tool config.
        OperationParam operationParam = OpenAPIUtils.parserSingleRestfulOperationParam(toolConfig, operationId);
        String operationJson = JSONObject.toJSONString(operationParam);
        FormShowParameter parameter = new FormShowParameter();
        // The test dialog receives operation, config, headers and type; its result returns to
        // afterTestRestfulApiCallback.
        parameter.setFormId("gai_tool_api_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCustomParam("operation", operationJson);
        parameter.setCustomParam("config", toolConfig);
        parameter.setCustomParam("components", "");
        String headerJson = headerList.toJSONString();
        parameter.setCustomParam("headers", headerJson);
        parameter.setCustomParam("toolType", ToolConstant.ToolType.RESTFUL_API.getType());

        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestRestfulApiCallback"));
        this.getView().showForm(parameter);
    }

    /**
     * 打开星空动作工具测试界面
     */
    private void cosmicActionToolTest()
    {
        // Opens the cosmic-action test dialog with the resolved config; it does nothing when the
        // form's type name is not the cosmic-action one.
        String configTag = "";
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")))
        {
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        }
        else
        {
            if (null == toolDetail || null == toolDetail.getPkValue())
            {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin", new Object[0]));
                return;
            }
            if (null != getPageCache().get("gai_tool_config" + toolDetail.getString("number")))
            {
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }
            else
            {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        }
        String toolType = (String) getModel().getValue("tool_type");
        if (!StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getTypeName())) return;

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_action_test");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The test form saves the test status of the tool named by "toolId".
        JSONObject testConfig = JSONObject.parseObject(configTag);
        // An unsaved tool sends a null toolId.
        testConfig.put("toolId", toolDetail == null ? null : toolDetail.getPkValue());
        parameter.setCustomParam("config", testConfig.toJSONString());
        parameter.setCloseCallBack(new CloseCallBack(this, "afterTestCosmicActionCallback"));
        this.getView().showForm(parameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        // baractiontest runs the cosmic-action test; btnimport imports a whole tool, including
        // name, description and URL.
        super.itemClick(evt);
        String key = evt.getItemKey();
        switch (key) {
            case "baractiontest":
                cosmicActionToolTest();
                break;
            case "btnimport":
                importToolFromSwagger("tool");
                break;
            default:
                break;
        }
    }

    /**
     * Builds the two auth choices offered for MCP tools: no auth and service (API key).
     */
    private List<ComboItem> getMCPAuthComboItem()
    {
        List<ComboItem> list = new ArrayList<ComboItem>(2);
        ComboItem noauthcomboItem = new ComboItem();
        noauthcomboItem.setCaption(new LocaleString(ResManager.loadKDString("不需要鉴权", "GaiToolEditPlugin_13875456", "ai-gai-plugin", new Object[0])));
        noauthcomboItem.setValue("noauth");
        list.add(noauthcomboItem);
        ComboItem servicecomboItem = new ComboItem();
        servicecomboItem.setCaption(new LocaleString("Service（API Key）"));
        servicecomboItem.setValue("service");
        list.add(servicecomboItem);
        return list;
    }

    /**
     * For internal MCP tools, opens the OpenAPI record behind the clicked card in a new main tab
     * under the parent page; other tool types ignore the click.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e)
    {
        if (getModel().getValue("tool_type").equals(ToolConstant.ToolType.INTERNAL_MCP.getTypeName())) {
            String parentPageId = getView().getFormShowParameter().getParentPageId();
            JSONObject cogfig = JSONObject.parseObject(getPageCache().get("gai_tool_config" + getModel().getValue("tool_number")));
            // The clicked row index selects the apiList element, relying on matching order.
            JSONObject api = cogfig.getJSONArray("apiList").getJSONObject(e.getRowIndex());
            Long openApiId = api.getLong("openApiId");
            BaseShowParameter bsp = new BaseShowParameter();
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(openApiId, "openapi_apilist");
            // A deleted OpenAPI record is reported instead of opened.
            if (dynamicObject == null) {
                getView().showErrorNotification(ResManager.loadKDString("API服务数据在系统中不存在，可能已经被删除。", "GaiToolEditPlugin_39", "ai-gai-plugin", new Object[0]));
                return;
            }
            int apiservicetype = dynamicObject.getInt("apiservicetype");
            CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
            // Unknown service types open the operation form.
            String formId = type != null ? type.getFormId() : CosmicOpenAPIConstant.OpenApiServiceType.OPERATION.getFormId();

            bsp.setFormId(formId);
            bsp.setPkId(openApiId);
            bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            bsp.setParentPageId(parentPageId);
            getView().showForm(bsp);
        }
    }


    /**
     * Shows or hides the toolbar import item.
     */
    private void setImportBtnVisible(Boolean flag)
    {
        getView().setVisible(flag, "btnimport");
    }




    /**
     * Opens the import dialog in mode tool or api; its result reaches handlerImportToolFromSwagger
     * through afterImportRestfulAPICallback.
     */
    private void importToolFromSwagger(String model) {
        // 检查是否已达到最大接口数量
        int currentCount = getCurrentApiCount();
        // At MAX_API_COUNT the import dialog is not opened at all, even if the import would only
        // replace existing APIs. isExceedMaxApiCount and showMaxApiCountError use the same limit.
        if (currentCount >= MAX_API_COUNT) {
            showMaxApiCountError();
            return;
        }

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("gai_tool_import");
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setCloseCallBack(new CloseCallBack(this, "afterImportRestfulAPICallback"));
        parameter.setCustomParam("model", model);
        getView().showForm(parameter);
    }

    /**
     * 处理导入后带回的API列表：合并到配置中（按operationId去重），刷新API分录，
     * 导入整个工具时同时回填工具名称、描述和地址
     */
    private void handlerImportToolFromSwagger(JSONObject info) {


        // An import without APIs changes nothing, in either mode.
        JSONArray apis = info.getJSONArray("apiList");
        if (apis == null || apis.isEmpty()) {
            return;
        }

        // 检查导入后的接口总数是否会超过限制
        int currentCount = getCurrentApiCount();
        // Only incoming operation ids not yet configured count toward the cap, e.g. 18 existing
        // plus 4 imported of which 2 exist gives 20 and passes, while 3 new gives 21 and is
        // refused.
        String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        JSONObject configJson = JSONObject.parseObject(configTag);
        JSONArray apiList = configJson != null ? configJson.getJSONArray("apiList") : null;
        
        Set<String> existingIds = new HashSet<>();
        if (apiList != null) {
            for (Object obj : apiList) {
                JSONObject api = (JSONObject) obj;
                existingIds.add(api.getString("operationId"));
            }
        } else {
            apiList = new JSONArray();
        }
        
        int newCount = 0;
        for (int j = 0; j < apis.size(); j++) {
            JSONObject apiInfo = apis.getJSONObject(j);
            if (!existingIds.contains(apiInfo.getString("operationId"))) {
                newCount++;
            }
        }
        
        if (isExceedMaxApiCount(currentCount, newCount)) {
            showMaxApiCountError();
            return;
        }

        for (int j = 0; j < apis.size(); j++) {
            JSONObject apiInfo = apis.getJSONObject(j);

            // Each imported API removes any configured API with the same operation id and is
            // appended, so a replaced API moves to the end and takes the imported JSON, including
            // its test and enable state.
            if (apiList.isEmpty()) {
                apiList.add(apiInfo);
            } else {
                // 删除重复的API
                Iterator iterator = apiList.iterator();
                while (iterator.hasNext()) {
                    JSONObject api = (JSONObject) iterator.next();
                    if (api.getString("operationId").equals(apiInfo.getString("operationId"))) {
                        iterator.remove();
                    }
                }


                apiList.add(apiInfo);
            }

            if (null == configJson) {
                configJson = new JSONObject();

            }
            configJson.put("apiList", apiList);


            // The grid and cache are rebuilt after each imported API; the pass after the last API
            // shows the whole merged list.
            int size = this.getModel().getEntryEntity("apientryentity").size();
            for (int i = 0; i < size; i++) {
                this.getModel().deleteEntryRow("apientryentity", 0);
            }

            getView().setVisible(false,new String[]{"api_empty_container"});
            getView().setVisible(true,new String[]{"api_entity_container","advconbaritemap3"});

            buildRESTfulApiList(configJson, Boolean.FALSE);
            getPageCache().put("gai_tool_config" + getModel().getValue("tool_number"), configJson.toJSONString());
            getView().getModel().setDataChanged(true);
        }

        // Tool mode also overwrites name, description and URL with the import's values.
        String model = info.getString("model");
        if(StringUtils.equalsIgnoreCase(model, "tool")){
            String server = info.getString("server");
            String name = info.getString("name");
            String description = info.getString("description");
            getModel().setValue("tool_name", name);
            getModel().setValue("tool_description", description);
            getModel().setValue("too_url", server);
        }
    }

    
    // ==================== MCP OpenAPI 测试相关方法 ====================
    /**
     * MCP调用测试OpenAPI服务
     */
    private void openCosmicOpenAPITest() {
        // Resolves the config, takes the current MCP row's API, and tests its OpenAPI record. The
        // result goes to the MCP test callback, which finds the row by operation id.
        String configTag = "";
        // 从tool_detail获取openapi的配置信息
        DynamicObject toolDetail = (DynamicObject) getModel().getValue("tool_detail");
        if (null != getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"))){
            configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        } else if(null != toolDetail && null != toolDetail.getPkValue()){
            if(null != getPageCache().get("gai_tool_config" + toolDetail.getString("number"))){
                configTag = getPageCache().get("gai_tool_config" + toolDetail.getString("number"));
            }else {
                DynamicObject tool = BusinessDataServiceHelper.loadSingle(toolDetail.getPkValue(), "gai_tool");
                configTag = tool.getString("config_tag");
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("页面信息已过期，请保存后测试", "GaiToolEditPlugin_29", "ai-gai-plugin",
                    new Object[0]));
            return;
        }
        // 获取OpenAPI服务ID
        int selectRow = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
        JSONObject configJo = JSONObject.parseObject(configTag);
        JSONArray apiList = configJo.getJSONArray("apiList");
        JSONObject apiInfo = apiList.getJSONObject(selectRow);
        String operationId = apiInfo.getString("operationId");
        String name = MLUtils.getLocaleValue(apiInfo.get("name"));
        Long openApiId = apiInfo.getLong("openApiId");
        testCosmicOpenAPI(this, openApiId, operationId, name, "afterTestMcpToolCallback");
    }

    /**
     * 测试OpenAPI
     * @param view 调用view
     * @param openApiId api id
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testCosmicOpenAPI(AbstractFormPlugin view, Long openApiId, String operationId, String title,
                                   String callback) {
        //点击测试弹框页面
        DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(openApiId, "openapi_apilist");
        // Missing records reset the row's controls and show an error. Other records are tested
        // with the builder matching their service type; a type matching none of the four opens no
        // dialog.
        if (api == null) {
            setOpenAPINOTestButtonStatus();
            getView().showErrorNotification(
                    ResManager.loadKDString("API服务数据在系统中不存在，可能已经被删除。",
                            "GaiToolEditPlugin_39", "ai-gai-plugin", new Object[0]));
            return;
        }
        int apiservicetype = api.getInt("apiservicetype");
        CosmicOpenAPIConstant.OpenApiServiceType type = CosmicOpenAPIConstant.OpenApiServiceType.fromOpenApiServiceType(apiservicetype);
        if (type == CosmicOpenAPIConstant.OpenApiServiceType.OPERATION) {//操作
            testOperationAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.CUSTOM) {//扩展
            testCustomAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SCRIPT) {//脚本
            testScriptAPI(view, api, operationId, title, callback);
        } else if (type == CosmicOpenAPIConstant.OpenApiServiceType.SERVLET) {//servlet
            testServletAPI(view, api, operationId, title, callback);
        }
    }

    /**
     * 操作扩展的测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testOperationAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                                  String callback) {
        // 获取操作名&请求类型
        String operation = DataUtil.s(api.getString("operation"));
        // Builds a sample body and the GET flag from the record's body entries with
        // OpenApiDataPreviewUtil, serialises the body with sorted keys, and adds URL and operation
        // id for the callback.
        int httpMethod = DataUtil.i(api.getInt("httpmethod"));
        //参数也需要从api界面获取
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        Pair<Map<String, Object>, Boolean> result = OpenApiDataPreviewUtil.getDataPair(title, "bodyentryentity",
                bodyentryentity, operation, httpMethod);
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData",
                JsonUtil.toJsonString(result.getKey(), SerializerFeature.SortField, SerializerFeature.MapSortField));
        param.put("isGetMethod", result.getValue());
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     *  扩展方式的测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testCustomAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                               String callback) {
        // 获取应用,类名,请求类型,方法名
        String className = api.getString("classname");
        // Custom APIs need class name, method name and app before testing; httpmethod 0 is treated
        // as GET.
        String methodName = api.getString("methodname");
        int httpMethod = DataUtil.i(api.getInt("httpmethod"));
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        DynamicObject bizApp = api.getDynamicObject("appid");
        if (StringUtil.isEmpty(className) || StringUtil.isEmpty(methodName) || bizApp == null) {
            getView().showErrorNotification(
                    ResManager.loadKDString("请检查所属应用，类名，方法名是否为空。",
                            "GaiToolEditPlugin_34", "ai-gai-plugin", new Object[0]));
            return;
        }
        // 将表单数据转成json
        Object resultObj = OpenApiDataToJsonFormatUtils.transferToMap(bodyentryentity, "bodyentryentity");
        Map<String, Object> param = new HashMap<>(1);
        param.put("preData", JsonUtil.format(resultObj));
        param.put("isGetMethod", httpMethod == 0 ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * 脚本测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testScriptAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                               String callback) {
        // 获取请求类型
        String httpMethod = String.valueOf(DataUtil.i(api.getInt("httpmethod")));
        // Script APIs build the sample body with CustomApiUtil and pass the custom service type;
        // httpmethod 0 is treated as GET.
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        // 将表单数据转成json
        Object resultObj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
        String jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * servlet测试
     * @param view 调用view
     * @param api api
     * @param operationId api operationId
     * @param title 标题
     * @param callback 回调
     */
    private void testServletAPI(AbstractFormPlugin view, DynamicObject api, String operationId, String title,
                                String callback) {
        // 获取请求类型
        String httpMethod = String.valueOf(DataUtil.i(api.getInt("httpmethod")));
        // Servlet APIs are prepared like script APIs, with the same body builder, GET rule and
        // service type.
        DynamicObjectCollection bodyentryentity = api.getDynamicObjectCollection("bodyentryentity");
        // 将表单数据转成json
        Object resultObj = CustomApiUtil.getCustomParams("bodyentryentity", bodyentryentity);
        String jsonStr = JsonUtil.format(resultObj);
        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        String url = api.getString("urlformat");
        param.put("preUrl", url);
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put("operationId", operationId);
        showApiTestForm(view, title, param, callback);
    }

    /**
     * 进入测试界面
     * @param form 调用form
     * @param caption 标题
     * @param params 测试界面参数
     * @param callback 回调
     */
    private void showApiTestForm(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {
        // FormOpener builds the gai_openapi_test parameters with caption, params and callback; the
        // dialog opens modally over the given form.
        String entity = "gai_openapi_test";
        FormShowParameter p = FormOpener.getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }
    
    /**
     * 保存MCP OPENAPI测试结果到配置tag
     * @param configTag 工具配置信息
     * @param selectRow 当前操作数据行
     */
    private void saveMcpTestAndEnableToConfig(JSONObject configTag, int selectRow) {
        // Copies the row's test status and enable flag, as 1 or 0, into the apiList element with
        // the row's operation id; an empty apiList leaves the config unchanged.
        JSONArray apiList = configTag.getJSONArray("apiList");
        if (apiList.isEmpty()) {
            return;
        }
        DynamicObject rowData = getModel().getEntryEntity("mcptoolentryentity").get(selectRow);
        String operationId = rowData.getString("mcptool_operationid");
        
        // 更新配置tag中对应API的测试状态和启用状态
        for (int i = 0; i < apiList.size(); i++) {
            JSONObject api = (JSONObject) apiList.get(i);
            if (api.getString("operationId").equals(operationId)) {
                String testStatus = rowData.getString("mcptool_test_status");
                boolean enable = rowData.getBoolean("mcptool_enable");
                api.put("testStatus", testStatus);
                api.put("enable", enable ? "1" : "0");
                break;
            }
        }
    }
    
    // ==================== API数量限制相关方法 ====================
    
    /**
     * 检查是否超过最大接口数量限制
     * @param currentCount 当前接口总数
     * @param addCount 准备添加的接口数量
     * @return true表示会超过限制，false表示不会超过
     */
    private boolean isExceedMaxApiCount(int currentCount, int addCount) {
        // Example: current 19 plus adding 2 gives 21, which exceeds the cap of 20.
        return (currentCount + addCount) > MAX_API_COUNT;
    }
    
    /**
     * 获取当前接口总数
     * @return 当前接口总数
     */
    private int getCurrentApiCount() {
        // Counts the cached apiList; a tool with no cached config counts as 0.
        String configTag = getPageCache().get("gai_tool_config" + getModel().getValue("tool_number"));
        if (StringUtils.isEmpty(configTag)) {
            return 0;
        }
        JSONObject configJson = JSONObject.parseObject(configTag);
        JSONArray apiList = configJson.getJSONArray("apiList");
        return (apiList != null && !apiList.isEmpty()) ? apiList.size() : 0;
    }
    
    /**
     * 显示超过最大接口数量限制的错误提示
     */
    private void showMaxApiCountError() {
        // The template takes the cap, giving a limit of 20 in the message.
        String message = ResManager.loadKDString(
            "接口数量不能超过%s个，请重新选择",
            "GaiToolEditPlugin_auto_1", "ai-gai-plugin", new Object[0]);
        getView().showTipNotification(String.format(message, MAX_API_COUNT));
    }
}
