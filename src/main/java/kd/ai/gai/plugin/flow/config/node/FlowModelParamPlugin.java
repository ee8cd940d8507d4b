/*
 * Runs a dialog that edits five language-model sampling parameters through steppers built at
 * runtime, then hands the values back to the opening form. PARAM_CONFIGS drives every step, and
 * each parameter's field, control and property use the key stepper_ plus the parameter name.
 * getEntityType adds a non-persisted stepper property per parameter, and onGetControl supplies a
 * StepperEdit for the same keys. afterCreateNewData lays out one row per parameter and fills each
 * stepper from the modelParams custom parameter or the default. The OK button rounds every value
 * to its scale and returns them as JSON, while Cancel only closes.
 */
package kd.ai.gai.plugin.flow.config.node;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.StepperProp;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.StepperEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

/**
 * 流程模型参数
 *
 */
public class FlowModelParamPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(FlowModelParamPlugin.class);

    private static final String BUTTON_OK = "btnok";
    private static final String BUTTON_CANCEL = "btncancel";
    private static final String CONTAINER_KEY = "contentpanel";
    public static final String CUSTOM_PARAM_MODEL_PARAMS = "modelParams";
    private static final String SYSTEM_TYPE = "ai-gai-plugin";

    /**
     * Insertion order fixes the row order of the dialog. Each config's name becomes the property
     * display name, its title the label and tip title, and its desc plus the range the tip text.
     */
    private static final LinkedHashMap<String, ParamConfig> PARAM_CONFIGS = new LinkedHashMap<>();

    static {
        // temperature: range 0 to 2, step 0.01, default 0, two decimals.
        PARAM_CONFIGS.put("temperature", new ParamConfig(
                ResManager.loadKDString("生成随机性", "FlowModelParamPlugin_0", SYSTEM_TYPE),
                ResManager.loadKDString("Temperature（生成随机性）", "FlowModelParamPlugin_10", SYSTEM_TYPE),
                ResManager.loadKDString("控制随机性。值越低输出越稳定严谨，值越高输出越多样化。取值范围", "FlowModelParamPlugin_1", SYSTEM_TYPE),
                BigDecimal.ZERO, new BigDecimal("2"), new BigDecimal("0.01"), BigDecimal.ZERO, 2));

        // top_p: range 0 to 1, default 1, two decimals.
        PARAM_CONFIGS.put("top_p", new ParamConfig(
                ResManager.loadKDString("累计概率", "FlowModelParamPlugin_2", SYSTEM_TYPE),
                ResManager.loadKDString("Top P（累计概率）", "FlowModelParamPlugin_11", SYSTEM_TYPE),
                ResManager.loadKDString("模型只考虑概率累积达到该值的词。取值越大，生成文本的多样性越强。取值范围", "FlowModelParamPlugin_3", SYSTEM_TYPE),
                BigDecimal.ZERO, BigDecimal.ONE, new BigDecimal("0.01"), BigDecimal.ONE, 2));

        // max_tokens: integer steps of 1 up to 1000000, scale 0 so values are whole numbers;
        // default 0.
        PARAM_CONFIGS.put("max_tokens", new ParamConfig(
                ResManager.loadKDString("上下文窗口最大长度", "FlowModelParamPlugin_4", SYSTEM_TYPE),
                ResManager.loadKDString("Max Tokens（上下文窗口最大长度）", "FlowModelParamPlugin_12", SYSTEM_TYPE),
                ResManager.loadKDString("上下文窗口最大Token长度，0表示不限制。", "FlowModelParamPlugin_5", SYSTEM_TYPE),
                BigDecimal.ZERO, new BigDecimal("1000000"), BigDecimal.ONE, BigDecimal.ZERO, 0));

        // presence_penalty and frequency_penalty below share the signed range -2 to 2, step 0.01,
        // default 0 and two decimals.
        PARAM_CONFIGS.put("presence_penalty", new ParamConfig(
                ResManager.loadKDString("话题新鲜度", "FlowModelParamPlugin_6", SYSTEM_TYPE),
                ResManager.loadKDString("Presence Penalty（话题新鲜度）", "FlowModelParamPlugin_13", SYSTEM_TYPE),
                ResManager.loadKDString("正值增加模型谈论新话题的可能性。取值范围", "FlowModelParamPlugin_7", SYSTEM_TYPE),
                new BigDecimal("-2"), new BigDecimal("2"), new BigDecimal("0.01"), BigDecimal.ZERO, 2));

        PARAM_CONFIGS.put("frequency_penalty", new ParamConfig(
                ResManager.loadKDString("词频惩罚", "FlowModelParamPlugin_8", SYSTEM_TYPE),
                ResManager.loadKDString("Frequency Penalty（词频惩罚）", "FlowModelParamPlugin_14", SYSTEM_TYPE),
                ResManager.loadKDString("正值降低模型逐字重复同一行的可能性。取值范围", "FlowModelParamPlugin_9", SYSTEM_TYPE),
                new BigDecimal("-2"), new BigDecimal("2"), new BigDecimal("0.01"), BigDecimal.ZERO, 2));
    }

    /**
     * Holds the display texts and numeric limits of one parameter; instances are created only in
     * the static block and never changed.
     */
    static class ParamConfig {
        final String name;
        final String title;
        final String desc;
        final BigDecimal min;
        final BigDecimal max;
        final BigDecimal step;
        final BigDecimal defaultValue;
        /**
         * Decimal places used both for the stepper field and for HALF_UP rounding when values are
         * loaded or returned.
         */
        final int scale;

        ParamConfig(String name, String title, String desc,
                    BigDecimal min, BigDecimal max, BigDecimal step,
                    BigDecimal defaultValue, int scale) {
            this.name = name;
            this.title = title;
            this.desc = desc;
            this.min = min;
            this.max = max;
            this.step = step;
            this.defaultValue = defaultValue;
            this.scale = scale;
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Only keys built from a configured parameter get a control here; for those the
        // StepperEdit is bound to this view under the same key as the dynamic field, and other
        // keys pass through untouched.
        for (String paramKey : PARAM_CONFIGS.keySet()) {
            String stepperKey = "stepper_" + paramKey;
            if (e.getKey().equals(stepperKey)) {
                StepperEdit stepperEdit = new StepperEdit();
                stepperEdit.setKey(stepperKey);
                stepperEdit.setId(stepperKey);
                stepperEdit.setView(this.getView());
                e.setControl(stepperEdit);
            }
        }
    }

    /**
     * Works on a clone so the original entity type is not changed, then registers one stepper
     * property per parameter. Without these properties, the getValue and setValue calls on stepper
     * keys would have no field to hold the value.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType mainEntityType = e.getOriginalEntityType();
        MainEntityType newMainType;
        try {
            newMainType = (MainEntityType) mainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }

        for (Map.Entry<String, ParamConfig> entry : PARAM_CONFIGS.entrySet()) {
            StepperProp prop = new StepperProp();
            String stepperKey = "stepper_" + entry.getKey();
            prop.setName(stepperKey);
            prop.setDisplayName(new LocaleString(entry.getValue().name));
            // Ignored for the database, so the values live only in the dialog model and leave it
            // only through returnDataToParent.
            prop.setDbIgnore(true);
            prop.setAlias("");
            newMainType.registerSimpleProperty(prop);
        }

        e.setNewEntityType(newMainType);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Container container = this.getControl(CONTAINER_KEY);
        // Without the content panel nothing is built and no values are loaded.
        if (container == null) {
            return;
        }
        // Controls are built before values are loaded so every stepper key is on the form when
        // setValue runs.
        createDynamicControls(container);
        loadSavedValues();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(BUTTON_OK);
        this.addClickListeners(BUTTON_CANCEL);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Only btnok and btncancel are registered, so the source is always one of these buttons.
        Button source = (Button) evt.getSource();
        String key = source.getKey();

        if (BUTTON_OK.equals(key)) {
            Map<String, Object> resultMap = new HashMap<>(8);
            // A parameter whose stepper value is null is left out of the result rather than sent
            // as null.
            for (Map.Entry<String, ParamConfig> entry : PARAM_CONFIGS.entrySet()) {
                String stepperKey = "stepper_" + entry.getKey();
                ParamConfig config = entry.getValue();
                Object rawValue = this.getModel().getValue(stepperKey);
                if (rawValue != null) {
                    // Rounded to the parameter's scale, so a temperature of 0.456 is returned as
                    // 0.46 and a max_tokens of 1500.5 as 1501.
                    BigDecimal value = new BigDecimal(rawValue.toString());
                    value = value.setScale(config.scale, RoundingMode.HALF_UP);
                    resultMap.put(entry.getKey(), value);
                }
            }
            // The map is serialized to a JSON string and parsed back, so the parent receives a
            // JSONObject keyed by parameter names such as temperature, not by stepper keys.
            this.getView().returnDataToParent(JSON.parseObject(SerializationUtils.toJsonString(resultMap)));
            this.getView().close();
        } else if (BUTTON_CANCEL.equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the changed-data check on close, so closing after OK or Cancel does not stop
        // on the edited stepper values.
        e.setCheckDataChange(false);
    }

    private void loadSavedValues() {
        // The saved values are expected as a JSON string under modelParams. A missing, non-string
        // or empty value, or text that fails to parse, leaves savedJson null, and every stepper
        // then takes its default.
        Object savedParams = this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_MODEL_PARAMS);
        JSONObject savedJson = null;
        if (savedParams instanceof String && !((String) savedParams).isEmpty()) {
            try {
                savedJson = JSON.parseObject((String) savedParams);
            } catch (Exception ex) {
                logger.error("Failed to parse saved model params", ex);
            }
        }

        for (Map.Entry<String, ParamConfig> entry : PARAM_CONFIGS.entrySet()) {
            String stepperKey = "stepper_" + entry.getKey();
            ParamConfig config = entry.getValue();
            BigDecimal value = config.defaultValue;
            // A key missing from the JSON keeps the default, and a value that fails conversion is
            // logged and also falls back to the default.
            if (savedJson != null && savedJson.containsKey(entry.getKey())) {
                try {
                    value = savedJson.getBigDecimal(entry.getKey());
                } catch (Exception ex) {
                    logger.error("Failed to parse param value: " + entry.getKey(), ex);
                }
            }
            // Saved {"temperature":0.7} shows temperature as 0.70, while the other steppers show
            // their defaults: top_p 1.00, max_tokens 0 and both penalties 0.00.
            value = value.setScale(config.scale, RoundingMode.HALF_UP);
            this.getModel().setValue(stepperKey, value);
        }
    }

    private void createDynamicControls(Container container) {
        // Outer column panel stretched to full width; each parameter becomes one row inside it.
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setId(container.getKey() + "ap");
        containerAp.setKey(container.getKey() + "ap");
        containerAp.setShrink(0);
        containerAp.setGrow(1);
        containerAp.setDirection("column");
        containerAp.setWrap(true);
        containerAp.setAlignItems("center");
        containerAp.setJustifyContent("center");
        containerAp.setWidth(new LocaleString("100%"));

        for (Map.Entry<String, ParamConfig> entry : PARAM_CONFIGS.entrySet()) {
            ParamConfig config = entry.getValue();
            // Range text shared by the stepper's data scope and the tooltip, for example [0,2] for
            // temperature and [-2,2] for the penalties.
            String dataScope = String.format("[%s,%s]", config.min, config.max);

            // 每行节点
            FlexPanelAp panelAp = new FlexPanelAp();
            panelAp.setId("panelap_" + entry.getKey());
            panelAp.setKey("panelap_" + entry.getKey());
            panelAp.setShrink(0);
            panelAp.setGrow(0);
            panelAp.setDirection("row");
            panelAp.setAlignItems("center");
            panelAp.setJustifyContent("center");
            panelAp.setWidth(new LocaleString("100%"));

            // 10px bottom margin separates consecutive rows.
            Style rowStyle = new Style();
            Margin rowMargin = new Margin();
            rowMargin.setBottom("10px");
            rowStyle.setMargin(rowMargin);
            panelAp.setStyle(rowStyle);

            // Label
            FlexPanelAp labelPanel = new FlexPanelAp();
            labelPanel.setId("labelPanel_" + entry.getKey());
            labelPanel.setKey("labelPanel_" + entry.getKey());
            labelPanel.setGrow(0);
            labelPanel.setAlignItems("center");
            // The fixed 280px label column lines the steppers up vertically across rows.
            labelPanel.setWidth(new LocaleString("280px"));

            LabelAp labelAp = new LabelAp();
            labelAp.setId("labelap_" + entry.getKey());
            labelAp.setKey("labelap_" + entry.getKey());
            labelAp.setAutoTextWrap(true);
            labelAp.setName(new LocaleString(config.title));

            Tips tips = new Tips();
            tips.setTitle(new LocaleString(config.title));
            // Hover tip text is the description followed by the range, e.g. the temperature
            // description ending in [0,2].
            tips.setContent(new LocaleString(config.desc + dataScope));
            tips.setTriggerType("hover");
            tips.setType("text");
            labelAp.setCtlTips(tips);

            labelAp.setFontSize(12);
            labelAp.setWidth(new LocaleString("auto"));
            labelAp.setTextAlign("left");
            labelPanel.getItems().add(labelAp);
            panelAp.getItems().add(labelPanel);

            // Stepper
            String stepKey = "stepper_" + entry.getKey();
            StepperField stepperField = new StepperField();
            // Field key and id match the property registered in getEntityType and the key handled
            // in onGetControl; changing one without the others breaks the binding.
            stepperField.setName(new LocaleString(stepKey));
            stepperField.setId(stepKey);
            stepperField.setKey(stepKey);
            stepperField.setScale(config.scale);
            stepperField.setStepperStyle(2);
            stepperField.setDataScope(dataScope);
            stepperField.setStepValue(config.step);
            // Any scale above zero selects value type 1. Only max_tokens, with scale 0, gets type
            // 0.
            stepperField.setStepperValueType(config.scale > 0 ? 1 : 0);

            FieldAp fieldAp = new FieldAp();
            fieldAp.setField((Field) stepperField);
            fieldAp.setId(stepKey);
            fieldAp.setKey(stepKey);
            fieldAp.setMask("#");
            fieldAp.setWidth(new LocaleString("150px"));
            fieldAp.setHeight(new LocaleString("30px"));

            Style stepperStyle = new Style();
            Margin stepperMargin = new Margin();
            stepperMargin.setTop("0");
            stepperMargin.setBottom("0");
            stepperMargin.setLeft("0");
            stepperMargin.setRight("0");
            stepperStyle.setMargin(stepperMargin);
            fieldAp.setStyle(stepperStyle);

            panelAp.getItems().add(fieldAp);

            containerAp.getItems().add(panelAp);
        }

        List<Map<String, Object>> itemMaps = new ArrayList<>(1);
        // The runtime controls built from the metadata are added to the container's items on the
        // server side.
        container.getItems().addAll(((Container) containerAp.buildRuntimeControl()).getItems());
        container.setView(getView());
        // The metadata map from createControl is inserted at position 0 of the container for the
        // client.
        itemMaps.add(containerAp.createControl());
        container.insertControls(0, itemMaps);
        // Indexes the new items in the view so later lookups by stepper key can find them.
        this.getView().createControlIndex(container.getItems());
    }
}
