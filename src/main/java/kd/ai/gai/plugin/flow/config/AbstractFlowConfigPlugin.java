/*
 * Drives the node property form of the flow designer through a list of parameter-tree contexts.
 * Each context pairs a tree entry grid configuration with functions that pick the action's
 * parameter group and direction, and every form event loops over these contexts in registration
 * order. initData loads the action's parameter definitions into the grids, and the row and
 * property events keep bindings, insert buttons, types and references in step. saveDataToFlow
 * clears each group, writes the grid rows back, then rejects duplicate names. Adding a node,
 * deleting tree rows, or changing a top-level name or type sends a name/type summary of the
 * top-level rows to the canvas. A full-screen text editor in the parent view and a modal value
 * editor for reference cells share state through page caches and a close callback.
 */
package kd.ai.gai.plugin.flow.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.AbstractGaiProcessSetPlugin;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.param.ParamTreeBinder;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.ai.gai.plugin.flow.config.param.ParamTreeRefSelector;
import kd.ai.gai.plugin.flow.config.param.ParamTreeSaver;
import kd.ai.gai.plugin.flow.config.param.ParamTreeValidator;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.AfterMoveEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 节点配置抽象类
 */
public abstract class AbstractFlowConfigPlugin<T extends Action> extends AbstractGaiProcessSetPlugin implements RowClickEventListener, CellClickListener {

    /**
     * Shared logger; in this class it is written only by buildParamStructureInfo, as a warning
     * when building the summary fails.
     */
    protected static final Log log = LogFactory.getLog(AbstractFlowConfigPlugin.class);
    /**
     * Project name passed to every ResManager.loadKDString call here, together with the resource
     * ids AbstractFlowConfigPlugin_0 to _2.
     */
    protected static final String SYSTEM = "ai-gai-plugin";

    /**
     * 输入参数树形配置
     */
    public static final ParamTreeConfig PARAM_TREE_INPUT_CONFIG = ParamTreeConfig.createInputConfig();

    /**
     * 输出参数树形配置
     */
    public static final ParamTreeConfig PARAM_TREE_OUTPUT_CONFIG = ParamTreeConfig.createOutputConfig();

    /**
     * 所有参数树形控件的上下文
     */
    private final List<ParamTreeContext> paramTreeContexts = new ArrayList<>();

    /**
     * Form id of the modal parameter value editor opened by showParamEditForm on a double click in
     * a reference cell.
     */
    protected static final String ENTITY_PARAM_EDIT = "gai_flow_config_paramedit";

    protected static final String KEY_INPUT_MUSTINPUT = "input_mustinput";

    /**
     * 输入参数工具栏
     */
    protected static final String TOOLBAR_INPUT = "toolbar_input";
    /**
     * 输出参数工具栏
     */
    protected static final String TOOLBAR_OUTPUT = "toolbar_output";
    protected static final String KEY_INPUT_NEW_ENTRY = "input_newentry";
    protected static final String KEY_INPUT_INSERT_ENTRY = "input_insertentry";
    protected static final String KEY_INPUT_DELETE_ENTRY = "input_deleteentry";

    protected static final String KEY_OUTPUT_NEW_ENTRY = "output_newentry";
    protected static final String KEY_OUTPUT_INSERT_ENTRY = "output_insertentry";
    protected static final String KEY_OUTPUT_DELETE_ENTRY = "output_deleteentry";

    protected static final String KEY_GLOBAL_NEW_ENTRY = "global_newentry";
    protected static final String KEY_GLOBAL_INSERT_ENTRY = "global_insertentry";
    protected static final String KEY_GLOBAL_DELETE_ENTRY = "global_deleteentry";

    /**
     * Operation key of full-screen buttons: click compares Button.getOperationKey against it, and
     * only buttons also listed in getFullScreenEditControlMap get a click listener and open the
     * tab.
     */
    private static final String OP_FULL_SCREEN_EDIT = "fullscreenedit";
    /**
     * Tab container in the parent view; openFullScreenEditTab activates the TAB_FULL_SCREEN page
     * inside it.
     */
    protected static final String TAB_AP = "tabap";
    protected static final String TAB_FULL_SCREEN = "tabfullscreen";
    /**
     * Parent-view text fields: both the visible field and its _tag twin receive the starting text,
     * but updateEditValue reads back only the _tag field.
     */
    private static final String FIELD_FULL_SCREEN_TEXT = "fullscreentext";
    private static final String FIELD_FULL_SCREEN_TEXT_TAG = "fullscreentext_tag";
    /**
     * Parent-view label that shows the display name of the field being edited full screen.
     */
    private static final String FIELD_FULL_SCREEN_TITLE = "fullscreentitle";
    /**
     * Parent-view insert-template button, hidden whenever full-screen editing starts.
     */
    private static final String BTN_INSERT_TPL = "btn_inserttpl";

    /**
     * 正在编辑的控件key
     */
    protected static final String CACHE_EDITING_FIELD_KEY = "editingFieldKey";
    /**
     * Keys written into the parent view's page cache: this config page's id and the key of the
     * field being edited full screen.
     */
    protected static final String CACHE_NODE_CONFIG_PAGE_ID = "nodeConfigPageId";
    protected static final String CACHE_EDIT_FIELD_KEY = "editFieldKey";
    /**
     * Custom show parameter holding the node id; getNodeId casts it to int, so this form must be
     * opened with it set.
     */
    protected static final String NODE_ID = "nodeId";

    /**
     * Close-callback id prefix; showParamEditForm appends "." and the entry key, giving for
     * example paramValueEdit.<entryKey>.
     */
    protected static final String CALLBACK_PARAM_VALUE_EDIT = "paramValueEdit";

    /**
     * paramTreeContexts is filled here, before any event runs. Because an overridable method is
     * called from the constructor, a subclass override runs before that subclass's own field
     * initializers and must not depend on them.
     */
    public AbstractFlowConfigPlugin() {
        // 注册参数配置
        this.registerParamTreeConfig();
    }

