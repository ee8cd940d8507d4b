/*
 * Configures a message node. On initData, four boolean flags of the MessageAction are copied into
 * form fields: replace last message, merge last message, save message and stream effect. On
 * saveDataToFlow, the same fields are read back into the action. Input parameters may only take
 * one of four message types. Each newly added input row gets a unique default name of the form
 * "messageN" and the Text type. Once a value is bound, the type field is not locked, and the
 * closed callback does not change it.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboItem;

/**
 * 消息节点的流程配置
 */
public class MessageFlowConfigPlugin extends AbstractFlowConfigPlugin<MessageAction> {


    /**
     * These field keys are shared by initMessageInfo and saveDataToFlow, so a flag round-trips
     * only if both use the same key.
     */
    private static final String KEY_REPLACE_LAST_MSG = "replace_last_msg";
    private static final String KEY_MERGE_LAST_MSG = "merge_last_msg";
    private static final String KEY_SAVE_MESSAGE = "savemessage";
    private static final String KEY_STREAM_EFFECT = "stream_effect";

    @Override
    public void initData() {
        super.initData();
        initMessageInfo();
    }

    /**
     * 初始化消息连贯配置
     */
    private void initMessageInfo() {
        Flow flow = getFlow();
        MessageAction action = getAction(flow);
        boolean replaceLastMessage = action.isReplaceLastMessage();
        boolean mergeLastMessage = action.isMergeLastMessage();
        boolean saveMessage = action.isSaveMessage();
        boolean streamEffect = action.isStreamEffect();
        getModel().setValue(KEY_REPLACE_LAST_MSG, replaceLastMessage);
        getModel().setValue(KEY_MERGE_LAST_MSG, mergeLastMessage);
        getModel().setValue(KEY_SAVE_MESSAGE, saveMessage);
        getModel().setValue(KEY_STREAM_EFFECT, streamEffect);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Only the first added row's index is read, so when several rows are added in one event
        // only that row gets the defaults.
        int row = e.getRowDataEntities()[0].getRowIndex();

        // 给输入参数设置默认的名称、类型
        String name = generateParamName(row + 1);
        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getNameKey(), name, row);
        // The default type value is the same one the input tree's type combo lists for Text.
        getModel().setValue(PARAM_TREE_INPUT_CONFIG.getTypeKey(), MessageType.Text.getValue(), row);
    }

    @Override
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // The input tree offers message types instead of parameter types; every other tree keeps
        // the base list.
        if (PARAM_TREE_INPUT_CONFIG.getEntryEntityKey().equals(entryEntityKey)) {
            return createMessageTypeComboItem();
        } else {
            return super.getParamTypeComboItem(entryEntityKey);
        }
    }

    private List<ComboItem> createMessageTypeComboItem() {
        // Fixed order Text, Picture, Iframe, HyperLink. Each item's caption comes from getText and
        // its value from getValue.
        MessageType[] types = new MessageType[]{MessageType.Text, MessageType.Picture, MessageType.Iframe,
                MessageType.HyperLink};
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            for (MessageType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }
            return list;
        } else {
            ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
            throw new KDBizException(errorCode, new Object[0]);
        }
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        MessageAction messageAction = getAction(flow);
        // Read from the form's data entity rather than the action, so edits made on the form are
        // the ones written into the action.
        boolean replace = getModel().getDataEntity().getBoolean(KEY_REPLACE_LAST_MSG);
        boolean merge = getModel().getDataEntity().getBoolean(KEY_MERGE_LAST_MSG);
        boolean saveMessage = getModel().getDataEntity().getBoolean(KEY_SAVE_MESSAGE);
        boolean streamEffect = getModel().getDataEntity().getBoolean(KEY_STREAM_EFFECT);
        messageAction.setReplaceLastMessage(replace);
        messageAction.setMergeLastMessage(merge);
        messageAction.setSaveMessage(saveMessage);
        messageAction.setStreamEffect(streamEffect);
    }

    /**
     * Returning false keeps the message type editable after a value has been bound to the row.
     */
    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        // Message在绑定完字段值后，不锁定类型字段
        return false;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    /**
     * 生成参数名称
     *
     * @return 参数名称
     */
    private String generateParamName(int index) {
        // Gathers the names already in the input entry and searches forward until the candidate is
        // unused.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        String name = String.format("message%s",index);
        // A null or empty entry cannot clash, so the base name is returned unchanged.
        if ((entryEntity == null) || (entryEntity.isEmpty())) {
            return name;
        }
        List<String> existNams = entryEntity.stream().map(v -> v.getString(PARAM_TREE_INPUT_CONFIG.getNameKey())).collect(Collectors.toList());
        while (existNams.contains(name)){
            // Because of the post-increment, the first retry formats the same index again. For
            // example, with index 2 and "message2" taken, the name stays "message2" on the first
            // pass and becomes "message3" on the second.
            name = String.format("message%s",index++);
        }
        return name;
    }
}
