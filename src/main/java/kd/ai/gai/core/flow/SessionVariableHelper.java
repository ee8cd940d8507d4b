/*
 * Reads session variables from the start node's session group and checks a node that uses one as
 * chat history. The flow-level check also confirms the variable still exists, while the form-level
 * check only requires that one is chosen. The class also fills a combo box with variable names and
 * recognizes the variable editing form; a null view never counts as that form.
 */
package kd.ai.gai.core.flow;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.process.LLMContextSource;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

/**
 * 以会话变量为对话历史来源时的检查。会话变量定义在开始节点的 "session" 分组中。
 */
public class SessionVariableHelper {
    private static final String SESSION_GROUP = "session";
    /** 任务流变量（会话变量、全局变量）的编辑表单。 */
    private static final String SESSION_VARIABLE_FORM = "gai_flow_variable";

    /**
     * 开始节点上定义的会话变量（可修改的新列表）。
     */
    public static List<ParamDefinition> getParamBySessionGroup(Flow flow) {
        // A flow without a start node gets an empty list instead of null.
        return flow.getStart() == null ? new ArrayList<>() : flow.getStart().getParamByGroup(SESSION_GROUP);
    }

    /**
     * 引用会话变量时显示的节点名。
     */
    public static String getSessionEnvironmentDesc() {
        return ResManager.loadKDString("会话变量", "SessionVariableHelper_2", "ai-gai-core");
    }

    /**
     * 视图是否是任务流变量的编辑表单。
     */
    public static boolean isSessionVariableForm(IFormView view) {
        return view != null && SESSION_VARIABLE_FORM.equals(view.getFormShowParameter().getFormId());
    }

    /**
     * 下拉框 key 的选项改为任务流的会话变量（名称为值）。
     */
    public static void initContextSessionVariableComboItems(IFormView view, Flow flow, String key) {
        List<ComboItem> items = new ArrayList<>();
        for (ParamDefinition param : getParamBySessionGroup(flow)) {
            // Each item shows the variable name and also uses it as the value, so the stored
            // selection is the name.
            items.add(new ComboItem(new LocaleString(param.getName()), param.getName()));
        }
        ((ComboEdit) view.getControl(key)).setComboItems(items);
    }

    public static String getSessionVariableValidateInfo(Flow flow, boolean enable, String contextSource, String sessionVariableName) {
        // The code string is mapped first. An unknown or null code gives null, which the next
        // overload treats as not session history, so the check passes.
        return getSessionVariableValidateInfo(flow, enable, LLMContextSource.getByCode(contextSource), sessionVariableName);
    }

    /**
     * 带入历史且来源是会话变量时，会话变量必须选定且仍在任务流中；否则返回提示，通过时返回 ""。
     */
    public static String getSessionVariableValidateInfo(Flow flow, boolean enable, LLMContextSource contextSource, String sessionVariableName) {
        // When history is off, or another source is used, no variable is needed and the check
        // passes with an empty string.
        if (!enable || contextSource != LLMContextSource.session_variable_history) {
            return "";
        }
        if (sessionVariableName == null || sessionVariableName.trim().isEmpty()) {
            // Each message ends with a line break so that messages from several nodes can be
            // joined into one text.
            return ResManager.loadKDString("请选择作为对话历史的会话变量。", "SessionVariableHelper_0", "ai-gai-core") + "\n";
        }
        // A missing start node is reported the same way as a missing variable, with the name
        // filled into %s.
        if (flow.getStart() == null || !flow.getStart().getParamByName(SESSION_GROUP, sessionVariableName).isPresent()) {
            return ResManager.loadKDString("会话变量(%s)不存在。", "SessionVariableHelper_1", "ai-gai-core", sessionVariableName) + "\n";
        }
        return "";
    }

    /**
     * 节点表单上的检查：开启对话历史（enableKey）且来源（sourceKey）是会话变量时，必须选定会话变量（variableKey）。
     */
    public static Optional<String> getSessionVariableValidateInfo(IDataModel model, String enableKey, String sourceKey, String variableKey) {
        Object enable = model.getValue(enableKey);
        Object source = model.getValue(sourceKey);
        Object variable = model.getValue(variableKey);
        // Boolean.TRUE.equals treats a null enable value as off. The source is compared with the
        // code string session_variable_history.
        if (Boolean.TRUE.equals(enable) && LLMContextSource.session_variable_history.getCode().equals(source)
                && (variable == null || variable.toString().trim().isEmpty())) {
            return Optional.of(ResManager.loadKDString("请选择作为对话历史的会话变量。", "SessionVariableHelper_0", "ai-gai-core"));
        }
        return Optional.empty();
    }
}
