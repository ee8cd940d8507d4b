package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.util.EnhancedCrlfValidator;
import kd.ai.gai.core.agent.tool.util.HttpHeaderValidator;
import kd.ai.gai.core.agent.tool.util.OpenAPIUtils;
import kd.ai.gai.core.agent.tool.util.ToolUtils;
import kd.ai.gai.core.agent.tool.util.UrlValidator;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import org.apache.commons.lang3.StringUtils;

public class GaiToolEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

	/**
	 * Header参数分录标识
	 */
	private static final String entryentity = "headerentryentity";
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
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
				if (StringUtils.isEmpty((String) this.getModel().getValue("tool_Number"))){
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
				DynamicObject tool;

				// If no tool is linked yet, a new one is built and is created on save.
				if (null == this.getModel().getValue("tool_detail")) { // 保存工具，如果工具不存在的话要创建
					tool = this.buildToolInfo();
				} else {
					tool = (DynamicObject) this.getModel().getValue("tool_detail");
					// Reloads the stored tool by its primary key, so the edits go onto the
					// persisted record rather than onto the object held by the model.
					tool = BusinessDataServiceHelper.loadSingleFromCache(
							tool.getPkValue(),
							"gai_tool");
				}
				// A true result means a validation message is already shown, so the save stops.
				// Fields already copied onto tool stay unsaved.
				if(updateToolField(tool,true)){
					return;
				}
				//当数据发生变化 & 该工具存在 在智能体&任务流中使用时，才需要进行提示。

				boolean dataChanged = this.getView().getModel().getDataChanged();
				// When the tool is referenced, nothing is saved here. The save is left to the
				// confirm callback keyed "tool_save_check_ref_callback", and only if the user
				// confirms.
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
				int selectRow = this.getModel().getEntryCurrentRowIndex("apientryentity");
				String testStatus = this.getModel().getEntryEntity("apientryentity").get(selectRow).getString("test_status");
				((CardEntry) this.getControl("apientryentity")).setChildVisible(false, selectRow,
						new String[]{"test_fail", "test_ok", "operation_test"});
				((CardEntry) this.getControl("apientryentity")).setChildVisible(true, selectRow,
						new String[]{"testing"});
				// 存储测试API的行号
				this.getPageCache().put("test_api_row", selectRow + "");
				// Empty test_status means untested, and "0" means passed. Any other value means
				// failed. The state is cached with the row so the card can be restored after the
				// test.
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
				int selectRow1 = this.getModel().getEntryCurrentRowIndex("mcptoolentryentity");
				((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(false, selectRow1,
						new String[]{"mcp_test_fail", "mcp_test_ok", "mcp_operation_test"});
				((CardEntry) this.getControl("mcptoolentryentity")).setChildVisible(true, selectRow1,
						new String[]{"mcp_testing"});
				this.openTestMCP();
				break;
			// 新增输出参数
			case "insert_action_out":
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
				// Children are allowed only when the type contains "object", ignoring case.
				if (!StringUtils.lowerCase(ouputtype).contains("object")) {
					String msg = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin",new Object[0]);
					this.getView().showTipNotification(msg);
					eventArgs.setCancelMessage(msg);
					eventArgs.setCancel(true);
				}
				break;
			// 删除输出参数
			case "deleteentryoutput":
				TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("outputtree");
				int deleteOutputRow = treeEntryGrid.getEntryState().getFocusRow();
				DynamicObjectCollection outputArrays = this.getModel().getEntryEntity("outputtree");
				// Rows are grouped by parent id, where pid 0 marks a top-level row.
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
				DynamicObject deleteOutObj = (DynamicObject) outputArrays.get(deleteOutputRow);
				// A child that is its parent's only child cannot be deleted. Top-level rows are
				// exempt.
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

	private boolean isRefAgentOrProcess(DynamicObject tool){
		Object toolId = tool.getPkValue();
		Integer count = ToolUtils.queryRelationCount(toolId);
		// Any relation count above zero counts as referenced.
		return count > 0 ? Boolean.TRUE : Boolean.FALSE;
	}

	private void saveTool(DynamicObject tool) {

		String source = tool.getString("source");

		boolean isKingdee = false;
		if (!StringUtils.isEmpty(source) && StringUtils.equalsIgnoreCase(source, ToolConstant.ToolSource.KINGDEE.getSource())) {
			// Tools whose source matches the Kingdee source, ignoring case, get back the cached
			// original picture. This overrides the picture set in updateToolField.
			String originStr = this.getPageCache().get("kingdee_tool_origin_picture_cache");
			tool.set("picture", originStr);
			isKingdee = true;
		}
		SaveServiceHelper.save(new DynamicObject[]{tool});

		if(isKingdee){
			DynamicObject authDo = null ;

			long toolId =  tool.getLong("id");
			QFilter filter = new QFilter("toolid","=",toolId);
			// Each tool has one auth record, found by toolid. A new one is named from the tool,
			// for example number "weather" gives "weather-auth". An existing record only has
			// auth_tag replaced.
			authDo =  BusinessDataServiceHelper.loadSingleFromCache("gai_tool_auth","id,toolid,auth_tag", new QFilter[]{filter});
			if(authDo == null){
				authDo =  BusinessDataServiceHelper.newDynamicObject("gai_tool_auth");
				authDo.set("toolid",toolId);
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
		// Caches the saved config under "gai_tool_config" plus the number. The lookup at the
		// config step of updateToolField then prefers this over the stored config_tag.
		this.getPageCache().put("gai_tool_config" + tool.getString("number"), tool.getString("config_tag"));
		// 提交成功信息
		String message = ResManager.loadKDString("保存成功。", "GaiToolEditPlugin_0", "ai-gai-plugin", new Object[0]);
		// Clears the change flag, so another save prompts for references only after a new edit.
		this.getView().getModel().setDataChanged(false);
		this.getView().showSuccessNotification(message);
		this.getPageCache().put("tool_id", tool.getPkValue().toString());
	}


	private boolean updateToolField(DynamicObject tool,boolean isSave) {
		// 绑定应用
		if (StringUtils.isNotEmpty(this.getPageCache().get("tool_app_id_" + tool.getString("number")))) {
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
		// An empty picture is filled on the model by handleImageForSelectedProgramme. The model is
		// then read again so the filled value is stored.
		if (StringUtils.isEmpty(picture)) {
			this.handleImageForSelectedProgramme();
		}
		tool.set("picture", this.getModel().getValue("picture"));

		String configTag = tool.getString("config_tag");
		// A cached config for the current number replaces the stored config_tag. It is read after
		// the number is updated, so the key uses the new number.
		if (StringUtils.isNotEmpty(this.getPageCache().get("gai_tool_config" + tool.getString("number")))) {
			configTag = this.getPageCache().get("gai_tool_config" + tool.getString("number"));
		}
		// 保存工具参数
		JSONObject config = JSONObject.parseObject(configTag, Feature.OrderedField);
		if (ToolConstant.ToolType.COSMIC_ACTION.getType().equals(toolType)) {
			if(isSave && this.checkRequiredParam()){
				return true;
			}

			saveCosmicActionDataToJsonConfig(config,tool);

		} else if (ToolConstant.ToolType.RESTFUL_API.getType().equals(toolType)){
			buildAuthInfo(config);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("apientryentity");
			// Collectors.toMap throws IllegalStateException if two rows share an operationId.
			Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("operationId"), v -> v));
			JSONArray apiList = config.getJSONArray("apiList");
			if (null != apiList && apiList.size() > 0) {
				int disableCount = 0;
				// Only API entries that match a row are counted. With 3 matched entries all
				// disabled, the tool is disabled. With 2 of 3 disabled it is left unchanged. This
				// code never sets enable back on.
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
				if (disableCount == apiList.size()) {
					tool.set("enable", EnableEnum.NO.getKeyStr());
				}
			}
			// Unlike the MCP branches, apiList is written back even when it is null or empty.
			config.put("apiList", apiList);
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("headerentryentity");
			// With no header rows, headerList is removed from the config.
			if (entryentity.size()>0){
				JSONArray headerlist = new JSONArray();
				for (int i = 0; i < entryentity.size(); i++) {
					DynamicObject entity = (DynamicObject)entryentity.get(i);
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

			// The URL is checked after the headers. Any failure returns before config_tag and
			// modifytime are set.
			if (!UrlValidator.isValidUrl(url)){
				this.getView().showTipNotification(ResManager.loadKDString("工具URL无效，请检查URL是否正确。", "GaiToolEditPlugin_38", "ai-gai-plugin",new Object[]{}));
				return true;
			}
			// URLs that point to internal IP addresses are rejected.
			if (OpenAPIUtils.containsInternalIP(url)) {
				this.getView().showTipNotification(ResManager.loadKDString("工具URL不支持访问该类IP。", "GaiToolEditPlugin_33", "ai-gai-plugin",new Object[]{}));
				return true;
			}
			config.put("url",url);
		}  else if (ToolConstant.ToolType.MCP_TOOL.getType().equals(toolType)) {
			buildAuthInfo(config);
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("mcptoolentryentity");
			// MCP rows are matched on mcptool_operationid against each entry's operationId.
			Map<String, DynamicObject> entryMap = entryEntity.stream().collect(Collectors.toMap(v -> v.getString("mcptool_operationid"), v -> v));
			JSONArray apiList = config.getJSONArray("apiList");
			if (null != apiList && apiList.size() > 0) {
				int disableCount = 0;
				for (int j = 0; j < apiList.size(); j++) {
					JSONObject jsonObject = apiList.getJSONObject(j);
					// 校验参数配置的正确性
					checkMCPAPIParams(jsonObject);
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
				// apiList is written back only when it is non-empty.
				config.put("apiList", apiList);
			}
			// mcp_url is stored whatever the API list holds. The internal MCP branch leaves url as
			// it is.
			config.put("url",mcpUrl);
			setDescriptionEditHiddenForSave();

		} else if (ToolConstant.ToolType.INTERNAL_MCP.getType().equals(toolType)) {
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

		tool.set("config_tag", config.toJSONString());
		tool.set("modifytime", new Date());

		return false;
	}
}
