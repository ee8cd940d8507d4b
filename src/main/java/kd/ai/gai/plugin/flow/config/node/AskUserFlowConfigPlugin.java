/*
 * Backs the configuration form of an ask-user flow node: it loads the node's stored settings into
 * the form model, keeps the dependent fields and parameter trees in step as the user edits, and
 * writes the settings back to the AskUserAction on save. initData fills the header fields and the
 * output parameter tree from the action, and the expected outputs depend on the answer type (typed
 * reply, option choice or callback) and, for options, on whether multi-select is on. Edits to
 * those fields reach propertyChanged, which reloads the output or option tree. Clicks on the
 * option text fields open a reference picker whose result comes back through closedCallBack, and
 * check validates the entries before super.check runs.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.param.ParamTreeRefSelector;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;

/**
 * <p>
 *      用户澄清节点配置插件
 * </p>
 *
 */
public class AskUserFlowConfigPlugin extends AbstractFlowConfigPlugin<AskUserAction> {

    /**
     * Parameter-tree settings for the option entry, built once from fixed field keys by
     * createOptionConfig and used for row naming, reference picking, validation and tree loading
     * throughout the class.
     */
    private static final ParamTreeConfig OPTION_CONFIG = createOptionConfig();

    /**
     * Keys of the header fields in the form model, read and written by the load, change and save
     * logic below.
     */
    private static final String KEY_ALLOW_USER_INPUT = "allowuserinput";
    private static final String KEY_ALLOW_MULTI_SELECT = "allowmultiselect";
    private static final String KEY_SSE_AUTO_CLOSE = "sseautoclose";
    private static final String KEY_ASK_USER_TYPE = "askusertype";
    private static final String KEY_OPTION_SOURCE = "optionsource";
    private static final String KEY_OPTION_NAME = "option_name";
    private static final String KEY_OPTION_NAME_SOURCE = "option_namesource";
    private static final String KEY_OPTION_IS_CONSTANT = "isoptionconstant";
    private static final String KEY_OPTION_REFERENCE_DYNAMIC = "option_reference_dynamic";

    /**
     * Values stored in the answer-type field; a blank value is read as a typed reply on save and
     * is derived from the allow-input flag on load.
     */
    private static final String ASK_USER_TYPE_OPTION = "option";
    private static final String ASK_USER_TYPE_USER_INPUT = "userinput";
    private static final String ASK_USER_TYPE_CALLBACK = "callback";

    /**
     * Option-source value that marks option names as bound to variables; any other non-blank value
     * treats them as constants.
     */
    private static final String ASK_USER_OPTION_SOURCE_DYNAMIC = "dynamic";

    @Override
    public void registerListener(EventObject e) {
        // Click listeners go on the two option text fields so that click can open the reference
        // picker for them.
        super.registerListener(e);
        addClickListeners( KEY_OPTION_NAME, KEY_OPTION_REFERENCE_DYNAMIC);
    }

