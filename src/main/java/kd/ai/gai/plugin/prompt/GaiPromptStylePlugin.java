/*
 * Builds a dialog for tuning the parameters of a language model style and sends the chosen values
 * back to the opening form. getLLMParam turns the show parameters into a JSON object of parameter
 * descriptors (name, min, max, value, step, range kind) and caches it per instance. getEntityType
 * and onGetControl use that object to register a stepper property and control per parameter,
 * afterCreateNewData lays out the steppers and fills defaults, and click reads them back. The
 * max-tokens descriptor gets its own container, flex_container2, apart from the other parameters
 * in flex_container1.
 */
package kd.ai.gai.plugin.prompt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import kd.ai.gai.core.domain.llm.ModelParamLang;
import kd.ai.gai.core.enuz.LLM;
import kd.ai.gai.core.enuz.LlmStyle;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.LlmServiceFactory;
import kd.ai.gai.core.service.llm.LlmService;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.Tips;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.StepperProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.StepperEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.StepperField;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;

import org.apache.commons.lang3.StringUtils;

public class GaiPromptStylePlugin extends AbstractFormPlugin {


    private static final String BUTTON_OK = "btnok";
    /**
     * Held per plugin instance, so open forms never share this cache. Keys are
     * serviceNumber_style, with the style in lower case. Cached objects are mutated by
     * setMaxTokensValue, so callers that remove entries must work on a clone.
     */
    private Map<String, Object> map = new HashMap<>(16);
    /**
     * Holds at most one entry, under the key max_tokens, whose value is the model's own name for
     * its max-tokens parameter as recorded by setMaxTokensValue; getMaxTokensParam reads it to
     * split that descriptor off.
     */
    private Map<String, String> mapMaxTokensKey = new HashMap<>(16);
    private static boolean isUpdate = false;
    private static final Log logger = LogFactory.getLog(GaiPromptStylePlugin.class);
    private static volatile ModelParamLang mpl = null;
    private String systemType = "ai-gai-plugin";
    /**
     * These three texts fill the descriptor built by setMaxTokensValue; createDynamicControl
     * appends the range text to the description in the hover tip.
     */
    private String MAX_TOKENS_DESC = ResManager.loadKDString("控制模型输出的Tokens长度上限。通常 100 Tokens 约等于 150 个中文汉字，取值范围为", "GaiPromptStylePlugin0", systemType);
    private String MAX_TOKENS_NAME = ResManager.loadKDString("最大回复长度", "GaiPromptStylePlugin1", systemType);
    private String MAX_TOKENS_TITLE = MAX_TOKENS_NAME + "max tokens";

    /**
     * Each form open empties both caches of this instance.
     */
    @Override
    public void initialize() {
        super.initialize();
        isUpdate = false;
        map.clear();
        mapMaxTokensKey.clear();
        if (mpl == null) {
            mpl = new ModelParamLang();
        }
    }

