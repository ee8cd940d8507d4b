/*
 * Drives the property panel of a code node in a flow designer. It loads a CodeAction's code,
 * script language and JSON-parse flag into the form, keeps the code editor, output-parameter entry
 * and control visibility in step with the chosen language, and writes them back in saveDataToFlow.
 * isPlatformScript reads the language field, or the action's stored language when the field is
 * null, and decides which controls show, which output types are offered and whether output rows
 * are locked. A language change goes through a confirm dialog, with the old value held in the page
 * cache until confirmCallBack applies or reverts it.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.FlowRequestActionType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.script.IScriptGenerator;
import kd.ai.gai.core.flow.script.ScriptGeneratorFactory;
import kd.ai.gai.core.flow.script.ScriptLanguage;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.FlowEventService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;

public class CodeFlowConfigPlugin extends AbstractFlowConfigPlugin<CodeAction> {

    private static final String KEY_INPUT_VALUE = "input_constant_value";

    private static final String KEY_OUTPUT_VALUE = "output_value";

    private static final String KEY_HELPER_DOC = "helperdoc";

    private static final String KEY_FULL_SCREEN = "fullscreen";

    /**
     * Page-cache key used as a toggle by afterDoOperation: set on one helper-doc click and removed
     * on the next click, when the help form opens.
     */
    private static final String HELP_DOC_CLICK_COUNT = "helpDocClickCount";

    private static final String KEY_ISC_ONLINE_HELPER_VIEW = "isc_online_helper_view";

    private static final String GLOBAL_VAR_LOG_CONTENT = "__log_content";

    private static final String GLOBAL_VAR_PARAM_TYPES = "__param_types";

    private static final String KEY_ADV_INPUTADV_CONSOLE = "inputadv_console";

    private static final String KEY_AP_CODEEDIT = "codeeditap";

    private static final String KEY_AP_CONSOLE_EDIT = "console_edit";

    /**
     * Callback id shared by the language-switch confirm dialog in propertyChanged and its handler
     * in confirmCallBack; both sides must use this same id.
     */
    private static final String KEY_EVENT_CALLBACK_ACTION_SWITCH_LANGUAGE = "switchLanguage";

    private static final String KEY_CONTROL_ENABLE_PARSE_JSON = "enableparsejson";

    private static final String KEY_CONTROL_LANGUAGE = "codelanguage";

    /**
     * Page-cache key holding the language value from before the user's change, so a "No" answer in
     * the confirm dialog can put it back.
     */
    private static final String KEY_CONTROL_LANGUAGE_OLD_VALUE = "codelanguage_old_value";

    private static final String KEY_BUTTON_TEST_CODE = "testcode";

    private static final String KEY_BUTTON_CONSOLE_CLEAR = "console_clear";

    private static final String KEY_BUTTON_AUTO_GENERATE_OUTPUT = "auto_generate_output";

    public static final String KEY_CODE_EDIT_FULLSCREEN = "codeedit_fullscreen";

    private static final String KEY_BUTTON_TEST_CODE_BTN = "testcodebtn";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two buttons get click listeners here; click handles both by sending the same
        // editor-init event.
        addClickListeners(KEY_CODE_EDIT_FULLSCREEN, KEY_BUTTON_TEST_CODE_BTN);
    }

    @Override
    public void initData() {
        super.initData();

        Flow flow = this.getFlow();
        CodeAction action = this.getAction(flow);

        // An action with no output parameters yet gets the default outputs of its language's
        // script generator, so a fresh node starts with a usable output tree.
        List<ParamDefinition> outputParams = action.getParamByGroup(action.getOutputParamGroup());
        if (CollectionUtils.isEmpty(outputParams)) {
            IScriptGenerator scriptGenerator = ScriptGeneratorFactory.getGenerator(action.getLanguage());
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                    .loadTreeData(flow, scriptGenerator.getDefaultOutputParams());
        }

        this.getModel().setValue(KEY_CONTROL_ENABLE_PARSE_JSON, action.isEnableParseJson());
        // A null stored language falls back to the platform script code, so isPlatformScript is
        // true for such actions during initOutputEntry below.
        this.getModel().setValue(KEY_CONTROL_LANGUAGE,
                action.getLanguage() == null ? ScriptLanguage.PLATFORM_SCRIPT.getCode() : action.getLanguage()
        );
        // Runs after the JSON-parse and language fields are set, because initOutputEntry reads
        // both from the model to decide whether to lock the output rows.
        this.initOutputEntry(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
    }

    @Override
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        RefrenceDataConfig config = super.getReferenceDataConfig(entryEntityKey);
        // Code nodes also receive the user's chat history among the reference data the base config
        // offers.
        config.setAddUserChatHistory(true);
        return config;
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();
        this.setScriptLanguageComboItems();
    }

    private void setScriptLanguageComboItems() {
        List<ComboItem> languageItems = this.createScriptLanguageComboItems();
        try {
            ComboEdit languageComboEdit = this.getControl(KEY_CONTROL_LANGUAGE);
            // A missing control leaves the language combo unchanged; an exception from the lookup
            // is logged as a warning instead of breaking the form.
            if (languageComboEdit != null) {
                languageComboEdit.setComboItems(languageItems);
            }
        } catch (Exception e) {
            log.warn("未找到脚本语言选择控件: " + KEY_CONTROL_LANGUAGE);
        }
    }

    /**
     * Builds one combo item per implemented language, in the order getImplementedLanguages returns
     * them, with the display name as caption and the language code as the stored value that the
     * rest of this plugin compares against.
     */
    private List<ComboItem> createScriptLanguageComboItems() {
        ScriptLanguage[] implementedLanguages = ScriptLanguage.getImplementedLanguages();
        List<ComboItem> items = new ArrayList<>(implementedLanguages.length);
        for (ScriptLanguage language : implementedLanguages) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(language.getDisplayName()));
            item.setValue(language.getCode());
            items.add(item);
        }
        return items;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        JSONObject requestData = new JSONObject();
        // The payload tells the receiver whether the current language is platform script; isRunway
        // is false for the fullscreen button and is switched to true only for the test-code
        // button.
        requestData.put("isPlatformScript", isPlatformScript());
        requestData.put("isRunway", false);
        if (KEY_CODE_EDIT_FULLSCREEN.equals(key)) {
            FlowEventService flowEventService = this.getNodePropertyDesigner().getFlowEditingContext()
                    .getService(FlowEventService.class);
            flowEventService.invokeEvent(FlowRequestActionType.codeEditInit.name(), requestData.toJSONString());
        }

        if (KEY_BUTTON_TEST_CODE_BTN.equals(key)) {
            requestData.put("isRunway", true);
            FlowEventService flowEventService = this.getNodePropertyDesigner().getFlowEditingContext()
                    .getService(FlowEventService.class);
            flowEventService.invokeEvent(FlowRequestActionType.codeEditInit.name(), requestData.toJSONString());
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Hides the must-input control and shows the fullscreen control for this node type.
        this.getView().setVisible(Boolean.FALSE, new String[]{"input_mustinput"});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_FULL_SCREEN});

        // 如果脚本语言为空，默认设置为JavaScript
        if (this.getModel().getValue(KEY_CONTROL_LANGUAGE) == null) {

            // Here the fallback is JavaScript, while initData falls back to platform script; this
            // one only applies when the field is still empty after binding.
            this.getModel().setValue(KEY_CONTROL_LANGUAGE, ScriptLanguage.JAVASCRIPT.getCode());
        }

        // Visibility is first set for the general case (JSON-parse checkbox hidden, auto-generate
        // button shown), then the platform-script branch reverses it and also hides the console
        // input.
        this.getView().setVisible(Boolean.FALSE, new String[]{KEY_CONTROL_ENABLE_PARSE_JSON});
        this.getView().setVisible(Boolean.TRUE, new String[]{KEY_BUTTON_AUTO_GENERATE_OUTPUT});
        if (this.isPlatformScript()) {
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_ADV_INPUTADV_CONSOLE});
            this.getView().setVisible(Boolean.TRUE, new String[]{KEY_CONTROL_ENABLE_PARSE_JSON});
            this.getView().setVisible(Boolean.FALSE, new String[]{KEY_BUTTON_AUTO_GENERATE_OUTPUT});
        }

        this.initCodeEdit(getFlow());
    }

    /**
     * Prefers the NodeConfigData cached for this node (filled by cacheData) over the code stored
     * on the action, so unsaved editor text survives a rebind of the panel.
     */
    private void initCodeEdit(Flow flow) {
        NodeConfigData nodeConfigData = this.getNodePropertyDesigner().getNodeDataManager().get(getNodeId());
        CodeAction codeAction = this.getAction(flow);
        CodeEdit codeEdit = this.getControl(KEY_AP_CODEEDIT);

        if (nodeConfigData == null) {
            codeEdit.setText(assemblyCodeText(codeAction.getCode(), this.getModel().getValue(KEY_CONTROL_LANGUAGE).toString()));
        } else {
            codeEdit.setText(assemblyCodeText(nodeConfigData.getData(), this.getModel().getValue(KEY_CONTROL_LANGUAGE).toString()));
        }
    }

    /**
     * Empty code yields the default template of the given language's generator; otherwise the code
     * is trimmed by stripToEmpty. switchLanguage passes an empty string on purpose to force the
     * template.
     */
    private static String assemblyCodeText(String code, String language) {
        if (StringUtils.isEmpty(code)) {
            IScriptGenerator generator = ScriptGeneratorFactory.getGenerator(language);
            return generator.getDefaultTemplate();
        }
        return StringUtils.stripToEmpty(code);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (StringUtils.equals(operateKey, KEY_HELPER_DOC)) {
            // Acts as a two-click toggle: the first helper-doc click only stores "1"; the second
            // finds it, opens the help form in a new main tab and clears the key; a third click
            // starts over.
            String countStr = getPageCache().get(HELP_DOC_CLICK_COUNT);
            if (StringUtils.isNotEmpty(countStr)) {
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(KEY_ISC_ONLINE_HELPER_VIEW);
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(fsp);
                getPageCache().remove(HELP_DOC_CLICK_COUNT);
            } else {
                getPageCache().put(HELP_DOC_CLICK_COUNT, "1");
            }
        } else if (StringUtils.equals(operateKey, KEY_BUTTON_CONSOLE_CLEAR)) {
            CodeEdit consoleEdit = this.getControl(KEY_AP_CONSOLE_EDIT);
            // Clears the console output editor; the script code editor is not touched.
            consoleEdit.setText("");
        }
    }

    /**
     * Fills input with name to constant value for every input row and paramTypes with name to type
     * for rows that have a non-empty type; a later row with a repeated name overwrites the earlier
     * entry in both maps.
     */
    private void buildInputParams4Code(DynamicObjectCollection inputDoc, Map<String, Object> input,
                                       Map<String, String> paramTypes) {
        for (DynamicObject row : inputDoc) {
            String name = row.getString(PARAM_TREE_INPUT_CONFIG.getNameKey());
            String value = row.getString(KEY_INPUT_VALUE);
            String type = row.getString(PARAM_TREE_INPUT_CONFIG.getTypeKey());

            input.put(name, value);

            if (type != null && !type.isEmpty()) {
                paramTypes.put(name, type);
            }
        }
    }

    private void initOutputEntry(String entryKey) {
        // 如果是平台解析，则禁止用户修改出参
        Boolean isParseJson = Optional.ofNullable(((Boolean) this.getModel().getValue(KEY_CONTROL_ENABLE_PARSE_JSON))).orElse(false);
        // Platform script without JSON parsing must output exactly the generator's default
        // parameters: existing output rows are deleted and rebuilt from those defaults, their
        // name, type and description cells disabled, and the add, insert and delete buttons
        // disabled.
        if (!isParseJson && this.isPlatformScript()) {
            this.getModel().deleteEntryData(entryKey);
            IScriptGenerator scriptGenerator = ScriptGeneratorFactory.getGenerator(ScriptLanguage.PLATFORM_SCRIPT);
            List<ParamDefinition> defaultOutputParams = scriptGenerator.getDefaultOutputParams();
            for (ParamDefinition defaultOutputParam : defaultOutputParams) {
                int rowIndex = this.getModel().createNewEntryRow(entryKey);
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), defaultOutputParam.getName(), rowIndex);
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getTypeKey(),
                        VarParamConverter.convertDisplayedParamType(defaultOutputParam), rowIndex);
                this.getModel().setValue(PARAM_TREE_OUTPUT_CONFIG.getDescKey(), defaultOutputParam.getDescription(),
                        rowIndex);
                this.getView().setEnable(Boolean.FALSE, rowIndex, new String[]{
                        PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey(),
                        PARAM_TREE_OUTPUT_CONFIG.getDescKey()
                });
                this.getView().setEnable(Boolean.FALSE, new String[]{"output_newentry", "output_insertentry", "output_deleteentry"});
            }
        } else {
            // In every other case the row editing buttons are re-enabled, together with the name,
            // type and description cells of row 0.
            this.getView().setEnable(Boolean.TRUE, 0, new String[]{PARAM_TREE_OUTPUT_CONFIG.getNameKey(),
                    PARAM_TREE_OUTPUT_CONFIG.getTypeKey(), PARAM_TREE_OUTPUT_CONFIG.getDescKey()});
            this.getView().setEnable(Boolean.TRUE, new String[]{"output_newentry", "output_insertentry", "output_deleteentry"});
        }
    }

    private boolean isPlatformScript() {
        Object keyLanguage = this.getModel().getValue(KEY_CONTROL_LANGUAGE);
        if (keyLanguage == null) {
            CodeAction action = this.getAction(getFlow());
            keyLanguage = action.getLanguage();
        }
        // Compares the platform script code against the field value or stored language; a null
        // language on both sides gives false.
        return Optional.of(ScriptLanguage.PLATFORM_SCRIPT.getCode().equals(keyLanguage)).get();
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        List<ComboItem> list = super.getParamTypeComboItem(entryEntityKey);
        // For the "output" entry under platform script, only the types whose value matches the
        // STRING or INTEGER description are kept; other entries and languages keep the full list
        // from the base class.
        if ("output".equals(entryEntityKey) && this.isPlatformScript()) {
            list.removeIf(item -> !Arrays.asList(ParamType.STRING.getDesc(), ParamType.INTEGER.getDesc()).contains(item.getValue()));
        }
        return list;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Only the first change in the change set is read, for its old value.
        ChangeData data = e.getChangeSet()[0];
        if (propertyName.equals(KEY_CONTROL_ENABLE_PARSE_JSON)) {
            // Toggling JSON parsing re-runs initOutputEntry, which either locks the output rows to
            // platform defaults or unlocks them.
            this.initOutputEntry(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());

        } else if (propertyName.equals(KEY_CONTROL_LANGUAGE)) {
            // The language field already holds the new value here; the confirm dialog decides
            // later whether it stays, which is why the old value is put in the page cache.
            ConfirmCallBackListener listener = new ConfirmCallBackListener(KEY_EVENT_CALLBACK_ACTION_SWITCH_LANGUAGE, this);
            this.getView().showConfirm(ResManager.loadKDString("切换语言", "CodeFlowConfigPlugin_0", "ai-gai-plugin",
                            new Object[0]),
                    ResManager.loadKDString("切换语言将清除当前代码并替换为目标语言的模板", "CodeFlowConfigPlugin_1",
                            "ai-gai-plugin", new Object[0]),
                    MessageBoxOptions.YesNo, ConfirmTypes.Wait, listener);

            getPageCache().put(KEY_CONTROL_LANGUAGE_OLD_VALUE, data.getOldValue().toString());
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        try {
            String callBackId = messageBoxClosedEvent.getCallBackId();
            MessageBoxResult callBackResult = messageBoxClosedEvent.getResult();
            if (callBackId.equals(KEY_EVENT_CALLBACK_ACTION_SWITCH_LANGUAGE)) {
                if (callBackResult.equals(MessageBoxResult.Yes)) {
                    // Yes keeps the new language and swaps in its template and defaults via
                    // switchLanguage.
                    this.switchLanguage();
                } else {
                    // No restores the cached old language inside beginInit/endInit so the restore
                    // counts as initialization rather than a user edit that would raise the
                    // confirm again; updateView then refreshes the shown combo.
                    this.getModel().beginInit();
                    this.getModel().setValue(KEY_CONTROL_LANGUAGE, getPageCache().get(KEY_CONTROL_LANGUAGE_OLD_VALUE));
                    this.getModel().endInit();
                    this.getView().updateView(KEY_CONTROL_LANGUAGE);
                }
            }
        } catch (Exception ex) {
            // Any exception raised while handling the dialog result is shown to the user as a
            // message instead of propagating.
            this.getView().showMessage(ex.getMessage());
        }
    }

    /**
     * Discards the current code for the new language's template and applies the same visibility
     * rule as afterBindData, but with both branches explicit so switching away from platform
     * script restores the console and auto-generate button.
     */
    private void switchLanguage() {
        String language = this.getModel().getValue(KEY_CONTROL_LANGUAGE).toString();
        CodeEdit codeEdit = this.getControl(KEY_AP_CODEEDIT);
        codeEdit.setText(assemblyCodeText("", language));
        if (this.isPlatformScript()) {
            this.getView().setVisible(false, new String[]{KEY_ADV_INPUTADV_CONSOLE});
            this.getView().setVisible(true, new String[]{KEY_CONTROL_ENABLE_PARSE_JSON});
            this.getView().setVisible(false, new String[]{KEY_BUTTON_AUTO_GENERATE_OUTPUT});
        } else {
            this.getView().setVisible(true, new String[]{KEY_ADV_INPUTADV_CONSOLE});
            this.getView().setVisible(false, new String[]{KEY_CONTROL_ENABLE_PARSE_JSON});
            this.getView().setVisible(true, new String[]{KEY_BUTTON_AUTO_GENERATE_OUTPUT});
        }

        // Recomputes combo items, since getParamTypeComboItem narrows output types only while
        // isPlatformScript is true.
        this.setComboItem();

        IScriptGenerator scriptGenerator = ScriptGeneratorFactory.getGenerator(language);
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, this.getView(), this.getModel())
                .loadTreeData(this.getFlow(), scriptGenerator.getDefaultOutputParams());

        // Runs after the default outputs are loaded: for platform script without JSON parsing it
        // replaces them again with locked rows of the platform defaults.
        this.initOutputEntry(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        CodeAction codeAction = getAction(flow);
        CodeEdit codeEdit = this.getControl(KEY_AP_CODEEDIT);
        // Editor text, the parse flag and the language are written straight from the controls, so
        // the saved action matches what the panel currently shows.
        codeAction.setCode(codeEdit.getText());
        codeAction.setEnableParseJson((Boolean) this.getModel().getValue(KEY_CONTROL_ENABLE_PARSE_JSON));
        codeAction.setLanguage((String) this.getModel().getValue(KEY_CONTROL_LANGUAGE));
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        CodeAction codeAction = this.getAction(getFlow());
        CodeEdit codeEdit = this.getControl(KEY_AP_CODEEDIT);
        // Differing editor text and stored code mark the model as changed before the base
        // validation runs, so edits made only in the code editor still count as changes.
        if (!codeEdit.getText().equals(codeAction.getCode())) {
            this.getModel().setDataChanged(true);
        }
        return super.nodeValidate(noteType, nodeId);
    }

    @Override
    protected Optional<String> check() {
        // Collects input names and constant values for the generator check; the type map built
        // alongside is not passed on.
        Map<String, Object> inputParams = new HashMap<>(8);
        DynamicObjectCollection inputDoc = this.getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (inputDoc != null) {
            buildInputParams4Code(inputDoc, inputParams, new HashMap<>(1));
        }

        // 通过ScriptGenerator验证输入参数
        String language = (String) this.getModel().getValue(KEY_CONTROL_LANGUAGE);
        IScriptGenerator generator = ScriptGeneratorFactory.getGenerator(language);
        // The generator of the current language judges the inputs; a non-blank message stops the
        // check and is returned, and only otherwise does the base class check run.
        String validationMessage = generator.validateInputParams(inputParams);

        // 如果验证失败，返回验证错误信息
        if (validationMessage != null && !validationMessage.trim().isEmpty()) {
            return Optional.of(validationMessage);
        }

        // 继续执行父类的其他验证
        return super.check();
    }

    @Override
    public void cacheData(NodeConfigData nodeData) {
        CodeEdit codeEdit = this.getControl(KEY_AP_CODEEDIT);
        // Stores the raw editor text as the node's cached data, which initCodeEdit later prefers
        // over the action's saved code.
        nodeData.setData(codeEdit.getText());
    }

    /**
     * This node answers false for changing param types on dialog close and for locking them after
     * binding, and true for a mutable param structure.
     */
    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }

    @Override
    protected boolean isParamStructureMutable() {
        return true;
    }

}