    @Override
    protected void registerParamTreeConfig() {
        // The option tree is registered as an input tree stored under the fixed key
        // "optionParams", whatever the action's own state is.
        super.registerParamTreeConfig();
        //选项参数树
        registerParamTreeConfig(OPTION_CONFIG, action -> "optionParams", action -> ParamDirection.INPUT );
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey)  {
        // The display-content (input) entry offers message types, the output entry only STRING and
        // INTEGER, and every other entry falls back to the base list.
        if(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals( entryEntityKey)){
            return createMessageTypeComboItem();
        }else if(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)){
            return GaiFieldTypeInitUtils.createParamTypeComboItem( ParamType.STRING, ParamType.INTEGER);
        } else {
            return super.getParamTypeComboItem(entryEntityKey);
        }
    }

    @Override
    public void initData() {
        // The base init runs first, so the output tree loaded by loadAskUserConfig replaces
        // whatever the base loaded for that entry.
        super.initData();
        loadAskUserConfig();
    }

    @Override
    public void click(EventObject evt)  {
        super.click(evt);
        // Only TextEdit sources are handled; the two option keys lead to the same picker with
        // different targets.
        Object source = evt.getSource();
        if (source instanceof TextEdit) {
            TextEdit textEdit = (TextEdit) source;
            String key = textEdit.getKey();
            Flow flow = getFlow();
            AskUserAction action = getAction(flow);
            if (KEY_OPTION_NAME.equals(key)) {
                //选项内容
                if (action.getTransferInList() == null || action.getTransferInList().isEmpty()) {
                    IFormView flowDesignerView = getGaiProcessView();
                    flowDesignerView.showErrorNotification(ResManager.loadKDString("请先连接输入连接线。", "AbstractFlowConfigPlugin_0", "ai-gai-plugin", new Object[0]));
                    getView().sendFormAction(flowDesignerView);
                    return;
                }
                //多个参数
                boolean isOptionConstant = (boolean) getModel().getValue( KEY_OPTION_IS_CONSTANT);
                //节点资源选择
                RefrenceDataConfig referenceDataConfig = super.getReferenceDataConfig(OPTION_CONFIG.getEntryEntityKey());
                // Each ParamType value is mapped through buildDisplayedArrayType, and the
                // resulting list becomes the only set of types the picker accepts for the option
                // content.
                List<String> paramTypes = new ArrayList<>(8);
                paramTypes.addAll(Arrays.stream(ParamType.values()).map(GaiFieldTypeInitUtils::buildDisplayedArrayType).collect(Collectors.toList()));
                referenceDataConfig.setOnlyParamTypeList(paramTypes);
                // A constant option passes an empty source field key, otherwise
                // KEY_OPTION_NAME_SOURCE; the action id KEY_OPTION_NAME routes the picked
                // parameter back to closedCallBack.
                ParamTreeRefSelector.create(OPTION_CONFIG, getView(), getModel())
                        .showReferenceTreeView( this, isOptionConstant ? "" : KEY_OPTION_NAME_SOURCE, referenceDataConfig, getNodeId(), KEY_OPTION_NAME);

            }else  if (KEY_OPTION_REFERENCE_DYNAMIC.equals(key)) {
                //选项内容
                //节点资源选择
                RefrenceDataConfig referenceDataConfig = getReferenceDataConfig(OPTION_CONFIG.getEntryEntityKey());
                List<String> paramTypes = new ArrayList<>(8);
                paramTypes.addAll(Arrays.stream(ParamType.values()).map(GaiFieldTypeInitUtils::buildDisplayedArrayType).collect(Collectors.toList()));
                referenceDataConfig.setOnlyParamTypeList(paramTypes);
                // Unlike the option-name branch, this one needs no incoming connection, and the
                // picker writes straight to the option tree's reference field and its full-path
                // field.
                ParamTreeRefSelector.create(OPTION_CONFIG, getView(), getModel())
                        .showReferenceTreeView( this, OPTION_CONFIG.getReferenceParam(), OPTION_CONFIG.getReferenceParamFullPath(), referenceDataConfig, getNodeId());
            }
        }
    }




    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Gives each new row a default name that is unique within its entry; only the first added
        // row of the event is named.
        String entryName = e.getEntryProp().getName();
        //展示内容
        if (StringUtils.equalsIgnoreCase(entryName, PARAM_TREE_INPUT_CONFIG.getEntryEntityKey())) {
            int row = e.getRowDataEntities()[0].getRowIndex();
            // A new display-content row becomes messageN and gets the Text message type, so it is
            // valid without further edits.
            String name = generateEntryPropName( entryName, PARAM_TREE_INPUT_CONFIG.getNameKey(), "message", row);
            getModel().setValue( PARAM_TREE_INPUT_CONFIG.getNameKey(), name, row);
            getModel().setValue( PARAM_TREE_INPUT_CONFIG.getTypeKey(), MessageType.Text.getValue(), row);
            //选项
        } else if (OPTION_CONFIG. getEntryEntityKey().equals(entryName)) {
            int row = e.getRowDataEntities()[0].getRowIndex();
            // A new option row is named optionN by the same de-duplicating rule as display rows.
            getModel().setValue( OPTION_CONFIG.getNameKey(), generateEntryPropName( entryName, OPTION_CONFIG.getNameKey(), "option", row), row);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String entryName = e.getEntryProp().getName();
        //输出参数
        if (StringUtils.equalsIgnoreCase(entryName, PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey())) {
            //输出参数仅剩一个时给出提示
            DynamicObject dataEntity = getModel().getDataEntity(true);
            // Only warns when the last output row is about to go; the event is not cancelled here,
            // and check reports an empty output entry on save.
            DynamicObjectCollection outputDoc = dataEntity
                    .getDynamicObjectCollection(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
            if (Objects.nonNull(outputDoc) && outputDoc.size() == 1) {
                getView().showTipNotification(ResManager
                        .loadKDString("输出至少配置一个参数", "AskUserFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // The row is read from the display entry before the property is known, so the iframe
        // branch always works on the current display row.
        String propertyName = e.getProperty().getName();
        //iframe类型的展示项，最多只允许添加1个iframe类型的展示项
        int row = getModel().getEntryCurrentRowIndex( PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (PARAM_TREE_INPUT_CONFIG.getTypeKey().equals(propertyName)) {
            // Counting includes the row that was just changed. For example, with rows Text and
            // Iframe, switching a third row to Iframe gives a count of 2, so that row's type is
            // reset to null.
            String showType = (String) getModel().getValue( PARAM_TREE_INPUT_CONFIG.getTypeKey(), row);
            if (StringUtils.equalsIgnoreCase(showType, MessageType.Iframe.getValue())) {
                DynamicObject dataEntity = getModel().getDataEntity(true);
                DynamicObjectCollection showDoc = dataEntity
                        .getDynamicObjectCollection(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
                if (Objects.nonNull(showDoc) && showDoc.size() > 0) {
                    int iframeCount = 0;
                    for (DynamicObject showDo : showDoc) {
                        String type = showDo.getString( PARAM_TREE_INPUT_CONFIG.getTypeKey());
                        if (StringUtils.equalsIgnoreCase(type, MessageType.Iframe.getValue())) {
                            ++iframeCount;
                        }
                    }
                    if (iframeCount > 1) {
                        getView().showTipNotification(ResManager.loadKDString( "只允许添加一个iframe"
                                , "AskUserFlowConfigPlugin_2", "ai-gai-plugin", new Object[0]));
                        //重置类型
                        getModel().setValue( PARAM_TREE_INPUT_CONFIG.getTypeKey(), null, row);
                    }
                }
            }
        } else if( KEY_ASK_USER_TYPE.equals(propertyName)){
            /* 回答配置改变时，调整参数显示以及输出参数等内容 */
            //回答方式，选项
            propertyChangedAskUserType(e.getChangeSet()[0]);
        }else if( KEY_OPTION_SOURCE.equals(propertyName)){
            /* 选项类型改变时，调整选项参数树 */
            ChangeData changeData = e.getChangeSet()[0];
            //选项来源
            propertyChangedOptionSource(changeData.getNewValue());
        } else if( KEY_ALLOW_MULTI_SELECT.equals(propertyName)){
            /* 多选开关变化时，调整输出参数树 */
            Flow flow = getFlow();
            // The output tree is rebuilt from scratch: multi-select gives one user_response array,
            // single-select gives the optionId and optionContent strings.
            ChangeData changeData = e.getChangeSet()[0];
            boolean allowMultiSelect = Boolean.TRUE.equals(changeData.getNewValue());
            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel())
                    .loadTreeData(flow, allowMultiSelect ? getMultiSelectOutputParams() : getSingleSelectOutputParams());
        } else if( KEY_OPTION_NAME.equals(propertyName)){
            /* 选项内容清空时，同时清空选项来源 */
            int rowIndex = getModel().getEntryCurrentRowIndex(OPTION_CONFIG.getEntryEntityKey());
            // Clearing the option text also clears the name field on the current option row, so a
            // stale binding is not kept.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(StringUtils.isBlank(newValue)){
                getModel().setValue(OPTION_CONFIG.getNameKey(), null, rowIndex);
            }
        } else if(OPTION_CONFIG.getReferenceParam().equals(propertyName)){
            // Mirrors the tree's reference field into the dynamic reference field; this call
            // passes no row index.
            getModel().setValue(KEY_OPTION_REFERENCE_DYNAMIC, getModel().getValue(OPTION_CONFIG.getReferenceParam()));
        } else if(KEY_OPTION_REFERENCE_DYNAMIC.equals(propertyName)){
            int rowIndex = getModel().getEntryCurrentRowIndex(OPTION_CONFIG.getEntryEntityKey());
            // Clearing the dynamic reference field clears the reference field on the current
            // option row, the reverse of the mirroring above.
            Object newValue = e.getChangeSet()[0].getNewValue();
            if(StringUtils.isBlank(newValue)){
                getModel().setValue(OPTION_CONFIG.getReferenceParam(), null, rowIndex);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Only the option-name picker's result is handled here; other action ids go to the base
        // class only.
        String actionId = evt.getActionId();
        if(KEY_OPTION_NAME.equals(actionId)){
            //选项内容
            ParamDefinition paramDef = (ParamDefinition) evt.getReturnData();
            if (paramDef == null) {
                return;
            }
            NodeParamPath referencePath = paramDef.getReferencePath();
            int rowIndex =getModel().getEntryCurrentRowIndex(OPTION_CONFIG.getEntryEntityKey());
            // The three writes happen between beginInit and endInit, and then the option entry
            // view is refreshed so the new display text, source path and non-constant flag appear.
            getModel().beginInit();
            getModel().setValue( KEY_OPTION_NAME, VarParamConverter.generateNodeParamDisplay( getFlow(), referencePath), rowIndex);
            // The full path is stored so that loadOptions can later parse it back and rebuild the
            // display text.
            getModel().setValue( KEY_OPTION_NAME_SOURCE, referencePath.getFullPath(), rowIndex);
            getModel().setValue( KEY_OPTION_IS_CONSTANT, Boolean.FALSE, rowIndex);
            getModel().endInit();
            getView().updateView(OPTION_CONFIG.getEntryEntityKey());
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        // The header settings are written after the base save, onto the same action found by node
        // id.
        clickMessage(flow,getNodeId());
    }

    @Override
    protected Optional<String> check() {
        //展示内容，至少配置一个参数
        DynamicObjectCollection shows = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        if (!Objects.isNull(shows) && !shows.isEmpty()) {
            //效验选项是否填写完整
            DynamicObjectCollection options = getModel().getEntryEntity(OPTION_CONFIG.getEntryEntityKey());
            if(!Objects.isNull(options) && !options.isEmpty()){
                String optionContentErrMes = ResManager.loadKDString( "请按要求填写第%s行‘选项内容’"
                        , "AskUserFlowConfigPlugin_7", "ai-gai-plugin", new Object[0]);
                String optionErrMes = ResManager.loadKDString( "请按要求填写第%s行‘选项’"
                        , "AskUserFlowConfigPlugin_8", "ai-gai-plugin", new Object[0]);
                // The first incomplete option row is reported as a 1-based number; for example, a
                // blank reference in row index 2 yields "第3行". The reference is checked before the
                // name source.
                for(int i=0; i<options.size(); i++){
                    if(StringUtils.isBlank(options.get(i).getString(OPTION_CONFIG.getReferenceParam()))){
                        return Optional.of(String.format(optionContentErrMes, (i+1)));
                    }
                    if(StringUtils.isBlank(options.get(i).getString(KEY_OPTION_NAME_SOURCE))){
                        return Optional.of(String.format(optionErrMes, (i+1)));
                    }
                }
            }
            //输出，至少输出一个参数
            DynamicObjectCollection outputDoc = getModel().getEntryEntity(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey());
            if (!Objects.isNull(outputDoc) && !outputDoc.isEmpty()) {
                return super.check();
            } else {
                String errMes = ResManager.loadKDString("输出至少配置一个参数", "AskUserFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]);
                return Optional.of(errMes);
            }
        } else {
            String errMes = ResManager.loadKDString("提问内容至少配置一个参数", "AskUserFlowConfigPlugin_3", "ai-gai-plugin", new Object[0]);
            return Optional.of(errMes);
        }

    }

    /* 避免重复，生成名字的时候去判重 */
    private String generateEntryPropName(String entryKey, String propKey, String prefix, int row){
        // The candidate starts at row + 1 and goes up until no row in the entry holds that name.
        // For example, with message1 and message2 present and row 1, the candidate message2 is
        // taken, so message3 is returned.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(entryKey);
        List<String> existNames = entryEntity.stream().map(e->e.getString(propKey)).collect(Collectors.toList());
        int index = row+1;
        String name = prefix + index;
        while (existNames.contains(name)) {
            name = prefix + (++index);
        }
        return name;
    }

    /**
     * 获取提问内容的消息类型下拉框项
     */
    private List<ComboItem> createMessageTypeComboItem() {
        // The combo list keeps the array's order, with each message type's text as the caption and
        // its value as the stored value.
        MessageType[] types = new MessageType[]{
                MessageType.Text,
                MessageType.Picture,
                MessageType.Iframe,
                MessageType.HyperLink
        };
        if( !Objects.isNull(types) && types.length>0){
            List<ComboItem> list = new ArrayList<>(types.length);
            for(MessageType type : types){
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }
            return list;
        }else{
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode);
        }
    }

    /**
     * <p>
     *  回答内容配置
     * </p>
     */
    private void clickMessage(Flow flow, int nodeId){
        // The answer type defaults to the typed-reply value when blank, and option source and
        // multi-select are saved only when the type is option.
        AskUserAction askUserAction = (AskUserAction) flow.findActionById(nodeId);
        askUserAction.setAllowUserInput((Boolean) getModel().getValue(KEY_ALLOW_USER_INPUT));
        Object askUserType = getModel().getValue(KEY_ASK_USER_TYPE);
        // The allow-input flag and SSE auto-close flag are saved for every type; the Boolean casts
        // take the form values as stored.
        askUserAction.setAskUserType(askUserType == null ? ASK_USER_TYPE_USER_INPUT : askUserType.toString());
        if (ASK_USER_TYPE_OPTION.equals(askUserType)) {
            askUserAction.setOptionSource(getModel().getValue(KEY_OPTION_SOURCE).toString());
            askUserAction.setAllowMultiSelect((Boolean) getModel().getValue(KEY_ALLOW_MULTI_SELECT));
        }
        askUserAction.setSseAutoClose((Boolean) getModel().getValue(KEY_SSE_AUTO_CLOSE));
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        // The base hook is switched off for every entity key: param types stay unlocked after
        // bind.
        return false;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        // The base hook is switched off for every entity key: param types are not changed when a
        // picker closes.
        return false;
    }

    /* 初始化回答参数配置 */
    private void loadAskUserConfig(){
        Flow flow = getFlow();
        AskUserAction askUserAction = getAction(flow);
        // Output parameters start from the saved action and are then completed with the defaults
        // for the resolved answer type.
        List<ParamDefinition> outputParams = askUserAction.getOutputParams();
        String askUserType = askUserAction.getAskUserType();
        boolean isNeedLoadDefaultParams = true;
        if(StringUtils.isNotBlank(askUserType)){
            getModel().setValue(KEY_ASK_USER_TYPE, askUserType);
            // For options, the saved outputs are dropped and only the defaults remain, chosen by
            // the multi-select value just put into the model.
            if(ASK_USER_TYPE_OPTION.equals( askUserType)){
                //选项
                getModel().setValue(KEY_OPTION_SOURCE, askUserAction.getOptionSource());
                getModel().setValue(KEY_ALLOW_USER_INPUT, askUserAction.isAllowUserInput());
                getModel().setValue(KEY_ALLOW_MULTI_SELECT, askUserAction.isAllowMultiSelect());
                loadOptions( askUserAction);
                outputParams = new ArrayList<>(2);
            } else if(ASK_USER_TYPE_USER_INPUT.equals( askUserType)){
                //回复
                getModel().setValue(KEY_ALLOW_USER_INPUT, true);
                //输出参数中是否存在askUser_output，不存在则加载默认值
                isNeedLoadDefaultParams = outputParams.stream().noneMatch(param-> "askUser_output".equals( param.getName()));
            } else {
                //回调
                getModel().setValue(KEY_ALLOW_USER_INPUT, false);
            }
        } else {
            //兼容旧数据
            getModel().setValue(KEY_ASK_USER_TYPE, askUserAction.isAllowUserInput()? ASK_USER_TYPE_USER_INPUT : ASK_USER_TYPE_CALLBACK);
        }
        // Defaults are appended after existing outputs, skipping any name already present. For
        // example, saved [x] with type userinput gives [x, askUser_output].
        if(isNeedLoadDefaultParams){
            List<ParamDefinition> defaultOutputParams = getDefaultOutputParams();
            // 有新增的输出参数项后加到末尾
            Set<String> existParamNames = outputParams.stream().map(ParamDefinition::getName).collect(Collectors.toSet());
            for (ParamDefinition defaultParam : defaultOutputParams) {
                if (existParamNames.contains(defaultParam.getName())) {
                    continue;
                }
                outputParams.add(defaultParam);
            }
        }
        // The output tree is loaded once with the merged list, and the SSE flag is set whatever
        // the type is.
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, outputParams);
        getModel().setValue(KEY_SSE_AUTO_CLOSE, askUserAction.isSseAutoClose());
    }

    /* 按照回答类型加载输出参数 */
    private void loadOutputParam(Flow flow, AskUserAction action){
        // The output list is chosen by the model's answer type, but for options the multi-select
        // flag is read from the action, not from the form.
        Object askUserType = getModel().getValue(KEY_ASK_USER_TYPE);
        List<ParamDefinition> params = new ArrayList<>(2);
        if(ASK_USER_TYPE_USER_INPUT.equals( askUserType)){
            //回复
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string("askUser_output")
                    .asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("用户澄清回答内容", "AskUserFlowConfigPlugin_0", "ai-gai-plugin"))
                    .build();
            params.add(paramDefinition);
        }else if(ASK_USER_TYPE_OPTION.equals( askUserType)){
            //选项
            params = action.isAllowMultiSelect() ? getMultiSelectOutputParams(): getSingleSelectOutputParams();
        }
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, params);
    }

    private List<ParamDefinition> getDefaultOutputParams() {
        // The defaults are derived from the current form values: askUser_output for a typed reply,
        // single- or multi-select outputs for options, and an empty list for the callback type.
        Object askUserType = getModel().getValue(KEY_ASK_USER_TYPE);
        //回复
        if (ASK_USER_TYPE_USER_INPUT.equals(askUserType)) {
            BasicParamDefinition paramDefinition = ParamDefinitionBuilder.string( "askUser_output")
                    .asInput()
                    .makePrivate()
                    .description(ResManager.loadKDString("用户澄清回答内容", "AskUserFlowConfigPlugin_0", "ai-gai-plugin"))
                    .build();
           // The returned list is immutable; callers only iterate it or load it into the tree.
           return Collections.singletonList(paramDefinition);
        }else if(ASK_USER_TYPE_OPTION.equals(askUserType)){
            //选项
           Object allowMultiSelect = getModel().getValue(KEY_ALLOW_MULTI_SELECT);
           return Boolean.TRUE.equals(allowMultiSelect) ? getMultiSelectOutputParams(): getSingleSelectOutputParams();
        } else{
            //回调
            return new ArrayList<>(0);
        }
    }

    private List<ParamDefinition> getSingleSelectOutputParams(){
        // Fresh definitions are built on each call, so the multi-select variant can nest them
        // without sharing instances.
        List<ParamDefinition> params = new ArrayList<>(2);
        BasicParamDefinition paramDefinition1 = ParamDefinitionBuilder.string("optionId")
                .asInput()
                .makePrivate()
                .description(ResManager.loadKDString("用户选中的选项，若用户输入回答则自动填入“userInput”。", "AskUserFlowConfigPlugin_4", "ai-gai-plugin"))
                .build();
        BasicParamDefinition paramDefinition2 = ParamDefinitionBuilder.string("optionContent")
                .asInput()
                .makePrivate()
                .description(ResManager.loadKDString("用户选中的选项内容，若用户输入回答则写入回答内容。", "AskUserFlowConfigPlugin_5", "ai-gai-plugin"))
                .build();
        params.add(paramDefinition1);
        params.add(paramDefinition2);
        return params;
    }

    private List<ParamDefinition> getMultiSelectOutputParams(){
        // Multi-select output is one array named user_response whose item object carries the same
        // optionId and optionContent fields as single-select.
        ObjectParamDefinition item = ParamDefinitionBuilder.object("item").build();
        item.setProperties(getSingleSelectOutputParams());
        ArrayParamDefinition paramDefinition = ParamDefinitionBuilder.array("user_response", item)
                .asInput()
                .makePrivate()
                .description(ResManager.loadKDString("用户多选内容。", "AskUserFlowConfigPlugin_6", "ai-gai-plugin"))
                .build();
        return Collections.singletonList(paramDefinition);
    }

    /* 加载选项内容 */
    private void loadOptions(AskUserAction action){
        // Nothing happens when there are no option rows or when the form's option source is not
        // dynamic.
        DynamicObjectCollection optionCol = getModel().getEntryEntity(OPTION_CONFIG.getEntryEntityKey());
        if(Objects.isNull(optionCol) || optionCol.isEmpty()){
            return;
        }
        Object optionSource = getModel().getValue(KEY_OPTION_SOURCE);
        if(!ASK_USER_OPTION_SOURCE_DYNAMIC.equals(optionSource)){
            return;
        }
        getModel().beginInit();
        for(int i=0; i<optionCol.size(); i++){
            // The constant test reads the option source from the action, while the early return
            // above used the form value.
            boolean isOptionConstant = !StringUtils.equals(ASK_USER_OPTION_SOURCE_DYNAMIC, action.getOptionSource());
            if(isOptionConstant){
                getModel().setValue(KEY_OPTION_IS_CONSTANT, true, i);
            } else {
                // Rows without a stored source path are left as they are; the rest get their
                // display text rebuilt from the parsed path.
                String optionNameSource = optionCol.get(i).getString(KEY_OPTION_NAME_SOURCE);
                if(StringUtils.isBlank(optionNameSource)){
                    continue;
                }
                getModel().setValue( KEY_OPTION_NAME, VarParamConverter.generateNodeParamDisplay( getFlow(), ParamPathHelper.parseFullPath( optionNameSource)), i);
                // Each row receives its own reference parameter value, read at the same row
                // index.
                getModel().setValue( KEY_OPTION_REFERENCE_DYNAMIC, getModel().getValue(OPTION_CONFIG.getReferenceParam(), i), i);
            }
        }
        getModel().endInit();
    }

    private void propertyChangedAskUserType(ChangeData changeData){
        // A blank new type changes nothing.
        Object newValue = changeData.getNewValue();
        if(StringUtils.isBlank(newValue)){
            return;
        }
        //allowUserInput
        if(ASK_USER_TYPE_OPTION.equals(newValue)){
            // Only a typed reply turns on user input; option and callback both turn it off.
            getModel().setValue(KEY_ALLOW_USER_INPUT, false);
        }else if(ASK_USER_TYPE_USER_INPUT.equals( newValue)){
            getModel().setValue(KEY_ALLOW_USER_INPUT, true);
        } else{
            getModel().setValue(KEY_ALLOW_USER_INPUT, false);
        }
        //输出项参数树
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(getFlow(), getDefaultOutputParams());
    }

    /*静态值：选项名称是常量，名称为选项1、选项2、选项3…依次顺延
      动态值：选项名称是变量，名称与变量绑定*/
    private void propertyChangedOptionSource(Object newValue){
        if(StringUtils.isBlank(newValue)){
            return;
        }
        // A dynamic source loads one string array named option into the option tree; any other
        // non-blank source loads an empty list.
        List<ParamDefinition> params = new ArrayList<>(1);
        if(ASK_USER_OPTION_SOURCE_DYNAMIC.equals(newValue)){
            params.add( ParamDefinitionBuilder.stringArray("option").build());
        }
        ParamTreeLoader.create(OPTION_CONFIG, getView(), getModel()).loadTreeData(getFlow(), params);
    }

    private static ParamTreeConfig createOptionConfig() {
        // The option entry's field keys are passed by position to ParamTreeConfig, and the second
        // key equals KEY_OPTION_NAME_SOURCE.
        return new ParamTreeConfig("option"
                , "option_namesource"
                , "option_type"
                , "option_desc"
                , "option_isconstant"
                , "option_constant_value"
                , "option_reference"
                , "option_reference_path"
                , "option_insertentry", "");
    }

}
