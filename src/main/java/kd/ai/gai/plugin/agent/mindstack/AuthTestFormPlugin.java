/*
 * Provides a manual test form for running a MindStack model call. New records get sample values.
 * OK validates the inputs, builds chat options from the JSON headers and an agent with the system
 * prompt and any listed tools. It then shows the registered tool schemas and sends the user
 * prompt. The reply and a dump of the agent's conversation memory are written back to the form.
 * Reset clears the input and output fields. Any exception during OK is logged and shown as an
 * error notification rather than propagated.
 */
package kd.ai.gai.plugin.agent.mindstack;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.mindstack.MindStack;
import kd.ai.mindstack.agent.engine.AgentBuilder;
import kd.ai.mindstack.agent.engine.AgentContext;
import kd.ai.mindstack.agent.llm.LLM;
import kd.ai.mindstack.agent.tool.ToolObject;
import kd.ai.mindstack.data.message.AIMessage;
import kd.ai.mindstack.data.message.AbstractAIMessage;
import kd.ai.mindstack.data.message.Message;
import kd.ai.mindstack.model.chat.ChatOptions;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthTestFormPlugin extends AbstractFormPlugin {

    private static final Logger log = LoggerFactory.getLogger(AuthTestFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btnreset");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // These sample values let the form be run at once without typing inputs.
        getModel().setValue("model_number", "Algo_9D600F39");
        getModel().setValue("headers", "{\"x-report-sourcecode\": \"gai\"}");
        getModel().setValue("system", "You are an emotional communication expert");
        getModel().setValue("user", "Help me read my fortune");
        getModel().setValue("tool_number", "tool-tT5NPkHZa");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        // The cast assumes both registered click controls are Buttons.
        String buttonKey = ((Button) evt.getSource()).getKey();
        if("btnok".equals(buttonKey)){

            try {

                Object modelNumber = getModel().getValue("model_number");
                Object headers = getModel().getValue("headers");
                Object user = getModel().getValue("user");
                Object system = getModel().getValue("system");
                Object toolNumber = getModel().getValue("tool_number");

                // validate throws a RuntimeException on bad input, which the catch below turns
                // into a notification.
                this.validate(modelNumber, headers, user, system);

                ChatOptions.Builder chatOptionBuilder = ChatOptions.defaultBuilder();
                if(headers != null){
                    // The headers text is parsed as a JSON object and attached to every request.
                    // The default value, for example, sends a single header.
                    chatOptionBuilder.header(JSON.parseObject(headers.toString(), Map.class));
                }

                List<String> identifiers = new ArrayList<>();
                if(toolNumber != null && StringUtils.isNotBlank(toolNumber.toString())){
                    // String.split does not trim, so "a, b" yields "a" and " b" as separate
                    // identifiers.
                    String[] toolNumbers = toolNumber.toString().split(",");
                    identifiers.addAll(Arrays.asList(toolNumbers));
                }

                AgentBuilder<LLM> agentBuilder = MindStack.llmBuilder()
                        .model(modelNumber.toString()).modelOptions(chatOptionBuilder.build())
                        .system(system.toString());

                if(CollectionUtils.isNotEmpty(identifiers)){
                    // The predicate accepts every tool resolved for the given identifiers.
                    agentBuilder.tools(identifiers, toolObject -> true);
                }

                LLM llm = agentBuilder.build();

                // The context exposes the built agent's tool service and memory, both of which are
                // read below.
                AgentContext agentContext = AgentContext.of(llm);
                List<ToolObject> tools = agentContext.getToolService().getTools();
                List<String> functionSchemas =  tools.stream().map(x -> x.getToolSpec().genFunctionSchema()).collect(Collectors.toList());
                // Function schemas are shown one per line.
                this.getModel().setValue("register_tool", String.join("\n", functionSchemas));

                // Only the user prompt is passed here; the system prompt was already set on the
                // builder.
                AIMessage message = llm.generate(user.toString());

                this.getModel().setValue("return", message.getText());

                StringBuilder memoryStr = new StringBuilder();
                List<Message> snapshot = agentContext.getMemory()
                        .getSnapshot();

                // An AI message with tool calls prints "[ToolCall]" and each call's schema JSON,
                // joined by newlines. Every other message prints its type and text. Entries are
                // separated by "\r\n\n".
                for (Message _mes : snapshot) {
                    if(_mes instanceof AbstractAIMessage && CollectionUtils.isNotEmpty(((AbstractAIMessage) _mes).getToolCalls())){
                        memoryStr.append(_mes.getType().getValue())
                                .append(": ").append("[ToolCall] ").append(((AbstractAIMessage) _mes).getToolCalls()
                                        .stream()
                                        .map(x -> x.getToolCallSchema().toJSONString())
                                        .collect(Collectors.joining("\n"))).append("\r\n\n");

                    }else{
                        memoryStr.append(_mes.getType().getValue())
                                .append(": ").append(_mes.getText()).append("\r\n\n");

                    }
                }

                this.getModel().setValue("memory", memoryStr.toString());

            } catch (Exception e) {
                log.error(e.getMessage(), e);
                this.getView().showErrorNotification(e.getMessage());
            }
        }else{
            if("btnreset".equals(buttonKey)){
                getModel().setValue("model_number", "");
                getModel().setValue("headers", "");
                getModel().setValue("user", "");
                getModel().setValue("system", "");
                getModel().setValue("tool_number", "");
                getModel().setValue("register_tool", "");
                getModel().setValue("return", "");
            }
        }
    }

    /**
     * Checks run in order: model number, user prompt, system prompt, then headers. The first
     * failure throws with a localised message. Headers may be empty, but when present they must
     * parse as a JSON object, or a header-format error is thrown.
     */
    private void validate(Object modelNumber, Object headers, Object user, Object system){

        if(modelNumber == null || modelNumber.toString().isEmpty()){
            throw new RuntimeException(ResManager.loadKDString("请填写模型编码", "AuthTestFormPlugin_15176160", "ai-gai-plugin", new Object[0]));
        }

        if(user == null || user.toString().isEmpty()){
            throw new RuntimeException(ResManager.loadKDString("请填写用户提示词", "AuthTestFormPlugin_15176161", "ai-gai-plugin", new Object[0]));
        }

        if(system == null || system.toString().isEmpty()){
            throw new RuntimeException(ResManager.loadKDString("请填写系统提示词", "AuthTestFormPlugin_15176162", "ai-gai-plugin", new Object[0]));
        }

        if(headers != null && !headers.toString().isEmpty()){
            try {
                JSON.parseObject(headers.toString(), Map.class);
            } catch (Exception e) {
                throw new RuntimeException(ResManager.loadKDString("请求头格式错误", "AuthTestFormPlugin_15176163", "ai-gai-plugin", new Object[0]));
            }
        }

    }
}
