/*
 * Backs the settings form for a message node in a flow, where each grid row either carries
 * hand-typed content or points at an output variable of another node, alongside two header flags.
 * initData reads the node's MessageAction into the grid. propertyChanged and setSourceEnable keep
 * one of a row's input and source cells editable and the other locked. nodeValidate reports the
 * first incomplete row, and saveDataToFlow writes the grid back into the MessageAction found by
 * node id. Source cells hold "nodeId#varName" strings, which are split on save and rebuilt with
 * RefrenceParam.getParamValue on load.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.ai.gai.core.code.GaiErrorCode;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.MessageType;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

public class GaiProcessMessageSetPlugin extends AbstractGaiProcessSetPlugin {

    /**
     * Key of the entry grid; the KEY_SHOW_* constants are field keys inside its rows, while the
     * last two keys below are header fields of the form.
     */
    private static final String KEY_ENTRY_SHOW = "show";

    private static final String KEY_SHOW_NAME = "show_name";
    private static final String KEY_SHOW_TYPE = "show_type";
    private static final String KEY_SHOW_INPUT = "show_input";
    private static final String KEY_SHOW_ISINPUT = "show_isinput";
    private static final String KEY_SHOW_SOURCEPARAM = "show_sourceparam";
    private static final String KEY_REPLACE_LAST_MSG = "replace_last_msg";
    private static final String KEY_SAVE_MESSAGE = "savemessage";

    @Override
    protected void setComboItem() {
        // The source combo gets the options from the inherited getComboItem, and the type combo
        // gets one option per MessageType constant.
        List<ComboItem> paramItems = getComboItem();
        ComboEdit showSourceParam = (ComboEdit) getControl(KEY_SHOW_SOURCEPARAM);
        showSourceParam.setComboItems(paramItems);
        List<ComboItem> itemList = createMessageTypeComboItem();
        ComboEdit showTypeEdit = (ComboEdit) this.getControl(KEY_SHOW_TYPE);
        showTypeEdit.setComboItems(itemList);
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is named, using a 1-based index, so row index 2 becomes
        // "message3".
        int row = e.getRowDataEntities()[0].getRowIndex();
        String name = getName(row);
        getModel().setValue(KEY_SHOW_NAME, name, row);
        // Re-applies the enable state to every row so that the new row starts with the same
        // input/source lock as the others.
        setSourceEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        // Uses the grid's current row, on the assumption that the changed checkbox belongs to the
        // focused row.
        int row = getModel().getEntryCurrentRowIndex(KEY_ENTRY_SHOW);
        if (KEY_SHOW_ISINPUT.equals(propertyName)) {
            Boolean isInput = (Boolean) getModel().getValue(KEY_SHOW_ISINPUT, row);
            // Turning input on clears the source, and turning it off clears the typed content, so
            // a row never keeps both; check() and clickMessage then read only the side that
            // matches the flag.
            if (isInput) {
                getView().setEnable(Boolean.FALSE, row, KEY_SHOW_SOURCEPARAM);
                getView().setEnable(Boolean.TRUE, row, KEY_SHOW_INPUT);
                getModel().setValue(KEY_SHOW_SOURCEPARAM, "");
            } else {
                getView().setEnable(Boolean.TRUE, row, KEY_SHOW_SOURCEPARAM);
                getView().setEnable(Boolean.FALSE, row, KEY_SHOW_INPUT);
                getModel().setValue(KEY_SHOW_INPUT, "");
            }
        }
    }

    /**
     * Returns a localized message for the first failing row, counted from 1, or an empty string
     * when every row passes or there is no grid. The type is always required; an input row also
     * needs content, and any other row needs a source.
     */
    private String check() {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null) {
            int i = 1;
            for (DynamicObject show : shows) {
                boolean showInputs = show.getBoolean(KEY_SHOW_ISINPUT);
                String type = show.getString(KEY_SHOW_TYPE);
                String sourceParam = show.getString(KEY_SHOW_SOURCEPARAM);
                String input = show.getString(KEY_SHOW_INPUT);
                if (StringUtils.isBlank(type)) {
                    return String.format(ResManager.loadKDString("请按要求填写第%s行“参数类型”", "GaiProcessMessageSetPlugin_0", "ai-gai-plugin"), i); // 请按要求填写第1行
                } else {
                    //参数类型为输入参数
                    if (showInputs) {
                        if (StringUtils.isBlank(input)) {
                            return String.format(ResManager.loadKDString("请按要求填写第%s行“手工维护内容”", "GaiProcessMessageSetPlugin_1", "ai-gai-plugin"), i);
                        }
                    } else {
                        if (StringUtils.isBlank(sourceParam)) {
                            return String.format(ResManager.loadKDString("请按要求填写第%s行“来源”", "GaiProcessMessageSetPlugin_3", "ai-gai-plugin"), i);
                        }
                    }
                }
                i++;
            }
        }
        return "";
    }

    /**
     * Rebuilds the node from the grid instead of merging into it. Each row becomes a Var with its
     * name, type, typed value and input flag, and each row with a non-blank source also becomes a
     * VarMapper. Both lists and the two header flags replace what the MessageAction held before.
     */
    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        MessageAction messageAction = (MessageAction) flow.findActionById(nodeId);
        boolean replace = getModel().getDataEntity().getBoolean(KEY_REPLACE_LAST_MSG);
        boolean saveMessage = getModel().getDataEntity().getBoolean(KEY_SAVE_MESSAGE);
        messageAction.setReplaceLastMessage(replace);
        messageAction.setSaveMessage(saveMessage);
        List<VarMapper> varMapper = new ArrayList<>(10);
        if (shows != null) {
            List<Var> varList = new ArrayList<>();
            for (DynamicObject row : shows) {
                String name = row.getString(KEY_SHOW_NAME);
                String showType = row.getString(KEY_SHOW_TYPE);
                String value = row.getString(KEY_SHOW_INPUT);
                boolean isInput = row.getBoolean(KEY_SHOW_ISINPUT);
                Var var = new Var(name, showType, "");
                var.setValue(value);
                var.setInput(isInput);
                varList.add(var);

                VarMapper varM = new VarMapper();
                String sourceParam = row.getString(KEY_SHOW_SOURCEPARAM);
                if (StringUtils.isNotBlank(sourceParam)) {
                    // A source such as "3#answer" maps this row's name to the output variable
                    // "answer" of node 3; the part before '#' must parse as an int.
                    String[] arr = sourceParam.split("#");
                    int selNodeId = Integer.parseInt(arr[0]);
                    String param = arr[1];
                    varM.setInVarName(name);
                    varM.setOutNodeId(selNodeId);
                    varM.setOutVarName(param);
                    varMapper.add(varM);
                }
            }
            // The var list is replaced only when a grid exists, but the mapping list is always
            // replaced, so it becomes empty if there is no grid.
            messageAction.setVarList(varList);
        }
        messageAction.setInParamMap(varMapper);
    }

    @Override
    public void initData() {
        Flow flow = getFlow();
        // The node id arrives as a custom parameter of the form's show parameter and is cast to
        // int.
        int nodeId = (int) this.getView().getFormShowParameter().getCustomParam("nodeId");
        MessageAction messageAction = (MessageAction) flow.findActionById(nodeId);
        // If the flow has no action with this id, the grid is left as it is and only the enable
        // state below is applied.
        if (messageAction != null) {
            loadMessage(messageAction);
            // Runs after loadMessage so that it works on the rows just rebuilt.
            loadRefrenceParams(messageAction, KEY_ENTRY_SHOW, KEY_SHOW_NAME, KEY_SHOW_SOURCEPARAM);
            this.getView().updateView();
        }
        setSourceEnable();
    }

    /**
     * Each Var becomes one grid row, and its source is filled from the mapper that getVarMapper
     * finds by the var's name. The header flags fall back to false when there is no action.
     */
    private void loadMessage(MessageAction messageAction) {
        List<Var> varList = messageAction == null ? null : messageAction.getVarList();
        if (varList != null) {
            EntryType entryType = (EntryType) this.getModel().getDataEntityType().getAllEntities().get(KEY_ENTRY_SHOW);
            this.getModel().getDataEntity(true);
            DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
            // Clearing first keeps a repeated load from appending duplicate rows.
            shows.clear();
            List<VarMapper> varMap = messageAction.getInParamMap();
            for (Var var : varList) {
                String name = var.getName();
                String type = var.getType();
                VarMapper varMapper = getVarMapper(name, varMap);
                DynamicObject row = new DynamicObject(entryType);
                row.set(KEY_SHOW_NAME, name);
                row.set(KEY_SHOW_TYPE, type);
                row.set(KEY_SHOW_INPUT, var.getValue());
                row.set(KEY_SHOW_ISINPUT, var.isInput());
                if (varMapper != null) {
                    String param = RefrenceParam.getParamValue(varMapper.getOutNodeId(), varMapper.getOutVarName());
                    row.set(KEY_SHOW_SOURCEPARAM, param);
                }
                shows.add(row);
            }
            this.getView().updateView(KEY_ENTRY_SHOW);
        }
        boolean replaceLastMessage = messageAction == null ? false : messageAction.isReplaceLastMessage();
        boolean saveMessage = messageAction == null ? false : messageAction.isSaveMessage();
        this.getModel().setValue(KEY_REPLACE_LAST_MSG, replaceLastMessage);
        this.getModel().setValue(KEY_SAVE_MESSAGE, saveMessage);
    }

    private String getName(int row) {
        return String.format("message%s", row + 1);
    }

    /**
     * Builds one combo item per MessageType, with the type's text as caption and its value as the
     * stored value. An empty enum throws KDBizException with MESSAGE_TYPE_INIT_ERROR.
     */
    private static List<ComboItem> createMessageTypeComboItem() {
        MessageType[] types = MessageType.values();
        if (Objects.nonNull(types) && types.length > 0) {
            List<ComboItem> list = new ArrayList<>(types.length);
            for (MessageType type : types) {
                ComboItem comboItem = new ComboItem();
                comboItem.setCaption(new LocaleString(type.getText()));
                comboItem.setValue(type.getValue());
                list.add(comboItem);
            }
            return list;
        }
        ErrorCode errorCode = new ErrorCode(GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getCode(), GaiErrorCode.MESSAGE_TYPE_INIT_ERROR.getMsg());
        throw new KDBizException(errorCode);
    }

    private void setSourceEnable() {
        DynamicObjectCollection shows = this.getModel().getEntryEntity(KEY_ENTRY_SHOW);
        if (shows != null) {
            // The position in the collection is used as the grid row index for setEnable.
            int i = 0;
            for (DynamicObject show : shows) {
                boolean isInput = show.getBoolean(KEY_SHOW_ISINPUT);
                if (isInput) {
                    getView().setEnable(Boolean.TRUE, i, KEY_SHOW_INPUT);
                    getView().setEnable(Boolean.FALSE, i, KEY_SHOW_SOURCEPARAM);
                } else {
                    getView().setEnable(Boolean.FALSE, i, KEY_SHOW_INPUT);
                    getView().setEnable(Boolean.TRUE, i, KEY_SHOW_SOURCEPARAM);
                }
                i++;
            }
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // Starts as PASS with an empty message and switches to ERROR carrying check()'s text when
        // that text is non-empty; the node id is echoed back.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        String sMessage = this.check();
        if (StringUtils.isNotEmpty(sMessage)) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(sMessage);
        }
        return validateInfo;
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        // The node id comes from the base class, not from the flow.
        clickMessage(flow, getNodeId());
    }

}