    /**
     * Dynamic stepper fields are not in the form's metadata, so when the view asks for a key
     * stepper_<name> matching a parameter, a StepperEdit bound to this view is supplied; other
     * keys are left to the platform.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        JSONObject defaultParam = getLLMParam();
        if (defaultParam != null) {
            defaultParam.entrySet().forEach(entry -> {
                String stepperfieldKey = "stepper_" + entry.getKey();
                if (e.getKey().equals(stepperfieldKey)) {
                    StepperEdit stepperEdit = new StepperEdit();
                    stepperEdit.setKey(stepperfieldKey);
                    stepperEdit.setId(stepperfieldKey);
                    stepperEdit.setView(this.getView());
                    e.setControl(stepperEdit);
                }
            });
        }
    }

    /**
     * Registers one StepperProp named stepper_<name> per parameter on a clone of the entity type,
     * so the model can hold the values that setControlDefaultValue writes and click reads. When
     * getLLMParam returns null the original entity type is kept.
     */
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType mainEntityType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            newMainType = (MainEntityType)mainEntityType.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException(ex);
        }
        JSONObject defaultParam = getLLMParam();
        if (defaultParam != null) {
            MainEntityType finalNewMainType = newMainType;
            defaultParam.entrySet().forEach(entry -> {

                StepperProp prop = new StepperProp();
                String stepperfieldKey = "stepper_" + entry.getKey();
                prop.setName(stepperfieldKey);
                prop.setDisplayName(new LocaleString(ResManager.loadKDString("步进器%1$s", "GaiPromptStylePlugin2", systemType, entry.getKey())));
                prop.setDbIgnore(true);
                prop.setAlias("");
                finalNewMainType.registerSimpleProperty(prop);

            });
            e.setNewEntityType(newMainType);
        }

    }

    /**
     * Returns a one-entry object holding the max-tokens descriptor under the model's real
     * parameter name and removes that entry from defaultParam. Returns null, leaving defaultParam
     * unchanged, when defaultParam is null or setMaxTokensValue recorded no name.
     */
    private JSONObject getMaxTokensParam(JSONObject defaultParam) {
        if (defaultParam != null) {
            String maxTokensKey = mapMaxTokensKey.get("max_tokens");
            if (StringUtils.isNotEmpty(maxTokensKey)) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(maxTokensKey, defaultParam.get(maxTokensKey));
                defaultParam.remove(maxTokensKey);
                return jsonObject;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Replaces the string entry max_tokens, which names the model's own parameter, with a stepper
     * descriptor stored under that name: min 1024, max 1000000, default 4096, step 1024, range
     * kind 3. For example {max_tokens: max_new_tokens, ...} becomes {max_new_tokens: {descriptor},
     * ...}; if the name is max_tokens itself the descriptor overwrites the string. Without that
     * key nothing changes.
     */
    private void setMaxTokensValue(JSONObject typeParam) {
        AtomicReference<JSONObject> maxTokensValue = new AtomicReference();
        // The loop only records the descriptor; removal and insertion happen after it, so the
        // object is not changed while its entry set is iterated, and the AtomicReference carries
        // the result out of the lambda.
        typeParam.entrySet().forEach(entry -> {
            if (entry.getKey().equals("max_tokens")) {
                String maxTokensKey = typeParam.get("max_tokens").toString();
                if (StringUtils.isNotEmpty(maxTokensKey)) {
                    JSONObject jsonObjectValue = new JSONObject();
                    jsonObjectValue.put("name", MAX_TOKENS_NAME);
                    jsonObjectValue.put("min", "1024");
                    jsonObjectValue.put("max", "1000000");
                    jsonObjectValue.put("value", 4096);
                    jsonObjectValue.put("stepvalue", 1024);
                    jsonObjectValue.put("ranger", "3");
                    jsonObjectValue.put("desc", MAX_TOKENS_DESC);
                    jsonObjectValue.put("title", MAX_TOKENS_TITLE);
                    maxTokensValue.set(jsonObjectValue);
                    mapMaxTokensKey.put("max_tokens", maxTokensKey);
                }
            }
        });
        if (maxTokensValue.get() != null) {
            String maxTokensKey = mapMaxTokensKey.get("max_tokens");
            if (StringUtils.isNotEmpty(maxTokensKey)) {
                if (!maxTokensKey.equals("max_tokens")) {
                    typeParam.remove("max_tokens");
                }
                typeParam.put(maxTokensKey, maxTokensValue.get());
            }
        }
    }

    /**
     * Resolves descriptors for the serviceNumber and llmStyle show parameters; when serviceNumber
     * is present, llmStyle and customstyle must be too, as both are read with toString. Results
     * are cached under serviceNumber_style, so later calls return the same object. Returns null
     * without serviceNumber or when the llm number does not parse, and that null is not cached; a
     * missing or empty service raises KDBizException.
     */
    private JSONObject getLLMParam() {
        if (this.getView().getFormShowParameter().getCustomParam("serviceNumber") != null) {
            String serviceNumber = this.getView().getFormShowParameter().getCustomParam("serviceNumber").toString();
            String strllmStyle = this.getView().getFormShowParameter().getCustomParam("llmStyle").toString();
            String customStyle = this.getView().getFormShowParameter().getCustomParam("customstyle").toString();
            strllmStyle = strllmStyle.toLowerCase();
            String key = String.format("%s_%s", serviceNumber, strllmStyle);
            if (map.get(key) != null) {
                return (JSONObject) map.get(key);
            } else {
                Map<String, Object> service = AiccService.queryLlmAiccService(serviceNumber);
                if (service != null && !service.isEmpty()) {
                    String llmNumber = (String) service.get("llm");
                    LLM llm = LLM.parse(llmNumber);
                    if (llm != null) {
                        LlmService helper = LlmServiceFactory.getExecutor(llm, false);
                        LlmStyle llmStyle = LlmStyle.parse(strllmStyle);
                        JSONObject typeParam = null;
                        // The custom style starts from the balance descriptors and overwrites each
                        // value with the number stored under the same name in the customstyle
                        // JSON. Because setMaxTokensValue runs first, a saved value under the real
                        // max-tokens name also reaches that descriptor; names found only in
                        // customstyle are ignored.
                        if (llmStyle == LlmStyle.CUSTOM) {
                            llmStyle = LlmStyle.BALANCE;
                            typeParam = helper.getTypeParam(llmStyle);
                            setMaxTokensValue(typeParam);
                            if (StringUtils.isNotEmpty(customStyle)) {
                                JSONObject customJsonObject = JSON.parseObject(customStyle);
                                typeParam.entrySet().forEach(entry -> {
                                    if (customJsonObject.containsKey(entry.getKey())) {
                                        BigDecimal newValue = customJsonObject.getBigDecimal(entry.getKey());
                                        JSONObject value = (JSONObject) entry.getValue();
                                        value.put("value", newValue);
                                    }

                                });
                            }
                        } else {
                            typeParam = helper.getTypeParam(llmStyle);
                            setMaxTokensValue(typeParam);
                        }

                        map.put(key, typeParam);
                        return typeParam;
                    } else {
                        return null;
                    }
                } else {
                    String msg = ResManager.loadKDString("语言模型对应的算法服务不存在。", "SimpleChatPlugin_1", "ai-gai-plugin");
                    throw new KDBizException(msg);
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Builds a column flex panel keyed by the container key plus ap, with one row per descriptor:
     * a 200px label column showing the title and a hover tip, then a 150px stepper keyed
     * stepper_<name>, the key getEntityType and onGetControl also use.
     */
    private void createDynamicControl(JSONObject defaultParam, Container flex_container) {
        FlexPanelAp containerAp = new FlexPanelAp();
        containerAp.setId(flex_container.getKey() + "ap");
        containerAp.setKey(flex_container.getKey() + "ap");
        containerAp.setShrink(0);
        containerAp.setGrow(1);
        containerAp.setDirection("column");
        containerAp.setWrap(true);
        containerAp.setAlignItems("flex-start");
        containerAp.setJustifyContent("flex-start");
        containerAp.setWidth(new LocaleString("100%"));
        if (defaultParam != null) {
            defaultParam.entrySet().forEach(entry -> {
                JSONObject jsonValue = (JSONObject) entry.getValue();
                String min = jsonValue.getString("min");
                String max = jsonValue.getString("max");
                String ranger = jsonValue.getString("ranger");
                String dataScopeFormat = "%s%s,%s%s";
                String dataScope = "";
                // ranger picks each end's bracket: 0 open both, 1 open-closed, 2 closed-open, 3
                // closed. The max-tokens descriptor (ranger 3, min 1024, max 1000000) gives
                // [1024,1000000]; any other ranger leaves the range text empty.
                switch (ranger) {
                    case "0":
                        dataScope = String.format(dataScopeFormat, '(', min, max, ')');
                        break;
                    case "1":
                        dataScope = String.format(dataScopeFormat, '(', min, max, ']');
                        break;
                    case "2":
                        dataScope = String.format(dataScopeFormat, '[', min, max, ')');
                        break;
                    case "3":
                        dataScope = String.format(dataScopeFormat, '[', min, max, ']');
                }

                FlexPanelAp panelAp = new FlexPanelAp();
                panelAp.setId("panelap_" + entry.getKey());
                panelAp.setKey("panelap_" + entry.getKey());
                panelAp.setShrink(0);
                panelAp.setGrow(0);
                panelAp.setDirection("row");
                panelAp.setAlignItems("left");
                panelAp.setAlignContent("left");
                panelAp.setJustifyContent("left");
                panelAp.setWidth(new LocaleString("100%"));
                FlexPanelAp flexPanelAp = new FlexPanelAp();
                flexPanelAp.setId("flexPanelAp" + entry.getKey());
                flexPanelAp.setKey("flexPanelAp" + entry.getKey());
                flexPanelAp.setGrow(0);
                Style style = new Style();
                Padding padding = new Padding();
                padding.setTop("8px");
                style.setPadding(padding);
                flexPanelAp.setStyle(style);
                flexPanelAp.setWidth(new LocaleString("200px"));
                LabelAp labelAp = new LabelAp();
                labelAp.setId("labelap_" + entry.getKey());
                labelAp.setKey("labelap_" + entry.getKey());
                labelAp.setAutoTextWrap(true);
                labelAp.setName(new LocaleString(jsonValue.getString("title")));
                Tips tips = new Tips();
                tips.setTitle(new LocaleString(jsonValue.getString("title")));
                tips.setContent(new LocaleString(jsonValue.getString("desc") + dataScope));
                tips.setTriggerType("hover");
                tips.setType("text");
                labelAp.setCtlTips(tips);
                labelAp.setFontSize(12);
                labelAp.setWidth(new LocaleString("auto"));
                labelAp.setTextAlign("left");
                flexPanelAp.getItems().add(labelAp);
                panelAp.getItems().add(flexPanelAp);
                String stepKey = "stepper_" + entry.getKey();
                StepperField stepperField = new StepperField();
                stepperField.setName(new LocaleString(stepKey));
                stepperField.setId(stepKey);
                stepperField.setKey(stepKey);
                stepperField.setScale(2);
                stepperField.setStepperStyle(2);
                stepperField.setDataScope(dataScope);
                // An explicit stepvalue gives steps of that size with value type 0 and
                // whole-number rounding elsewhere; without it the step is 0.01 with value type 1.
                if (jsonValue.getString("stepvalue") != null) {
                    stepperField.setStepValue(new BigDecimal(jsonValue.getString("stepvalue")));
                    stepperField.setStepperValueType(0);
                } else {
                    stepperField.setStepValue(BigDecimal.valueOf(0.01));
                    stepperField.setStepperValueType(1);
                }

                FieldAp fieldAp = new FieldAp();
                fieldAp.setField(stepperField);
                String fieldapKey = "stepper_" + entry.getKey();
                fieldAp.setId(fieldapKey);
                fieldAp.setKey(fieldapKey);
                fieldAp.setMask("#");
                fieldAp.setWidth(new LocaleString("150px"));
                fieldAp.setHeight(new LocaleString("30px"));
                panelAp.getItems().add(fieldAp);
                containerAp.getItems().add(panelAp);
            });
            // The built items are added to flex_container, the panel's client description is
            // inserted at index 0, and the view indexes the container's items.
            List<Map<String, Object>> itemMaps = new ArrayList(8);
            flex_container.getItems().addAll(((Container) containerAp.buildRuntimeControl()).getItems());
            flex_container.setView(this.getView());
            itemMaps.add(containerAp.createControl());
            flex_container.insertControls(0, itemMaps);
            this.getView().createControlIndex(flex_container.getItems());
        }
    }

    /**
     * Works on a clone so splitting off max tokens leaves the cached object, which click later
     * reads, complete. Max tokens, when the model has one, is laid out in flex_container2 and the
     * rest in flex_container1, each then filled with defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        JSONObject defaultParam = getLLMParam();
        if (defaultParam != null) {
            JSONObject cloneParam = defaultParam.clone();
            JSONObject maxTokenParam = getMaxTokensParam(cloneParam);
            Container flexContainer2 = (Container) this.getControl("flex_container2");
            if (maxTokenParam != null) {
                createDynamicControl(maxTokenParam, flexContainer2);
                setControlDefaultValue(maxTokenParam);
            }

            Container flexContainer1 = (Container) this.getControl("flex_container1");
            createDynamicControl(cloneParam, flexContainer1);
            setControlDefaultValue(cloneParam);
        }
    }

    /**
     * Rounds each default HALF_UP to 0 decimals when a stepvalue exists and 2 otherwise: 0.855
     * without stepvalue becomes 0.86, while 4096 with step 1024 stays 4096.
     */
    private void setControlDefaultValue(JSONObject jsonObject) {
        jsonObject.entrySet().forEach(entry -> {
            String key = "stepper_" + entry.getKey();
            JSONObject jsonValue = (JSONObject) entry.getValue();
            int scale = 2;
            if (jsonValue.getString("stepvalue") != null) {
                scale = 0;
            }

            BigDecimal value = new BigDecimal(jsonValue.getString("value"));
            value = value.setScale(scale, RoundingMode.HALF_UP);
            this.getModel().setValue(key, value);
        });
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * On btnok, reads every stepper from the model, max tokens included since the cached
     * descriptors still hold it, returns the result to the parent and closes; when getLLMParam
     * returns null the parent gets an empty object.
     */
    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        if (source.getKey().equals("btnok")) {
            // This local map shadows the cache field. It returns values keyed by the real
            // parameter names, rounded the same way as setControlDefaultValue.
            Map<String, Object> map = new HashMap(16);
            JSONObject defaultParam = getLLMParam();
            if (defaultParam != null) {
                defaultParam.entrySet().forEach(entry -> {
                    String key = "stepper_" + entry.getKey();
                    int scale = 2;
                    if (((JSONObject) entry.getValue()).getString("stepvalue") != null) {
                        scale = 0;
                    }

                    // A reading of 0.7 for a parameter without stepvalue is sent as 0.70; a
                    // max-tokens reading of 4096 stays 4096.
                    BigDecimal value = new BigDecimal(this.getModel().getValue(key).toString());
                    value = value.setScale(scale, RoundingMode.HALF_UP);
                    map.put(entry.getKey(), value);
                });
            }

            this.getView().returnDataToParent(JSON.parseObject(SerializationUtils.toJsonString(map)));
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btnok"});
    }
}
