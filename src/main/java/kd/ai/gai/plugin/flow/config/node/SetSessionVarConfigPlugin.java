/*
 * Edits a flow node that sets session and global variables, using one grid row per variable
 * assignment. The grid is the entry entity named by PARAM_TREE_SESSION_CONFIG, and every method
 * reads or writes it. When the form opens, initData and afterCreateNewData load the action's saved
 * SetSessionVarMapper list into that grid. While the user edits, cellClick fills the name and
 * operation dropdowns and propertyChanged keeps each row's type, source and value columns
 * consistent. saveDataToFlow rebuilds the mapper list from the rows, and nodeValidate reports the
 * first row that is missing a required cell.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.SetSessionVarMapper;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.enuz.VariableOpEnum;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.ai.gai.plugin.flow.config.param.ParamTreeBinder;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.util.CollectionUtils;

public class SetSessionVarConfigPlugin extends AbstractFlowConfigPlugin<SetSessionVariableAction>
        implements CellClickListener {
    /**
     * 变量名
     */
    private static final String SESSION_PARAM = "session_name";
    /**
     * 操作
     */
    private static final String SESSION_OP = "op";
    /**
     * 变量值
     */
    private static final String SESSION_REFERENCE = "session_reference";
    /**
     * 类型
     */
    private static final String SESSION_TYPE = "session_type";

    /**
     * Shared grid configuration whose getters supply the entry key and column keys that every
     * method here uses, so the load, edit, save and validate paths all agree on one layout.
     */
    public static final ParamTreeConfig PARAM_TREE_SESSION_CONFIG = ParamTreeConfig.createSessionVarConfig();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }


    /**
     * Besides the group, the direction is INPUT for every action, whatever is passed in.
     */
    @Override
    protected void registerParamTreeConfig() {
        //会话变量设置集合的分组固定为session
        registerParamTreeConfig(PARAM_TREE_SESSION_CONFIG, action -> "session", action -> ParamDirection.INPUT);
    }


    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        //这里直接返回false代表从树上引用参数后，并不会自动修改参数类型
        return false;
    }

    /**
     * The same flag is handed to ParamTreeBinder in propertyChanged when a reference column
     * changes.
     */
    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        //这里直接返回true代表绑定参数后需要锁定参数类型
        return true;
    }

    /**
     * Runs after the base class has created the rows, and copies each saved mapper onto the grid
     * row with the same index.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Flow flow = this.getFlow();
        SetSessionVariableAction action = this.getAction(flow);
        List<SetSessionVarMapper> setParamMap = action.getSetParamMap();
        if (CollectionUtils.isEmpty(setParamMap)) {
            return;
        }
        DynamicObjectCollection sessionCol = getModel().getEntryEntity(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey());
        for (int i = 0; i < sessionCol.size(); i++) {
            // This guard does not change inside the loop, so either every row is filled or none
            // is. With 2 rows and 3 mappers both rows are filled, but with 3 rows and 2 mappers
            // nothing is written, because setParamMap.get(i) would run past the end.
            if (sessionCol.size() <= setParamMap.size()) {
                SetSessionVarMapper setSessionVarMapper = setParamMap.get(i);
                // The operation code is set directly on the row object, while the other columns go
                // through the model by row index.
                sessionCol.get(i).set(SESSION_OP, setSessionVarMapper.getVariableOp().getCode());
                String contantValue = setSessionVarMapper.getContantValue();
                //返写变量名
                this.getModel().setValue(SESSION_PARAM, setSessionVarMapper.getInParamPath().getOutputParamName(), i);
                //返写变量类型。
                this.getModel().setValue(SESSION_TYPE, setSessionVarMapper.getType(), i);
                // An empty constant marks the row as a reference. For example, a mapper with no
                // constant and an output path gets source REFERENCE, the full path, and a display
                // text built from that path.
                if (StringUtils.isEmpty(contantValue)) {
                    //引用参数，并且在变量值的表格中显示对应的变量名
                    getModel().setValue(PARAM_TREE_SESSION_CONFIG.getParamSourceKey(), ParamSource.REFERENCE.name(), i);
                    this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), setSessionVarMapper.getOutParamPath(), i);
                    this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParam(), VarParamConverter.generateNodeParamDisplay(flow, setSessionVarMapper.getOutParamPath()), i);
                } else {
                    getModel().setValue(PARAM_TREE_SESSION_CONFIG.getParamSourceKey(), ParamSource.CONSTANT.name(), i);
                    getModel().setValue(PARAM_TREE_SESSION_CONFIG.getConstantValueKey(), contantValue, i);
                    // The constant is also copied into the reference column, which is the column
                    // checkData tests for a filled value.
                    this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParam(), contantValue, i);
                }
                //如果是清空操作时 会话变量值不能点击
                if (setSessionVarMapper.getVariableOp().getCode().equals(VariableOpEnum.clear.getCode())) {
                    //设置不可编辑引用参数
                    this.getView().setEnable(false, i, PARAM_TREE_SESSION_CONFIG.getReferenceParam(), PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), PARAM_TREE_SESSION_CONFIG.getParamSourceKey());
                }
            }
        }

    }

    /**
     * Rebuilds the candidate list on every click: session-group parameters first, then the start
     * node's "global" group.
     */
    @Override
    public void cellClick(CellClickEvent evt) {
        super.cellClick(evt);

        //变量
        List<ParamDefinition> paramByGroup = SessionVariableHelper.getParamBySessionGroup(this.getFlow());
        //全局变量
        Start start = getFlow().getStart();
        paramByGroup.addAll(start.getParamByGroup("global"));

        //操作
        if (evt.getFieldKey().equals(SESSION_OP)) {
            //根据选择的变量名的类型来过滤
            if (getModel().getValue(SESSION_PARAM, evt.getRow()) != null) {
                String name = getModel().getValue(SESSION_PARAM, evt.getRow()).toString();
                // The first name match wins, so if a session and a global variable share a name,
                // the session definition decides the operations. If nothing matches, the operation
                // dropdown keeps its current items.
                Optional<ParamDefinition> first = paramByGroup.stream()
                        .filter(paramDefinition1 -> paramDefinition1.getName().equals(name)).findFirst();
                if (first.isPresent()) {
                    getOpComboItems(first.get());
                }
            }

        } else if (evt.getFieldKey().equals(SESSION_PARAM) && paramByGroup != null) {
            //设置变量名下拉框内容
            List<ComboItem> comboItems = new ArrayList<>(paramByGroup.size());
            for (ParamDefinition paramDefinition : paramByGroup) {
                //过滤掉多语言变量
                if ("true".equals(paramDefinition.getCustomProperties().get("ismultilang"))) {
                    continue;
                }
                ComboItem item = new ComboItem();
                // Each item's caption falls back to the name when there is no display name, but
                // the stored value is always the name, which propertyChanged later looks up.
                String displayName = null != paramDefinition.getDisplayName() ? paramDefinition.getDisplayName()
                        : paramDefinition.getName();
                item.setCaption(new LocaleString(displayName));
                item.setValue(paramDefinition.getName());
                comboItems.add(item);
            }
            //下拉框优先显示变量的显示名
            ComboEdit sessionVarComboEdit = (ComboEdit) this.getView().getControl(PARAM_TREE_SESSION_CONFIG.getNameKey());
            sessionVarComboEdit.setComboItems(comboItems);
        }
    }


    /**
     * 属性变化监听
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The property name doubles as the switch key; propertyName below holds the same value.
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Without any change entry the method returns before setDataChanged, so the form is not
        // marked dirty.
        if (changeData == null || changeData.length == 0) {
            return;
        }
        String propertyName = e.getProperty().getName();
        ChangeData data = changeData[0];
        if (data != null) {
            Object newValue = data.getNewValue();
            // Moves the grid's current row to the changed row, so the setValue calls below that
            // pass no row index (216–219) act on that row.
            this.getModel().setEntryCurrentRowIndex(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey(), data.getRowIndex());
            switch (key) {
                //变量名
                case SESSION_PARAM:
                    //过滤掉重复的变量名
                    DynamicObjectCollection rows = getModel().getEntryEntity(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey());
                    if (!rows.isEmpty()) {
                        for (int i = 0; i < rows.size(); i++) {
                            // Compares the new name with every other row. For example, if row 0
                            // holds "a" and the user picks "a" in row 1, row 1 is reset. A null
                            // new value never counts as a duplicate.
                            if (data.getRowIndex() != i && null != newValue && newValue.equals(rows.get(i).getString(propertyName))) {
                                getView().showTipNotification(ResManager.loadKDString("变量名不可重复。", "SetSessionVarConfigPlugin_01", "ai-gai-plugin", new Object[0]));
                                // The reset is wrapped in beginInit/endInit so that clearing the
                                // cell is not handled as another user edit, and updateView then
                                // repaints that one cell.
                                getModel().beginInit();
                                getModel().setValue(propertyName, null, data.getRowIndex());
                                getModel().endInit();
                                getView().updateView(propertyName, data.getRowIndex());
                                // Returns before setDataChanged, so a rejected duplicate leaves
                                // the dirty flag as it was.
                                return;
                            }
                        }
                    }

                    List<ParamDefinition> paramByGroup = SessionVariableHelper.getParamBySessionGroup(this.getFlow());
                    //全局变量
                    Start start = getFlow().getStart();
                    // The lookup below uses the same session-then-global order as cellClick.
                    paramByGroup.addAll(start.getParamByGroup("global"));
                    if (!paramByGroup.isEmpty()) {
                        Optional<ParamDefinition> first = paramByGroup.stream()
                                .filter(paramDefinition -> paramDefinition.getName().equals(newValue)).findFirst();
                        // Only a known name rewrites the row. The type becomes the formatted type
                        // string and all value columns are cleared, so a value bound for the old
                        // variable does not carry over. An unknown or null name leaves the row
                        // untouched.
                        if (first.isPresent()) {
                            this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getTypeKey(), getSessionParamType(first.get()));
                            this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParam(), null);
                            this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), "");
                            this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getConstantValueKey(), null);
                        }
                    }
                    break;
                //操作
                case SESSION_OP:
                    // A null operation becomes "", which takes the non-clear branch of
                    // setOpVariableValue: the row is set to CONSTANT and its value cells are
                    // enabled.
                    this.setOpVariableValue(newValue == null ? "" : newValue.toString(), getModel().getEntryCurrentRowIndex(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey()));
                    break;
                //变量值引用参数，可以重用默认的处理方法
                case SESSION_REFERENCE:
                    // Reference changes use the shared binder, passing the lock flag and this
                    // grid's lock-column list. An empty list is used when no columns are
                    // registered.
                    ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(PARAM_TREE_SESSION_CONFIG, getView(), getModel(), this.needLockParamTypeAfterBind(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey()));
                    int rowIndex = data.getRowIndex();
                    paramTreeBinder.handleReferenceParamChanged(data, rowIndex, this.getNeedLockColumnMap().getOrDefault(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey(), new ArrayList<>(0)));
                    break;
                // This is the node's own name field, not a grid column. A blank name is rolled
                // back to its old value; any other name is sent on to the custom control.
                case "name":
                    if (StringUtils.isBlank(newValue)) {
                        getView().showTipNotification(ResManager.loadKDString("名称不能为空", "AbstractGaiProcessSetPlugin_3", "ai-gai-plugin", new Object[]{}));
                        getModel().setValue(propertyName, data.getOldValue());
                    } else {
                        this.sendNodeNameToCustomControl(data.getNewValue().toString());
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached for every handled or ignored property except the two early returns above.
        getModel().setDataChanged(true);
    }


    /**
     * Offers every VariableOpEnum value but hides append unless the variable's type is an array.
     * For example, a string variable shows every operation except append, while an array variable
     * shows all of them. Hidden items stay in the list, so a stored append code still has an item.
     */
    private void getOpComboItems(ParamDefinition paramDefinition) {
        List<ComboItem> comboItems = new ArrayList<>(0);
        for (VariableOpEnum opEnum : VariableOpEnum.values()) {
            boolean visible = true;
            if (opEnum == VariableOpEnum.append && !paramDefinition.getType().isArray()) {
                visible = false;
            }
            comboItems.add(buildComboItem(opEnum, visible));
        }
        ComboEdit sessionVarComboEdit = (ComboEdit) this.getView().getControl(SESSION_OP);
        sessionVarComboEdit.setComboItems(comboItems);
    }

    /**
     * The caption is the operation's text and the value is its code; code is what
     * afterCreateNewData and checkData compare against.
     */
    private ComboItem buildComboItem(VariableOpEnum opEnum, boolean visible) {
        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(opEnum.getOp()));
        item.setValue(opEnum.getCode());
        item.setItemVisible(visible);
        return item;
    }

    /**
     * 设置操作变量值
     */
    private void setOpVariableValue(String op, int index) {
        this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParam(), null, index);
        this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), null, index);
        this.getModel().setValue(PARAM_TREE_SESSION_CONFIG.getConstantValueKey(), null, index);
        //如果是清空操作时 会话变量值应该清空，并且不能点击
        if (op.equals(VariableOpEnum.clear.getCode())) {
            // For clear, the source is forced to REFERENCE with an empty path and the value cells
            // are locked; this matches afterCreateNewData, which disables the same cells on load.
            getModel().setValue(PARAM_TREE_SESSION_CONFIG.getParamSourceKey(), ParamSource.REFERENCE.name(), index);
            //设置不可编辑引用参数
            this.getView().setEnable(false, index, PARAM_TREE_SESSION_CONFIG.getReferenceParam(), PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), PARAM_TREE_SESSION_CONFIG.getParamSourceKey());
        } else {
            // Every other operation starts as a constant with editable value cells.
            getModel().setValue(PARAM_TREE_SESSION_CONFIG.getParamSourceKey(), ParamSource.CONSTANT.name(), index);
            this.getView().setEnable(true, index, PARAM_TREE_SESSION_CONFIG.getReferenceParam(), PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath(), PARAM_TREE_SESSION_CONFIG.getParamSourceKey());
        }
    }


    /**
     * Loads the parameter tree only for variables the saved action assigns. With no saved mappers
     * it returns early, so initControl is not called either.
     */
    @Override
    public void initData() {
        super.initData();
        Flow flow = this.getFlow();
        List<SetSessionVarMapper> setParamMap = this.getAction(flow).getSetParamMap();
        if (CollectionUtils.isEmpty(setParamMap)) {
            return;
        }
        //设置变量绑定变量树
        List<ParamDefinition> paramDefinitions = flow.getStart().getParamByGroup("session");
        List<ParamDefinition> globalParamDefinitions = flow.getStart().getParamByGroup("global");
        // Globals are added after session variables, so when a name appears in both, the map below
        // keeps the global definition; cellClick's findFirst prefers the session one instead.
        paramDefinitions.addAll(globalParamDefinitions);
        //已存在的会话变量
        Map<String, ParamDefinition> paramDefinitionMap = new HashMap<>(paramDefinitions.size());
        for (ParamDefinition paramDefinition : paramDefinitions) {
            String paramName = paramDefinition.getName();
            paramDefinitionMap.put(paramName, paramDefinition);
        }
        //需要回显的变量
        List<ParamDefinition> showParamDefinitions = new ArrayList<>(setParamMap.size());
        for (SetSessionVarMapper setSessionVarMapper : setParamMap) {
            String outputParamName = setSessionVarMapper.getInParamPath().getOutputParamName();
            // A saved name that no longer exists still gets a row, shown through a placeholder
            // STRING definition, so old assignments stay visible.
            ParamDefinition paramDefinition = paramDefinitionMap.get(outputParamName);
            if (null != paramDefinition) {
                showParamDefinitions.add(paramDefinition);
            } else {
                ParamDefinition notExistsParamDefinition = new BasicParamDefinition(outputParamName, ParamType.STRING);
                showParamDefinitions.add(notExistsParamDefinition);
            }
        }
        if (!showParamDefinitions.isEmpty()) {
            paramDefinitions = filterInitParamDefinitions(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey(), showParamDefinitions);
            //根据参数定义加载参数树
            ParamTreeLoader.create(PARAM_TREE_SESSION_CONFIG, getView(), getModel()).loadTreeData(flow, paramDefinitions, false, true, false);
            ParamTreeLoader.create(PARAM_TREE_SESSION_CONFIG, getView(), getModel()).loadConstantValue();
        }
        this.initControl();
    }

    /**
     * When the editing context's ViewService reports a lock, the add-row and delete-row buttons of
     * the grid are disabled.
     */
    private void initControl() {
        ViewService viewService = this.getNodePropertyDesigner().getFlowEditingContext().getService(ViewService.class);
        boolean lock = viewService.isLock();
        if (lock) {
            this.getView().setEnable(false, "input_newentry1", "input_deleteentry1");
        }
    }

    /**
     * Order matters: the base save runs first, then the mapper list is rebuilt from the grid, and
     * the action's "session" group parameters are cleared last.
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        clickMessage(flow, this.getNodeId());
        //清理session分组的参数
        this.getAction(flow).clearGroupParams("session");
    }

    /**
     * Replaces the action's mapper list with a new list holding one mapper per grid row, in row
     * order, including rows with no name. If the node id does not resolve to an action, nothing is
     * written.
     */
    private void clickMessage(Flow flow, int nodeId) {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey());
        SetSessionVariableAction setSessionVariableAction = (SetSessionVariableAction) flow.findActionById(nodeId);
        if (setSessionVariableAction != null) {
            List<SetSessionVarMapper> setParamList = new ArrayList<>(0);
            for (DynamicObject row : rows) {
                SetSessionVarMapper setSessionVarMapper = new SetSessionVarMapper();
                //设置变量名称
                String sessionParamName = row.getString(PARAM_TREE_SESSION_CONFIG.getNameKey());
                if (StringUtils.isNotEmpty(sessionParamName)) {
                    // The input path pairs the start node's id with the variable name; a row with
                    // an empty name leaves the input path unset.
                    NodeParamPath inNodeParamPath = this.getInParamPath(flow, sessionParamName);
                    setSessionVarMapper.setInParamPath(inNodeParamPath);
                }
                //操作
                setSessionVarMapper.setVariableOp(VariableOpEnum.valueOf(row.getString(SESSION_OP)));
                //类型
                setSessionVarMapper.setType(row.getString(PARAM_TREE_SESSION_CONFIG.getTypeKey()));
                String paramSource = row.getString(PARAM_TREE_SESSION_CONFIG.getParamSourceKey());
                // Only CONSTANT keeps a constant value; every other source is saved as a reference
                // path.
                if (paramSource.equals(ParamSource.CONSTANT.name())) {
                    setSessionVarMapper.setContantValue(row.getString(PARAM_TREE_SESSION_CONFIG.getConstantValueKey()));
                } else {
                    //引用参数全路径
                    String outReferenceParam = row.getString(PARAM_TREE_SESSION_CONFIG.getReferenceParamFullPath());
                    //设置变量值
                    if (StringUtils.isNotEmpty(outReferenceParam)) {
                        // An empty full path leaves the output path unset, which is the state a
                        // clear row has after setOpVariableValue.
                        NodeParamPath outNodeParamPath = ParamPathHelper.parseFullPath(outReferenceParam);
                        setSessionVarMapper.setOutParamPath(outNodeParamPath);
                    }
                }
                setParamList.add(setSessionVarMapper);
            }
            setSessionVariableAction.setSetParamMap(setParamList);
        }
    }


    /**
     * 获取会话类型
     */
    private static String getSessionParamType(ParamDefinition paramDefinition) {
        ParamType type = paramDefinition.getType();
        if (type.isArray()) {
            ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
            ParamDefinition itemDefinition = arrayParamDefinition.getItemDefinition();
            ParamType itemDefinitionType = itemDefinition.getType();
            return String.format("%s<%s>", ParamType.ARRAY.getDesc(), itemDefinitionType.getDesc());
        } else {
            return type.getDesc();
        }
    }

    /**
     * Session and global variables are addressed as outputs of the start node, keyed by the start
     * id as a string plus the variable name.
     */
    private NodeParamPath getInParamPath(Flow flow, String sessionVariableName) {
        return new NodeParamPath(String.valueOf(flow.getStart().getId()), sessionVariableName);
    }

    /**
     * 会话变量校验
     */
    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");
        Optional<String> errorMessage = this.checkData();
        if (errorMessage.isPresent()) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(errorMessage.get());
        }
        return validateInfo;
    }

    /**
     * Checks rows in order with a 1-based row number and stops at the first failure. Each row
     * needs a name, then an operation, then a value in the session_reference column unless the
     * operation is clear. For example, a second row with a name and a non-clear operation but an
     * empty value yields the message for row 2's value. A null grid passes.
     */
    private Optional<String> checkData() {
        DynamicObjectCollection rows = this.getModel().getEntryEntity(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey());
        if (rows != null) {
            int i = 1;
            for (DynamicObject row : rows) {
                if (row.get(SESSION_PARAM) == null) {
                    String errorMsg = String.format(ResManager.loadKDString("请按要求填写第%s行“变量名”",
                            "SetSessionVarConfigPlugin_02", "ai-gai-plugin", new Object[0]), i);
                    return Optional.of(errorMsg);
                }
                if (StringUtils.isBlank(row.get(SESSION_OP))) {
                    String errorMsg = String.format(ResManager.loadKDString("请按要求填写第%s行“操作”",
                            "SetSessionVarConfigPlugin_04", "ai-gai-plugin", new Object[0]), i);
                    return Optional.of(errorMsg);
                }
                if (StringUtils.isBlank(row.get(SESSION_REFERENCE))) {
                    String op = row.get(SESSION_OP).toString();
                    //如果选择的不是清空时，那么变量值应该必填
                    if (!VariableOpEnum.clear.getCode().equals(op)) {
                        String errorMsg = String.format(ResManager.loadKDString("请按要求填写第%s行“变量值”",
                                "SetSessionVarConfigPlugin_03", "ai-gai-plugin", new Object[0]), i);
                        return Optional.of(errorMsg);
                    }
                }
                i++;
            }
        }
        return Optional.empty();
    }

    @Override
    protected boolean isParamStructureMutable() {
        return true;
    }
}