    /**
     * 注册参数配置 子类需要的额外参数类型可以继承该方法，重新注册配置
     */
    protected void registerParamTreeConfig() {
        // The input tree reads the action's input group name and always reports INPUT, whatever
        // the action; the output tree does the same with the output group and OUTPUT.
        this.registerParamTreeConfig(PARAM_TREE_INPUT_CONFIG, Action::getInputParamGroup, action -> ParamDirection.INPUT);
        this.registerParamTreeConfig(PARAM_TREE_OUTPUT_CONFIG, Action::getOutputParamGroup, action -> ParamDirection.OUTPUT);
    }

    /**
     * 注册参数配置
     *
     * @param config 参数配置
     * @param paramGroupProvider 参数组提供者
     * @param directionProvider 参数方向提供者
     */
    protected final void registerParamTreeConfig(ParamTreeConfig config, Function<Action, String> paramGroupProvider,
                                                 Function<Action, ParamDirection> directionProvider) {

        // Registration order is the order in which every loop visits the trees. It decides, for
        // example, which tree is saved first and whose error check reports first.
        this.paramTreeContexts.add(new ParamTreeContext(config, paramGroupProvider, directionProvider));
    }

    @Override
    public void initialize() {
        // Stores false under the platform page-cache key BOS.setRowDataByNumberAutoAddRow during
        // initialize, before any data is bound.
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 事件注册
     */
    @Override
    public void registerListener(EventObject e) {
        // Base listeners are registered first, then this plugin is added as listener on each
        // tree's reference field, row clicks and cell clicks.
        super.registerListener(e);

        // 注册参数树形控件事件
        for (ParamTreeContext paramTreeContext : this.paramTreeContexts) {
            ParamTreeConfig config = paramTreeContext.getConfig();

            // Clicks on a tree's reference field come back to click, where the reference tree
            // popup is shown.
            ParamTreeRefSelector.create(config, this.getView(), this.getModel())
                    .registerReferenceClickListener(this);

            // A binder is built for each event with the lock flag for its entry; row clicks and
            // cell double-clicks of every tree come back to entryRowClick and cellDoubleClick.
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, this.getView(), this.getModel(),
                    this.needLockParamTypeAfterBind(config.getEntryEntityKey()));
            paramTreeBinder.registerEntryRowClickListener(this);
            paramTreeBinder.registerCellClickListener(this);
        }

        // The map's keys are button keys, and only these buttons get click listeners, so a
        // full-screen button missing from the map never reaches click.
        Map<String, String> fullScreenEditControlMap = this.getFullScreenEditControlMap();
        if (fullScreenEditControlMap != null && !fullScreenEditControlMap.isEmpty()) {
            this.addClickListeners(fullScreenEditControlMap.keySet().toArray(new String[0]));
        }
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();

        // 初始化参数类型下拉框
        for (ParamTreeContext context : this.paramTreeContexts) {
            // Each tree's type column is filled with getParamTypeComboItem for its own entry key,
            // so a subclass can narrow the choices per tree.
            List<ComboItem> paramTypeComboItem = this.getParamTypeComboItem(context.getConfig().getEntryEntityKey());

            ParamTreeLoader.create(context.getConfig(), this.getView(), this.getModel())
                    .loadParamTypeComboItem(paramTypeComboItem);
        }
    }

    /**
     * 数据绑定后初始化界面
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 预置流程界面只读
        Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
        // Unboxes ispreset from the designer model, so that field must hold a Boolean; when it is
        // true, the three advanced panels are disabled for preset flows.
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, "baseinfoadv", "inputadv", "outputadv");
        }

        // 初始化树形控件数据
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            // Rebinds every tree after data binding, passing the locked columns from
            // getNeedLockColumnMap for that entry, or an empty list.
            ParamTreeBinder.create(config, this.getView(), this.getModel(), this.needLockParamTypeAfterBind(config.getEntryEntityKey()))
                    .initBinding(this.getNeedLockColumnMap().getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
        }

        // 新增节点时通知画布参数结构
        if (this.getNodePropertyDesigner().isAddNew()) {
            // Only for a node just added in the designer, so the canvas receives its initial
            // top-level variables before any edit.
            this.sendParamStructureChangedToCanvas();
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // The clicked grid's entry key and row go to every binder, including binders of other
        // trees, which are told the entry key to tell them apart.
        int rowIndex = evt.getRow();
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            EntryGrid entryGrid = (EntryGrid) source;
            String entryKey = entryGrid.getEntryKey();
            // 遍历所有参数树形控件 处理插入按钮的可见性
            for (ParamTreeContext context : this.paramTreeContexts) {
                ParamTreeConfig config = context.getConfig();
                ParamTreeBinder.create(config, this.getView(), this.getModel(), this.needLockParamTypeAfterBind(config.getEntryEntityKey()))
                        .setEntryInsertVisible(entryKey, rowIndex);
            }
        }
    }

    /**
     * Single clicks need no handling; the value editor opens on double click.
     */
    @Override
    public void cellClick(CellClickEvent evt) {}

