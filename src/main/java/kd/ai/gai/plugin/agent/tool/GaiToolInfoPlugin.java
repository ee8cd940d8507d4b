/*
 * Drives a dialog where a tool's type, name, description, picture, URL, header list, app and group
 * are entered, and hands the result back to the opening form as JSON. On create,
 * afterCreateNewData either loads an existing tool from the "toolObject" parameter through
 * initToolData, which calls buildHeader for headers, or picks a default type from the MCP switch
 * in the parameter configuration. propertyChanged then keeps the visible fields in step with the
 * chosen type. On OK, click runs checkRequiredParam and, only when it passes, setReturnData packs
 * the model into JSON before the view closes; Cancel closes with "confirm" set to "cancel".
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolConstant.ToolType;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class GaiToolInfoPlugin extends AbstractFormPlugin {

	private static final String FORM_ID = "gai_tool_info";
	private static final String TOOL_INFO_CALLBACK_KEY = "gai_tool_info_callback";
	private static final String TOOL_EDIT_FORM_ID = "gai_tool_edit";

	/**
	 * Same key as the entry grid that buildHeader fills and setReturnData reads; both of them use
	 * the literal string rather than this constant.
	 */
	private static final String entryentity = "entryentity";

	/**
	 * Button keys are lower-case because click lower-cases the control key before comparing
	 * against them.
	 */
	private static final String btnok = "btnok";

	private static final String btncancel = "btncancel";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		Button btnok = (Button) this.getControl("btnok");
		btnok.addClickListener(this);

		Button btncancel = (Button) this.getControl("btncancel");
		btncancel.addClickListener(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first entry of the change set is examined, so visibility follows that entry's
		// new value.
		ChangeData data = e.getChangeSet()[0];
		// RESTful API shows URL and headers and hides the app, cosmic action shows only the app,
		// and MCP shows the URL alone. A null or any other value leaves visibility as it was, and
		// changes to any other property are ignored.
		if (propertyName.equals("radiogroupfield") && null != data.getNewValue()
				&& data.getNewValue().toString().equals("restful_api")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url", "headercontainer"});
		} else if (propertyName.equals("radiogroupfield") && null != data.getNewValue()
				&& data.getNewValue().toString().equals("cosmic_action")) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"headercontainer", "tool_url"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"app"});
		}else if (propertyName.equals("radiogroupfield") && null != data.getNewValue()
				&& data.getNewValue().toString().equals(ToolType.MCP_TOOL.getType())) {
			this.getView().setVisible(Boolean.FALSE, new String[]{"app","headercontainer"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url"});
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The app field starts hidden because only the cosmic action type uses it; initToolData
		// shows it again for that type.
		this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
		JSONObject tool = (JSONObject) this.getView().getFormShowParameter().getCustomParam("toolObject");
		// Section captions are set as model values from localized resources rather than fixed in
		// the layout.
		this.getModel().setValue("tool_title_info", ResManager.loadKDString("工具类型", "GaiToolInfoPlugin_4", "ai-gai-plugin"));
		this.getModel().setValue("base_info", ResManager.loadKDString("基础信息", "GaiToolInfoPlugin_5", "ai-gai-plugin"));
		this.getModel().setValue("header_list", ResManager.loadKDString("Header参数列表", "GaiToolInfoPlugin_6", "ai-gai-plugin"));
		// A passed-in tool opens the dialog on that tool; without one the type defaults to MCP
		// when the MCP switch is on, otherwise to RESTful API with the MCP option hidden and the
		// URL and header fields shown.
		if (null != tool){
			this.initToolData(tool);
		}else {
			getView().setVisible(false, "headercontainer");
			if (mcpToolEnable()){
				this.getModel().setValue("radiogroupfield", ToolType.MCP_TOOL.getType());
				this.getView().updateView("radiogroupfield");
			}else {
				this.getModel().setValue("radiogroupfield", ToolType.RESTFUL_API.getType());
				this.getView().updateView("radiogroupfield");
				this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url", "headercontainer"});
				this.getView().setVisible(Boolean.FALSE, new String[]{"radio_mcp"});
			}
		}

	}

	private boolean mcpToolEnable(){
		// Reads the MCP tool switch from the parameter configuration; it counts as on only when
		// its value equals the YES key string, ignoring case.
		String mcpToolEnable = GaiParamConfigService.getConfigValue(ParamConfigEnum.MCP_TOOL_ENABLE.getId());
		if (StringUtils.equalsIgnoreCase(mcpToolEnable, EnableEnum.YES.getKeyStr())){
			return true;
		}
		return false;
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();

		if (StringUtils.lowerCase(key).equals(btnok)) {
			// checkRequiredParam returns true when a check failed and it has already shown a
			// notice, so the dialog stays open for the user to correct the input.
			if (this.checkRequiredParam()) {
				return;
			}
			// Set before setReturnData so the returned JSON carries "ok" in its confirm entry.
			this.getModel().setValue("confirm", "ok");
			this.setReturnData();
			getView().close();
		} else if (StringUtils.lowerCase(key).equals(btncancel)) {
			this.getModel().setValue("confirm", "cancel");
			getView().close();
		}
	}

	/**
	 * Returns true when OpenAPIUtils reports the URL field as containing an internal IP; a blank
	 * URL returns false, leaving the empty case to the separate required check.
	 */
	private boolean checkServerIpIsInvalidate(){
		String serverStr = (String) this.getModel().getValue("tool_url");
		if (StringUtils.isBlank(serverStr)){
			return Boolean.FALSE;
		}

		Boolean isValidate = Boolean.FALSE;
		if (OpenAPIUtils.containsInternalIP(serverStr)){
			isValidate = Boolean.TRUE;;
		}

		return isValidate;
	}

	/**
	 * Returns true on the first failed check after showing its message, false when all pass. The
	 * order is name, description, tool type, URL for MCP and RESTful API types, then the internal
	 * IP check for those same types. A name or description counts as missing when it has no locale
	 * entries or its value for the current locale is empty.
	 */
	private boolean checkRequiredParam() {
		String toolType = (String) this.getModel().getValue("radiogroupfield");

		OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
		String message;
		if (name.size() == 0 || StringUtils.isEmpty(name.getLocaleValue())) {
			message = ResManager.loadKDString("名称不能为空", "GaiToolInfoPlugin_0", "ai-gai-plugin");
			this.getView().showErrorNotification(message);
			return true;
		}

		OrmLocaleValue description = (OrmLocaleValue) this.getModel().getValue("description");
		if (description.size() == 0 || StringUtils.isEmpty(description.getLocaleValue())) {
			message = ResManager.loadKDString("描述不能为空", "GaiToolInfoPlugin_1", "ai-gai-plugin");
			this.getView().showErrorNotification(message);
			return true;
		}

		if (StringUtils.isEmpty((String) this.getModel().getValue("radiogroupfield"))) {
			message = ResManager.loadKDString("类型不能为空", "GaiToolInfoPlugin_2", "ai-gai-plugin");
			this.getView().showErrorNotification(message);
			return true;
		}

		// Cosmic action tools need no URL, so the URL rule applies to the MCP and RESTful API
		// types only.
		if ((StringUtils.equalsIgnoreCase(toolType,ToolType.MCP_TOOL.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType())) && StringUtils.isEmpty((String)this.getModel().getValue("tool_url"))) {
			message = ResManager.loadKDString("URL不能为空", "GaiToolInfoPlugin_3", "ai-gai-plugin");
			this.getView().showErrorNotification(message);
			return true;
		}

		if ((StringUtils.equalsIgnoreCase(toolType, ToolConstant.ToolType.RESTFUL_API.getType()) || StringUtils.equalsIgnoreCase(toolType, ToolType.MCP_TOOL.getType())) && checkServerIpIsInvalidate()) {
			// Unlike the other checks this one shows a tip that disappears after 3000
			// milliseconds.
			this.getView().showTipNotification(ResManager.loadKDString("不支持访问内网IP段", "GaiToolInfoPlugin_15176003", "ai-gai-plugin"), 3000);
			return true;
		} else {
			return false;
		}
	}

	private void initToolData(JSONObject toolObject) {
		// 是否是新增
		Long toolId = toolObject.getLong("id");
		this.getModel().setValue("tool_id", toolId);
		String picture = toolObject.getString("picture");
		// Name and description arrive as objects keyed by language, and only the entry for the
		// current language is loaded into the form.
		String name = toolObject.getJSONObject("name").getString(ResManager.getLanguage());
		String description = toolObject.getJSONObject("description").getString(ResManager.getLanguage());
		String toolType = toolObject.getString("tool_type");
		// The MCP radio option is hidden only when the switch is off and the tool is not itself an
		// MCP tool, so an existing MCP tool still shows its own type.
		if (!mcpToolEnable() && !StringUtils.equalsIgnoreCase(toolType,ToolType.MCP_TOOL.getType())){
			this.getView().setVisible(Boolean.FALSE, new String[]{"radio_mcp"});
		}

		// A non-zero id marks an existing tool, whose type is then locked; a missing or zero id
		// leaves the type editable and starts confirm at "cancel".
		if (null != toolId && 0L != toolId) {
			this.getView().setEnable(Boolean.valueOf(false), new String[]{"radiogroupfield"});
		} else {
			this.getModel().setValue("confirm", "cancel");
		}

		if (null != toolObject.get("app")) {
			JSONObject app = toolObject.getJSONObject("app");
			// The app reference carries only an id, so the full business app record is loaded
			// through the cache before it is assigned.
			DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(app.getString("id"), "bos_devportal_bizapp");
			this.getModel().setValue("app", appObject);
		}
		this.getModel().setValue("description", description);
		this.getModel().setValue("name", name);
		this.getModel().setValue("picture", picture);
		// The type is first set to RESTful API; the MCP and cosmic action branches below overwrite
		// it, while RESTful API and third-party OpenAPI tools keep this value.
		this.getModel().setValue("radiogroupfield", "restful_api");

		JSONObject groupJo = toolObject.getJSONObject("group");

		if (groupJo != null){
			this.getModel().setValue("group", groupJo.getLong("id"));
		}

		// The stored type is lower-cased before comparing with the type constants; a RESTful API
		// tool keeps its headers and URL in the JSON "config_tag".
		if (ToolType.RESTFUL_API.getType().equals(StringUtils.lowerCase(toolType))) {
			this.getModel().setValue("form_model", "long");
			String configTag = toolObject.getString("config_tag");
			if (StringUtils.isNotEmpty(configTag)) {
				JSONObject configJson = JSONObject.parseObject(configTag);
				this.buildHeader(configJson);
				String url = configJson.getString("url");
				this.getModel().setValue("tool_url", url);
			}
			this.getView().setVisible(Boolean.FALSE, new String[]{"app"});
		} else if (ToolType.THIRD_OPENAPI.getType().equals(StringUtils.lowerCase(toolType))) {
			this.getModel().setValue("form_model", "short");
			String configTag = toolObject.getString("config_tag");
			// For third-party OpenAPI tools the config tag holds the header list and a nested
			// "swaggerSchema" JSON string.
			JSONObject swagger = JSONObject.parseObject(configTag);
			this.buildHeader(swagger);
			// The URL is the url of the first entry of the swagger "servers" array. It is "/" when
			// that array is missing or empty.
			if (StringUtils.isNotEmpty(swagger.getString("swaggerSchema"))) {
				JSONObject swaggerConfig = JSONObject.parseObject(swagger.getString("swaggerSchema"));
				JSONArray serverArrays = swaggerConfig.getJSONArray("servers");
				String url = "/";
				if (null != serverArrays && !serverArrays.isEmpty()) {
					url = serverArrays.get(0) instanceof JSONObject
							? serverArrays.getJSONObject(0).getString("url") : serverArrays.getString(0);
				}
				this.getModel().setValue("tool_url", url);
			}

		}else if (ToolType.MCP_TOOL.getType().equals(StringUtils.lowerCase(toolType))){
			this.getModel().setValue("form_model", "short");
			// 隐藏面板
			this.getView().setVisible(false, new String[]{"flexpanelap1"});
			// MCP tools also hide the header and app fields and read the URL from the config tag's
			// "url" entry.
			this.getModel().setValue("radiogroupfield", ToolType.MCP_TOOL.getType());
			this.getView().setVisible(Boolean.FALSE, new String[]{"app", "headercontainer"});
			this.getView().setVisible(Boolean.TRUE, new String[]{"tool_url"});
			String configTag = toolObject.getString("config_tag");
			if (StringUtils.isNotEmpty(configTag)) {
				JSONObject configJson = JSONObject.parseObject(configTag);
				String url = configJson.getString("url");
				this.getModel().setValue("tool_url", url);
			}
		}else if (ToolType.COSMIC_ACTION.getType().equals(StringUtils.lowerCase(toolType))) {
			this.getModel().setValue("form_model", "short");
			this.getView().setVisible(false, new String[]{"headercontainer", "tool_url"});
			this.getModel().setValue("radiogroupfield", "cosmic_action");
			this.getView().setVisible(Boolean.TRUE, new String[]{"app"});
		}
	}

	/**
	 * Appends one entry row per header in a single batch, then fills header_key and header_value
	 * by position, so row i receives headerList[i]; two headers give rows 0 and 1. A missing or
	 * empty list adds no rows.
	 */
	private void buildHeader(JSONObject swagger) {
		JSONArray headerList = swagger.getJSONArray("headerList");
		if (null != headerList && headerList.size() != 0) {
			this.getModel().batchCreateNewEntryRow("entryentity", headerList.size());
			for (int i = 0; i < headerList.size(); ++i) {
				JSONObject header = headerList.getJSONObject(i);
				this.getModel().setValue("header_key", header.getString("key"), i);
				this.getModel().setValue("header_value", header.getString("value"), i);
			}

		}
	}

	/**
	 * Builds the JSON for the parent form: name and description in the current locale, picture,
	 * type under "radiogroupfield", and confirm always; tool_url only when non-empty; headerList
	 * only when the grid has rows; app id with cloud and app names only when an app is chosen;
	 * group id and name only when a group is set.
	 */
	private void setReturnData() {
		JSONObject renturnData = new JSONObject();
		String description = ((OrmLocaleValue) this.getModel().getValue("description")).getLocaleValue();
		String name = ((OrmLocaleValue) this.getModel().getValue("name")).getLocaleValue();
		String picture = (String) this.getModel().getValue("picture");
		String type = (String) this.getModel().getValue("radiogroupfield");
		String url = (String) this.getModel().getValue("tool_url");

		renturnData.put("description", description);
		renturnData.put("name", name);
		renturnData.put("picture", picture);
		renturnData.put("radiogroupfield", type);
		if (StringUtils.isNotEmpty(url)) {
			renturnData.put("tool_url", url);
		}

		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		if (entryentity.size() > 0) {
			JSONArray headerlist = new JSONArray();

			// Each grid row becomes a {"key","value"} object in grid order, the same shape
			// buildHeader reads back.
			for (int i = 0; i < entryentity.size(); ++i) {
				DynamicObject entity = entryentity.get(i);
				JSONObject headerParam = new JSONObject();
				headerParam.put("key", entity.getString("header_key"));
				headerParam.put("value", entity.getString("header_value"));
				headerlist.add(headerParam);
			}

			renturnData.put("headerList", headerlist);
		}

		if (null != this.getModel().getValue("app")) {
			String appid = ((DynamicObject) this.getModel().getValue("app")).getString("id");
			// The app record is reloaded from the cache to reach its business cloud name as well
			// as its own name.
			DynamicObject appObject = BusinessDataServiceHelper.loadSingleFromCache(appid, "bos_devportal_bizapp");
			renturnData.put("tool_cloud", appObject.getDynamicObject("bizcloud").getString("name"));
			renturnData.put("tool_app", appObject.getString("name"));
			renturnData.put("app", appid);
		}

		renturnData.put("confirm", this.getModel().getValue("confirm"));
		if (null != this.getModel().getValue("group")) {
			renturnData.put("group", ((DynamicObject) this.getModel().getValue("group")).getLong("id"));
			renturnData.put("groupName", ((DynamicObject) this.getModel().getValue("group")).getString("name"));
		}

		// The parent receives this JSON once click closes the view.
		this.getView().returnDataToParent(renturnData);
	}
}
