/*
 * Backs the editor for the Start node's session and global variables, with two parameter-tree
 * grids, "session" and "global", bound to the Start action. On load, afterCreateNewData fills the
 * form and copies each global row's multi-language flag back from its stored custom properties.
 * afterBindData then renders the HTML notices and locks fields. The OK button first runs
 * checkData. If it passes, the session rows go into Start, the global tree is saved and
 * post-processed, the flow is pushed to ModelService, and reference validation runs again before
 * the form closes. Session names are checked as they are typed and again on OK, where full dotted
 * paths must not clash across session variables, global variables and input-node parameters.
 */
package kd.ai.gai.plugin.process;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.ParamTreeContext;
import kd.ai.gai.plugin.flow.config.param.ParamTreeSaver;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ValidateService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Html;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.orm.util.CollectionUtils;

/**
 * 应用编排-流程设计服务-会话变量
 */
public class GaiProcessSessionVariablePlugin extends AbstractFlowConfigPlugin<Start> implements CellClickListener {
    private static final String BTNOK = "btnok";
    // 入参fields标识
    private static final String ENTRY_ENTITY_SESSION_VAR = "session";
    private static final String ENTRY_ENTITY_GLOBAL_VAR = "global";
    private static final String GLOBAL_NAME = "global_name";
    private static final String SESSION_NAME = "session_name";
    private static final String CONTROL_GLOBAL_HTML = "globalhtmltips";
    private static final String CONTROL_SESSION_HTML = "sessionhtmltips";
    private static final String SESSION_TYPE = "session_type";

    // 参数树配置定义
    public static final ParamTreeConfig PARAM_TREE_SESSION_CONFIG = ParamTreeConfig.createSessionVarConfig();

    public static final ParamTreeConfig PARAM_TREE_GLOBAL_CONFIG = ParamTreeConfig.createGlobalVarConfig();

    // 校验变量名只能包含英文、数字和部分特殊符号（-_）
    private static final Pattern VALID_INPUT_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");


    @Override
    protected boolean isParamStructureMutable(){
        return true;
    }

    /**
     * Each grid registers a fixed group name equal to its entry key and the INPUT direction for
     * every action. Global definitions are switched to BOTH afterwards in
     * afterSaveParamTreeConfig.
     */
    @Override
    protected void registerParamTreeConfig(){
        // 取消了父类提供的初始化, 手动初始化会话变量和全局变量
        registerParamTreeConfig(PARAM_TREE_SESSION_CONFIG, action -> ENTRY_ENTITY_SESSION_VAR, action -> ParamDirection.INPUT);
        registerParamTreeConfig(PARAM_TREE_GLOBAL_CONFIG, action -> ENTRY_ENTITY_GLOBAL_VAR, action -> ParamDirection.INPUT);
    }

    @Override
    public void initialize() {
        // 初始化combo属性值
        super.setComboItem();
        // Combo items are set before the parent initializes, and initControl runs last so the lock
        // check is applied on top of the parent's setup.
        super.initialize();

        initControl();
    }

