/*
 * Backs the agent edit form. It loads and saves an agent record and fills the tool, prompt,
 * task-flow and knowledge-base entries from selection dialogs. It also feeds three front-end
 * custom controls: "gpt_gai" for the chat preview, "agent_edit" for the skill panel and
 * "customcontrolap" for upload file types. Most form events end in initAgentPlaygroud, which
 * resends the current record to the preview, or in refreshAgentEditData, which resends the skill
 * lists and edit flags. The chat session id kept in the page cache ties together the preview, the
 * flow context held by FlowCacheData and the per-session app cache. Editability depends on the
 * record's type, enable state, preset flag and the "query_entity" agent name, and is reapplied
 * after binding and after enable/disable operations.
 */
package kd.ai.gai.plugin.agent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.ai.gai.core.Constant;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.GaiFileUtils;
import kd.ai.gai.core.domain.dto.GaiInitConfig;
import kd.ai.gai.core.domain.dto.agent.AgentSample;
import kd.ai.gai.core.domain.dto.agent.AgentSkill;
import kd.ai.gai.core.domain.dto.agent.FileInfo;
import kd.ai.gai.core.domain.dto.agent.FileMetadata;
import kd.ai.gai.core.domain.dto.agent.InitAgentPlaygroud;
import kd.ai.gai.core.domain.dto.agent.annotations.FormAnnotation;
import kd.ai.gai.core.domain.prompt.PromptOptimizeTemplate;
import kd.ai.gai.core.domain.vo.ContextData;
import kd.ai.gai.core.domain.vo.ResultVoHelper;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.Context;
import kd.ai.gai.core.engine.EngineCache;
import kd.ai.gai.core.engine.FlowCacheData;
import kd.ai.gai.core.engine.HandlerFactory;
import kd.ai.gai.core.engine.message.ChatMessage;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.enuz.RepoTypeEnum;
import kd.ai.gai.core.enuz.RequestActionType;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.enuz.SLIDEENV;
import kd.ai.gai.core.enuz.SkillSrcEnum;
import kd.ai.gai.core.enuz.agent.AgentPictureEnum;
import kd.ai.gai.core.enuz.agent.AgentTypeEnum;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.GaiFormIdEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.enuz.agent.PurposeEnum;
import kd.ai.gai.core.enuz.agent.RoleModeEnum;
import kd.ai.gai.core.enuz.agent.TipsTypeEnum;
import kd.ai.gai.core.flow.runtime.FlowEngine;
import kd.ai.gai.core.i18n.utils.MLUtils;
import kd.ai.gai.core.privacy.PrivacyAgreementSignProvider;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.AssistantService;
import kd.ai.gai.core.service.PushMsgService;
import kd.ai.gai.core.service.agent.AgentService;
import kd.ai.gai.core.service.agent.AnnotationService;
import kd.ai.gai.core.service.agent.ChatService;
import kd.ai.gai.core.service.agent.FileService;
import kd.ai.gai.core.service.agent.PictureAvatarService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.core.trace.MonitorServiceHelper;
import kd.ai.gai.core.trace.util.TraceUtil;
import kd.ai.gai.core.util.GaiUtils;
import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.AbstractGaiAssistantPlugin;
import kd.ai.gai.plugin.card.action.ShowBillAction;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ISuportClick;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeFieldPostBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 智能体编辑表单
 */