    @Override
    public void cellDoubleClick(CellClickEvent evt) {
        Object source = evt.getSource();
        if (source instanceof EntryGrid) {
            // Collects the reference-column keys of all trees; a double click on any other column
            // is ignored.
            Set<String> referenceKeySet = this.paramTreeContexts.stream()
                    .map(context -> context.getConfig().getReferenceParam())
                    .collect(Collectors.toSet());
            String fieldKey = evt.getFieldKey();
            if (referenceKeySet.contains(fieldKey)) {
                int row = evt.getRow();

                EntryGrid entry = (EntryGrid) source;
                String entryKey = entry.getEntryKey();
                // Rows whose pid is set and non-zero are child rows and cannot open the value
                // editor; only top-level rows can.
                Object pid = this.getModel().getEntryRowEntity(entry.getEntryKey(), row).get("pid");
                if (pid != null && (long) pid != 0L) {
                    return;
                }

                this.showParamEditForm(entryKey, fieldKey, row);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Intercepts the platform NewEntry operation on a tree entry that defines an add-child
        // operation. When the selected row is a child, the new row is added as another child of
        // that row's parent instead of at top level.
        if (args.getSource() instanceof NewEntry) {
            NewEntry newEntry = (NewEntry) args.getSource();
            String entryKey = (String) newEntry.getParameter().get("entryId");
            ParamTreeContext paramTreeContext = this.findParamTreeContext(entryKey);
            if (paramTreeContext == null) {
                return;
            }
            String addChildRowOperationKey = paramTreeContext.getConfig().getAddChildRowOperationKey();
            if (StringUtils.isEmpty(addChildRowOperationKey)) {
                return;
            }

            TreeEntryGrid entryGrid = (TreeEntryGrid) this.getView().getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                return;
            }

            // The last selected row decides. For example, with rows 2 and 5 selected, row 5 is
            // used; if row 5's pid equals row 1's id, row 1 is selected and the add-child
            // operation runs on it.
            int curRowIndex = selectRows[selectRows.length - 1];
            int parentRowIndex = this.getParentRowIndex(entryKey, curRowIndex);
            if (parentRowIndex < 0) {
                return;
            }

            // NewEntry is cancelled before the add-child operation is invoked, so only one row is
            // created.
            args.setCancel(true);
            entryGrid.selectRows(parentRowIndex);
            this.getView().invokeOperation(addChildRowOperationKey);
        }
    }

    /**
     * Linear lookup by entry key; returns null when the entry belongs to no registered tree, and
     * beforeDoOperation then lets NewEntry run unchanged.
     */
    private ParamTreeContext findParamTreeContext(String entryKey) {
        for (ParamTreeContext context : this.paramTreeContexts) {
            if (context.getConfig().getEntryEntityKey().equals(entryKey)) {
                return context;
            }
        }
        return null;
    }

    /**
     * Finds a child's parent by scanning all rows for an id equal to its pid. Returns -1 for a
     * top-level row (pid 0) or when no row matches, and the caller then does nothing.
     */
    private int getParentRowIndex(String entryKey, int curRowIndex) {
        DynamicObject curRow = this.getModel().getEntryRowEntity(entryKey, curRowIndex);
        long pid = curRow.getLong("pid");
        if (pid == 0) {
            return -1;
        }
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entryKey);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getLong("id") == pid) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);

        String entryName = e.getEntryProp().getName();
        // Only the first added row is handled; its index is taken from the first of the row data
        // entities.
        int rowIndex = e.getRowDataEntities()[0].getRowIndex();

        // 初始化树形控件数据
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, this.getView(), this.getModel(),
                    this.needLockParamTypeAfterBind(config.getEntryEntityKey()));
            // Every binder sees the new row, even a row of another entry, and also updates its
            // insert-button visibility for that row.
            paramTreeBinder.initBindingForNewRow(entryName, rowIndex, this.getNeedLockColumnMap()
                    .getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));

            // 处理插入按钮的可见性
            paramTreeBinder.setEntryInsertVisible(entryName, rowIndex);

            // Type defaulting applies only to the tree that owns the entry where the row was
            // added.
            if (!StringUtils.equals(entryName, config.getEntryEntityKey())) {
                continue;
            }

            // 初始化该行的参数类型, 类型为空或不在下拉选项中时设为第一个选项
            Object type = this.getModel().getValue(config.getTypeKey(), rowIndex);
            // The type is reset to the first combo value when it is blank or not among the
            // options. For example, with options [a, b], a row typed c becomes a.
            List<String> comboItemValues = this.getParamTypeComboItem(entryName).stream().map(ComboItem::getValue).collect(Collectors.toList());
            if (StringUtils.isBlank(type) || !comboItemValues.contains(type.toString())) {
                this.getModel().setValue(config.getTypeKey(), comboItemValues.get(0), rowIndex);
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);

        // Passes -1 as the row because the deleted row no longer exists.
        String entryKey = e.getEntryProp().getName();

        // 遍历所有参数树形控件 处理插入按钮的可见性
        boolean isParamTreeEntry = false;
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, this.getView(), this.getModel(),
                    this.needLockParamTypeAfterBind(config.getEntryEntityKey()));
            paramTreeBinder.setEntryInsertVisible(entryKey, -1);
            if (config.getEntryEntityKey().equals(entryKey)) {
                isParamTreeEntry = true;
            }
        }

        // 如果删除的是参数树形控件 需要通知变量信息改变
        if (isParamTreeEntry) {
            // Any delete in a tree entry resends the summary, even for a child row, since a
            // removed row may have been top-level.
            this.sendParamStructureChangedToCanvas();
        }
    }

    @Override
    public void afterMoveEntryUp(AfterMoveEntryEventArgs e) {
        // Moving rows shifts their indices, so every tree is rebound in full instead of being
        // updated row by row.
        super.afterMoveEntryUp(e);

        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder.create(config, this.getView(), this.getModel(), this.needLockParamTypeAfterBind(config.getEntryEntityKey())).initBinding(this.getNeedLockColumnMap()
                    .getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
        }
    }

    @Override
    public void afterMoveEntryDown(AfterMoveEntryEventArgs e) {
        // Same full rebind of every tree as afterMoveEntryUp.
        super.afterMoveEntryDown(e);

        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder.create(config, this.getView(), this.getModel(), this.needLockParamTypeAfterBind(config.getEntryEntityKey())).initBinding(this.getNeedLockColumnMap()
                    .getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
        }
    }

    /**
     * 从流程中获取节点的参数定义，加载到界面的参数树形控件中
     */
    @Override
    public void initData() {
        // Reads the current flow and this node's action, then loads each tree from the action's
        // group; loadConstantValue is called on a fresh loader after loadTreeData for the same
        // tree.
        Flow flow = this.getFlow();
        T action = this.getAction(flow);

        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            // The group name comes from the context's provider, so a tree added by a subclass can
            // map to any group of the action.
            String paramGroup = context.getParamGroup(action);
            List<ParamDefinition> paramDefinitions = action.getParamByGroup(paramGroup);
            paramDefinitions = this.filterInitParamDefinitions(config.getEntryEntityKey(), paramDefinitions);
            ParamTreeLoader.create(config, this.getView(), this.getModel()).loadTreeData(flow, paramDefinitions);
            ParamTreeLoader.create(config, this.getView(), this.getModel()).loadConstantValue();
        }
    }

    /**
     * 过滤掉指定的参数定义, 默认不过滤, 直接返回, 需要排除掉的参数定义, 重写此方法
     *
     * @param entryEntityKey 参数树形控件的entryEntityKey
     * @param paramDefinitions 参数组中的参数定义
     * @return 需要加载的参数定义
     */
    protected List<ParamDefinition> filterInitParamDefinitions(String entryEntityKey, List<ParamDefinition> paramDefinitions) {
        // Default keeps every definition, and returning a subset hides those parameters from the
        // tree. Because saveParamTreeConfig clears the whole group before writing, a subclass that
        // filters must make sure those definitions survive the save, for example in
        // afterSaveParamTreeConfig.
        return paramDefinitions;
    }

    /**
     * 从界面的参数树形控件中获取参数, 重新写入流程
     */
    @Override
    public void saveDataToFlow(Flow flow) {
        // Writes every tree back into the action, then checks names; a duplicate throws
        // KDBizException after the action has already been rewritten in memory.
        Action action = this.getAction(flow);
        for (ParamTreeContext context : this.paramTreeContexts) {
            this.saveParamTreeConfig(context, flow, action);
        }

        this.checkParamName(action);

        // Each group name is set again to the value its getter returns.
        action.setInputParamGroup(action.getInputParamGroup());
        action.setOutputParamGroup(action.getOutputParamGroup());
    }

    /**
     * 获取所有输入参数, 子类可以重写, 做额外处理
     *
     * @param action 目标动作
     * @return 所有输入参数
     */
    protected List<ParamDefinition> getAllInputParams(Action action) {
        // Source list for the input duplicate-name check; an override can add parameters to the
        // check or leave some out.
        return action.getInputParams();
    }

    /**
     * 获取所有输出参数, 子类可以重写, 做额外处理
     * @param action 目标动作
     * @return 所有输出参数
     */
    protected List<ParamDefinition> getAllOutputParams(Action action) {
        return action.getOutputParams();
    }

    /**
     * 校验参数名称是否重复
     * 输入参数与输出参数单独校验
     *
     * @param action 目标动作
     */
    private void checkParamName(Action action) {
        // Names must be unique within inputs and, separately, within outputs. For example, input q
        // with output q passes, while two inputs named q throw with q in the message; the first
        // duplicate found stops the check.
        List<ParamDefinition> inputParams = this.getAllInputParams(action);
        List<ParamDefinition> outputParams = this.getAllOutputParams(action);

        Set<String> inParamNameSet = new HashSet<>(inputParams.size());
        Set<String> outParamNameSet = new HashSet<>(outputParams.size());
        for (ParamDefinition inputParam : inputParams) {
            if (inParamNameSet.contains(inputParam.getName())) {
                throw new KDBizException(ResManager.loadKDString("参数名称重复：%s", "AbstractFlowConfigPlugin_1", SYSTEM, inputParam.getName()));
            }
            inParamNameSet.add(inputParam.getName());
        }
        for (ParamDefinition outputParam : outputParams) {
            if (outParamNameSet.contains(outputParam.getName())) {
                throw new KDBizException(ResManager.loadKDString("参数名称重复：%s", "AbstractFlowConfigPlugin_1", SYSTEM, outputParam.getName()));
            }
            outParamNameSet.add(outputParam.getName());
        }
    }

    /**
     * 保存参数结构配置到流程中
     *
     * @param entityEntry 参数分录的key
     * @param flow 目标流程
     * @param action 目标动作
     */
    protected void saveParamTreeConfig(String entityEntry, Flow flow, Action action) {
        // 找到对应的参数树形控件上下文
        for (ParamTreeContext context : this.paramTreeContexts) {
            // Only the first tree whose entry key matches is saved; an unknown key saves nothing.
            if (entityEntry.equals(context.getConfig().getEntryEntityKey())) {
                this.saveParamTreeConfig(context, flow, action);
                break;
            }
        }
    }

    /**
     * 保存参数结构配置到流程中
     *
     * @param context 参数树形控件上下文
     * @param flow 目标流程
     * @param action 目标动作
     */
    protected void saveParamTreeConfig(ParamTreeContext context, Flow flow, Action action) {
        // The group is cleared before saving, so rows removed from the grid also leave the group;
        // the saver then writes the grid rows under the same group and direction.
        ParamTreeConfig config = context.getConfig();
        String paramGroup = context.getParamGroup(action);
        ParamDirection direction = context.getParamDirection(action);

        // 清空原有参数配置
        action.clearGroupParams(paramGroup);

        // 保存树形结构数据
        ParamTreeSaver.create(config, this.getView(), this.getModel()).saveTreeData(this.getGaiProcessView(),
                flow, action, direction, paramGroup);

        // 保存后处理
        this.afterSaveParamTreeConfig(config, flow, action);
    }


    /**
     * 保存后处理
     *
     * @param config 参数配置
     * @param flow 目标流程
     * @param action 目标动作
     */
    protected void afterSaveParamTreeConfig(ParamTreeConfig config, Flow flow, Action action) {

    }

    @Override
    public void click(EventObject evt) {
        // Handles two kinds of click: a reference text field opens the reference tree of its tree,
        // and a full-screen button opens the full-screen tab.
        super.click(evt);

        Object source = evt.getSource();

        if (source instanceof TextEdit) {

            String referenceFieldKey = ((TextEdit) evt.getSource()).getKey();

            for (ParamTreeContext context : this.paramTreeContexts) {
                if (!referenceFieldKey.equals(context.getConfig().getReferenceParam())) {
                    continue;
                }

                Action action = this.getAction(this.getFlow());

                // The reference popup needs at least one incoming connection. Without one, the
                // error is shown on the designer view and pushed through sendFormAction, because
                // that view is not this form.
                if (action.getTransferInList() == null || action.getTransferInList().isEmpty()) {
                    // 节点没有输入连接线时提示
                    IFormView flowDesignerView = this.getGaiProcessView();
                    flowDesignerView.showErrorNotification(ResManager.loadKDString("请先连接输入连接线。", "AbstractFlowConfigPlugin_0", SYSTEM));
                    this.getView().sendFormAction(flowDesignerView);
                    return;
                }
                // 弹出引用树
                ParamTreeRefSelector.create(context.getConfig(), this.getView(), this.getModel())
                        .showReferenceTreeView(this, ((TextEdit) evt.getSource()).getKey(), context.getConfig().getReferenceParamFullPath(),
                                this.getReferenceDataConfig(context.getConfig().getEntryEntityKey()), this.getNodeId());
            }

        } else if (source instanceof Button) {
            Button button = (Button) source;
            String operationKey = button.getOperationKey();
            if (OP_FULL_SCREEN_EDIT.equals(operationKey)) {
                IFormView parentView = this.getView().getParentView();
                // The insert-template button in the parent view is hidden before full-screen mode
                // starts.
                parentView.setVisible(false, new String[]{BTN_INSERT_TPL});
                openFullScreenEditTab(button.getKey());
            }
        }
    }

    /**
     * 属性值改变后需要通知参数的改变信息
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // An empty change set ends the method here, before the data-changed flag is set.
        if (e.getChangeSet() == null || e.getChangeSet().length == 0) {
            return;
        }

        // Only the first change in the set is used, for its row index and, for name checks, its
        // data.
        ChangeData changeData = e.getChangeSet()[0];

        String propertyName = e.getProperty().getName();
        boolean paramStructureChanged = false;

        // For each tree, a property can match only one column kind, tested in the order type,
        // source, name, reference.
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            ParamTreeBinder paramTreeBinder = ParamTreeBinder.create(config, this.getView(), this.getModel(), this.needLockParamTypeAfterBind(config.getEntryEntityKey()));
            // 顶层参数的名称、类型变更时，参数结构发生变化
            if (config.getTypeKey().equals(propertyName)) {
                // 参数类型变更
                int rowIndex = changeData.getRowIndex();
                // Type changes always reach the binder, but the canvas is notified only when the
                // row is top-level.
                paramTreeBinder.handleParamTypeChanged(rowIndex);
                if (this.isTopLevelRow(config.getEntryEntityKey(), rowIndex)) {
                    paramStructureChanged = true;
                }
            } else if (config.getParamSourceKey().equals(propertyName)) {
                // 参数来源变更，切换固定值模式
                int rowIndex = changeData.getRowIndex();
                // A source change toggles constant mode for the row and does not change the
                // structure sent to the canvas.
                paramTreeBinder.handleConstantModeToggle(propertyName, rowIndex, this.getNeedLockColumnMap()
                        .getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
            } else if (config.getNameKey().equals(propertyName)) {
                // 校验参数名称
                int rowIndex = changeData.getRowIndex();
                // The name check uses systemVarList from the base plugin and the tree's direction
                // for the current action.
                ParamTreeValidator.create(config, this.getView(), this.getModel()).validateNodeVarName(
                        systemVarList, propertyName, changeData, context.getParamDirection(this.getAction(this.getFlow()))
                );
                if (this.isTopLevelRow(config.getEntryEntityKey(), rowIndex)) {
                    paramStructureChanged = true;
                }
            } else if (config.getReferenceParam().equals(propertyName)) {
                // 引用参数发生变化
                int rowIndex = changeData.getRowIndex();
                // A reference change is handed to the binder together with the locked columns for
                // that entry.
                paramTreeBinder.handleReferenceParamChanged(changeData, rowIndex, this.getNeedLockColumnMap()
                        .getOrDefault(config.getEntryEntityKey(), new ArrayList<>(0)));
            }
        }

        // 参数结构发生变化时通知画布
        if (paramStructureChanged) {
            this.sendParamStructureChangedToCanvas();
        }

        // The form is marked dirty after every non-empty change, including changes that matched no
        // tree.
        this.getModel().setDataChanged(true);
    }

    /**
     * 参数结构变更
     *
     * 把节点顶层输入、输出参数的名称和类型发送到画布。
     */
    protected void sendParamStructureChangedToCanvas() {
        // A null summary, which buildParamStructureInfo returns on failure, is not sent.
        ActionBaseInfo actionBaseInfo = this.buildParamStructureInfo();
        if (actionBaseInfo != null) {
            this.sendNodeInfoToCanvas(actionBaseInfo);
        }
    }

    /**
     * 判断指定行是否为根节点（pid为null或0，读取失败时也视为根节点）
     */
    private boolean isTopLevelRow(String entryEntityKey, int rowIndex) {
        // Any exception while reading the row, such as an index out of range, counts as top-level,
        // so the summary is sent rather than skipped.
        try {
            Object pid = this.getModel().getEntryRowEntity(entryEntityKey, rowIndex).get("pid");
            return pid == null || (long) pid == 0;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * 构建参数结构变化的 ActionBaseInfo
     */
    protected ActionBaseInfo buildParamStructureInfo() {
        // Builds the summary from grid values, not from the action. Inputs come from trees whose
        // direction is INPUT or BOTH and outputs from OUTPUT or BOTH, so a BOTH tree appears in
        // both lists. A null name or type becomes an empty string; for example, a top-level row
        // with no name and type t gives Var("", "t", "").
        try {
            // 构建输入 Var 列表
            List<Var> inputVarList = new ArrayList<>();
            for (ParamTreeContext context : this.paramTreeContexts) {
                ParamTreeConfig config = context.getConfig();
                // Direction is resolved for each tree against the current action, which is looked
                // up from the flow on every pass.
                ParamDirection direction = context.getParamDirection(this.getAction(this.getFlow()));
                if (direction != ParamDirection.INPUT && direction != ParamDirection.BOTH) {
                    continue;
                }
                int rowCount = this.getModel().getEntryRowCount(config.getEntryEntityKey());
                for (int i = 0; i < rowCount; i++) {
                    if (!this.isTopLevelRow(config.getEntryEntityKey(), i)) {
                        continue;
                    }
                    Object name = this.getModel().getValue(config.getNameKey(), i);
                    Object type = this.getModel().getValue(config.getTypeKey(), i);
                    inputVarList.add(new Var(
                        name != null ? name.toString() : "",
                        type != null ? type.toString() : "",
                        ""
                    ));
                }
            }

            // 构建输出 Var 列表
            List<Var> outputVarList = new ArrayList<>();
            for (ParamTreeContext context : this.paramTreeContexts) {
                ParamTreeConfig config = context.getConfig();
                ParamDirection direction = context.getParamDirection(this.getAction(this.getFlow()));
                if (direction != ParamDirection.OUTPUT && direction != ParamDirection.BOTH) {
                    continue;
                }
                int rowCount = this.getModel().getEntryRowCount(config.getEntryEntityKey());
                for (int i = 0; i < rowCount; i++) {
                    if (!this.isTopLevelRow(config.getEntryEntityKey(), i)) {
                        continue;
                    }
                    Object name = this.getModel().getValue(config.getNameKey(), i);
                    Object type = this.getModel().getValue(config.getTypeKey(), i);
                    outputVarList.add(new Var(
                        name != null ? name.toString() : "",
                        type != null ? type.toString() : "",
                        ""
                    ));
                }
            }

            ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
            actionBaseInfo.setInputVarList(inputVarList);
            actionBaseInfo.setOutputVarList(outputVarList);
            return actionBaseInfo;
        } catch (Exception ex) {
            // Only the exception message is logged, and null is returned so that callers skip the
            // canvas update.
            log.warn("buildParamStructureInfo failed: " + ex.getMessage());
            return null;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Every tree's selector receives the callback. Session-variable forms take a separate path
        // that does not pass the type-change flag.
        Flow flow = this.getFlow();
        Action action = this.getAction(flow);

        // 遍历所有参数树形控件 处理回调
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            // 创建引用选择器
            ParamTreeRefSelector paramTreeRefSelector = ParamTreeRefSelector.create(config, this.getView(), this.getModel());
            if (SessionVariableHelper.isSessionVariableForm(this.getView())) {
                // 会话变量表单的回调
                paramTreeRefSelector.closedCallBackForSessionVariable(flow, action, evt);
            } else {
                paramTreeRefSelector.closedCallBack(flow, action, evt, this.needChangeParamTypeOnClosedCallBack(config.getEntryEntityKey()));
            }
        }
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {
        // Starts as PASS with an empty message and switches to ERROR with the first message that
        // check returns.
        NodeValidateInfo validateInfo = new NodeValidateInfo();
        validateInfo.setNodeId(nodeId);
        // 默认校验通过, 有错误信息时置为错误
        validateInfo.setStatus(NodeValidateInfo.ValidateStatus.PASS.getValue());
        validateInfo.setValidMessage("");

        Optional<String> errorMessage = this.check();
        if (errorMessage.isPresent()) {
            validateInfo.setStatus(NodeValidateInfo.ValidateStatus.ERROR.getValue());
            validateInfo.setValidMessage(errorMessage.get());
        }

        return validateInfo;
    }

    /**
     * 校验参数
     */
    protected Optional<String> check() {
        // Stops at the first tree reporting an error, in registration order.
        for (ParamTreeContext context : this.paramTreeContexts) {
            ParamTreeConfig config = context.getConfig();
            Optional<String> errorMessage = ParamTreeValidator.create(config, this.getView(), this.getModel()).validateParameters();
            if (errorMessage.isPresent()) {
                return errorMessage;
            }
        }
        return Optional.empty();
    }

    /**
     * 引用数据配置
     *
     * @param entryEntityKey 参数树形控件的entryEntityKey
     * @return 引用数据配置
     */
    protected RefrenceDataConfig getReferenceDataConfig(String entryEntityKey) {
        // The reference scope is this node id plus the action's block node id. The entry key is
        // unused by default but lets overrides differ per tree.
        RefrenceDataConfig config = new RefrenceDataConfig();
        config.setNodeId(this.getNodeId());
        config.setBlockNodeId(this.getAction(this.getFlow()).getBlockNodeId());

        return config;
    }

    /**
     * 获取参数类型的下拉框值
     *
     * @param entryEntityKey 参数树形控件的entryEntityKey
     * @return 参数类型的下拉框值
     */
    protected List<ComboItem> getParamTypeComboItem(String entryEntityKey) {
        // Default gives every tree the same full type list.
        return GaiFieldTypeInitUtils.createParamTypeComboItem();
    }

    /**
     * 是否在绑定之后需要锁定参数类型
     *
     * @param entityKey 参数树形控件的entryEntityKey
     * @return true: 需要锁定参数类型 false: 不需要锁定参数类型
     */
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        // Both this hook and needChangeParamTypeOnClosedCallBack default to true; overrides decide
        // per entry key.
        return true;
    }

    /**
     * 在引用树形控件回调的时候是否需要修改参数类型
     *
     * @param entityKey 参数树形控件的entryEntityKey
     * @return true: 需要修改参数类型 false: 不需要修改参数类型
     */
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return true;
    }

    /**
     * 流程设计器视图
     */
    protected final IFormView getGaiProcessView() {
        // The designer view comes from the flow editing context's ViewService; it is used for the
        // preset flag and for notifications.
        return this.getNodePropertyDesigner().getFlowEditingContext().getService(ViewService.class).getDesignerView();
    }

    /**
     * 获取当前节点id
     *
     * @return 当前节点id
     */
    @Override
    protected final int getNodeId() {
        // Unboxing throws if the nodeId custom parameter is missing.
        return (int) this.getView().getFormShowParameter().getCustomParam(NODE_ID);
    }

    /**
     * 获取节点
     *
     * @param flow 目标流程
     * @return 目标动作
     */
    protected final T getAction(Flow flow) {
        // Start and end nodes are matched by id before the general lookup; the unchecked cast
        // relies on T matching the node's action type.
        int nodeId = this.getNodeId();
        if (nodeId == flow.getStart().getId()) {
            return (T) flow.getStart();
        } else if (nodeId == flow.getEnd().getId()) {
            return (T) flow.getEnd();
        }
        return (T) flow.findActionById(nodeId);
    }

    /**
     * 需要锁定的列的映射, 格式为：key：entryEntityKey，value：需要锁定的列名
     *
     * @return 需要锁定的列的映射
     */
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Empty by default, so no columns are locked; callers fall back to an empty list for each
        // entry.
        return new HashMap<>(0);
    }

    /**
     * 获取全屏编辑控件映射, key：按钮key，value：文本控件key。 重写此方法
     *
     * @return Map
     */
    protected Map<String, String> getFullScreenEditControlMap() {
        // Empty by default, so registerListener adds no button listeners and openFullScreenEditTab
        // returns at once.
        return new HashMap<>();
    }

    /**
     * 参数结构是否可在编辑框中修改, 默认不可修改, 重写此方法可以设置为可修改
     *
     * @return true: 可修改 false: 不可修改
     */
    protected boolean isParamStructureMutable() {
        // Passed to the value editor as the paramStructureMutable custom parameter.
        return false;
    }

    /**
     * 全屏编辑
     */
    private void openFullScreenEditTab(String btnKey) {
        // 获取全屏编辑控件映射
        Map<String, String> btnFieldMap = this.getFullScreenEditControlMap();

        // Does nothing for an unmapped button or for the field already being edited full screen.
        if (btnFieldMap == null || btnFieldMap.isEmpty() || !btnFieldMap.containsKey(btnKey)) {
            return;
        }
        String textFieldKey = btnFieldMap.get(btnKey);
        String editingFieldKey = this.getView().getPageCache().get(CACHE_EDITING_FIELD_KEY);
        if (StringUtils.equals(textFieldKey, editingFieldKey)) {
            return;
        }
        IFormView parentView = this.getView().getParentView();

        // When switching fields, the previous field is re-enabled unless the flow is preset, and
        // its text is copied back from the parent's _tag field through updateEditValue before the
        // new field is taken over.
        if (StringUtils.isNotBlank(editingFieldKey)) {
            // 先将原来编辑的控件恢复
            Boolean ispreset = (Boolean) this.getGaiProcessView().getModel().getValue("ispreset");
            this.getView().setEnable(Boolean.valueOf(!ispreset.booleanValue()), new String[]{editingFieldKey});
            // 更新数据到文本控件
            this.updateEditValue();
        }

        // The field stays disabled while its text is edited in the parent tab; the next switch to
        // another field re-enables it.
        this.getView().setEnable(Boolean.valueOf(false), new String[]{textFieldKey});

        parentView.setVisible(false, new String[]{BTN_INSERT_TPL});
        Tab tab = (Tab) parentView.getControl(TAB_AP);
        // 激活指定tab页
        tab.activeTab(TAB_FULL_SCREEN);
        // 记录父页面的数据变更状态
        boolean dataChanged = parentView.getModel().getDataChanged();

        // The _tag field is preferred as the starting text; when it is blank, the plain field's
        // value is used instead.
        Object promptTag = this.getModel().getValue(textFieldKey + "_tag");
        if (StringUtils.isBlank(promptTag)) {
            promptTag = this.getModel().getValue(textFieldKey);
        }

        parentView.getModel().setValue(FIELD_FULL_SCREEN_TEXT, promptTag);
        parentView.getModel().setValue(FIELD_FULL_SCREEN_TEXT_TAG, promptTag);
        parentView.updateView(FIELD_FULL_SCREEN_TEXT);
        // Filling the editor sets values on the parent, so the parent's earlier dirty flag, read
        // before the writes, is restored when it was clean.
        if (!dataChanged) {
            parentView.getModel().setDataChanged(false);
        }

        // Stores in the parent's page cache this config page's id and the key of the field being
        // edited.
        parentView.getPageCache().put(CACHE_NODE_CONFIG_PAGE_ID, this.getView().getPageId());
        parentView.getPageCache().put(CACHE_EDIT_FIELD_KEY, textFieldKey);

        TextEdit textField = (TextEdit) this.getControl(textFieldKey);
        Label editField = (Label) parentView.getControl(FIELD_FULL_SCREEN_TITLE);
        editField.setText(textField.getDisplayName().getLocaleValue());
        // Pushes the changes made to the parent view through this view.
        this.getView().sendFormAction(parentView);

        // Recorded last; the next openFullScreenEditTab and updateEditValue read it to know the
        // current field.
        this.getView().getPageCache().put(CACHE_EDITING_FIELD_KEY, textFieldKey);
    }

    private void updateEditValue() {
        // Nothing is copied back when no field is being edited full screen.
        String editingPromptKey = this.getView().getPageCache().get(CACHE_EDITING_FIELD_KEY);
        if (StringUtils.isBlank(editingPromptKey)) {
            return;
        }
        IFormView parentView = this.getView().getParentView();

        Object currentValue = parentView.getModel().getValue(FIELD_FULL_SCREEN_TEXT_TAG);
        // The text goes into the field's _tag companion, the same field that openFullScreenEditTab
        // reads first.
        this.getModel().setValue(editingPromptKey + "_tag", currentValue);
        this.getView().updateView(editingPromptKey);
    }

    /**
     * 弹出参数值编辑窗口
     */
    private void showParamEditForm(String entryKey, String fieldKey, int row) {
        // Opens the modal value editor only for the reference column of a registered tree.
        ParamTreeConfig config = null;
        // 找到对应的参数树形控件
        for (ParamTreeContext context : this.paramTreeContexts) {
            if (StringUtils.equals(entryKey, context.getConfig().getEntryEntityKey())) {
                config = context.getConfig();
                break;
            }
        }

        if (config == null) {
            return;
        }

        if (!StringUtils.equals(fieldKey, config.getReferenceParam())) {
            return;
        }

        // 当前值
        String paramValueStr = String.valueOf(this.getModel().getValue(config.getReferenceParam(), row));
        // The type is treated as JSON when its text contains the object description or starts with
        // the array description, and such rows must have a name.
        String paramType = String.valueOf(this.getModel().getValue(config.getTypeKey(), row));
        // 编辑类型为对象和数组，需要编辑结构的数据
        boolean isJsonEdit = StringUtils.isNotBlank(paramType) && (paramType.contains(ParamType.OBJECT.getDesc()) || paramType.startsWith(ParamType.ARRAY.getDesc()));

        // 参数名称
        Object paramName = this.getModel().getValue(config.getNameKey(), row);
        // 如果参数名称为空，不允许编辑
        if (isJsonEdit && StringUtils.isBlank(paramName)) {
            throw new KDBizException(ResManager.loadKDString("参数名不能为空。", "AbstractFlowConfigPlugin_2", SYSTEM));
        }

        // The structure JSON is built from the row's children and also becomes the starting value
        // when a JSON-typed row has no current value.
        String paramStructureJson = this.fromEntryRowToJSON(config, row).toJSONString();

        if (isJsonEdit && StringUtils.isBlank(paramValueStr)) {
            paramValueStr = paramStructureJson;
        }

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(ENTITY_PARAM_EDIT);
        fsp.getOpenStyle().setShowType(ShowType.Modal);

        // 设置回调事件
        fsp.setCloseCallBack(new CloseCallBack(this, CALLBACK_PARAM_VALUE_EDIT + "." + entryKey));
        // The editor opens in this view's status; the close-callback id carries the entry key of
        // the tree.
        fsp.setStatus(this.getView().getFormShowParameter().getStatus());
        fsp.setCustomParam("paramStructureMutable", this.isParamStructureMutable());
        fsp.setCustomParam("paramValue", paramValueStr);
        fsp.setCustomParam("paramStructureJson", paramStructureJson);
        fsp.setCustomParam("paramType", paramType);
        this.getView().showForm(fsp);
    }

    /**
     * 从当前对象行中获取JSON对象
     *
     * @param config 参数树形控件的配置
     * @param parentRowIndex 父行索引
     * @return JSON对象
     */
    private JSON fromEntryRowToJSON(ParamTreeConfig config, int parentRowIndex) {
        // Builds a sample value from the tree rows. It returns {} for a negative index, a missing
        // row, or a blank or non-container type, and [] for an array type that is not an object.
        // For an object type it returns an object with one key per named, typed child whose pid
        // equals this row's id.
        if (parentRowIndex < 0) {
            return new JSONObject();
        }

        DynamicObjectCollection entryRows = this.getModel().getEntryEntity(config.getEntryEntityKey());

        DynamicObject parentRow =  this.getModel().getEntryRowEntity(config.getEntryEntityKey(), parentRowIndex);
        if (parentRow == null) {
            return new JSONObject();
        }
        long parentId = parentRow.getLong("id");
        String parentType = parentRow.getString(config.getTypeKey());
        if (StringUtils.isBlank(parentType)) {
            return new JSONObject();
        }

        // Array and object flags are combined. For example, a parent whose type starts with the
        // array description and contains the object description, with children a (string) and b
        // (integer), yields [{"a":"","b":0}].
        boolean isArray = parentType.startsWith(ParamType.ARRAY.getDesc());
        boolean isObject = parentType.contains(ParamType.OBJECT.getDesc());

        if (!isArray && !isObject) {
            return new JSONObject();
        }

        // 初始化数组
        if (isArray && !isObject) {
            return new JSONArray();
        }

        JSONObject obj = new JSONObject();
        // Scans every row of the entry for each container level, so the work grows with the row
        // count times the nesting depth.
        for (DynamicObject row : entryRows) {
            long pid = row.getLong("pid");
            if (parentId != pid) {
                continue;
            }

            String childName = row.getString(config.getNameKey());
            String childType = row.getString(config.getTypeKey());
            if (StringUtils.isBlank(childName) || StringUtils.isBlank(childType)) {
                continue;
            }

            // Nested containers recurse with seq - 1 as the child's index, which relies on seq
            // being the row's 1-based position in the entry.
            if (childType.startsWith(ParamType.ARRAY.getDesc()) || childType.contains(ParamType.OBJECT.getDesc())) {
                // 对象类型或数组类型， 递归
                obj.put(childName, this.fromEntryRowToJSON(config, row.getInt("seq") - 1));
            } else {
                obj.put(childName, this.getPrimitiveEmptyValue(childType));
            }
        }
        if (isArray) {
            JSONArray array = new JSONArray();
            array.add(obj);
            return array;
        } else {
            return obj;
        }
    }

    /**
     * 获取基础类型的空值
     */
    private Object getPrimitiveEmptyValue(String type) {
        // Matches the exact type description: string and date give "", boolean gives true, integer
        // 0 and float 0.0f. Any other type gives null, which fastjson's default toJSONString
        // leaves out.
        if (ParamType.STRING.getDesc().equals(type)) {
            return "";
        }
        if (ParamType.BOOLEAN.getDesc().equals(type)) {
            return true;
        }
        if (ParamType.INTEGER.getDesc().equals(type)) {
            return 0;
        }
        if (ParamType.FLOAT.getDesc().equals(type)) {
            return 0.0f;
        }
        if (ParamType.DATE.getDesc().equals(type)) {
            return "";
        }
        return null;
    }
}
