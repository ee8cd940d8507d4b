/*
 * Test console that runs a query against a chosen graph schema by loading a named class and
 * calling its invokeAction method. The exec button gathers the action, the script text, the schema
 * ID and user-defined variables into a string map. invokeActionDynamically creates an instance of
 * the class by reflection and calls it. The returned map is shown as pretty-printed JSON in the
 * result editor, together with the request trace ID. The clear button only empties the result
 * editor.
 */
package kd.ai.gai.plugin.ergraph;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.ai.gai.core.util.StrUtils;
import kd.ai.gai.plugin.nl2api.BaseFormPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 图谱schema的查询
 **/
public class GraphizeQuerySchemaForm extends BaseFormPlugin {

    private static final Log log = LogFactory.getLog(GraphizeQuerySchemaForm.class);

    private static final String KEY_ACTION = "action";

    private static final String KEY_BTN_EXEC = "execbtn";
    private static final String KEY_BTN_CLEAR = "clearbtn";

    private static final String KEY_SCRIPT_EDIT = "scriptedit";
    private static final String KEY_RESULT_EDIT = "resultedit";

    private static final String KEY_VAR_ENTRYENTITY = "var_entryentity";
    private static final String KEY_VAR_NAME = "varname";
    private static final String KEY_VAR_VALUE = "varvalue";

    private static final String KEY_SCHEMA = "schema";
    private static final String KEY_CLASS_NAME = "classname";

    private static final String ANSWER = "answer";

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(KEY_BTN_EXEC, KEY_BTN_CLEAR);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String btnKey = ctl.getKey();

        if (KEY_BTN_EXEC.equals(btnKey)) {
            // 调用
            String action = (String) this.getModel().getValue(KEY_ACTION);
            CodeEdit scriptEdit = (CodeEdit) this.getControl(KEY_SCRIPT_EDIT);
            String userInput = scriptEdit.getText();

            String className = (String) this.getModel().getValue(KEY_CLASS_NAME);
            // Class name and schema are both required; a missing one stops the click with a tip
            // before anything is invoked.
            if (StringUtils.isEmpty(className)) {
                this.getView().showTipNotification(ResManager.loadKDString("类名不允许为空", "GraphizeQuerySchemaForm_2", "ai-gai-plugin"));
                return;
            }

            CodeEdit resultEdit = (CodeEdit) this.getControl(KEY_RESULT_EDIT);

            // 图谱
            DynamicObject schemaDo = (DynamicObject) this.getModel().getValue(KEY_SCHEMA);

            Map<String, String> paramsMap = new HashMap<>(1);
            if (schemaDo == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择实体图谱", "GraphizeQuerySchemaForm_1", "ai-gai-plugin"));
                return;
            }

            paramsMap.put("schemaId", String.valueOf(schemaDo.getPkValue()));
            paramsMap.put("userInput", StringUtils.defaultString(userInput, ""));

            // var参数处理
            DynamicObjectCollection varEntryEntityDoc = this.getModel().getEntryEntity(KEY_VAR_ENTRYENTITY);
            // Variables are added after schemaId and userInput, so a variable with either name
            // replaces that entry. When names repeat, the last row wins.
            varEntryEntityDoc.forEach(varDo -> paramsMap.put(varDo.getString(KEY_VAR_NAME), varDo.getString(KEY_VAR_VALUE)));

            Map<String, String> outputMap = invokeActionDynamically(className, action, paramsMap, this.getView());

            JSONObject outJo = new JSONObject();
            // A null or empty result, including the empty map returned on failure, leaves the
            // output with only the fields added below.
            if (MapUtils.isNotEmpty(outputMap)) {
                // 将结果反序列化，并以json形式展示
                outJo = JSONObject.parseObject(JSONObject.toJSONString(outputMap));
                String answer = outJo.getString(ANSWER);
                // An answer that is itself JSON text is replaced by the parsed value, so it shows
                // as a nested structure instead of an escaped string. For example, answer
                // "{\"n\":1}" prints as an object.
                if (StrUtils.isValidJSONObject(answer) || StrUtils.isValidJSONArray(answer)) {
                    outJo.put(ANSWER, JSONObject.parse(answer));
                }
            }
            // This check runs after the call, so the class is still invoked with an empty
            // userInput, and only its answer is replaced by the prompt.
            if (StringUtils.isEmpty(userInput)) {
                outJo.put(ANSWER, ResManager.loadKDString("请填写脚本", "GraphizeQuerySchemaForm_3", "ai-gai-plugin"));
            }

            outJo.put("traceId", RequestContext.get().getTraceId());

            resultEdit.setText(JSONObject.toJSONString(outJo, true));

            // 刷新结果输出
            this.getView().updateView(KEY_RESULT_EDIT);
        } else if (KEY_BTN_CLEAR.equals(btnKey)) {
            CodeEdit resultEdit = (CodeEdit) this.getControl(KEY_RESULT_EDIT);
            resultEdit.setText("");
        }
    }

    /**
     * 动态调用指定类的invokeAction
     *
     * @param className  全类名
     * @param actionName action名称
     * @param parameters 输入入参
     */
    public static Map<String, String> invokeActionDynamically(String className, String actionName, Map<String, String> parameters, IFormView formView) {
        try {
            // 获取类的Class对象（此时不执行类的初始化）
            Class<?> clazz = Class.forName(className, false, GraphizeQuerySchemaForm.class.getClassLoader());

            // 获取invokeAction方法的Method对象
            Method method = clazz.getMethod("invokeAction", String.class, Map.class);
            // Rejects types that cannot be instantiated, static methods and methods whose return
            // type is not a Map. The exception is handled by the catch below like any other
            // failure.
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())
                    || Modifier.isStatic(method.getModifiers())
                    || !Map.class.isAssignableFrom(method.getReturnType())) {
                throw new IllegalArgumentException("class does not provide invokeAction: " + className);
            }

            // 获取类的构造函数
            Constructor<?> constructor = clazz.getDeclaredConstructor();
            // 使用构造函数实例化类
            Object instance = constructor.newInstance();

            // 使用反射调用invokeAction方法
            Map<String, String> result = (Map<String, String>) method.invoke(instance, actionName, parameters);

            return result;
        } catch (Exception e) {
            // Any failure, including exceptions thrown inside invokeAction and wrapped by
            // reflection, is logged and shown on the form, and an empty map is returned instead of
            // throwing.
            log.error("reflection call IGPTAction error: " + e, e);
            formView.showErrorNotification(e.toString());
        }
        return new HashMap<>(0);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Marks the model unchanged, so the inputs typed into this console are not counted as
        // unsaved edits when it closes.
        this.getModel().setDataChanged(false);
    }
}