public class GaiAgentFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
	private static final Log log = LogFactory.getLog(GaiAgentFormPlugin.class);
	private static final String KEY_LLM = "llm";
	private static final String KEY_ROLEMODE = "rolemode";
	private static final String KEY_USEORG = "useorg";
	private static final String KEY_TOOL = "tool";
	private static final String KEY_PROMPT = "prompt";
	private static final String KEY_PROCESS = "process";
	private static final String KEY_REPO = "repo";
	private static final String KEY_OPENAPI = "openapi";
	private static final String KEY_SEND_MSG = "sendmsg";
	private static final String NEW_ENTRY_TOOL = "newentrytool";
	private static final String NEW_ENTRY_PROMPT = "newentryprompt";
	private static final String NEW_ENTRY_PROCESS = "newentryprocess";
	private static final String BTN_ADD_TOOL = "btnaddtool";
	private static final String BTN_ADD_PROCESS = "btnaddprocess";
	private static final String BTN_ADD_PROMPT = "btnaddprompt";
	private static final String BTN_ADD_REPO = "btnaddrepo";

	/**
	 * 模型风格字段及控件名称前缀
	 */
	public static final String KEY_LLMSTYLE_PREFIX = "llmstyle";
	/**
	 * 弹性布局名称前缀
	 */
	public static final String KEY_LLMSTYLE_FLEX_PREFIX = "llmstyleflex_";
	/**
	 * 标签名称前缀
	 */
	public static final String KEY_LLMSTYLE_LABEL_PREFIX = "llmstylelabel_";
	/**
	 * 向量图前缀
	 */
	public static final String KEY_LLMSTYLE_VECTOR_PREFIX = "llmstylevector_";

	/**
	 * Key of the skill-panel custom control; customEvent dispatches its events and
	 * agentEditSetData pushes the panel's data to it.
	 */
	public static final String CUSTOM_CONTROL_AGENT_EDIT = "agent_edit";

	/**
	 * Event names sent by the agent_edit control and switched on in customEvent: addSkill opens a
	 * selector, delSkill removes entries, viewSkill opens a skill's own page, repoAutoCallEdit
	 * stores the knowledge-base auto-call value, and agentEdit only triggers a panel refresh.
	 */
	public static final String CUSTOM_EVENT_ADD_SKILL = "addSkill";

	public static final String CUSTOM_EVENT_DEL_SKILL = "delSkill";

	public static final String CUSTOM_EVENT_VIEW_SKILL = "viewSkill";

	public static final String CUSTOM_EVENT_AGENT_EDIT = "agentEdit";

	public static final String CUSTOM_EVENT_REPO_EDIT = "repoAutoCallEdit";

	/**
	 * Flag names in the agentEdit payload built by refreshAgentEditData; repoEditable can be true
	 * while editable is false, for a disabled query_entity agent.
	 */
	public static final String KEY_EDITABLE = "editable";

	public static final String KEY_REPO_EDITABLE = "repoEditable";

	public static final String KEY_BAR_SAVE = "bar_save";

	/**
	 * 工具集和任务流总数最多30个
	 */
	private static final int TOOL_MAX_COUNT = 30;
	/**
	 * 选择模板提示词回调服务ID
	 */
	private static final String SELECT_TEMPLATE_CALLBACK_ACTION_ID = "select_template_callback";

	/**
	 * Controls switched off for a system-type or enabled agent, both after binding and after an
	 * enable/disable operation; it includes the model combo and the save button.
	 */
	private static final String[] EDIT_CONTROL_ARR = {"picture", "number", "name","useorg", KEY_LLM, "llmstyle",
			"flexllmstyle","remembercount" ,"app", KEY_ROLEMODE, "prologue", "inputtips","isinputguide",
			"description", "roledesc", "bar_save", "gai_agent_repo", "gai_agent_start", "gai_agent_tool",
			"gai_agent_prompt", "gai_agent_process","newentrystart", "newentryrepo", "deleteentryrepo",
			"deleteentrystart", "moveentryupstart", "moveentrydownstart", "newentrytool", "deleteentrytool", "newentryprompt",
			"deleteentryprompt", "newentryprocess", "deleteentryprocess","uploadfile","flextemplate","flexoptimize", "flexwraptemplate", "flexwrapoptimize"};
	
	/**
	 * Controls switched off for a preset agent; unlike EDIT_CONTROL_ARR it leaves the model combo
	 * and save button alone but also covers the agent_edit skill panel.
	 */
	private static final String[] EDIT_CONTROL_ARR_LLM = {"picture","number", "name", "useorg", "llmstyle", "flexllmstyle","remembercount", "app", KEY_ROLEMODE, "prologue", "agent_edit", "inputtips","isinputguide",
			"description", "roledesc", "gai_agent_repo", "gai_agent_start", "gai_agent_tool",
			"gai_agent_prompt", "gai_agent_process","newentrystart", "newentryrepo", "deleteentryrepo",
			"deleteentrystart", "moveentryupstart", "moveentrydownstart","newentrytool", "deleteentrytool", "newentryprompt", "deleteentryprompt",
			"newentryprocess", "deleteentryprocess","uploadfile","flextemplate","flexoptimize", "flexwraptemplate", "flexwrapoptimize"};
	

	/**
	 * Controls switched back on for a disabled, non-preset agent after the arrays above were
	 * applied, so even a disabled system agent can change model, style, prologue, input tips and
	 * start questions and be saved.
	 */
	private static final String[] EDIT_CONTROL_ARR_2 = {KEY_LLM, "llmstyle", "flexllmstyle", "bar_save","inputtips", "isinputguide","prologue",
			"gai_agent_start","newentrystart", "deleteentrystart", "moveentryupstart", "moveentrydownstart"};
	
	
	/**
	 * Each value is appended to the flex, label and vector prefixes to form control keys, e.g.
	 * "llmstyleflex_balance"; click() recovers the value from the text after the first underscore.
	 */
	private static final String[] LLM_STYLE_ARR = {"creativity", "balance", "precision"};
	/**
	 * 默认的输出风格（均衡）
	 */
	public static final String DEFAULT_LLM_STYLE = "balance";
	
	/**
	 * 控件可用后的颜色
	 */
	public static final String ENABLE_COLOR = "#FFFFFF";
	
	/**
	 * 控件不可用后的颜色
	 */
	public static final String DISABLE_COLOR = "#999999";
	
	/**
	 * 控件默认边框颜色 #d9d9d9
	 */
	public static final String DEFAULT_BORDER_COLOR = "#d9d9d9";
	
	/**
	 * 左上角对话服务名称 控件ID
	 */
	public static final String KEY_FLEX_TITLE = "flextitle";
	
	/**
	 * 记忆数提示控件
	 */
	public static final String  REMEMBER_COUNT_TIPS = "remembercounttips";
	/**
	 * 语言模型提示
	 */
	public static final String LLM_TIPS = "llmtips";
	/**
	 * 模型风格提示
	 */
	public static final String LLM_STYLE_TIPS = "llmstyletips";
	/**
	 * 业务单元提示
	 */
	public static final String USEORG_TIPS = "useorgtips";
	/**
	 * 应用提示
	 */
	public static final String APP_TIPS = "apptips";
	/**
	 * 开场提示
	 */
	public static final String PROLOGUE_TIPS = "prologuetips";
	/**
	 * 启动语提示
	 */
	public static final String START_TIPS = "starttips";
	/**
	 * 功能描述提示
	 */
	public static final String DESCRIPTION_TIPS = "descriptiontips";
	
	/**
	 * Key of the display field holding the role-mode tip text written in initControlTips.
	 */
	public static final String ADVANCED_CONFIG_TIPS = "advancedconfigtips";

	/**
	 * 角色
	 */
	public static final String ROLEDESC_TIPS = "roledesctips";
	
	/**
	 * 头像
	 */
	private static final String KEY_PICTURE = "picture";
	/**
	 * 头像选择窗口返回的背景色
	 */
	private static final String KEY_BACKGROUND = "background";
	/**
	 * 页面上头像点击
	 */
	private static final String KEY_FLEX_PICTURE_CLICK = "flexpictureclick";
	/**
	 * 选择模板按钮
	 */
	private static final String FLEX_TEMPLATE = "flextemplate";
	/**
	 * 优化按钮
	 */
	private static final String FLEX_OPTIMIZE = "flexoptimize";
	/**
	 * 选择模板按钮
	 */
	private static final String FLEX_WRAP_TEMPLATE = "flexwraptemplate";
	/**
	 * 优化按钮
	 */
	private static final String FLEX_WRAP_OPTIMIZE = "flexwrapoptimize";
	/**
	 * 工具编辑界面 表单标识
	 */
	private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit";
	/**
	 * 导入建议文件按钮
	 */
	private static final String KEY_BTN_IMPORT_SUGGEST = "btnimportsuggest";

	/**
	 * 隐私协议
	 */
	private final PrivacyAgreementSignProvider agreementSignProvider = PrivacyAgreementSignProvider.builder().build();

	/**
	 * Every preview update, file save, trace query and cache write reads the session id through
	 * here; it returns null when the page cache holds no "chatSessionId" entry.
	 */
	private String getChatSessionId() {
		return this.getPageCache().get("chatSessionId");
	}

	/**
	 * Besides the listed buttons, only those style flex, vector and label controls that implement
	 * ISuportClick get a click listener. The four template and optimize controls are cast without
	 * a check, so they must be clickable controls on the form. Toolbar items under "tbmain" are
	 * routed to beforeItemClick.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		BasedataEdit toolBD = this.getView().getControl(KEY_TOOL);
		// The three F7 fields get beforeF7Select so already chosen records and records of other
		// business units are filtered out of their lists.
		toolBD.addBeforeF7SelectListener(this);

		BasedataEdit gptPromptBD = this.getView().getControl(KEY_PROMPT);
		gptPromptBD.addBeforeF7SelectListener(this);

		BasedataEdit gptProcessBD = this.getView().getControl(KEY_PROCESS);
		gptProcessBD.addBeforeF7SelectListener(this);
		
		this.addClickListeners(KEY_SEND_MSG, BTN_ADD_TOOL, BTN_ADD_PROCESS, BTN_ADD_PROMPT, BTN_ADD_REPO, KEY_FLEX_PICTURE_CLICK, KEY_BTN_IMPORT_SUGGEST);

		for (String llmStyle : LLM_STYLE_ARR) {
			Control flex = getControl(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle);
			Control vector = getControl(KEY_LLMSTYLE_VECTOR_PREFIX + llmStyle);
			Control label = getControl(KEY_LLMSTYLE_LABEL_PREFIX + llmStyle);
			if (flex instanceof ISuportClick) {
				((ISuportClick) flex).addClickListener(this);
			}
			if (vector instanceof ISuportClick) {
				((ISuportClick) vector).addClickListener(this);
			}
			if (label instanceof ISuportClick) {
				((ISuportClick) label).addClickListener(this);
			}
		}

		// 注册选择模板、优化按钮的单击事件。
		Control flexTemplate = getControl(FLEX_TEMPLATE);
		((ISuportClick) flexTemplate).addClickListener(this);
		Control flexOptimize = getControl(FLEX_OPTIMIZE);
		((ISuportClick) flexOptimize).addClickListener(this);
		
		Control flexWrapTemplate = getControl(FLEX_WRAP_TEMPLATE);
		((ISuportClick) flexWrapTemplate).addClickListener(this);
		Control flexWrapOptimize = getControl(FLEX_WRAP_OPTIMIZE);
		((ISuportClick) flexWrapOptimize).addClickListener(this);
		this.addItemClickListeners("tbmain");
	}

	@Override
	public void beforeBindData(EventObject e) {
		// For a stored record, a one-time upgrade fills attachment settings: at most 20 uploads,
		// uploads on, and a fixed list of allowed file types.
		super.beforeBindData(e);
		
		//旧数据初始化附件上传配置
		DynamicObject dataEntity = getModel().getDataEntity(true);

		if (dataEntity.getPkValue() != null && (long) dataEntity.getPkValue() > 0L) {
			// The upgrade works on a copy freshly loaded from the database, so unsaved edits on
			// the form are not written by this save.
			dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), GaiFormIdEnum.GAI_AGENT.getId());

			Boolean isnew = dataEntity.getBoolean("isnew");
			// Setting isnew to true on the saved copy stops the upgrade from running again on
			// later loads; the form model then receives the same three values so the view matches
			// the stored row.
			if(!isnew) {  
				dataEntity.set("maxuploadnums", 20);
				dataEntity.set("isupload", true);
				//给一个特定的标记，表示单据任何需要修改都不能再进行初始化操作
				dataEntity.set("isnew", true);
				dataEntity.set("filetypes", "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]");
				SaveServiceHelper.save(new DynamicObject[] { dataEntity });
				//把表单里变量值也赋值了
				getModel().setValue("maxuploadnums", 20);
				getModel().setValue("isupload", true);
				getModel().setValue("filetypes", "[\"wps\",\"doc\",\"docx\",\"xlsx\",\"xls\",\"ppt\",\"pptx\",\"pdf\",\"txt\",\"csv\",\"json\",\"jpg\",\"jpeg\",\"png\",\"bmp\"]");
			}
		}
	}

	/**
	 * Removing an entry row changes the agent's configuration, so the preview is rebuilt from the
	 * current entries; moving rows up or down below does the same because order is part of what is
	 * sent.
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		initAgentPlaygroud();
	}

	/**
	 * A copy is never treated as preset. For a system-type agent, an empty role mode defaults to
	 * REACT. An empty model defaults to the number of the first service whose "active" entry is
	 * Boolean TRUE; when none is active, the model stays empty.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		String type = (String) getModel().getValue("type");
		// 复制后的数据不再是预置数据
		Boolean isPreset = (Boolean) getModel().getValue("ispreset");
		if (isPreset) {
			this.getModel().setValue("ispreset", false);
		}
		if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
			String roleModel = (String) getModel().getValue("rolemode");
			if (roleModel == null || roleModel.length() == 0) {
				getModel().setValue("rolemode", RoleModeEnum.REACT.getId());
			}

			String llm = (String) this.getModel().getValue("llm");
			if (this.getModel().getValue("llm") == null || llm.length() == 0) {
				List<Map<String, Object>> serviceList = AiccService.getLlmList();
				for (Map<String, Object> service : serviceList) {
					if (Boolean.TRUE.equals(service.get("active"))) {
						this.getModel().setValue("llm", (String) service.get("number"));
						break;
					}
				}
			}
		}

	}

	@Override
	public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryUp(e);
		initAgentPlaygroud();
	}

	@Override
	public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
		super.afterMoveEntryDown(e);
		initAgentPlaygroud();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// A new record gets its number from the code rule for its entity, a random preset avatar
		// with a light default background, the default "balance" style highlight, and, when the
		// caller passed an "orgId" custom parameter, that org as createorg.
		super.afterCreateNewData(e);
		DynamicObject dataEntity = this.getModel().getDataEntity(true);
		CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dataEntity.getDataEntityType().getName(),dataEntity, null);
		String number = CodeRuleServiceHelper.getNumber(codeRule,dataEntity);
		this.getView().getModel().setValue("number", number);
		//用户新建的时候随机生成头像
		//从10张预置头像（a01~a10）中随机选取
		SecureRandom secureRandom = new SecureRandom();
        // nextInt(10)+1 yields 1 to 10; 3 becomes "a03" through the zero-padded format and only 10
        // takes the other branch, giving "a10", so ids always have two digits.
        int randomInt = secureRandom.nextInt(10)+1;
        String pic = "";
        if (randomInt >= 10) {
          pic = String.format("%s%s", "a", randomInt);
        } else {
          pic = String.format("%s%s", "a0", randomInt);
        } 
        // 获取头像对象包括：图像文件名；存储在服务器中的相对地址；渐变背景色；
        AgentPictureEnum agentPictureEnum = AgentPictureEnum.fromId(pic);
        String picture = agentPictureEnum.getPicture();
        // The preset image is uploaded and the value returned by the upload is what the picture
        // field stores.
        picture=PictureAvatarService.uploadPresetPicture2ImageServer(picture);
        //头像及默认背景色
        this.getModel().setValue(KEY_PICTURE, picture);
        this.getModel().setValue("bgcolor", "#EAF6FF");
        //模型风格
        this.setLlmStyleFocusStatus(DEFAULT_LLM_STYLE);
        //默认业务单元
        Object orgId = this.getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId!=null) {
        	this.getModel().setValue("createorg", orgId);
        }
	}
	
	@Override
	public void initialize() {
		super.initialize();
		// The AGENT slide environment is stored as a custom show parameter when the form is
		// initialized.
		this.getView().getFormShowParameter().setCustomParam("slideEnv", SLIDEENV.AGENT);
	}
    
	
    /**
     * 创建下拉框选项
     *
     * @return
     */
	public List<ComboItem> createLlmComboItem() {
		// Only active services become combo options. A limited service is skipped unless this
		// agent's id appears in its comma-separated agentIdsTag; for example, "11,12" shows it to
		// agents 11 and 12 only. The "limit" entry is cast to boolean, so every service map must
		// carry it.
		List<Map<String, Object>> serviceList = AiccService.getLlmList();
		List<ComboItem> list = new ArrayList<>(serviceList.size());
		// 智能体ID
		String id = String.valueOf(this.getModel().getValue("id"));
		for (Map<String, Object> service : serviceList) {
			boolean isLimit = (boolean) service.get("limit");
			if (isLimit) {
				String agentId = service.get("agentIdsTag").toString();
				List<String> agentIds = Arrays.asList(agentId.split(","));
				if (!agentIds.contains(id)) {
					continue;
				}
			}
			ComboItem comboItem = new ComboItem();
			if (Boolean.TRUE.equals(service.get("active"))) {
				// 已选中的，需要按照新的文本显示
				String tmplValue = ResManager.loadKDString("%1$s（实例已配置）",
						"GaiAgentFormPlugin_15173683", 
						"ai-gai-plugin",
						service.get("name"));
	            comboItem.setCaption(new LocaleString(tmplValue));
				comboItem.setValue((String) service.get("number"));
				list.add(comboItem);
			}
		}
		return list;
	}
	
	@Override
	public void afterBindData(EventObject e) {
		// A non-system agent must pick a model and cannot drop the combo. Options are rebuilt on
		// every bind, then the preview context is recreated before initGaiInitConfig reads the
		// session id from the page cache. Enable states, tips, title, header color and style
		// highlight follow.
		super.afterBindData(e);
		DynamicObject dataEntity = getModel().getDataEntity(true);
		String type = (String) getModel().getValue("type");

		if (!StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())) {
			ComboEdit llm = (ComboEdit) getControl(KEY_LLM);
			llm.setMustInput(true);
			llm.setDroppable(false);
		}

		List<ComboItem> comboItems = this.createLlmComboItem();
		//处理通用选项
		ComboEdit llmComboEdit = (ComboEdit)this.getView().getControl(KEY_LLM);
		llmComboEdit.setComboItems(comboItems);
		//此处需要重新加载一下
		GaiUtils.newContextInAgentPlayground(this.getView());
		

		initGaiInitConfig();
		setControlEnableStatus();
		initControlTips();

		if (dataEntity != null) {
			//名称
			resetFormTitle(dataEntity);
			String bgcolor = dataEntity.getString("bgcolor");
			initFlexTitleBgColor(bgcolor);
			setLlmStyleFocusStatus(dataEntity.getString("llmstyle"));
		}
	}

	/**
	 * 重新初始化表单标题
	 *
	 * @param dataEntity
	 */
	private void resetFormTitle(DynamicObject dataEntity) {
		// Names longer than 10 characters are cut: a 12-character name becomes its first 10
		// characters plus "...", giving a title "agent-label-…"; with an empty name only the
		// localized agent label is used.
		OrmLocaleValue name = (OrmLocaleValue) dataEntity.getLocaleString("name");
		if (name != null) {
			String nameLocaleValue = name.getLocaleValue();
			String agentStr = ResManager.loadKDString("智能体",
					"GaiAgentFormPlugin_20", 
					"ai-gai-plugin");
			String title = agentStr;
			if (StringUtils.isNotEmpty(nameLocaleValue)) {
				if (StringUtils.length(nameLocaleValue) > 10) {
					nameLocaleValue = nameLocaleValue.substring(0, 10) + "...";
				}
				title = String.format("%s-%s", agentStr, nameLocaleValue);
			}
			this.getView().setFormTitle(new LocaleString(title));
		}
	}

	/**
	 * 智能体编辑界面的各种提示文字
	 */
	private void initControlTips() {
		// Tip texts are written into display fields on every bind; the prologue tip passes the two
		// characters backslash-n as its argument so the user sees the escape literally.
		getModel().setValue(REMEMBER_COUNT_TIPS, ResManager.loadKDString("在每次请求中用户和系统交互的总历史消息个数，有助于给模型提供对话的上文",
				"GaiAgentFormPlugin_5",
				"ai-gai-plugin"));
		getModel().setValue(LLM_TIPS, ResManager.loadKDString("为智能体配置语言模型，请从下列选项中选择。",
				"GaiAgentFormPlugin_6",
				"ai-gai-plugin"));
		getModel().setValue(LLM_STYLE_TIPS, ResManager.loadKDString("选择不同的模型风格。",
				"GaiAgentFormPlugin_7",
				"ai-gai-plugin"));
		getModel().setValue(USEORG_TIPS, ResManager.loadKDString("选择业务单元，用于数据隔离。",
				"GaiAgentFormPlugin_8",
				"ai-gai-plugin"));
		getModel().setValue(APP_TIPS, ResManager.loadKDString("选择应用，侧边栏助手的智能体将根据用户打开的应用过滤显示。",
				"GaiAgentFormPlugin_9",
				"ai-gai-plugin"));
		getModel().setValue(PROLOGUE_TIPS, ResManager.loadKDString("请填写智能体的开场欢迎语，支持%s换行，建议控制在18字以内。",
				"GaiAgentFormPlugin_10",
				"ai-gai-plugin", "\\n"));
		getModel().setValue(START_TIPS, ResManager.loadKDString("结合智能体的功能，设置几个简洁明了的问题，引导用户使用。",
				"GaiAgentFormPlugin_11",
				"ai-gai-plugin"));
		getModel().setValue(DESCRIPTION_TIPS, ResManager.loadKDString("简洁、清晰地描述其作用。",
				"GaiAgentFormPlugin_16",
				"ai-gai-plugin"));
		getModel().setValue(ADVANCED_CONFIG_TIPS, ResManager.loadKDString("标准ReAct和FunctionCall",
				"GaiAgentFormPlugin_18",
				"ai-gai-plugin"));
		getModel().setValue(ROLEDESC_TIPS, ResManager.loadKDString("详细描述智能体角色设定、功能，帮助语言模型更好地了解其承担的工作任务。",
				"GaiAgentFormPlugin_19",
				"ai-gai-plugin"));
		getModel().setValue("filedesc", ResManager.loadKDString("控制侧边栏是否允许上传附件，开启后，请选择工具处理文件。",
				"GaiAgentFormPlugin_1019", "ai-gai-plugin"));

	}

	/**
	 * 	初始化对话区域及右侧配置区域用户等信息。
	 */
	private void initGaiInitConfig() {
		// Sends the initial configuration (no icon, no side switch, AGENT environment) with the
		// current user's agreement state to the preview control, then stores the assistant id
		// chosen in that config in the session's app cache.
		String chatSessionId = this.getChatSessionId();

		// 用于初始化对话模块用户相关信息，其中chatSessionId需要缓存下来
		GaiInitConfig gaiInitConfig = new GaiInitConfig(false, false, false, SLIDEENV.AGENT, chatSessionId);
		GaiUtils.setUserAgree(gaiInitConfig, RequestContext.get().getCurrUserId());
		Map<String, Object> resultMap = ResultVoHelper.buildInitial(gaiInitConfig);
		this.playgroundSetData(resultMap);
		//缓存助手id
		cacheAssistantInfo(chatSessionId,gaiInitConfig.getAssistantId());

	}

	/**
	 * 设置可用性
	 */
	private void setControlEnableStatus() {
		// Only stored records (primary key above 0) get these rules; a new record is forced to the
		// CUSTOM type with no version.
		DynamicObject dataEntity = getModel().getDataEntity(true);

		if (dataEntity.getPkValue() != null && (long) dataEntity.getPkValue() > 0L) {
			String agentName = dataEntity.getString("agentname");

			String llmStyle = dataEntity.getString("llmstyle");
			this.setLlmStyleFocusStatus(llmStyle);

			String type = (String) getModel().getValue("type");
			String enableStr = (String) getModel().getValue("enable");
			// Enable is read as a string compared with EnableEnum.YES's key, while doSave reads
			// the stored record through getBoolean.
			boolean enable = StringUtils.equalsIgnoreCase(enableStr, EnableEnum.YES.getKeyStr());
			Boolean ispreset = (Boolean) this.getModel().getValue("ispreset");
			// The steps run in order and later ones override earlier ones. Example: a disabled,
			// non-preset system agent first loses EDIT_CONTROL_ARR, then gets EDIT_CONTROL_ARR_2
			// back. A disabled preset query_entity agent keeps the save button but stays locked by
			// EDIT_CONTROL_ARR_LLM.
			if (StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId()) || enable) {
				this.getView().setEnable(false, EDIT_CONTROL_ARR);
			}
			if (ispreset) {
				this.getView().setEnable(false, EDIT_CONTROL_ARR_LLM);
			}
			//查询实体智能体特殊处理
			if (!enable && StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
				this.getView().setEnable(true, KEY_BAR_SAVE);
			}
			if (!enable) {
				if(ispreset) {
					this.getView().setEnable(false, EDIT_CONTROL_ARR_LLM);
				}else {
					this.getView().setEnable(true, EDIT_CONTROL_ARR_2);
				}
				
			}
		} else {
			this.getModel().setValue("type", AgentTypeEnum.CUSTOM.getId());
			this.getModel().setValue("version", null);
		}

	}

	@Override
	public void beforeFieldPostBack(BeforeFieldPostBackEvent e) {
		super.beforeFieldPostBack(e);
		String fieldName = e.getKey();
		String type = (String) getModel().getValue("type");
		if (KEY_LLM.equals(fieldName)) {
			// 语言模型
			String language_model = (String) e.getValue();
			if (!StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId()) || language_model.length() > 0) {
				// 获得语言模型实例数
				List<String> instanceList = AiccService.getAiccInstanceList();
				// 如果实例数为空，报错，并且阻止选择此语言模型
				if (!instanceList.contains(language_model)) {
					// Refreshing the field before cancelling puts the old value back on screen,
					// and the confirm dialog tells the user to configure the model service first.
					this.getView().updateView(fieldName);
					e.setCancel(true);
					this.getView().showConfirm(ResManager.loadKDString("未配置语言模型，请进入【Agent平台】-【配置中心】-【模型服务】列表中配置模型API参数。",
							"GaiAgentFormPlugin_1",
							"ai-gai-plugin"), MessageBoxOptions.OK);
				}
			}

		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		IDataEntityProperty property = e.getProperty();
		String name = property.getName();
		ChangeData[] changeData = e.getChangeSet();
		if (StringUtils.equalsIgnoreCase(name, KEY_PICTURE)) {
			if (changeData[0] != null) {
				String picture = (String) changeData[0].getNewValue();
				if (picture == null) {
					// A cleared picture is replaced by the one PictureAvatarService returns for a
					// null agent name, which re-enters this handler with the new value.
					picture = PictureAvatarService.getPictureByAgentName(null);
					getModel().setValue(KEY_PICTURE, picture);
				}
				if (picture != null) {
					// The background is taken from the text after the first underscore of the file
					// name. Example: "img/x_FFAA00.png" gives "x_FFAA00", split into "x" and
					// "FFAA00", then "#FFAA00"; a name without an underscore keeps "#EAF6FF". The
					// path must contain a dot after its last slash.
					String fileName = picture.substring(picture.lastIndexOf('/') + 1, picture.lastIndexOf('.'));
					String[] fileNameBgColorArr = fileName.split("_", 2);
					String bgColor = "#EAF6FF";
					if (fileNameBgColorArr.length > 1) {
						bgColor = String.format("#%s", fileNameBgColorArr[1]);
					}
					getModel().setValue("bgcolor", bgColor);
				}

			}
		} else if (StringUtils.equalsIgnoreCase(name, "bgcolor")) {
			if (changeData[0] != null) {
				String bgColor = (String) changeData[0].getNewValue();
				initFlexTitleBgColor(bgColor);
			}
		}
		//剩余记忆数
		else if(StringUtils.equalsIgnoreCase(name, "remembercount")&&changeData[0]!=null) {
			BigDecimal value = (BigDecimal)changeData[0].getNewValue();
			// For example, -3 becomes 0; the nested change then sees 0, which is not negative, so
			// the reset stops there.
			if(value.compareTo(BigDecimal.ZERO)<0) {
				getModel().setValue("remembercount", 0);
			}
		}
		initAgentPlaygroud();
	}

	private void initFlexTitleBgColor(String bgColor) {
		// An empty color leaves the header untouched; otherwise both the title flex background and
		// the item background of the "name" control are set to it.
		if (StringUtils.isNotEmpty(bgColor)) {
			HashMap<String, Object> fieldMap = new HashMap<>();
			fieldMap.put("bc", bgColor);
			this.getView().updateControlMetadata(KEY_FLEX_TITLE, fieldMap);

			Map<String, Object> bgMap = new HashMap<>(1);
			bgMap.put("bc", bgColor);
			Map<String, Object> itemMap = new HashMap<>(1);
			itemMap.put("item", bgMap);
			this.getView().updateControlMetadata("name", itemMap);
		}

	}

	protected void sendToVue(Object data) {
		// Sends data to the "customcontrolap" control, which holds the upload file-type settings.
		CustomControl custom = this.getView().getControl("customcontrolap");
		custom.setData(data);
	}

	/**
	 * 	初始化Agent预览页面以及右侧配置区域的数据
	 */
	private void initAgentPlaygroud() {
		// Converts the live data entity, including unsaved edits, to an AgentSample and sends it
		// to the preview as an initAgentPlayground action with the session id. The file-type panel
		// is then refreshed from the current filetypes value and the preset flag through
		// GaiUtils.loadFileTypes.
		String chatSessionId = this.getChatSessionId();
		DynamicObject agentDo = this.getModel().getDataEntity(true);
		AgentSample agent = AgentService.trans2AgentSample(agentDo);
		InitAgentPlaygroud initAgentPlaygroud = new InitAgentPlaygroud();
		initAgentPlaygroud.setChatSessionId(chatSessionId);
		initAgentPlaygroud.setAgent(agent);
		//初始化Agent预览页面
		Map<String, Object> customData = buildResult(ResultActionType.initAgentPlayground.name(), initAgentPlaygroud);
		this.playgroundSetData(customData);
		//初始化右侧详细配置区域中的文件类型部分
		String filesType = (String) this.getView().getModel().getValue("filetypes");
		Boolean ispreset = (Boolean) this.getView().getModel().getValue("ispreset");
		JSONObject data = GaiUtils.loadFileTypes(filesType, ispreset);
		this.sendToVue(data.getJSONObject("data"));
	}

	/**
	 * For a field named X, the entry "gai_agent_X" holds the chosen records. Their ids are
	 * excluded and the list is restricted to the form's useorg. The filters are only applied when
	 * a useorg is set; without one, the built list is discarded.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		IDataEntityProperty property = evt.getProperty();
		String name = property.getName();
		if (StringUtils.isNotEmpty(name)) {
			String entityKey = "gai_agent_" + name;
			List<QFilter> qFilters = new ArrayList<>();
			DynamicObject dataEntity = getModel().getDataEntity(true);

			DynamicObjectCollection toolDoc = dataEntity.getDynamicObjectCollection(entityKey);

			List<Long> idList = new ArrayList<>(toolDoc.size());
			if (toolDoc != null) {
				for (DynamicObject toolDo : toolDoc) {
					// Index 2 of an entry row is read as the referenced record; rows without one
					// contribute nothing to the exclusion list.
					DynamicObject tempDo = toolDo.getDynamicObject(2);
					if (tempDo != null) {
						idList.add((Long) tempDo.getPkValue());
					}
				}
				qFilters.add(new QFilter("id", "not in", idList));
			}
			// 同一单元
			DynamicObject useOrgDo = (DynamicObject) this.getModel().getValue(KEY_USEORG);
			if (useOrgDo != null) {
				ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
				listShowParameter.setShowApproved(false);
				qFilters.add(new QFilter("useorg", "=", useOrgDo.getPkValue()));
				listShowParameter.getListFilterParameter().setQFilters(qFilters);
			}

		}
	}

	/**
	 * Marks the entity as initialized and runs the save checks, cancelling the operation on
	 * failure. It writes the form entity only when every check passes and then runs the base-data
	 * add-new handler for the current org.
	 */
	private void doSave(BeforeDoOperationEventArgs args) {
		DynamicObject dataEntity = getModel().getDataEntity(true);
		RequestContext rc = RequestContext.get();
		//保存赋值给新的标记，标识单据已经经过初始化（新增状态下进行初始化）
		dataEntity.set("isnew", true);
		
		// 查询实体时，知识库不能为空
		if (dataEntity.getPkValue() != null && (long) dataEntity.getPkValue() > 0L) {
			// The enable check uses the stored copy, so a record enabled in the database cannot be
			// saved even if the form shows it disabled.
			dataEntity = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), GaiFormIdEnum.GAI_AGENT.getId());

			boolean enable = dataEntity.getBoolean("enable");
			if (enable) {
				this.getView().showTipNotification(ResManager.loadKDString("数据已启用，不允许编辑", 
						"GaiAgentFormPlugin_4",
						"ai-gai-plugin"));
				args.setCancel(true);
			}

			String agentName = dataEntity.getString("agentname");

			// The query_entity agent must keep at least one knowledge-base row; the rows are
			// counted on the form model, not the stored copy.
			if (StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
				String entryKey = "gai_agent_" + KEY_REPO;
				DynamicObjectCollection repoDoc = this.getModel().getEntryEntity(entryKey);
				if (repoDoc == null || repoDoc.size() == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请至少添加一个知识库。", 
							"GaiAgentFormPlugin_17",
							"ai-gai-plugin"));
					args.setCancel(true);
				}
			}
		}
		// Tools, prompts and task flows share one limit: for example, 20 tools plus 8 prompts plus
		// 3 flows is 31, above 30, so the save is cancelled.
		if (getToolsCount() > TOOL_MAX_COUNT) {
			this.getView().showTipNotification(ResManager.loadKDString("工具集中配置的工具和任务流总数不允许超过%1$s个",
					"GaiAgentFormPlugin_2",
					"ai-gai-plugin", TOOL_MAX_COUNT));
			args.setCancel(true);
		}
		// The record is written to the database only after the enable, knowledge-base and
		// tool-count checks above have passed.
		if (!args.isCancel()) {
			DynamicObject formDo = getModel().getDataEntity(true);
			SaveServiceHelper.save(new DynamicObject[] { formDo });
			long orgId = rc.getOrgId();
			BaseDataServiceHelper.baseDataAddnewHandler(formDo,orgId);
		}
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		String operationKey = evt.getOperationKey();
		if ("save".equals(operationKey)) {
			Boolean isupload = (Boolean)this.getModel().getValue("isupload");
			String filetypes = (String)getModel().getValue("filetypes");
			if(isupload && (StringUtils.isEmpty(filetypes)||JSONArray.parseArray(filetypes).isEmpty())) {
				this.getView().showTipNotification(ResManager.loadKDString("请设置文件类型", 
						"GaiAgentFormPlugin_1005",
						"ai-gai-plugin"));
				evt.setCancel(true);
				return;
			}
		}
		
	}



	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		Object source = args.getSource();
		if (source instanceof Save) {
			doSave(args);
		}
		// 启用、禁用前需先保存
		else if (source instanceof StatusConvert) {
			DynamicObject agentDo = this.getModel().getDataEntity(true);
			if (agentDo.getPkValue() == null || (long) agentDo.getPkValue() == 0L) {
				this.getView().showTipNotification(ResManager.loadKDString("请先保存智能体！", 
						"GaiAgentFormPlugin_23",
						"ai-gai-plugin"));
				args.setCancel(true);
				return;
			}
		}

	}
	
	private int getToolsCount() {
		// Counts only rows that reference a record, so blank rows never push the total over
		// TOOL_MAX_COUNT.
		int toolCount = getEntryNotNullRowCount("gai_agent_" + KEY_TOOL);
		int promptCount = getEntryNotNullRowCount("gai_agent_" + KEY_PROMPT);
		int processCount = getEntryNotNullRowCount("gai_agent_" + KEY_PROCESS);
		int toolsCount = toolCount + promptCount + processCount;
		return toolsCount;
    }

	private int getEntryNotNullRowCount(String entryKey) {
		// Counts rows of the entry whose index-2 reference is set; a missing entry collection
		// counts as 0.
		int count = 0;
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection doc = dataEntity.getDynamicObjectCollection(entryKey);
		if (doc != null) {
			for (DynamicObject entryDo : doc) {
				DynamicObject tempDo = entryDo.getDynamicObject(2);
				if (tempDo != null) {
					count++;
				}
			}
		}
		return count;
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		
		Object source = args.getSource();
		if( source instanceof Save){
			DynamicObject  agentDo = this.getModel().getDataEntity(true);
			String type =(String)getModel().getValue("type");
			if(StringUtils.equalsIgnoreCase(type, AgentTypeEnum.CUSTOM.getId())) {
				String number = agentDo.getString("number");
				agentDo.set("agentname", number);
				String llm = agentDo.getString("llm");
				List<Map<String, Object>> serviceList = AiccService.getLlmList();
				for (Map<String, Object> service : serviceList) {
					if (!llm.equals(service.get("number"))) {
						continue;
					}
					agentDo.set("llmname",(String)service.get("name"));

					Object modelTags = service.get("modelTags");

					// React is the starting value for the matching service; the tag scan below can
					// only change it to functioncall.
					agentDo.set("rolemode", "react");
					if(modelTags==null||modelTags.equals("null")) {
						break;
					}else {
						JSONArray jsonArray = JSONArray.parseArray(modelTags.toString());
						// Any function_call tag sets "functioncall" and ends the loop, whatever
						// its position. Otherwise rolemode stays "react". A null or "null"
						// modelTags leaves "react".
						for(Object arr : jsonArray) {
							String tagKey = ((JSONObject)arr).getString("tagKey");
							if(tagKey.equalsIgnoreCase("function_call")) {
								agentDo.set("rolemode", "functioncall");
								break;
							}else{
								agentDo.set("rolemode", "react");
							}
						}

					}
					// Only the first service with a matching number is used.
					break;
				}
				RequestContext rc = RequestContext.get();
				// This second save stores the derived agentname, llmname and rolemode; the form
				// model only gets agentname back, so the other two are not set on the form here.
				SaveServiceHelper.save(new DynamicObject[] { agentDo });
				long orgId = rc.getOrgId();
				BaseDataServiceHelper.baseDataAddnewHandler(agentDo,orgId);
				this.getModel().setValue("agentname", number);			
			}

			if(agentDo.getBoolean("enable")) {
				this.setControlEnableStatus();
			}

			initAgentPlaygroud();

		}else if (source instanceof StatusConvert) {
			String type = (String)this.getModel().getValue("type");
			String agentName = (String)this.getModel().getValue("agentname");
			Boolean  ispreset =  (Boolean)this.getModel().getValue("ispreset");
			Boolean enable = false;
			// Everything in EDIT_CONTROL_ARR is switched on first, because the agent may just have
			// been disabled. The same lock rules as setControlEnableStatus then apply, using the
			// conversion type instead of the stored flag to decide whether the agent is enabled.
			this.getView().setEnable(true, EDIT_CONTROL_ARR);
			if(StringUtils.equalsIgnoreCase(((StatusConvert)source).getType(), "enable")) {
				enable = true;
			}
			if( StringUtils.equalsIgnoreCase(type, AgentTypeEnum.SYSTEM.getId())||enable) {
				this.getView().setEnable(false, EDIT_CONTROL_ARR);
			}

			if(ispreset) {
				this.getView().setEnable(false, EDIT_CONTROL_ARR_LLM);
			}
			//查询实体特殊处理
			if(!enable &&StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
				this.getView().setEnable(true, KEY_BAR_SAVE);
			}
			if(!enable)
				if(!ispreset) {
					this.getView().setEnable(true, EDIT_CONTROL_ARR_2);
				}
			// The skill panel is resent so its editable flags match the new state.
			this.refreshAgentEditData();
		}else if (source instanceof Donothing) {
			// Do-nothing operations "templateclick" and "optimizeclick" open the same dialogs as
			// the template and optimize buttons.
			Donothing donothing = (Donothing)source;
			String operateKey = donothing.getOperateKey();
			if (StringUtils.equalsIgnoreCase(operateKey, "templateclick")) {
				showTemplate();
			}else if (StringUtils.equalsIgnoreCase(operateKey, "optimizeclick")) {
				showOptimize();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		// Style keys all have the form prefix_style, so the text after the first underscore is the
		// style value. For example, "llmstylelabel_precision" gives "precision"; clicking the
		// flex, label or vector of a style therefore has the same effect.
		String key = ((Control) evt.getSource()).getKey();
		// 切换模型风格
		if (StringUtils.startsWithIgnoreCase(key, KEY_LLMSTYLE_PREFIX)) {
			String llmStyleValue = key.split("_", 2)[1];
			setLlmStyleFocusStatus(llmStyleValue);
		}
		// 页面上点击头像，弹出选择窗口
		else if (StringUtils.startsWithIgnoreCase(key, KEY_FLEX_PICTURE_CLICK)) {
			showPictureSelector();
		}
		//模板
		else if(FLEX_TEMPLATE.equals(key)||FLEX_WRAP_TEMPLATE.equals(key)) {
			showTemplate();
		}
		//优化
		else if(FLEX_OPTIMIZE.equals(key)||FLEX_WRAP_OPTIMIZE.equals(key)) {
			showOptimize();
		} else if (KEY_BTN_IMPORT_SUGGEST.equals(key)) {
			showImportSuggestForm();
		}

	}
	
	/**
	 * 显示“导入建议文件”表单
	 */
	private void showImportSuggestForm() {
		// Opens the suggestion-import form as a modal without a close callback, so nothing returns
		// to this form.
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("gai_process_imp_suggest");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(fsp);
	}

	/**
	 * 显示选择模板 窗口
	 */
	private void showTemplate() {
		// Opens the prompt-template tree list as a modal lookup with an "enable" custom parameter
		// set to the YES key; the chosen rows come back through the select_template_callback
		// branch of closedCallBack.
		ListShowParameter lsp = new ListShowParameter();
		lsp.setBillFormId(GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
		lsp.setFormId("bos_templatetreelistf7");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setShowTitle(false);
		lsp.setCustomParam("enable", EnableEnum.YES.getKeyStr());
		// 树列表，切换到lookup页面
		lsp.setLookUp(true);
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("700");
		inlineStyleCss.setWidth("1080");
		lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		CloseCallBack closeCallBack = new CloseCallBack(this, SELECT_TEMPLATE_CALLBACK_ACTION_ID);
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);

	}
	
	
	/**
	 * 提示词优化
	 */
	private void showOptimize() {
		// The role check below reads roledesc, while the text sent is roledesc_tag.
		if(StringUtils.isEmpty((String)this.getModel().getValue("llm"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先选择语言模型。", 
					"GaiAgentFormPlugin_39",
					"ai-gai-plugin"));
			return;
		}
		if(StringUtils.isEmpty((String)this.getModel().getValue("roledesc"))) {
			this.getView().showTipNotification(ResManager.loadKDString("请先填写角色与任务设定信息。", 
					"GaiAgentFormPlugin_40",
					"ai-gai-plugin"));
			return;
		}
		//智能体名称
		OrmLocaleValue nameOlv = (OrmLocaleValue)this.getModel().getValue("name");
		//角色描述
		String input = (String)this.getModel().getValue("roledesc_tag");
		//查询默认配置模型
		String serviceNumber = (String)this.getModel().getValue("llm");
		//模型风格
		String strLlmStyle = LlmStyle.BALANCE.getValue();
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(GaiFormIdEnum.GAI_SIMPLE_CHAT.getId());
		fsp.setCustomParam("model_style", strLlmStyle);
		fsp.setShowTitle(false);
		fsp.setShowClose(false);
		OpenStyle openStyle = fsp.getOpenStyle();
		openStyle.setShowType(ShowType.Modal);
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("80%");
		inlineStyleCss.setWidth("60%");
		openStyle.setInlineStyleCss(inlineStyleCss);
		
		fsp.setCloseCallBack(new CloseCallBack(this, "simpleChatResult"));
		
		String userInput = Constant.GaiPrompt.getTemplateDefaultPrompt();
		
		//数据库保存的默认模板优先级更高
		String templateValue = GaiParamConfigService.getConfigValue(ParamConfigEnum.PROMPT_OPTIMITIZE_TEMPLATE.getId());
		if (StringUtils.isNotEmpty(templateValue) && StrUtils.isValidJSONObject(templateValue)) {
			PromptOptimizeTemplate template = JSONObject.parseObject(templateValue, PromptOptimizeTemplate.class);
			userInput = StringUtils.isNotEmpty(template.getPrompt()) ? template.getPrompt() : Constant.GaiPrompt.getTemplateDefaultPrompt();
			serviceNumber = StringUtils.isNotEmpty(template.getLlm()) ? template.getLlm() : serviceNumber;
		}
		// Placeholders are replaced literally; for example, "Improve {{prompt}} for {{name}}" with
		// name "Helper" and role text "Answer HR questions" becomes "Improve Answer HR questions
		// for Helper".
		userInput = StringUtils.replace(userInput, "{{name}}", nameOlv.getLocaleValue());
		userInput = StringUtils.replace(userInput, "{{prompt}}", input);
		fsp.setCustomParam("userInput", userInput);

		fsp.setCustomParam("serviceNumber", serviceNumber);
		this.getView().showForm(fsp);
	}


	/**
	 * 设置模型风格选中状态
	 *
	 * @param llmStyleValue 风格类型
	 */
	private void setLlmStyleFocusStatus(String llmStyleValue) {
		// An empty value falls back to "balance". Each of the three style controls gets a gray
		// border and no background change unless it is the chosen one, which gets a white
		// background and a border in the user's theme color. A value matching none of the three
		// leaves all unhighlighted.
		if(StringUtils.isEmpty(llmStyleValue)) {
			llmStyleValue = DEFAULT_LLM_STYLE;
		}
		for (String llmStyle : LLM_STYLE_ARR) {
			// 控制弹性布局的选中样式
			Map<String, Object> fieldMap = new HashMap<>();
			
			// 非选中样式 	
			Map<String, Object> borderMap = new HashMap<>();
			if (!StringUtils.equalsIgnoreCase(llmStyleValue, llmStyle)) {
				// While handling each non-chosen style, the llmstyle field is set to the
				// upper-cased chosen value, e.g. "precision" is stored as "PRECISION".
				getModel().setValue(KEY_LLMSTYLE_PREFIX, llmStyleValue.toUpperCase());
				String color = DEFAULT_BORDER_COLOR;
				Map<String, Map<String, String>> map2 = getBorderMap(color);
				borderMap.put("s", map2);
			} 
			// 选中样式
			else {
				fieldMap.put("bc", ENABLE_COLOR);
				Map<String, Map<String, String>> map2 = getBorderMap(getThemeColor());
			    borderMap.put("s", map2);
			}
            
			getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle, fieldMap);
			getView().updateControlMetadata(KEY_LLMSTYLE_FLEX_PREFIX + llmStyle, borderMap);
			getView().updateControlMetadata(KEY_LLMSTYLE_VECTOR_PREFIX + llmStyle, fieldMap);
			getView().updateControlMetadata(KEY_LLMSTYLE_LABEL_PREFIX + llmStyle, fieldMap);

		}
	}

	/**
	 * Builds the same 1px solid border on all four sides; for example, "#d9d9d9" gives a map under
	 * "b" with "r", "l", "t" and "b" each set to "1px_solid_#d9d9d9".
	 */
	private Map<String, Map<String, String>> getBorderMap(String color) {
		Map<String, String> map3 = new HashMap<>();
		map3.put("r", "1px" + "_" + "solid" + "_" + color);
		map3.put("l", "1px" + "_" + "solid" + "_" + color);
		map3.put("t", "1px" + "_" + "solid" + "_" + color);
		map3.put("b", "1px" + "_" + "solid" + "_" + color);
		Map<String, Map<String, String>> map2 = new HashMap<>();
		map2.put("b", map3);
		return map2;
	}

	/**
	 * 显示OpenApi选择列表
	 */
	private void showOpenAPISelectList() {
		// Opens a multi-select list of approved open APIs with the current entry's ids
		// preselected; the callback uses the class name and the "openapi" action id, and
		// closedCallBack receives the result.
		Object[] selectedIdArr = getSelectedIdArr(KEY_OPENAPI);
		ListShowParameter lsp = new ListShowParameter();
		String billFormId = "openapi_apilist";
		lsp.setShowApproved(true);
		lsp.setBillFormId(billFormId);
		lsp.setFormId("bos_listf7");
		lsp.getOpenStyle().setShowType(ShowType.Modal);
		lsp.setShowTitle(false);
		lsp.setMultiSelect(Boolean.TRUE);
		StyleCss inlineStyleCss = new StyleCss();
		inlineStyleCss.setHeight("700");
		inlineStyleCss.setWidth("1200");
		lsp.setSelectedRows(selectedIdArr);
		lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
		lsp.setCloseCallBack(
				new CloseCallBack(this.getClass().getName(), KEY_OPENAPI));
		lsp.setLookUp(true);
		this.getView().showForm(lsp);
	}

	/**
	 * 选择工具，提示词，任务流，知识库 弹出列表
	 *
	 * @param skillType 类型
	 */
	private void showSkillF7(String skillType) {

		// Preselects the entry's current ids. The list is limited to enabled records whenever a
		// useorg is set. Tools open the custom tool selector, open APIs open their own list, and
		// every other type opens a standard list for its form id, each returning to closedCallBack
		// under the skill type.
		Object[] selectedIdArr = getSelectedIdArr(skillType);
		ListShowParameter lsp = new ListShowParameter();
		String billFormId = getBillFormId(skillType);

		lsp.setShowApproved(true);

		List<QFilter> qFilters = new ArrayList<QFilter>(0);
		// 同一单元
		DynamicObject useOrgDo = (DynamicObject) this.getModel().getValue(KEY_USEORG);
		if (useOrgDo != null) {
			//调整查询规则，启用状态下可以选择任意的业务单元
			qFilters.add(new QFilter("enable", "=", EnableEnum.YES.getKeyStr()));
		}
		if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
		}
		if (qFilters != null && qFilters.size() > 0) {
			lsp.getListFilterParameter().setQFilters(qFilters);
		}
		lsp.setSelectedRows(selectedIdArr);

		if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL) || StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
			if (StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
				this.showOpenAPISelectList();
			} else {
				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("gai_tool_select_custom");
				// 获取已经选择的工具和操作的参数
				DynamicObject agentDo = this.getModel().getDataEntity(true);
				DynamicObjectCollection toolDoc = agentDo.getDynamicObjectCollection("gai_agent_" + KEY_TOOL);
				JSONArray selected_tool = new JSONArray();
                Map<String,JSONObject> maps = new HashMap<>(16);
				if (toolDoc != null) {
					for (DynamicObject tempDo : toolDoc) {
						String selected_tag = tempDo.getString("selected_tag");
						if (selected_tag != null && selected_tag.length() > 0) {
							JSONObject jsonObject = JSONObject.parseObject(selected_tag);
							String toolId = jsonObject.getString("toolId");
							// Rows for the same tool are merged into one JSON with comma-joined
							// operations; for example, tool "5" with rows for operations "a" and
							// "b" becomes one object whose operations are "a,b".
							if(maps.get(toolId)==null) {
								maps.put(toolId,jsonObject);
							}else {
								String operationId = jsonObject.getString("operations");
								JSONObject json = maps.get(toolId);
								String operationIds = json.getString("operations");
								json.put("operations", String.format("%s,%s", operationIds,operationId));
								maps.put(toolId,json);
							}
						}
					}
					Set<Map.Entry<String, JSONObject>> entries = maps.entrySet();
					for(Map.Entry<String,JSONObject> entry:entries) {
						selected_tool.add(entry.getValue());
					}
				}
				if (selected_tool.size() > 0) {
					formShowParameter.setCustomParam("selected_tool_config", selected_tool);
				}
				// The selector is told this is not a task-flow selection and, when any tools are
				// chosen, receives them as selected_tool_config so they show as already chosen.
				formShowParameter.setCustomParam("is_process", false);
				formShowParameter.setCloseCallBack(new CloseCallBack(this.getClass().getName(), skillType));
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				this.getView().showForm(formShowParameter);
			}
		} else {
			lsp.setBillFormId(billFormId);
			lsp.setFormId("bos_listf7");
			lsp.getOpenStyle().setShowType(ShowType.Modal);
			lsp.setShowTitle(false);

			StyleCss inlineStyleCss = new StyleCss();
			inlineStyleCss.setHeight("700");
			inlineStyleCss.setWidth("1200");
			lsp.getOpenStyle().setInlineStyleCss(inlineStyleCss);
			lsp.setLookUp(true);
			lsp.setCloseCallBack(new CloseCallBack(this.getClass().getName(), skillType));
			this.getView().showForm(lsp);
		}
	}

	private String getThemeColor() {
		// Reads the "color" entry of the current user's theme; it colors the border of the
		// selected style.
		Map<String, Object> map = UserServiceHelper.getUserThemeNumAndVerNew(RequestContext.get().getCurrUserId());
		return (String) map.get("color");
	}

	private void refreshAgentEditData() {
		// Rebuilds the whole skill panel from the live entity and sends it as an agentEdit action.
		// It includes tool, task-flow, prompt and knowledge-base sections with localized titles,
		// each listing only rows that reference a record, plus the editable and repoEditable
		// flags.
		String Agenttype = (String) this.getModel().getValue("type");
		if (!StringUtils.equalsIgnoreCase(Agenttype, AgentTypeEnum.SYSTEM.getId())) {
			ComboEdit llm = (ComboEdit) getControl(KEY_LLM);
			llm.setMustInput(true);
			llm.setDroppable(false);
		}
		DynamicObject dataEntity = getModel().getDataEntity(true);
		boolean enable = dataEntity.getBoolean("enable");
		boolean ispreset = dataEntity.getBoolean("ispreset");
		String agentName = dataEntity.getString("agentname");
		String agentType = dataEntity.getString("type");

		DynamicObjectCollection toolDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_TOOL);
		DynamicObjectCollection processDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_PROCESS);
		DynamicObjectCollection promptDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_PROMPT);
		DynamicObjectCollection repoDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_REPO);

		JSONObject dataJo = new JSONObject();

		JSONObject toolJo = new JSONObject();
		if (toolDoc != null) {
			toolJo.put("title",
					ResManager.loadKDString("工具", 
							"GaiAgentFormPlugin_33",
							"ai-gai-plugin"));
			toolJo.put("description",
					ResManager.loadKDString("调用工具，扩展智能体的能力和使用场景。",
							"GaiAgentFormPlugin_12",
							"ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(toolDoc.size());
			if (toolDoc != null) {
				for (int i = 0; i < toolDoc.size(); i++) {
					DynamicObject selectedDo = toolDoc.get(i);
					DynamicObject tempDo = selectedDo.getDynamicObject("tool");
					String selected_tag = selectedDo.getString("selected_tag");
					if (tempDo != null) {
						String operationName = null;
						String operationDes = null;
						String operationId = null;
						String type = tempDo.getString("tool_type");
						if (selected_tag != null && selected_tag.length() > 0) {
							JSONObject json = JSONObject.parseObject(selected_tag);
							operationName = json.getString("operationName");
							operationDes = json.getString("operationDescription");
							operationId = json.getString("operations");
						}
						String name = null;
						String description = null;
						name = tempDo.getString("name");
						// An operation's description wins over the tool's own, so each chosen
						// operation of a tool shows as a separate skill.
						description = operationDes != null ? operationDes : tempDo.getString("description");
						// 有操作时技能ID为“工具ID_操作ID”
						operationId = operationId != null ? tempDo.getPkValue() + "_" + operationId
								: tempDo.getPkValue() + "";
						String typeName = ToolConstant.ToolType.getName(type);
						AgentSkill agentSkill = new AgentSkill(operationId + "", name, tempDo.getString("number"),
								description, type, typeName, operationName);
						agentSkillList.add(agentSkill);
					}
				}
			}
			toolJo.put("list", agentSkillList);

		}

		dataJo.put("tool", toolJo);

		JSONObject flowJo = new JSONObject();
		if (processDoc != null) {
			flowJo.put("title",
					ResManager.loadKDString("任务流", 
							"GaiAgentFormPlugin_35",
							"ai-gai-plugin"));
			flowJo.put("description", ResManager.loadKDString("调用工作流，执行固定任务。",
					"GaiAgentFormPlugin_13",
					"ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(processDoc.size());
			if (processDoc != null) {
				for (int i = 0; i < processDoc.size(); i++) {
					DynamicObject selectedDo = processDoc.get(i);
					DynamicObject tempDo = selectedDo.getDynamicObject(2);
					if (tempDo != null) {
						AgentSkill skill = new AgentSkill(tempDo.getPkValue() + "", tempDo.getString("name"),
								tempDo.getString("number"), tempDo.getString("servicedesc"));
						agentSkillList.add(skill);
					}
				}
			}
			flowJo.put("list", agentSkillList);
		}
		dataJo.put("process", flowJo);

		JSONObject promptJo = new JSONObject();
		if (promptDoc != null) {
			promptJo.put("title", 
					ResManager.loadKDString("提示词", 
							"GaiAgentFormPlugin_38",
							"ai-gai-plugin"));
			promptJo.put("description", 
					ResManager.loadKDString("选择已配置的提示词。", 
							"GaiAgentFormPlugin_14",
							"ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(promptDoc.size());
			if (promptDoc != null) {
				for (int i = 0; i < promptDoc.size(); i++) {
					DynamicObject selectedDo = promptDoc.get(i);
					DynamicObject tempDo = selectedDo.getDynamicObject(2);
					if (tempDo != null) {
						AgentSkill skill = new AgentSkill(tempDo.getPkValue() + "", tempDo.getString("name"),
								tempDo.getString("number"), tempDo.getString("desc"));
						agentSkillList.add(skill);
					}
				}
			}
			promptJo.put("list", agentSkillList);
		}
		dataJo.put("prompt", promptJo);

		JSONObject konwledgeJo = new JSONObject();
		if (repoDoc != null) {
			konwledgeJo.put("title",
					ResManager.loadKDString("知识库", 
							"GaiAgentFormPlugin_31",
							"ai-gai-plugin"));
			konwledgeJo.put("description",
					ResManager.loadKDString("选择可用的知识库作为上下文。", 
							"GaiAgentFormPlugin_15",
							"ai-gai-plugin"));
			List<AgentSkill> agentSkillList = new ArrayList<>(repoDoc.size());
			if (repoDoc != null) {
				for (int i = 0; i < repoDoc.size(); i++) {
					DynamicObject selectedDo = repoDoc.get(i);
					DynamicObject tempDo = selectedDo.getDynamicObject(2);
					if (tempDo != null) {
						// Every knowledge base is listed with type "qa" and its knlcount as the
						// file count.
						String type="qa";
						String typeName=RepoTypeEnum.getName(type);
						int fileCount = tempDo.getInt("knlcount");
						AgentSkill skill = new AgentSkill(tempDo.getPkValue() + "", tempDo.getString("name"),
								tempDo.getString("number"), tempDo.getString("desc"), type, typeName, fileCount);
						agentSkillList.add(skill);
					}
				}
			}
			
			konwledgeJo.put("list", agentSkillList);
			// The current repoautocall value is sent so the panel shows the knowledge-base
			// auto-call setting.
			konwledgeJo.put("repoAutoCallEdit", this.getModel().getValue("repoautocall"));
		}
		dataJo.put("skillTitle", ResManager.loadKDString("技能", 
				"GaiAgentFormPlugin_32",
				"ai-gai-plugin"));
		dataJo.put("memoryTitle", ResManager.loadKDString("记忆", 
				"GaiAgentFormPlugin_34",
				"ai-gai-plugin"));

		boolean editable = true;

		// Enabled, system-type and preset agents all get a read-only panel; only the
		// knowledge-base part is reopened for a disabled query_entity agent.
		if (enable || StringUtils.equalsIgnoreCase(agentType, AgentTypeEnum.SYSTEM.getId())||ispreset) {
			editable = false;
		}

		dataJo.put(KEY_EDITABLE, editable);
		JSONObject configJo = new JSONObject();
		boolean repoEditable = editable;
		if (!enable && StringUtils.equalsIgnoreCase(agentName, "query_entity")) {
			repoEditable = true;
		}
		configJo.put(KEY_REPO_EDITABLE, repoEditable);

		dataJo.put("config", configJo);

		dataJo.put(KEY_REPO, konwledgeJo);
		Map<String, Object> customData = buildResult(ResultActionType.agentEdit.name(), dataJo);
		this.agentEditSetData(customData);
	}

	private Object[] getSelectedIdArr(String skillType) {
		// Returns one slot per entry row with the referenced primary key; rows without a reference
		// leave null slots. An unknown type returns an empty array.
		Object[] pkArr = new Object[0];
		DynamicObject dataEntity = getModel().getDataEntity(true);
		DynamicObjectCollection selectedDoc = null;
		if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_TOOL);
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROCESS)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_PROCESS);
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_PROMPT);
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_REPO);
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
			selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_OPENAPI);
		}
		if (selectedDoc != null) {
			pkArr = new Object[selectedDoc.size()];
			for (int i = 0; i < selectedDoc.size(); i++) {
				DynamicObject tempDo = selectedDoc.get(i).getDynamicObject(2);
				if (tempDo != null) {
					pkArr[i] = tempDo.getPkValue();
				}
			}
		}
		return pkArr;
	}

	private String getBillFormId(String skillType) {
		// Unknown skill types fall back to the tool form id.
		String billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
			billFormId = GaiFormIdEnum.GAI_TOOL.getId();
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROCESS)) {
			billFormId = GaiFormIdEnum.GAI_PROCESS.getId();
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_PROMPT)) {
			billFormId = GaiFormIdEnum.GAI_PROMPT.getId();
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
			billFormId = "aikm_knl_manager";
		} else if (StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
			billFormId = "openapi_apilist";
		}
		return billFormId;
	}

	/**
	 * 显示头像选择对话框
	 */
	private void showPictureSelector() {

		// Opens the avatar dialog with the current picture; its result returns under the "picture"
		// action id.
		FormShowParameter fsp = new FormShowParameter();
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setFormId(GaiFormIdEnum.GAI_PICTURE_DLG.getId());
		fsp.setCustomParam(KEY_PICTURE, getModel().getValue(KEY_PICTURE));
		fsp.setCloseCallBack(new CloseCallBack(this, KEY_PICTURE));
		this.getView().showForm(fsp);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		String actionId = event.getActionId();
		Object returnData = event.getReturnData();

		String billFormId = getBillFormId(KEY_TOOL);
		List<Object> idArrs = new ArrayList<Object>();
		if (StringUtils.equalsIgnoreCase(KEY_TOOL, actionId)) {

			// The tool selector returns a single record when the user wants to open a tool; the
			// page chosen depends on the tool's source and type.
			if (returnData instanceof DynamicObject) {

				DynamicObject dynamicObject = ((DynamicObject) returnData);
				long toolId = dynamicObject.getLong("id");
				String source = dynamicObject.getString("source");
				String toolName = dynamicObject.getString("name");
				String toolType = dynamicObject.getString("tool_type");



				// A tool with no source, or another source than the ToolSource constant compared
				// here, opens the gai_tool bill in edit mode for third-party open APIs and the
				// tool edit form otherwise.
				if (StringUtils.isEmpty(source) || !StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
					if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
						BillShowParameter bsp = new BillShowParameter();
						//编辑表单
						bsp.setPkId(toolId);
						bsp.setFormId("gai_tool");
						bsp.setCaption(toolName);
						bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						bsp.setStatus(OperationStatus.EDIT);
						this.getView().showForm(bsp);
					} else {
						FormShowParameter lsp = new FormShowParameter();
						lsp.setCustomParam("toolId", toolId);
						lsp.setFormId("gai_tool_edit");
						lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						lsp.setShowTitle(true);
						lsp.setCaption(toolName);
						this.getView().showForm(lsp);
					}
				} else {
					// For the compared source, action tools open the detail form and RESTful or
					// MCP tools open the tool edit form; other types open nothing.
					if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
						FormShowParameter fsp = new FormShowParameter();
						fsp.setFormId("gai_tool_detail");
						fsp.setCustomParam("id", toolId);
						fsp.setCaption(toolName);
						fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(fsp);
					} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
							StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType()) ||
							StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
						FormShowParameter lsp = new FormShowParameter();
						lsp.setCustomParam("toolId", toolId);
						lsp.setFormId(TOOL_EDIT_FORM_ID);
						lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						lsp.setShowTitle(true);
						lsp.setCaption(toolName);
						this.getView().showForm(lsp);
					}
				}


			} else {
				JSONArray toolArray = ((JSONArray) returnData);
				if (toolArray != null) {
					DynamicObjectCollection toolDoc = getModel().getDataEntity(true)
							.getDynamicObjectCollection("gai_agent_" + KEY_TOOL);
					//清除所有子项
					toolDoc.clear();
					JSONArray toolOpArray = new JSONArray();
					for (int i = 0; i < toolArray.size(); i++) {
						JSONObject toolJo = toolArray.getJSONObject(i);
						Long toolId = toolJo.getLong("toolId");
						if (toolJo.getString("operations") != null) {
							// Each tool JSON expands into one row per operation; for example,
							// toolId 7 with operations "x,y" gives two rows, and a tool without
							// operations gives one row.
							List<String> operations = Arrays.stream(toolJo.getString("operations").split(","))
									.collect(Collectors.toList());
							operations.forEach(operationId -> {
								JSONObject jsonObject1 = new JSONObject();
								jsonObject1.put("toolId", toolId);
								jsonObject1.put("operationId", operationId);
								toolOpArray.add(jsonObject1);
							});
						} else {
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("toolId", toolId);
							toolOpArray.add(jsonObject);
						}
						idArrs.add(toolJo.getLongValue("toolId"));
					}
					// All tool records are read from cache in one call keyed by id; when the
					// result is empty or null, nothing is added, leaving the tool entry empty.
					Map<Object, DynamicObject> doArrs = BusinessDataServiceHelper.loadFromCache(idArrs.toArray(new Object[0]), billFormId);
					if (doArrs != null && !doArrs.isEmpty()) {
						for (int i = 0; i < toolOpArray.size(); i++) {
							JSONObject toolJo = toolOpArray.getJSONObject(i);
							DynamicObject toolDo = doArrs.get(toolJo.getLong("toolId"));
							JSONObject jo = new JSONObject();
							jo.put("toolId", toolJo.getString("toolId"));
							//是否需要操作
							if (toolJo.getString("operationId") != null) {
								String operationId = toolJo.getString("operationId"); //操作编码
								jo.put("operations", operationId);
								//转换config_tag字段
								Map<String, Object> configJson = JSONObject.parseObject(toolDo.getString("config_tag"));
								List<Map<String, Object>> apiList = (List<Map<String, Object>>) configJson.get("apiList");
								String opIdKey;
								// Internal MCP tools identify operations by openApiId in
								// config_tag's apiList, other tools by operationId; the match
								// ignores case.
								if ("internal_mcp".equals(toolDo.getString("tool_type"))) {
									opIdKey = "openApiId";
								} else {
									opIdKey = "operationId";
								}
								Optional<Map<String, Object>> optional = apiList.stream().filter(x -> operationId.equalsIgnoreCase(String.valueOf(x.get(opIdKey)))).findFirst();
								if (optional.isPresent()) {
									Map<String, Object> operation = optional.get();
									RequestContext.get().getLang().toString();
									jo.put("operationName", MLUtils.getLocaleValue(operation.get("name")));
									jo.put("operationDescription", MLUtils.getLocaleValue(operation.get("description")));
								}
							}
							// Each row stores the tool reference and a selected_tag JSON with the
							// tool id, the single operation and, when matched, its localized name
							// and description.
							DynamicObject dynamicObject = new DynamicObject(toolDoc.getDynamicObjectType());
							dynamicObject.set("selected_tag", jo.toJSONString());
							dynamicObject.set("tool", toolDo);
							toolDoc.add(dynamicObject);

						}
						this.getModel().updateEntryCache(toolDoc);
						this.getView().updateView("gai_agent_tool");
					}
				}
				// The panel is rebuilt even when the returned array is null.
				this.refreshAgentEditData();
			}

		} else if (StringUtils.equalsIgnoreCase(KEY_PICTURE, actionId)) {
			// 头像设置
			JSONObject dataJo = (JSONObject) returnData;
			// The dialog returns the background without "#", so it is prefixed; an empty
			// background is stored as is.
			if (dataJo != null) {
				String picture = dataJo.getString(KEY_PICTURE);
				String background = dataJo.getString(KEY_BACKGROUND);
				if (StringUtils.isNotEmpty(background)) {
					background = String.format("#%s", background);
				}
				getModel().setValue(KEY_PICTURE, picture);
				getModel().setValue("bgcolor", background);
			}

		} else if ("agreementClose".equals(actionId)) {
			// Clearing "showAgreement" lets showAgreement open the dialog again. A null result
			// ends here; otherwise the preview receives the user's agreement, which stays unset
			// when the result is neither value.
			this.getView().getPageCache().remove("showAgreement");
			CustomControl customControl = (CustomControl) this.getControl("gpt_gai");
			if (returnData == null) {
				return;
			}
			//用户同意使用
			String chatSessionId = getChatSessionId();
			GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
			if ("userAgree".equals(returnData)) {
				gaiInitConfig.setUserAgree(true);
			} else if ("userDisagree".equals(returnData)) {
				gaiInitConfig.setUserAgree(false);
			}
			// 构建用户同意响应消息
			Map<String, Object> resultMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
			log.info("agreementClose resultMap:{}", JSONObject.toJSONString(resultMap));
			customControl.setData(resultMap);
		} else if ("privacySign".equals(actionId)) {
			// 完成协议签署
			if (returnData instanceof Map) {
				CustomControl customControl = (CustomControl) this.getControl("gpt_gai");
				Map<String, String> map = (Map<String, String>) returnData;
				String success = map.get("success");
				String chatSessionId = getChatSessionId();
				GaiInitConfig gaiInitConfig = new GaiInitConfig(chatSessionId);
				if (Boolean.parseBoolean(success)) {
					DispatchServiceHelper.invokeBizService("ai", "gai", "GaiPrivacyService",
							"signPrivacyAgreement", new Object[]{"USER_PRIVACY_POLICY", true});
					gaiInitConfig.setUserAgree(true);
					gaiInitConfig.setShowIcon(true);
					gaiInitConfig.setSwitchSide(true);
					Map<String, Object> stringObjectMap = ResultVoHelper.buildUserAgree(gaiInitConfig);
					customControl.setData(stringObjectMap);
				}
			}
		} else if (StringUtils.equals(actionId, SELECT_TEMPLATE_CALLBACK_ACTION_ID)) {
			// 模板选择回调
			if (returnData != null) {
				ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
				if (selectedRows.isEmpty()) {
					return;
				}
				StringBuilder toolStr = new StringBuilder();
				String roleTag = (String) this.getModel().getValue("roledesc_tag");
				if (StringUtils.isNotEmpty(roleTag) && roleTag.trim().length() > 0) {
					toolStr.append(roleTag).append("\r\n\r\n");
				}
				for (ListSelectedRow selectedRow : selectedRows) {
					Object templatePk = selectedRow.getPrimaryKeyValue();
					DynamicObject templateDo = BusinessDataServiceHelper
							.loadSingle(templatePk, GaiFormIdEnum.GAI_PROMPT_TEMPLATE.getId());
					String templateTag = templateDo.getString("prompt_tag");
					String templateName = templateDo.getString("name");
					toolStr.append("#####").append(templateName).append("#####").append("\r\n");
					toolStr.append(templateTag).append("\r\n\r\n");
				}
				this.getModel().setValue("roledesc_tag", toolStr);
			}
			// The whole view is refreshed whether or not a selection was returned.
			this.getView().updateView();
		} else if ("simpleChatResult".equals(actionId)) {
			// Replaces the role text with the "message" of the optimize dialog's reply.
			if (event.getReturnData() != null) {
				JSONObject resultJo = (JSONObject) event.getReturnData();
				this.getModel().setValue("roledesc_tag", resultJo.getString("message"));
				this.getView().updateView();
			}

		} else if (returnData instanceof ListSelectedRowCollection) {
			// Lists closed with a selection replace the entry named by the action id in selection
			// order. Exceeding TOOL_MAX_COUNT here only warns; the rows stay and doSave rejects
			// the next save.
			String skillType = actionId;
			// 选择技能页面的返回值
			ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) returnData;
			if (listSelectedRowCollection != null && listSelectedRowCollection.size() > 0) {
				Object[] idArr = new Object[listSelectedRowCollection.size()];
				for (int i = 0; i < listSelectedRowCollection.size(); i++) {
					ListSelectedRow listSelectedRow = listSelectedRowCollection.get(i);
					idArr[i] = listSelectedRow.getPrimaryKeyValue();
				}
				this.skillEntrySetData(skillType, idArr);
				if (getToolsCount() > TOOL_MAX_COUNT) {
					this.getView().showTipNotification(ResManager.loadKDString("工具集中配置的工具和任务流总数不允许超过%1$s个", 
							"GaiAgentFormPlugin_2",
							"ai-gai-plugin", TOOL_MAX_COUNT));
				}
			}

		}

	}

	private void skillEntrySetData(String skillType, Object[] idArr) {
		// Clears the entry, reloads the records in one call and writes them back in the order of
		// idArr, then refreshes the skill panel; an empty or null idArr leaves the entry empty.
		String entryKey = "gai_agent_" + skillType;
		this.getModel().deleteEntryData(entryKey);

		if (idArr != null && idArr.length > 0) {

			String billFormId = getBillFormId(skillType);
			DynamicObject[] doArr = BusinessDataServiceHelper.load(idArr,
					BusinessDataServiceHelper.newDynamicObject(billFormId).getDynamicObjectType());

			if (doArr != null && doArr.length > 0) {
				// 按照选入顺序，重新排列
				DynamicObject[] arr = new DynamicObject[doArr.length];
				for (int i = 0; i < doArr.length; i++) {
					for (int j = 0; j < idArr.length; j++) {
						if (doArr[i].getString("id").equals(idArr[j].toString())) {
							arr[j] = doArr[i];
						}
					}
				}
				this.getModel().batchCreateNewEntryRow(entryKey, arr.length);
				for (int i = 0; i < arr.length; i++) {
					DynamicObject skillDo = arr[i];
					this.getModel().setValue(skillType, skillDo, i);
				}
			}
		}
		this.refreshAgentEditData();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turning off the data-change check lets the form close without the unsaved-changes
		// prompt.
		e.setCheckDataChange(false);
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);

		String controlKey = e.getKey();
		String eventName = e.getEventName();
		String args = e.getEventArgs();

		if ("gpt_gai".equals(controlKey)) {
			String chatSessionId = getChatSessionId();
			// 核心调度值
			Context context = FlowCacheData.getContext(chatSessionId);
			// The event name must be a RequestActionType constant; Enum.valueOf throws
			// IllegalArgumentException for any other name. The context is read before the switch,
			// so newChat still answers with the context from before the new session.
			RequestActionType requestActionType = RequestActionType.valueOf(eventName);
			JSONObject requestData = JSON.parseObject(args);
			switch (requestActionType) {
				case initial:
					initGaiInitConfig();
					break;
				// After the new context is made, the session id is read again from the page cache
				// and returned to the front end with the optional "timestamp" echo.
				case newChat:
					// 重建新会话
					GaiUtils.newContextInAgentPlayground(this.getView());
					chatSessionId = this.getChatSessionId();
					JSONObject dataJo = new JSONObject();
					String timestamp = requestData.getString("timestamp");
					if (StringUtils.isNotEmpty(timestamp)) {
						dataJo.put("timestamp", timestamp);// 校验检查标识
					}
					dataJo.put("id", chatSessionId);
					// 重置构建对话组建
					Map<String, Object> resultMap = ResultVoHelper.buildResult(ResultActionType.newChat.name(), dataJo, context);
					this.playgroundSetData(resultMap);
					return;
				case openTraceData:
					this.openTraceData(chatSessionId);
					return;
				case preview:
					ContextData.Item item = JSON.parseObject(String.valueOf(requestData), ContextData.Item.class);
					AbstractGaiAssistantPlugin.preview(this.getView(), item);
					return;
				case chat:
					// A missing skillId falls back to StrUtils.longAsString(0L). The agent skill
					// is stored on the context and the context is put back in FlowCacheData before
					// the handler runs, so the handler finds the skill.
					long skillId = Long.parseLong(requestData.getOrDefault("skillId", StrUtils.longAsString(0L)).toString());
					Skill skill = new Skill();
					skill.setId(String.valueOf(skillId));
					skill.setType(Skill.Type.AGENT);
					skill.setSkillSrc(SkillSrcEnum.USER);
					GaiUtils.refreshBizPageId(context, this.getView(), AssistantService.DEFAULT_ASSISTANT_ID);
					cacheAgentInfo(chatSessionId,String.valueOf(skillId));
					context.setCurrentSkill(skill);
					FlowCacheData.putContext(context.getChatSessionId(), context);

					String input = (String) requestData.getOrDefault("input", "");
					ChatMessage chatMessage = new ChatMessage();
					chatMessage.setSkillId(skillId);
					chatMessage.setSkillType(Skill.Type.AGENT);
					chatMessage.setUserInput(input);
					chatMessage.setChatSessionId(chatSessionId);
					chatMessage.setInParaMap(null);
					HandlerFactory.runHandler(context, chatMessage);
					return;
				case stopStream:
					// 查看当前场景下，运行 map 中是否有当前 flowid 的流，有就删除 map 中的值，并取消它
					// ,此处将正在运行的所有流程取消
					ChatService.agentCancel(chatSessionId, 0L);
					context = FlowCacheData.getContext(chatSessionId);
					String taskId = requestData.getString("taskId");
					String flowId = requestData.getString("flowId");
					FlowEngine.stopChat(context, taskId, flowId);
					return;
				case showAgreement:
					showAgreement();
					return;
				case showNotification:
					showNotification(requestData);
					return;
				case queryTraceLogs:
					// 查询轨迹日志
					long runId = Long.parseLong(requestData.getString("runId"));

					long traceId = TraceUtil.getAgentTraceIdByRunId(chatSessionId, runId);
					JSONObject traceLogs = MonitorServiceHelper.queryTraceLogs(traceId);
					resultMap = ResultVoHelper.buildResult(ResultActionType.queryTraceLogs.name(), traceLogs, context);
					this.playgroundSetData(resultMap);
					return;
				case showForm:
					// 分析标注，显示表单
					FormAnnotation formAnnotation = JSONObject.parseObject(args, FormAnnotation.class);
					AnnotationService.showFormByAnnotation(this.getView(), formAnnotation);
					return;
				case saveFile:
					FileMetadata fileMetadata = JSONObject.parseObject(args, FileMetadata.class);
					this.saveFile(fileMetadata);
					return;
				case initAgentPlayground:
					this.initAgentPlaygroud();
					return;
				default:
					break;
			}

		} else if (CUSTOM_CONTROL_AGENT_EDIT.equalsIgnoreCase(controlKey)) {
			String repoautocall; //知识库配置
			JSONObject requestData = JSON.parseObject(args);
			switch (eventName) {
				case CUSTOM_EVENT_ADD_SKILL: {
					String skillType = requestData.getString("skillType");
					// 加载skillType对应的页面
					showSkillF7(skillType);
					return;
				}
				case CUSTOM_EVENT_DEL_SKILL: {
					String skillType = requestData.getString("skillType");
					String skillIds = requestData.getString("skillIds");
					// Ids arrive comma-separated, e.g. "12_op1,15", and are matched as strings
					// against the panel's skill ids.
					List<String> skillIdList = Arrays.asList(StringUtils.split(skillIds, ","));
					this.delSkill(skillType, skillIdList);
					return;
				}
				case CUSTOM_EVENT_VIEW_SKILL: {
					String skillType = requestData.getString("skillType");
					String skillId = requestData.getString("skillId");
					String billFormId = getBillFormId(skillType);
					if (StringUtils.equalsIgnoreCase(skillType, KEY_TOOL)) {
						// Tool skill ids may carry an operation suffix, so only the part before
						// the first underscore is used as the tool id; for example, "123_op1"
						// opens tool 123.
						String[] id = skillId.split("_");
						this.showToolSkill(id[0], billFormId, this.getView());
						repoautocall = requestData.getString("repoautocall"); //知识库配置
						this.getModel().setValue("repoautocall", repoautocall);
						break;
					} else if (StringUtils.equalsIgnoreCase(skillType, KEY_REPO)) {
						this.showRepo(skillId, billFormId, this.getView());
						repoautocall = requestData.getString("repoautocall"); //知识库配置
						this.getModel().setValue("repoautocall", repoautocall);
						break;
					}else if (StringUtils.equalsIgnoreCase(skillType, KEY_OPENAPI)) {
                        this.showOpenApi(skillId, billFormId, this.getView());
                        repoautocall = requestData.getString("repoautocall"); //知识库配置
                        this.getModel().setValue("repoautocall", repoautocall);
                        break;
                }

					// Skill types other than tool, repo and openapi open their record read-only in
					// a new tab. Every view branch also stores the sent repoautocall value.
					ShowBillAction showBillAction = new ShowBillAction(billFormId, ShowType.MainNewTabPage, skillId,
							OperationStatus.VIEW);
					showBillAction.operate(this.getView());
					repoautocall = requestData.getString("repoautocall"); //知识库配置
					this.getModel().setValue("repoautocall", repoautocall);
					break;
				}
				case CUSTOM_EVENT_REPO_EDIT: {
					repoautocall = requestData.getString("repoautocall"); //知识库配置
					this.getModel().setValue("repoautocall", repoautocall);
					break;
				}
				// Only refreshes the panel; unknown event names return without a refresh.
				case CUSTOM_EVENT_AGENT_EDIT: {
					break;
				}
				default:
					return;
			}
			this.refreshAgentEditData();
		} else if (controlKey.equals("customcontrolap")) {
			// 附件工具上传事件
			if (StringUtils.isNotEmpty(args)) {
				this.getModel().setValue("filetypes", args);
			}
		}
	}

	/**
	 * Opens the open API record in a new tab under this form's parent page; nothing opens when it
	 * cannot be loaded.
	 */
	private void showOpenApi(Object pk, String billFormId, IFormView view) {
		DynamicObject openApi = BusinessDataServiceHelper.loadSingle(pk, billFormId);

		if (openApi != null) {
			String parentPageId = this.getView().getFormShowParameter().getParentPageId();
			BaseShowParameter fsp = new BaseShowParameter();
			fsp.setFormId("openapi_apilist");
			fsp.setPkId(pk);
			fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			fsp.setParentPageId(parentPageId);
			this.getView().showForm(fsp);

		}
	}

	/**
	 * Opens a tool from its panel entry. The rules match the tool-open branch of closedCallBack,
	 * except that third-party open APIs open read-only and action tools from other sources also
	 * use the tool edit form.
	 */
	private void showToolSkill(Object pk, String billFormId, IFormView view) {
		DynamicObject tool = BusinessDataServiceHelper.loadSingle(pk, billFormId);

		if (tool != null) {
			String source = tool.getString("source");

			if (StringUtils.isEmpty(source) || !StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
				//是否是结构化通用工具或第三方通过OPENAPI导入的，需要特殊处理，其他工具走通用页面
				String toolType = tool.getString("tool_type");
				if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.THIRD_OPENAPI.getType())) {
					BillShowParameter bsp = new BillShowParameter();
					//编辑表单
					bsp.setPkId(pk);
					bsp.setFormId("gai_tool");
					String toolName = tool.getString("name");
					bsp.setCaption(toolName);
					bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					bsp.setStatus(OperationStatus.VIEW);
					this.getView().showForm(bsp);
				} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
						StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())||
						StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())||
						StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType())) {
					FormShowParameter lsp = new FormShowParameter();
					lsp.setCustomParam("toolId", tool.getPkValue());
					String toolName = tool.getString("name");
					lsp.setCaption(toolName);
					lsp.setFormId(TOOL_EDIT_FORM_ID);
					lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
					lsp.setStatus(OperationStatus.EDIT);
					this.getView().showForm(lsp);
				}
			} else {
				if (StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
					String toolType = tool.getString("tool_type");
					if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.COSMIC_ACTION.getType())) {
						FormShowParameter fsp = new FormShowParameter();
						fsp.setFormId("gai_tool_detail");
						fsp.setCustomParam("id", pk);
						String toolName = tool.getString("name");
						fsp.setCaption(toolName);
						fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						this.getView().showForm(fsp);
					} else if (StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) ||
							StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.INTERNAL_MCP.getType()) ||
							StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.MCP_TOOL.getType())) {
						FormShowParameter lsp = new FormShowParameter();
						lsp.setCustomParam("toolId", tool.getPkValue());
						String toolName = tool.getString("name");
						lsp.setCaption(toolName);
						lsp.setFormId(TOOL_EDIT_FORM_ID);
						lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
						lsp.setStatus(OperationStatus.EDIT);
						this.getView().showForm(lsp);
					}
				}
			}

		}

	}

	private void showRepo(Object pk, String billFormId, IFormView view) {
		// Opens the list page of the entity named by the knowledge base's kmentityid, with an
		// empty filter; nothing opens when the knowledge base cannot be loaded.
		DynamicObject repo = BusinessDataServiceHelper.loadSingle(pk, billFormId);

		if (repo != null) {
			String kmentityid = repo.getString("kmentityid");

			MainEntityType qaKMEntityType = EntityMetadataCache.getDataEntityTypeById(kmentityid);
			String name = qaKMEntityType.getName();
			ListShowParameter bsp = new ListShowParameter();
			//列表
			bsp.setFormId("aikm_templatelist");
			bsp.setBillFormId(name);
			//筛选条件
			ListFilterParameter listFilterParameter = new ListFilterParameter();
			bsp.setListFilterParameter(listFilterParameter);
			bsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(bsp);
		}

	}

	private void delSkill(String skillType, List<String> skillIdList) {

		String entryKey = "gai_agent_" + skillType;
		if (skillType.equalsIgnoreCase(KEY_TOOL)) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObjectCollection selectedDoc = dataEntity.getDynamicObjectCollection("gai_agent_" + KEY_TOOL);
			if (selectedDoc != null) {
				// 引用迭代器删除
				Iterator<DynamicObject> iterator = selectedDoc.iterator();
				while (iterator.hasNext()) {
					DynamicObject doc = iterator.next();
					String selected_tag = doc.getString("selected_tag");
					if (selected_tag != null && selected_tag.length() > 0) {
						String operationId = JSONObject.parseObject(selected_tag).getString("operations");
						String toolId = JSONObject.parseObject(selected_tag).getString("toolId");
						// A row is removed when its composed id is listed; for example, a
						// selected_tag with toolId "9" and operations "op2" matches "9_op2", while
						// a row with an empty tag is matched by its own row id.
						if (skillIdList != null && skillIdList.contains(toolId + (operationId != null ? "_" + operationId : ""))) {
							iterator.remove();
						}
					} else {
						if (skillIdList != null && skillIdList.contains(doc.getString("id"))) {
							iterator.remove();
						}
					}
				}
			}
			this.refreshAgentEditData();
		} else {
			Object[] selectedIdArr = getSelectedIdArr(skillType);
			this.getModel().deleteEntryData(entryKey);
			List<Long> pkIdList = new ArrayList<>(selectedIdArr.length);
			if (selectedIdArr != null) {
				for (Object id : selectedIdArr) {
					// For other types a null id list keeps nothing, so the entry ends up empty,
					// while the tool branch removes nothing on null. Ids are cast to Long.
					if (skillIdList != null && !skillIdList.contains(String.valueOf(id))) {
						pkIdList.add((Long) id);
					}
				}
			}
			this.skillEntrySetData(skillType, pkIdList.toArray());
		}

	}

	/**
	 * 展示隐私协议弹框
	 */
	private void showAgreement() {
		// 需要签署时显示签署页面
		if (agreementSignProvider.needSign()) {
			// When the provider reports that signing is needed, its sign page opens under this
			// plugin's name, and the result comes back through the "privacySign" branch.
			agreementSignProvider.showSignPage(this.getView(), getPluginName());
		} else {
			// 避免重复弹出
			String pageId = this.getView().getPageCache().get("showAgreement");
			// The "showAgreement" page-cache flag stops a second dialog while one is open; the
			// agreementClose callback clears it.
			if (kd.bos.util.StringUtils.isNotEmpty(pageId)) {
				return;
			}
			this.getView().getPageCache().put("showAgreement", "true");
			FormShowParameter fsp = new FormShowParameter();
			fsp.setFormId("gai_privacy_agreement");
			fsp.getOpenStyle().setShowType(ShowType.Modal);
			fsp.setCloseCallBack(new CloseCallBack(this, "agreementClose"));
			fsp.setCustomParam("agreementType", "userAgreement");
			this.getView().showForm(fsp);
		}
	}

	/**
	 * 前端通知功能，供AI自定义表单使用。
	 *
	 * @param requestData
	 */
	private void showNotification(JSONObject requestData) {

		// The method defaults to a tip notification and the duration to 3500 ms; error
		// notifications ignore the duration, and an unknown method shows nothing.
		String method = (String) requestData.getOrDefault("method", TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId());
		int duration = (int) requestData.getOrDefault("duration", 3500);
		String msg = requestData.getString("msg");
		// 显示简单提示
		if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_TIP_NOTIFICATION.getId())) {
			this.getView().showTipNotification(msg, duration);
		}
		// 成功通知
		else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_SUCCESS_NOTIFICATION.getId())) {
			this.getView().showSuccessNotification(msg, duration);
		}
		// 显示错误提示
		else if (StringUtils.equalsIgnoreCase(method, TipsTypeEnum.SHOW_ERROR_NOTIFICATION.getId())) {
			this.getView().showErrorNotification(msg);
		}

	}

	/**
	 * 保存文件到会话区域
	 * @param fileMetadata
	 */
	private void saveFile(FileMetadata fileMetadata) {
		// Image names ending in jpg, png or jpeg are checked against 10 × 1024 × 1024 = 10,485,760
		// bytes, and every file against 150 × 1024 × 1024 = 157,286,400 bytes. The image test
		// matches suffixes without a dot and ignores case.
		fileMetadata.setPurpose(PurposeEnum.USER.getId());
		String name = fileMetadata.getName();
		if ((name.toLowerCase().endsWith("jpg") || name.toLowerCase().endsWith("png") || name.toLowerCase().endsWith("jpeg"))
				&& fileMetadata.getFileSize() > 10 * 1024 * 1024) {
			getView().showTipNotification(ResManager.loadKDString("图片文件大小不允许超过10M。", 
					"GaiAgentFormPlugin_3", 
					"ai-gai-plugin"));
			return;
		}
		if (fileMetadata.getFileSize() > 150 * 1024 * 1024) {
			getView().showTipNotification(ResManager.loadKDString("普通文件大小不允许超过150M。", 
					"GaiAgentFormPlugin_1004",
					"ai-gai-plugin"));
			return;
		}
		String chatSessionId = this.getChatSessionId();
		// 核心调度值
		Context context = FlowCacheData.getContext(chatSessionId);
		fileMetadata.setId(chatSessionId);
		FileInfo fileInfo = new FileInfo();
		fileInfo.setName(fileMetadata.getName());
		fileInfo.setFileSize(fileMetadata.getFileSize());
		fileInfo.setFileType(fileMetadata.getFileType());
		fileInfo.setFileUrl(fileMetadata.getFileUrl());
		fileInfo = FileService.save(fileInfo);

		//只要fileInfo为空，则表示这个文件类型是不支持的。所以需要提示
		if (null==fileInfo) {
			getView().showTipNotification(
					ResManager.loadKDString("上传文件报错，不支持的文件的类型。", 
							"GaiAgentFormPlugin_1003",
							"ai-gai-plugin"));
			return;
		}

		fileMetadata.setFileId(StrUtils.longAsString(fileInfo.getId()));
		fileMetadata.setFileUrl(fileInfo.getFileUrl());
		fileMetadata.setRealUrl(GaiFileUtils.getGaiFilePath(fileInfo.getRealUrl()));
		fileMetadata.setPreviewUrl(fileInfo.getPreviewUrl());
		fileMetadata.setRealUrl(GaiFileUtils.getGaiFilePath(fileInfo.getRealUrl()));
		PushMsgService.pushResult(context, ResultActionType.saveFileResult.name(), fileMetadata);
	}

	private void openTraceData(String chatSessionId) {
		FormShowParameter showParameter = new FormShowParameter();
		// Opens the session's trace log read-only; the caption shows the first 8 characters of the
		// session id, so the id must have at least 8.
		showParameter.setFormId("gai_log_view");
		showParameter.setStatus(OperationStatus.VIEW);
		showParameter.setCustomParam("chatSessionId", chatSessionId);
		showParameter.setCustomParam("origin", "session");
		showParameter.setCaption(
				String.format(ResManager.loadKDString("会话详情-%s", 
						"GaiAgentFormPlugin_37",
						"ai-gai-plugin"), chatSessionId.substring(0, 8)));
		showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		this.getView().showForm(showParameter);
	}

	private void playgroundSetData(Map<String, Object> customData) {
		// The preview control receives every chat and playground payload through here.
		CustomControl customControl = (CustomControl) this.getControl("gpt_gai");
		customControl.setData(customData);
	}

	private void agentEditSetData(Map<String, Object> customData) {
		CustomControl customControl = (CustomControl) this.getControl(CUSTOM_CONTROL_AGENT_EDIT);
		customControl.setData(customData);
	}

	private void cacheAssistantInfo(String chatSessionId,String assistantId) {
		// Stores the assistant id in the session's app cache; an empty session id or a missing
		// cache skips the write. cacheAgentInfo below does the same for the agent id on each chat
		// message.
		if (!StringUtils.isEmpty(chatSessionId)) {
			IAppCache appCache = EngineCache.getAppCache(chatSessionId);
			if (appCache != null) {
				appCache.put("_chat_session_assistant_cache_", assistantId);
			}
		}
	}
	private void cacheAgentInfo(String chatSessionId,String agentId) {
		if (!StringUtils.isEmpty(chatSessionId)) {
			IAppCache appCache = EngineCache.getAppCache(chatSessionId);
			if (appCache != null) {
				appCache.put("_chat_session_agent_cache_", agentId);
			}
		}
	}

	/**
	 * 构建组装请求结果对象
	 *
	 * @param resultActionType 结果类型
	 * @param data             组装数据对象
	 * @return Map<String, Object>
	 */
	public static Map<String, Object> buildResult(String resultActionType, Object data) {
		// 封装到统一的返回包装对象
		Map<String, Object> dataMap = new HashMap<>(16);
		// Wraps one action as a one-item actionList with a send time in milliseconds as a string
		// and a random UUID request id, the shape both custom controls are sent.
		dataMap.put("type", resultActionType);
		dataMap.put("data", data);
		// 封装到对象中
		Map<String, Object> map = new HashMap<>(16);
		map.put("time", System.currentTimeMillis() + "");
		map.put("actionList", Collections.singletonList(dataMap));
		map.put("requestId", UUID.randomUUID().toString());
		return map;
	}
}
