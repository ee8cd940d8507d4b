/*
 * When the OK button is clicked, this form plugin sends a process-skill chat request. It reads
 * userInput, chatSessionId and skillId from the form's custom parameters, builds a JSON outline
 * from the fields on the form, and puts that outline into the message's input parameters. It then
 * calls the ai/gai GaiService "chat" business service on a background thread. The outline's title
 * is the user input. Its four child sections are filled from the car type, the ticked fault-code
 * boxes and the fault-handling text, and two of the sections are left empty.
 */
package kd.ai.gai.plugin.ass.creator.tc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.domain.dto.ChatParams;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.trace.util.ThreadUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

public class FaultReportAskUserPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(FaultReportAskUserPlugin.class);

	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only buttons registered here reach click(), so the OK button must be listed for the
		// request to be sent.
		this.addClickListeners(BTN_OK);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if (source instanceof Button) {
			String btnKey = ((Button) source).getKey();
			if (BTN_OK.equals(btnKey)) {
				// These custom parameters are set by whatever opened this form, and each one is
				// cast to String.
				FormShowParameter fsp = getView().getFormShowParameter();
				String userInput = (String) fsp.getCustomParam("userInput");
				String chatSessionId = (String) fsp.getCustomParam("chatSessionId");
				String skillId = (String) fsp.getCustomParam("skillId");

				ChatParams chatParams = new ChatParams();
				chatParams.setSessionId(chatSessionId);
				ChatParams.Message message = new ChatParams.Message();
				// No free-text query is sent; the request content travels in the input parameters
				// set below.
				message.setQuery(null);
				message.setSkillType(Skill.Type.PROCESS.name());
				message.setSkillId(skillId);

				String outline = buildOutline(userInput);

				Map<String, String> inputParams = new HashMap<>(1);
				// The enableReportEdit flag is loaded as a resource string whose default text is
				// "true".
				inputParams.put("enableReportEdit", ResManager.loadKDString("true", "FaultReportAskUserPlugin_15176150", "ai-gai-plugin"));
				inputParams.put("askUserOutput", outline);
				message.setInputParams(inputParams);

				chatParams.setMessage(message);

				// The dispatch runs through ThreadUtils.execute, so the click returns without
				// waiting. The ChatParams object is serialized to a JSON string and passed as the
				// only argument, and the service's result is not read.
				ThreadUtils.execute(() -> DispatchServiceHelper.invokeBizService("ai", "gai", "GaiService", "chat",
						new Object[] { JSONObject.toJSONString(chatParams) }));
			}
		}
	}

	/**
	 * Builds the outline JSON from the model fields cartype, code1 to code4 and faulthanding. It
	 * has one root object titled with userInput and a "children" array of four section objects,
	 * each with a title and content.
	 */
	private String buildOutline(String userInput) {
		String cartype = (String) this.getModel().getValue("cartype");

		boolean code1 = (Boolean) this.getModel().getValue("code1");

		boolean code2 = (Boolean) this.getModel().getValue("code2");
		boolean code3 = (Boolean) this.getModel().getValue("code3");
		boolean code4 = (Boolean) this.getModel().getValue("code4");
		// The ticked codes are joined with commas, and each length check prevents a leading comma.
		// For example, code1 and code3 ticked gives "BMS_a151,BMS_a153", and no boxes ticked
		// leaves an empty string.
		String code = "";
		if (code1) {
			code += "BMS_a151";
		}
		if (code2) {
			if (code.length() > 0) {
				code += ",";
			}
			code += "BMS_a152";
		}

		if (code3) {
			if (code.length() > 0) {
				code += ",";
			}
			code += "BMS_a153";
		}

		if (code4) {
			if (code.length() > 0) {
				code += ",";
			}
			code += "BMS_a154";
		}

		String faulthanding = (String) this.getModel().getValue("faulthanding");

		JSONObject outlineJo = new JSONObject();
		outlineJo.put("title", userInput);
		JSONArray outlineChildrenJa = new JSONArray();

		JSONObject baseInfoJo = new JSONObject();
		baseInfoJo.put("title", ResManager.loadKDString("一、故障描述", "FaultReportAskUserPlugin_0", "ai-gai-plugin"));
		// Car type and the joined code string fill the %1$s and %2$s slots, on two lines separated
		// by "\n".
		baseInfoJo.put("content", ResManager.loadKDString("车型：%1$s\n故障代码：%2$s","FaultReportAskUserPlugin_15176151", "ai-gai-plugin", new Object[] { cartype, code }));
		outlineChildrenJa.add(baseInfoJo);

		JSONObject faultAnalysisJo = new JSONObject();
		faultAnalysisJo.put("title", ResManager.loadKDString("二、故障分析", "FaultReportAskUserPlugin_1", "ai-gai-plugin"));
		// Content is deliberately empty; only the title is supplied for this section.
		faultAnalysisJo.put("content", "");
		outlineChildrenJa.add(faultAnalysisJo);

		JSONObject faultCheckJo = new JSONObject();
		faultCheckJo.put("title", ResManager.loadKDString("三、故障处理", "FaultReportAskUserPlugin_2", "ai-gai-plugin"));
		faultCheckJo.put("content", faulthanding);
		outlineChildrenJa.add(faultCheckJo);

		JSONObject suggestionJo = new JSONObject();
		suggestionJo.put("title", ResManager.loadKDString("四、下一步建议", "FaultReportAskUserPlugin_3", "ai-gai-plugin"));
		suggestionJo.put("content", "");
		outlineChildrenJa.add(suggestionJo);

		outlineJo.put("children", outlineChildrenJa);

		return outlineJo.toJSONString();
	}
}