    /**
     * The body is empty, so nothing is built at this event. The form's values are set up in
     * afterCreateNewData instead.
     */
    @Override
    public void createNewData(BizDataEventArgs e){}

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // The parent's listeners are kept, and only the OK button is added, so click() sees no
        // other key here.
        addClickListeners(BTNOK);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The notices are rendered only after the parent has bound the data. Then the
        // multi-language checkbox is locked on child global rows, and the global param-source
        // control is hidden.
        loadGlobalParamNotice();
        loadSessionParamNotice();
        setGlobalParamFieldEnable();
        this.getView().setVisible(false, PARAM_TREE_GLOBAL_CONFIG.getParamSourceKey());
    }

    @Override
    public void afterCreateNewData(EventObject e){
        // 初始化属性值
        super.initData();
        // 初始化全局变量
        initGlobalParams();
    }

    /**
     * Answers true for every entry key, session and global alike.
     */
    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey){
        return true;
    }

    @Override
    public void click(EventObject evt) {
        Button source = (Button)evt.getSource();
        if (source.getKey().equals(BTNOK)) {
            // Nothing is written to the flow unless every session and global row passes checkData.
            if (checkData()) {
                addParamDefinition();
            }
        }
    }

    @Override
    protected void afterSaveParamTreeConfig(ParamTreeConfig config, Flow flow, Action action){
        super.afterSaveParamTreeConfig(config, flow, action);
        // 全局变量需要单独处理 是否为多语言变量
        Map<String, ParamDefinition> paramMap = action.getParams().get("global");
        DynamicObjectCollection globalEntry = this.getModel().getEntryEntity(PARAM_TREE_GLOBAL_CONFIG.getEntryEntityKey());
        if (globalEntry == null || globalEntry.isEmpty()){
            return;
        }
        // Each global grid row is matched to its definition by name. Rows whose name has no
        // definition are skipped.
        globalEntry.forEach(row -> {
            String paramName = row.getString(PARAM_TREE_GLOBAL_CONFIG.getNameKey());
            ParamDefinition param = paramMap.get(paramName);
            if (param == null) {
                return;
            }
            java.util.Map<String,String> customProperties = param.getCustomProperties();
            if (customProperties == null) {
                customProperties = new HashMap<>(1);
            }
            // The flag is stored as the string "true" or "false". initGlobalParams reads it back
            // with Boolean.parseBoolean when the form is next created.
            customProperties.put("ismultilang", String.valueOf(row.getBoolean("ismultilang")));
            customProperties.put("group", "global");
            param.setCustomProperties(customProperties);
            // Replaces the INPUT direction given to the global tree at registration.
            param.setDirection(ParamDirection.BOTH);// 设置为both方向
        });
    }

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int nodeId) {

        return super.nodeValidate(noteType, nodeId);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e){
        ChangeData[] changeSets = e.getChangeSet();
        if (changeSets == null || changeSets.length==0){
            return;
        }
        // Only the first entry of the change set is examined, and its row index is used for every
        // revert below.
        ChangeData data = changeSets[0];
        String propertyName = e.getProperty().getName();
        if (SESSION_NAME.equals(propertyName)) {
            Object newValue = data.getNewValue();
            // 先校验会话变量输入变量名是否符合条件
            if (newValue != null && !VALID_INPUT_NAME_PATTERN.matcher(newValue.toString()).matches()) {
                // The rejected name is undone by clearing the cell with initValue, writing the old
                // value back and refreshing that cell. Returning here keeps the bad name out of
                // the duplicate check.
                this.getModel().initValue(propertyName, null, data.getRowIndex());
                this.getModel().setValue(propertyName, data.getOldValue(), data.getRowIndex());
                this.getView().updateView(propertyName, data.getRowIndex());
                // 提示
                this.getView().showTipNotification(ResManager.loadKDString("变量名只能包含英文、数字和部分特殊符号（-_）", "GaiProcessSessionVariablePlugin_03", "ai-gai-plugin"));
                return;
            }
            DynamicObjectCollection rows = this.getModel().getEntryEntity(ENTRY_ENTITY_SESSION_VAR);
            if (!rows.isEmpty()){
                for (int i=0;i<rows.size();i++){
                    // A clash needs another row with the same name and the same non-null pid as
                    // the edited row, so only siblings are compared. For example, two children
                    // named "id" under pid 5 clash, but "id" under pid 5 and "id" under pid 6 do
                    // not. A null new value never matches, so it is not treated as a duplicate.
                    if (data.getRowIndex() == i
                            || !rows.get(i).getString(propertyName).equals(newValue)
                            || data.getDataEntity().get("pid") == null
                            || rows.get(i).get("pid") == null
                            || !rows.get(i).get("pid").equals(data.getDataEntity().get("pid"))){
                        continue;
                    }
                    // The clashing edit is reverted the same way as an invalid name, and the loop
                    // stops at the first sibling found.
                    this.getModel().initValue(propertyName, null, data.getRowIndex());
                    this.getModel().setValue(propertyName, data.getOldValue(), data.getRowIndex());
                    this.getView().updateView(propertyName, data.getRowIndex());
                    this.getView().showTipNotification(ResManager.loadKDString("同节点的变量名不可重复", "GaiProcessSessionVariablePlugin_04", "ai-gai-plugin"));
                    break;
                }
            }
            // The model is marked changed even when the edit was just reverted above.
            this.getModel().setDataChanged(true);
        }else if (PARAM_TREE_GLOBAL_CONFIG.getReferenceParam().equals(propertyName)
                || PARAM_TREE_GLOBAL_CONFIG.getTypeKey().equals(propertyName)
                || PARAM_TREE_GLOBAL_CONFIG.getNameKey().equals(propertyName)
                || SESSION_TYPE.equals(propertyName)){
            // Apart from session_name, only the global reference, type and name keys and
            // session_type reach the parent handler. Changes to any other property are ignored
            // here.
            super.propertyChanged(e);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // A newly added row may be a child row, so the checkbox lock is applied again over the
        // whole global grid.
        setGlobalParamFieldEnable();
    }

    private void initControl(){
        ViewService viewService = getNodePropertyDesigner().getFlowEditingContext().getService(ViewService.class);
        boolean lock = viewService.isLock();
        // When the editing context is locked, the session grid, the row buttons of both grids and
        // OK are disabled, so no change can be saved from this form.
        if (lock){
            getView().setEnable(false,
                    new String[]{
                            ENTRY_ENTITY_SESSION_VAR,
                            "input_newentry",
                            "input_insertentry",
                            "input_deleteentry",
                            BTNOK,
                            "global_newentry",
                            "global_insertentry",
                            "global_deleteentry"
                    }
            );
        }
    }

    @Override
    protected void saveParamTreeConfig(ParamTreeContext context, Flow flow, Action action) {
        ParamTreeConfig config = context.getConfig();
        String paramGroup = context.getParamGroup(action);
        ParamDirection direction = context.getParamDirection(action);
        // The whole group is cleared before the tree is rewritten, so rows deleted in the grid do
        // not survive in the action.
        action.clearGroupParams(paramGroup);
        ParamTreeSaver.create(config, this.getView(), this.getModel()).saveTreeData(this.getGaiProcessView(), flow, action, direction, paramGroup, true);

        //特殊处理：子类可以重写afterSaveParamTreeConfig，实现业务差异处理
        afterSaveParamTreeConfig(config, flow, action);
    }

    private boolean checkData() {
        // 1.会话变量和全局变量的参数命名检查
        // 2.会话变量、全局变量、输入节点命名的重复性检查
        Flow flow = getFlow();
        DynamicObjectCollection sessionParams = this.getModel().getEntryEntity(ENTRY_ENTITY_SESSION_VAR);
        DynamicObjectCollection globalParams = this.getModel().getEntryEntity(ENTRY_ENTITY_GLOBAL_VAR);
        // Input-node parameters are read from the action's DEFAULT_GROUP and flattened into dotted
        // full paths. For example, an object "user" with a property "name" yields both "user" and
        // "user.name".
        List<ParamDefinition> defaultParams = getAction(flow).getParamByGroup("DEFAULT_GROUP");
        Map<String, String> defaultParamFullPath2Name = new HashMap<>(defaultParams.size());
        for(ParamDefinition defaultParam : defaultParams){
            StringBuilder refPath = new StringBuilder();
            getParamPath(defaultParam, refPath, defaultParamFullPath2Name);
        }
        // 建立参数id和全路径的映射
        Map<Long, String> sessionParamId2Path = getParamId2PathMap(sessionParams, SESSION_NAME);
        Map<Long, String> globalParamId2Path = getParamId2PathMap(globalParams, GLOBAL_NAME);

        if (!CollectionUtils.isEmpty(sessionParams)){
            // i is the 1-based row number shown in messages, counted in collection order. Checking
            // stops at the first failing row.
            int i = 1;
            for (DynamicObject sessionParam : sessionParams ){
                // 校验参数名
                String sessionName = sessionParam.getString(SESSION_NAME);
                String sessionFullPath = sessionParamId2Path.get(sessionParam.getLong("id"));
                if (StringUtils.isEmpty(sessionName)){
                    String title = String.format(
                            ResManager.loadKDString("第%s行'变量名'不能为空", "GaiProcessSessionVariablePlugin_01", "ai-gai-plugin")
                            , i);
                    this.getView().showErrorNotification(title);
                    return false;
                }
                if (!VALID_INPUT_NAME_PATTERN.matcher(sessionName).matches()){
                    String title = String.format(
                            ResManager.loadKDString("第%s行'变量名'只能包含英文、数字和部分特殊符号（-_）", "GaiProcessSessionVariablePlugin_02", "ai-gai-plugin")
                            , i
                    );
                    this.getView().showErrorNotification(title);
                    return false;
                }
                // Conflicts compare full paths, not bare names. A top-level session "token"
                // clashes with a top-level global "token" or an input parameter "token", but
                // "a.token" and "b.token" do not.
                if (globalParamId2Path.containsValue(sessionFullPath)
                        || defaultParamFullPath2Name.containsKey(sessionFullPath)) {
                    String title = String.format(ResManager.loadKDString(
                            "{%s}参数名冲突，会话变量、全局变量及输入节点输入参数名称不可重复。",
                            "GaiProcessSessionVariablePlugin_09", "ai-gai-plugin"), sessionName);
                    this.getView().showErrorNotification(title);
                    return false;
                }
                i++;
            }
        }
        if (!CollectionUtils.isEmpty(globalParams)){
            int i = 1;
            for (DynamicObject param : globalParams){
                String globalName = param.getString(GLOBAL_NAME);
                String globalFullPath = globalParamId2Path.get(param.getLong("id"));
                boolean isMultiLang = param.getBoolean("ismultilang");
                //检查多语言的默认值不能为空
                String defaultValue = param.getString("global_reference");
                // A multi-language global row must carry a default value in global_reference. Rows
                // without the flag may leave it empty.
                if (isMultiLang && StringUtils.isEmpty(defaultValue)){
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString(
                                    "第%s行'默认值'不能为空。",
                                    "GaiProcessSessionVariablePlugin_08", "ai-gai-plugin"), i)
                    );
                    return false;
                }
                // The same path comparison runs in the other direction, against the session paths
                // and the input-node paths.
                if (sessionParamId2Path.containsValue(globalFullPath)
                        || defaultParamFullPath2Name.containsKey(globalFullPath)) {
                    String title = String.format(ResManager.loadKDString(
                            "{%s}参数名冲突，会话变量、全局变量及输入节点输入参数名称不可重复。",
                            "GaiProcessSessionVariablePlugin_09", "ai-gai-plugin"), globalName);
                    this.getView().showErrorNotification(title);
                    return false;
                }
                i++;
            }

        }

        // Reached only when every session and global row passed. Each failure above shows exactly
        // one error notification.
        return true;
    }

    /**
     * Maps each row id to its dotted path, built from the given name column. Top-level rows (pid
     * 0) map to their bare name. Other rows start as ".name", and getParenPath prepends their
     * ancestors. For rows 1 "a" (pid 0), 2 "b" (pid 1) and 3 "c" (pid 2), row 3 goes ".c", then
     * ".b.c", then "a.b.c".
     */
    private Map<Long, String> getParamId2PathMap(DynamicObjectCollection params, String columnNameKey){
        Map<Long, String> paramId2Path = new HashMap<>(10);
        for (DynamicObject param : params){
            Long paramId = param.getLong("id");
            String paramName = param.getString(columnNameKey);
            StringBuilder fullPath = new StringBuilder();
            long pId = param.getLong("pid");
            if (0L == pId){
                paramId2Path.put(paramId, paramName);
                continue;
            }
            String tempPath = fullPath.toString();
            fullPath.setLength(0);
            fullPath.append(".").append(paramName).append(tempPath);
            getParenPath(paramId, param, params, fullPath, paramId2Path, columnNameKey);
        }
        return paramId2Path;
    }

    /**
     * Scans for the row whose id equals the child's pid. At a top-level parent it stores the
     * parent name plus the accumulated path under the original paramId and stops. Otherwise it
     * prepends ".name" and recurses from that parent. If no parent row exists, no entry is stored
     * for paramId.
     */
    private void getParenPath(Long paramId, DynamicObject childParam, DynamicObjectCollection params, StringBuilder fullPath, Map<Long, String> paramId2Path, String columnNameKey){
        for (DynamicObject param : params){
            if (param.getLong("id") != childParam.getLong("pid")){
                //不是父辈参数，继续
                continue;
            }
            long pId = param.getLong("pid");
            String paramName = param.getString(columnNameKey);
            if (0L == pId){
                //已经是最顶层
                paramId2Path.put(paramId, paramName + fullPath);
                break;
            }
            String tempPath = fullPath.toString();
            fullPath.setLength(0);
            fullPath.append(".").append(paramName).append(tempPath);
            getParenPath(paramId, param, params, fullPath, paramId2Path, columnNameKey);
        }
    }

    /**
     * Fills a map from full path to bare name, and checkData uses only its keys. An object is
     * recognised by comparing type descriptions with OBJECT, and only objects are descended into.
     */
    private void getParamPath(ParamDefinition defaultParam, StringBuilder refPath, Map<String, String> defaultParamFullPath2Name){
        boolean isObjectType = ParamType.OBJECT.getDesc().equals(defaultParam.getType().getDesc());
        List<ParamDefinition> childParams = isObjectType ? ((ObjectParamDefinition)defaultParam).getProperties() : null;
        String paramName = defaultParam.getName();
        if(refPath.length()>0){
            refPath.append(".");
        }
        String fullPath = refPath.append(paramName).toString();
        defaultParamFullPath2Name.put(fullPath, paramName);
        if (!CollectionUtils.isEmpty(childParams)) {
            for (ParamDefinition childParam : childParams) {
                // 每个子参数都从当前参数的路径开始拼接
                getParamPath(childParam, new StringBuilder(fullPath), defaultParamFullPath2Name);
            }
        }
    }

    // 按钮点击
    private void addParamDefinition(){
        Flow flow = getFlow();
        Start start = flow.getStart();
        // The steps run in order: session rows into Start, then the global tree save, the flow
        // update and reference validation. Any exception shows its message and leaves the form
        // open.
        try {
            // 处理会话变量
            addSeesionParamDefinition(flow);
            // 保存全局变量（处理全局变量）
            saveParamTreeConfig(PARAM_TREE_GLOBAL_CONFIG.getEntryEntityKey(), flow, start);
            //参数更新到视图端，更新flow对象
            getNodePropertyDesigner().getFlowEditingContext().getService(ModelService.class).updateFlow(flow);
            // 发送校验指令，处理引用参数变化
            ValidateService validateService = getNodePropertyDesigner().getFlowEditingContext().getService(ValidateService.class);
            validateService.validateNodeRefrenceParams(start.getId(), start.getNodeType(),true);
            validateService.sendNodeValidateInfos();
            // The form closes only after every step above has succeeded.
            this.getView().close();
        }catch (Exception e){
            this.getView().showErrorNotification(e.getMessage());
        }

    }


    private void addSeesionParamDefinition(Flow flow){
        // Start.addSessionParamDefinition receives the grid rows directly and is skipped when the
        // session entry is absent.
        DynamicObjectCollection dynamicObjectCollection = getModel().getEntryEntity(PARAM_TREE_SESSION_CONFIG.getEntryEntityKey());
        if (dynamicObjectCollection != null){
            Start start = flow.getStart();
            start.addSessionParamDefinition(dynamicObjectCollection);
        }

    }

    // 回填全局变量的多语言标识
    private void initGlobalParams(){
        Flow flow = getFlow();
        Start action = getAction(flow);
        Map<String, ParamDefinition> globalParams = action.getParams().get("global");
        DynamicObjectCollection globalEntry = this.getModel().getEntryEntity(PARAM_TREE_GLOBAL_CONFIG.getEntryEntityKey());
        if (globalEntry == null || globalEntry.isEmpty()){
            return;
        }
        if (globalParams == null || globalParams.isEmpty()){
            return;
        }
        globalEntry.forEach(row -> {
            String paramName = row.getString(PARAM_TREE_GLOBAL_CONFIG.getNameKey());
            ParamDefinition param = globalParams.get(paramName);
            if (param == null) {
                return;
            }
            Map<String,String> customProperties = param.getCustomProperties();
            // Rows whose definition has no custom properties keep the value the grid already
            // holds.
            if (customProperties == null || customProperties.isEmpty()){
                return;
            }
            // A missing "ismultilang" key reads as false.
            String isMultiLang = customProperties.getOrDefault("ismultilang", Boolean.FALSE.toString());
            row.set("ismultilang", Boolean.parseBoolean(isMultiLang));
        });
    }

    private void loadGlobalParamNotice(){
        // Two localized sentences fill %1$s and %2$s of the localized HTML wrapper, with the
        // second shown in bold. The result becomes the Html control's content.
        Html html = this.getControl(CONTROL_GLOBAL_HTML);
        // 使用一个 div 将所有内容包裹起来，并将样式应用于该 div。
        String notice = ResManager.loadKDString("<div style=\"background-color: transparent; font-family: sans-serif; line-height: 1.6; color: #333;\"> %1$s <strong>%2$s</strong> </div>",
                "GaiProcessSessionVariablePlugin_10", "ai-gai-plugin",
                ResManager.loadKDString("全局变量作用域为单次任务流实例，下次运行时变量值将重置，用于存储多语言提示语、全局参数、API密钥等。",
                        "GaiProcessSessionVariablePlugin_05", "ai-gai-plugin"),
                ResManager.loadKDString("注意：多语言词条变量需翻译并制作语言包，运行时将匹配当前语言读取变量值。",
                        "GaiProcessSessionVariablePlugin_06", "ai-gai-plugin")
        );
        html.setConent(notice);
    }

    private void loadSessionParamNotice(){
        // Same wrapping as the global notice, but with a single %1$s slot for one localized
        // sentence.
        Html html = this.getControl(CONTROL_SESSION_HTML);
        // 使用一个 div 将所有内容包裹起来，并将样式应用于该 div。
        String notice = ResManager.loadKDString("<div style=\"background-color: transparent; font-family: sans-serif; line-height: 1.6; color: #333;\"> %1$s </div>",
                "GaiProcessSessionVariablePlugin_11", "ai-gai-plugin",
                ResManager.loadKDString("会话变量作用域为会话级，变量值可跨多轮对话传递。可用于存储历史对话记录、用户偏好、任务检查清单（checkList）等需留存的会话信息。",
                        "GaiProcessSessionVariablePlugin_07", "ai-gai-plugin")
        );
        html.setConent(notice);
    }

    private void setGlobalParamFieldEnable(){
        DynamicObjectCollection globalParams = this.getModel().getEntryEntity(PARAM_TREE_GLOBAL_CONFIG.getEntryEntityKey());
        for (DynamicObject param : globalParams){
            Object parentId = param.get("pid");
            // Only child rows, whose pid is neither null nor 0, are locked. Top-level global rows
            // keep the checkbox editable.
            if (parentId == null || Long.parseLong(parentId.toString()) == 0){continue;}
            // The view row index is seq minus one, so a row with seq 3 disables row 2.
            int row = param.getInt("seq")-1;
            this.getView().setEnable(false, row, new String[]{"ismultilang"});
        }
    }
}
