/*
 * Runs one test call against an MCP tool operation from a dialog and reports the outcome to the
 * opening form. afterBindData fills the request editor with a JSON template built from the
 * operation's input parameters. The "test" operation triggers callApi, which sends the edited body
 * through MCPService, shows the formatted result and records the operation id and an error flag in
 * the page cache. beforeClosed returns that cached record, or null if no call finished, to the
 * parent.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.ToolPageCache;
import kd.ai.gai.core.domain.dto.agent.BaseAPI;
import kd.ai.gai.core.service.agent.MCPService;
import kd.ai.gai.core.trace.entity.BaseResult;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public class GaiToolMCPTestFormPlugin extends AbstractFormPlugin {
	private static final Log logger = LogFactory.getLog(GaiToolMCPTestFormPlugin.class);

	private ToolPageCache cache;
	public static final String CONTROL_RESULT_CODE_EDIT = "codeeditap";

	public static final String CONTROL_REQUEST_BODY = "request_body";
	/**
	 * Page cache key under which callApi stores the last test outcome and beforeClosed reads it.
	 */
	public static final String API_TEST_CACHE = "_api_test_cache_pre";

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 加载API配置信息
		JSONObject config = (JSONObject) formShowParameter.getCustomParam("configJo");
		logger.info("API Test Config:{}", config.toJSONString());

		JSONObject apiInfo = (JSONObject)formShowParameter.getCustomParam("apiInfoJo");

		JSONObject inputParams = apiInfo.getJSONObject("inputParams");

		JSONObject initParamsJo = new JSONObject();

		// Each input parameter gets a placeholder by declared type: {} for object, [] for array, 0
		// for integer and number, false for boolean, "" for string, and null for any other or
		// missing type. For example {"city":{"type":"string"},"days":{"type":"integer"}} becomes
		// {"city":"","days":0}.
		if (inputParams != null){
			for(String key:inputParams.keySet()){
				JSONObject itemJo = inputParams.getJSONObject(key);
				String itemType = itemJo.getString("type");
				Object defaultValue = null;
				if (StringUtils.equalsIgnoreCase(itemType,"object")){
					defaultValue = new JSONObject();
				}else if ("array".equalsIgnoreCase(itemType)){
					defaultValue = new JSONArray();
				} else if ("integer".equalsIgnoreCase(itemType)) {
					defaultValue = 0;
				}else if ("number".equalsIgnoreCase(itemType)) {
					defaultValue = 0;
				}else if ("boolean".equalsIgnoreCase(itemType)) {
					defaultValue = false;
				}else if ("string".equalsIgnoreCase(itemType)){
					defaultValue = "";
				}
				initParamsJo.put(key,defaultValue);
			}
		}



		CodeEdit body = (CodeEdit) getControl(CONTROL_REQUEST_BODY);
		// Pretty-printed so the user can edit values in place before testing.
		body.setText(JSONObject.toJSONString(initParamsJo, true));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
		super.afterDoOperation(eventArgs);
		String operateKey = eventArgs.getOperateKey();
		if ("test".equalsIgnoreCase(operateKey)) {
			this.callApi();
		}
	}

	/**
	 * 调用API接口
	 */
	private void callApi() {
		try {
			// 加载API配置信息
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// A missing toolId is sent as 0.
			long toolId = null != formShowParameter.getCustomParam("toolId") ? (Long) formShowParameter.getCustomParam("toolId") : 0;
			String toolType = (String) formShowParameter.getCustomParam("toolType");

			JSONObject configJo = (JSONObject) formShowParameter.getCustomParam("configJo");
			JSONObject apiInfoJo = (JSONObject)formShowParameter.getCustomParam("apiInfoJo");

			CodeEdit codeEdit = (CodeEdit) this.getControl(CONTROL_RESULT_CODE_EDIT);
			// Cleared first so output from an earlier run is not left showing next to a new result
			// or error.
			codeEdit.setText("");

			String url = configJo.getString("url");

			String operationId = apiInfoJo.getString("operationId");

			String toolConfig = configJo.toJSONString();

			CodeEdit bodyEdit = (CodeEdit) this.getControl(CONTROL_REQUEST_BODY);
			String requestBody = bodyEdit.getText();


			// No headers are sent; the map stays empty and is only logged and passed along.
			Map<String, String> headers = new HashMap(1);
			logger.info("url:{}, headers:{}", url, headers);

			JSONObject data = new JSONObject();
			data.put("operationId",operationId);

			// Starts as "1" for failure and becomes "0" only when a result is read and does not
			// flag an error.
			String errCode = "1";

			BaseAPI mcpTool = new BaseAPI();

			mcpTool.setToolId(toolId);
			mcpTool.setToolParams(JSONObject.parseObject(requestBody));
			mcpTool.setHeader(headers);
			mcpTool.setOperationId(operationId);
			mcpTool.setToolType(ToolConstant.ToolType.fromType(toolType));


			BaseResult baseResult = MCPService.getService().callApi(toolConfig, mcpTool);
			// A non-empty JSONObject is shown formatted, with errCode from its "isError" flag; an
			// empty one shows the service's error message, with errCode "1" only when the error
			// code equals FAILED. Any other result is cast to String, parsed as JSON and treated
			// the same way; an empty string leaves the editor blank and errCode at "1".
			if (baseResult.getData() instanceof JSONObject){
				JSONObject  baData = (JSONObject)baseResult.getData();
				logger.info("toolscall result:{}", baData.toJSONString());
				if (baData.keySet().size()>0){
					String text = JSONObject.toJSONString(baData, true);
					codeEdit.setText(text);
					errCode = Boolean.TRUE.equals(baData.getBoolean("isError")) ? "1":"0";
				}else{
					codeEdit.setText(baseResult.getErrMsg());
					errCode = BaseResult.FAILED.equals(baseResult.getErrCode()) ? "1":"0";
				}
			}else{
				String baData = (String)baseResult.getData();
				logger.info("toolscall result:{}", baData);
				if (StringUtils.isNotEmpty(baData)) {
					String text = JSONObject.toJSONString(JSONObject.parseObject(baData), true);
					codeEdit.setText(text);
					errCode = Boolean.TRUE.equals(JSONObject.parseObject(baData).getBoolean("isError")) ? "1":"0";
				}
			}

			data.put("errCode",errCode);
			// Stored as {"operationId":..., "errCode":...}; each completed run overwrites the
			// previous record.
			getPageCache().put(API_TEST_CACHE,data.toJSONString());

		} catch (Exception e) {
			logger.info("toolscall error:{}", e.getMessage(), e);
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String toolType = (String) formShowParameter.getCustomParam("toolType");
			String message = "";
			message = ResManager.loadKDString("连接失败，请检查Client与Server的网络是否互通及MCP Server是否正常：%s", "GaiMCPServerPlugin_2", "ai-gai-plugin");
			// Only the text after the last colon is shown, so "java.net.ConnectException:
			// Connection refused" gives " Connection refused" and a null message gives an empty
			// detail. This path does not touch the page cache, so an earlier record stays in
			// place.
			String errorMessage = e.getMessage() == null ? "" : e.getMessage();
			String[] split = errorMessage.split(":");
			String detailMessage = split.length>0 ? split[split.length-1] : errorMessage;
			this.getView().showErrorNotification(String.format(message, detailMessage));
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		String cache = getPageCache().get(API_TEST_CACHE);
		// Null when no call has completed, otherwise the last recorded outcome.
		JSONObject data = StringUtils.isNotEmpty(cache) ? JSONObject.parseObject(cache) : null;
		this.getView().returnDataToParent(data);
	}
}
