/*
 * Backs a dialog for adding or editing one REST API tool definition: header fields such as name,
 * description, path, method and Content-Type, plus two tree entries of input and output
 * parameters. On open it either fills the form from a JSON "apiInfo" custom parameter or starts
 * one blank row per tree. The chosen HTTP method drives the parameter-type and pass-method combo
 * lists. Operation and property-change handlers keep the trees consistent: children only under
 * object types, subtree removal, and body-only rules under POST. On OK the form is validated,
 * serialized through the RESTful tool handler and returned to the parent view.
 */
package kd.ai.gai.plugin.agent.tool;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.core.agent.tool.ToolConstant;
import kd.ai.gai.core.agent.tool.openapi.v3.models.HttpMethod;
import kd.ai.gai.core.service.tool.ApiParamTarget;
import kd.ai.gai.core.service.tool.handler.ToolRegistry;
import kd.ai.gai.core.service.tool.handler.ToolTypeHandler;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.FormOperate;

/**
 * @description: 添加/修改接口插件
 */
public class GaiToolAddApiPlugin extends AbstractBillPlugIn {

    /**
     * 请求方法
     */
    private final static String KEY_METHOD = "api_method";
    /**
     * 输入参数类型
     */
    private final static String KEY_IN_VAR_TYPE = "api_in_var_type";
    /**
     * 输入参数传入方法
     */
    private final static String KEY_IN_VAR_PARAM_WAY = "api_in_var_param_way";
    /**
     * 输出参数类型
     */
    private final static String KEY_OUT_VAR_TYPE = "api_out_var_type";
    /**
     * 输入参数默认值
     */
    private final static String KEY_IN_VAR_DEFAULT = "api_in_var_default";

    /**
     * 输入参数
     */
    private final static String INPUTTREE = "inputtree";
    /**
     * 输出参数
     */
    private final static String OUTPUTTREE = "outputtree";

    /**
     * 确定按钮
     */
    private final static String btnok = "btnok";

    /**
     * 删除输入参数
     */
    private final static String DELETEENTRYINPUT = "deleteentryinput";

    /**
     * 删除输出参数
     */
    private final static String DELETEENTRYOUTPUT = "deleteentryoutput";

    /**
     * Resolved once per plugin instance for the RESTful API tool type; only setReturnData uses it,
     * to turn the two parameter trees into request and response sections of the returned JSON.
     */
    private final ToolTypeHandler toolTypeHandler = ToolRegistry.getHandler(ToolConstant.ToolType.RESTFUL_API);

    @Override
    public void registerListener(EventObject e) {
        // Without this click listener on the OK button, click() would never receive the confirm
        // action.
        super.registerListener(e);
        Button btnok = this.getControl(GaiToolAddApiPlugin.btnok);
        btnok.addClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Two paths follow: edit mode when an "apiInfo" JSON string was passed in, or a fresh form
        // seeded from the model's default method.
        super.afterCreateNewData(e);
        // 隐藏 Content-Type
        this.getView().setVisible(false, "content_type");
        // 标题
        this.getModel().setValue("title", ResManager.loadKDString("添加接口", "GaiToolAddApiPlugin_14", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("base_info", ResManager.loadKDString("基础信息", "GaiToolAddApiPlugin_15", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("input_var", ResManager.loadKDString("输入参数", "GaiToolAddApiPlugin_16", "ai-gai-plugin", new Object[0]));
        this.getModel().setValue("output_var", ResManager.loadKDString("输出参数", "GaiToolAddApiPlugin_17", "ai-gai-plugin", new Object[0]));

        // json对象，进入界面携带参数
        JSONObject apiInfo = JSONObject.parseObject((String) this.getView().getFormShowParameter().getCustomParam("apiInfo"), Feature.OrderedField);
        // Feature.OrderedField keeps JSON key order, so parameter rows are created in the same
        // order as the incoming definition. When the custom parameter is absent the parse gives
        // null and the else branch runs.
        if (null != apiInfo) {
            // 增加始终禁用状态
            String source = apiInfo.getString("source");
            // A source equal, ignoring case, to the built-in source constant makes the whole
            // definition read-only: the content panel and both trees are disabled, and the button
            // bars and operation columns are hidden.
            if (!StringUtils.isEmpty(source) && ToolConstant.ToolSource.KINGDEE.getSource().equalsIgnoreCase(source)) {
                this.getView().setEnable(Boolean.FALSE, "contentpanel", INPUTTREE, OUTPUTTREE);
                this.getView().setVisible(Boolean.FALSE, "buttonap", "buttonap1", "in_oper_column", "out_oper_column");
            }
            // 请求方法
            String method = apiInfo.getString("method");
            // 接口名称
            this.setLocaleValue("api_name", apiInfo.get("name"), -1);
            // 接口描述
            this.setLocaleValue("api_description", apiInfo.get("description"), -1);
            // 接口路径
            this.getModel().setValue("api_url", apiInfo.getString("location"));
            // 请求方式
            this.getModel().setValue(KEY_METHOD, method);
            // 测试状态
            this.getModel().setValue("test_status", apiInfo.getString("testStatus"));
            // 启用状态
            this.getModel().setValue("enable", apiInfo.getString("enable"));
            // Content-Type
            this.getModel().setValue("content_type", apiInfo.getString("contentType"));

            // The method-dependent setup runs before the trees are filled. The pass method each
            // row loads from the JSON is therefore written after any reset those setup methods
            // make.
            setParamWay(method);
            // Only the exact upper-case enum name "POST" selects the POST layout here; every other
            // method, including an empty one, gets the basic-type layout.
            if (StringUtils.isNotEmpty(method) && HttpMethod.POST.name().equals(method)) {
                // post
                selectPostMethod();
            } else {
                // get and other
                selectGetMethod();
            }

            // 输入参数
            JSONObject inputParams = apiInfo.getJSONObject("inputParams");
            // Row -1 marks the top level, so each key of inputParams becomes a root row appended
            // with createNewEntryRow.
            buildInputParamTree(inputParams, INPUTTREE, -1);

            // 输出参数
            JSONObject outputParams = apiInfo.getJSONObject("outputParams");
            buildOutputParamTree(outputParams, OUTPUTTREE, -1);
        } else {
            // New definition: the method comes from the model's default value, and the same combo
            // and Content-Type setup as in edit mode is applied.
            String method = (String) this.getModel().getValue(KEY_METHOD);
            setParamWay(method);
            if (StringUtils.isNotEmpty(method) && HttpMethod.POST.name().equals(method)) {
                // post
                selectPostMethod();
            } else {
                // get and other
                selectGetMethod();
            }
            // 新增一行
            this.getModel().createNewEntryRow(INPUTTREE);
            // Each tree starts with one empty row to fill in. These rows are created after the
            // method setup, so its pass-method reset does not touch them.
            this.getModel().createNewEntryRow(OUTPUTTREE);
        }
    }

    // 构建输入参数树形结构
    private void buildInputParamTree(JSONObject inputParams, String entryKey, int paranRow) {
        // Each entry maps a parameter name to a schema object carrying type, paramWay, desc,
        // default and, for objects, properties; arrays keep their element schema under items. For
        // example {"type":"array","items":{"type":"number"}} becomes the row type "array<float>".
        // Children come from the properties of paramObject, which is items for arrays and the
        // parameter itself otherwise. Each child is inserted under the row just created, so
        // nesting depth follows the JSON.
        Set<Map.Entry<String, Object>> entries = inputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            String paramWay = inputParam.getString("paramWay");
            JSONObject paramObject;
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            // This second mapping covers non-array types; an array type already starts with
            // "array<" and cannot match.
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            if (paranRow != -1) {
                // insertEntryRow places a child under the parent row and returns its index. Child
                // rows get their default-value cell disabled, while root rows keep it editable.
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
                // 树形布局，需要下线设置当前行不可编辑
                this.getView().setEnable(Boolean.valueOf(false), newEntryRow, "api_in_var_default");
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }

            this.getModel().setValue("api_in_var_name", name, newEntryRow);
            this.getModel().setValue(KEY_IN_VAR_TYPE, type, newEntryRow);
            // The description is read from the outer parameter object even for arrays, unlike the
            // output tree, which reads it from items.
            this.setLocaleValue("api_in_var_desc", inputParam.get("desc"), newEntryRow);
            // The items schema's default wins when present; otherwise the outer object's default
            // is used. For non-arrays both lookups hit the same object.
            this.getModel().setValue("api_in_var_default", paramObject.getString("default") != null ? paramObject.getString("default") : inputParam.getString("default"), newEntryRow);
            this.getModel().setValue("api_in_var_param_way", paramWay, newEntryRow);
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                this.buildInputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    // 构建输出参数树形结构
    private void buildOutputParamTree(JSONObject outputParams, String entryKey, int paranRow) {
        // Mirrors buildInputParamTree with the same type mapping, but output rows carry no pass
        // method or default value.
        Set<Map.Entry<String, Object>> entries = outputParams.entrySet();
        for (Map.Entry<String, Object> entry : entries) {
            JSONObject inputParam = (JSONObject) entry.getValue();
            String type = inputParam.getString("type");
            JSONObject paramObject;
            if (type.equals("array")) {
                paramObject = inputParam.getJSONObject("items");
                type = paramObject.getString("type");
                if ("number".equals(type)) {
                    type = "float";
                }
                type = "array<" + type + ">";
            } else {
                paramObject = inputParam;
            }
            if ("number".equals(type)) {
                type = "float";
            }
            String name = entry.getKey();
            int newEntryRow = 0;
            if (paranRow != -1) {
                newEntryRow = this.getModel().insertEntryRow(entryKey, paranRow);
            } else {
                newEntryRow = this.getModel().createNewEntryRow(entryKey);
            }

            this.getModel().setValue("api_out_var_name", name, newEntryRow);
            this.getModel().setValue(KEY_OUT_VAR_TYPE, type, newEntryRow);
            // The description is read from paramObject, so an array parameter's description comes
            // from its items schema.
            this.setLocaleValue("api_out_var_desc", paramObject.get("desc"), newEntryRow);
            if (paramObject.containsKey("properties")) {
                JSONObject properties = paramObject.getJSONObject("properties");
                this.buildOutputParamTree(properties, entryKey, newEntryRow);
            }
        }
    }

    /**
     * Only the OK button is handled; its key is lower-cased before comparing with the constant.
     */
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if (StringUtils.lowerCase(key).equals(GaiToolAddApiPlugin.btnok)) {
            // checkRequiredParam returns true after it has already shown the first failing rule,
            // so the dialog simply stays open.
            if (this.checkRequiredParam()) {
                return;
            }
            // The result is returned only when a path is set. If serialization fails, the dialog
            // stays open so the user can correct the rows; otherwise it closes.
            if (StringUtils.isNotEmpty((String) this.getModel().getValue("api_url"))) {
                //回传数据
                boolean isSuccess = setReturnData();
                if (!isSuccess) {
                    return;
                }
            }
            this.getView().close();
        }
    }

    // 校验必填项
    private boolean checkRequiredParam() {
        // Returns true on the first failed check and shows one error for it. The order is name,
        // description, path, method, then each input row (name, type, description, pass method),
        // then each output row (name, type, description). The name and description are
        // multilingual values, which is why they are compared through toString().
        if (StringUtils.isEmpty(this.getModel().getValue("api_name").toString())) {
            String message = ResManager.loadKDString("接口名称不能为空", "GaiToolAddApiPlugin_3", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        if (StringUtils.isEmpty(this.getModel().getValue("api_description").toString())) {
            String message = ResManager.loadKDString("接口描述不能为空", "GaiToolAddApiPlugin_13", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        if (StringUtils.isEmpty((String) this.getModel().getValue("api_url"))) {
            String message = ResManager.loadKDString("接口路径不能为空", "GaiToolAddApiPlugin_4", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        if (StringUtils.isEmpty((String) this.getModel().getValue(KEY_METHOD))) {
            String message = ResManager.loadKDString("请求方法不能为空", "GaiToolAddApiPlugin_12", "ai-gai-plugin", new Object[0]);
            this.getView().showErrorNotification(message);
            return true;
        }
        // Tree entries are flat collections, so this loop covers child rows at every depth in
        // entry order.
        if (this.getModel().getEntryEntity(INPUTTREE).size() > 0) {
            for (int i = 0; i < this.getModel().getEntryEntity(INPUTTREE).size(); i++) {
                if (StringUtils.isEmpty((String) this.getModel().getValue("api_in_var_name", i))) {
                    String message = ResManager.loadKDString("输入参数名不能为空", "GaiToolAddApiPlugin_5", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) this.getModel().getValue(KEY_IN_VAR_TYPE, i))) {
                    String message = ResManager.loadKDString("输入参数类型不能为空", "GaiToolAddApiPlugin_6", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty(this.getModel().getValue("api_in_var_desc", i).toString())) {
                    String message = ResManager.loadKDString("输入参数说明不能为空", "GaiToolAddApiPlugin_7", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) this.getModel().getValue(KEY_IN_VAR_PARAM_WAY, i))) {
                    String message = ResManager.loadKDString("输入传入方法不能为空", "GaiToolAddApiPlugin_8", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        // Output rows have no pass-method field and are not checked for one.
        if (this.getModel().getEntryEntity(OUTPUTTREE).size() > 0) {
            for (int i = 0; i < this.getModel().getEntryEntity(OUTPUTTREE).size(); i++) {
                if (StringUtils.isEmpty((String) this.getModel().getValue("api_out_var_name", i))) {
                    String message = ResManager.loadKDString("输出参数名不能为空", "GaiToolAddApiPlugin_9", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty((String) this.getModel().getValue(KEY_OUT_VAR_TYPE, i))) {
                    String message = ResManager.loadKDString("输出参数类型不能为空", "GaiToolAddApiPlugin_10", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
                if (StringUtils.isEmpty(this.getModel().getValue("api_out_var_desc", i).toString())) {
                    String message = ResManager.loadKDString("输出参数说明不能为空", "GaiToolAddApiPlugin_11", "ai-gai-plugin", new Object[0]);
                    this.getView().showErrorNotification(message);
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs eventArgs) {
        super.beforeDoOperation(eventArgs);
        // Four operations are guarded: inserting a child row and deleting a row, each for the
        // input and the output tree. Each acts on the tree grid's focus row.
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (opKey.equals("insertentryinput")) {
            TreeEntryGrid treeEntryGrid = this.getControl(INPUTTREE);
            int row = treeEntryGrid.getEntryState().getFocusRow();
            String type = (String) this.getModel().getValue(KEY_IN_VAR_TYPE, row);
            // A child can be added only under a row whose lower-cased type contains "object", so
            // "object" and "array<object>" pass. For example "array<string>" is cancelled with the
            // basic-type message, and an empty type is cancelled with a prompt to choose one
            // first.
            if (StringUtils.isEmpty(type)) {
                String message = ResManager.loadKDString("请先选择参数类型", "GaiToolAddApiPlugin_1", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else if (!StringUtils.lowerCase(type).contains("object")) {
                String message = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            }
        } else if (opKey.equals("insertentryoutput")) {
            TreeEntryGrid treeEntryGrid = this.getControl(OUTPUTTREE);
            int row = treeEntryGrid.getEntryState().getFocusRow();
            String type = (String) this.getModel().getValue(KEY_OUT_VAR_TYPE, row);
            if (StringUtils.isEmpty(type)) {
                String message = ResManager.loadKDString("请先选择参数类型", "GaiToolAddApiPlugin_1", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else if (!StringUtils.lowerCase(type).contains("object")) {
                String message = ResManager.loadKDString("基本类型字段不允许创建子层级", "GaiToolAddApiPlugin_0", "ai-gai-plugin", new Object[0]);
                this.getView().showTipNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            }
        } else if (opKey.equals("deleteentryinput")) {
            TreeEntryGrid treeEntryGrid = this.getControl(INPUTTREE);
            int row = treeEntryGrid.getEntryState().getFocusRow();

            DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(INPUTTREE);
            // Groups every row by its parent id "pid" so that children can be found by a parent's
            // "id". Root rows fall under pid 0.
            Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
            for (DynamicObject input : inputArrays) {
                if (null == pidMap.get(input.getLong("pid"))) {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(input);
                    pidMap.put(input.getLong("pid"), list);
                } else {
                    pidMap.get(input.getLong("pid")).add(input);
                }
            }

            // Root rows can always be deleted. A child is refused when it is its parent's only
            // child, so an object row keeps at least one child: with two children one may go, with
            // one it may not.
            DynamicObject deleteObj = inputArrays.get(row);
            // 如果是唯一子节点，不允许删除
            if (0 != deleteObj.getLong("pid") && pidMap.get(deleteObj.getLong("pid")).size() == 1) {
                String message = ResManager.loadKDString("当前父节点下唯一子节点，不允许删除！", "GaiToolAddApiPlugin_18", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else {
                // The focus row is passed as exceptRow, so only its descendants are removed here
                // and the operation itself removes the row.
                deleteChildTree(pidMap, deleteObj, INPUTTREE, row);
            }
        } else if (opKey.equals("deleteentryoutput")) {
            TreeEntryGrid treeEntryGrid = this.getControl(OUTPUTTREE);
            int row = treeEntryGrid.getEntryState().getFocusRow();

            DynamicObjectCollection outputArrays = this.getModel().getEntryEntity(OUTPUTTREE);
            Map<Long, List<DynamicObject>> pidMap = new HashMap<>(outputArrays.size());
            for (DynamicObject output : outputArrays) {
                if (null == pidMap.get(output.getLong("pid"))) {
                    List<DynamicObject> list = new ArrayList<>();
                    list.add(output);
                    pidMap.put(output.getLong("pid"), list);
                } else {
                    pidMap.get(output.getLong("pid")).add(output);
                }
            }
            // Same rule as the input tree: the last remaining child of a parent cannot be deleted.
            DynamicObject deleteObj = outputArrays.get(row);
            // 如果是唯一子节点，不允许删除
            if (0 != deleteObj.getLong("pid") && pidMap.get(deleteObj.getLong("pid")).size() == 1) {
                String message = ResManager.loadKDString("当前父节点下唯一子节点，不允许删除！", "GaiToolAddApiPlugin_18", "ai-gai-plugin", new Object[0]);
                this.getView().showErrorNotification(message);
                eventArgs.setCancelMessage(message);
                eventArgs.setCancel(true);
            } else {
                deleteChildTree(pidMap, deleteObj, OUTPUTTREE, row);
            }
        }
    }

    /**
     * 递归删除子节点
     *
     * @param pidMap    树形关系结构
     * @param deleteObj 删除对象
     * @param entryKey  入参、出参
     * @param exceptRow 焦点行，此处不删除
     */
    private void deleteChildTree(Map<Long, List<DynamicObject>> pidMap, DynamicObject deleteObj, String entryKey, int exceptRow) {
        // Children of deleteObj are found through pidMap by its id. A child with children of its
        // own recurses, which deletes its descendants and then itself. A leaf child is deleted
        // directly. The list is walked from the last collected child to the first.
        if (pidMap.get(deleteObj.getLong("id")) != null) {
            List<DynamicObject> list = pidMap.get(deleteObj.getLong("id"));
            for (int i = list.size() - 1; i >= 0; i--) {
                DynamicObject input = list.get(i);
                List<DynamicObject> childList = pidMap.get(input.getLong("id"));
                if (null != childList) {
                    deleteChildTree(pidMap, input, entryKey, exceptRow);
                } else {
                    // The value at property index 1, minus one, is used as the row's position in
                    // the entry; the code treats it as a one-based row number.
                    this.getModel().deleteEntryRow(entryKey, input.getInt(1) - 1);
                }
            }
        }
        // The starting row is skipped when it is exceptRow. In the delete operation the operation
        // removes it; in a type change the row stays and only its subtree goes.
        if (exceptRow != deleteObj.getInt(1) - 1) {
            this.getModel().deleteEntryRow(entryKey, deleteObj.getInt(1) - 1);
        }
    }

    /**
     * Under POST, a newly inserted input child gets pass method "body" and a disabled default
     * cell, matching the child rows built when loading a definition.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String opKey = ((FormOperate) eventArgs.getSource()).getOperateKey();
        if (opKey.equals("insertentryinput")) {
            String method = (String) this.getModel().getValue(KEY_METHOD);
            if (HttpMethod.POST.name().equals(method)) {
                this.getModel().getEntryEntity(INPUTTREE);
                // Without a row index, setValue writes to the entry's current row.
                this.getModel().setValue(KEY_IN_VAR_PARAM_WAY, "body");
                int index = ((TreeEntryGrid) this.getControl(INPUTTREE)).getEntryState().getFocusRow();
                this.getView().setEnable(Boolean.valueOf(false), index, "api_in_var_default");
            }
        }
    }

    /**
     * post-请求方式下，输入参数联动校验
     *
     * @param data  值管理变化源，由前端编辑引起的变化，能解析出rowIndex;程序或plugin调用setValue带出的变化，不包含行号rowIndex
     * @param key   变化的属性
     */
    private boolean isPostInvalidParamTypeOrWay(ChangeData data, String key) {
        // Returns true when it has reverted or cleared the change and shown a tip, which tells
        // propertyChanged to stop. The check runs only under POST, matched here ignoring case.
        boolean isPost = HttpMethod.POST.name().equalsIgnoreCase((String) this.getModel().getValue(KEY_METHOD));
        if (!isPost) {
            return false;
        }

        // Pass-method change on a tree-linked row. The row index is used only when it lies inside
        // the entry, so changes without a row index (-1) skip this rule.
        if (key.equalsIgnoreCase(KEY_IN_VAR_PARAM_WAY)) {
            DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(INPUTTREE);
            int currentRow = data.getRowIndex();
            if (currentRow < 0 || currentRow >= inputArrays.size()) {
                return false;
            }
            DynamicObject currentObj = inputArrays.get(currentRow);

            long pid = currentObj.getLong("pid");
            Long id = currentObj.getLong("id");
            boolean hasParent = pid != 0;
            boolean hasChild = false;
            // Any row whose pid equals this row's id makes it a parent.
            for (DynamicObject input : inputArrays) {
                if (!id.equals(input.getLong("pid"))) {
                    continue;
                } else {
                    hasChild = true;
                    break;
                }
            }
            // 有父节点or子节点，传入方法不可修改为其他方式
            if ((hasParent || hasChild) && "body".equals(data.getOldValue())) {
                this.getModel().setValue(key, "body", data.getRowIndex());
                String message = ResManager.loadKDString("有父节点或子节点的参数，传入方法不能修改为其他类型", "GaiToolAddApiPlugin_19", "ai-gai-plugin", new Object[0]);
                getView().showTipNotification(message);
                return true;
            }
        }

        String type = (String) this.getModel().getValue(KEY_IN_VAR_TYPE, data.getRowIndex());
        String way = (String) this.getModel().getValue(KEY_IN_VAR_PARAM_WAY, data.getRowIndex());
        // Substring tests against comma lists. For example way "path" with type "array<string>"
        // gives true for both flags, so the change is rejected; way "body" never triggers it.
        boolean notBodyWay = way != null && "query,path,header".contains(way);
        boolean notBasicType = type != null && !"string,integer,float,boolean".contains(type);
        // 指定传入方法不为 body
        if (notBodyWay && notBasicType) {
            // Only the field that was just changed, type or pass method, is cleared on that row,
            // and the cell is refreshed. The earlier value of the other field stays.
            this.getModel().initValue(key, null, data.getRowIndex());
            this.getView().updateView(key, data.getRowIndex());
            String message = null;
            // The message names the blocked combination from the side the user edited: the type
            // that needs body, or the pass method that allows only basic types.
            if (key.equalsIgnoreCase(KEY_IN_VAR_TYPE)) {
                message = String.format(ResManager.loadKDString("参数类型 = %s 时，传入方法必须为“body”", "GaiToolAddApiPlugin_20", "ai-gai-plugin", new Object[0]), type);
            } else {
                message = String.format(ResManager.loadKDString("传入方法 = %s 时，仅可选择参数类型为“string,integer,float,boolean”", "GaiToolAddApiPlugin_21", "ai-gai-plugin", new Object[0]), way);
            }
            this.getView().showTipNotification(message);
            return true;
        }

        return false;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();

        // Only the first change in the set is examined, together with the property that fired the
        // event.
        ChangeData data = e.getChangeSet()[0];
        // inputtree
        TreeEntryGrid inputtreeEntryGrid = this.getControl(INPUTTREE);
        // outputtree
        TreeEntryGrid outputtreeEntryGrid = this.getControl(OUTPUTTREE);

        boolean isPostInvalid;

        // fromObj compares the old value case-sensitively, while toObj lower-cases the new value.
        // Both accept only "object" and "array<object>". They are used only by the two type cases.
        boolean fromObj = null != data.getOldValue() && org.apache.commons.lang3.StringUtils.isNotEmpty(data.getOldValue().toString()) &&
                ("object".equals(data.getOldValue().toString()) || "array<object>".equals(data.getOldValue().toString()));
        String newValue = null == data.getNewValue() ? "" : data.getNewValue().toString();
        boolean toObj = StringUtils.isNotEmpty(newValue) && ("object".equals(newValue.toLowerCase()) || "array<object>".equals(newValue.toLowerCase()));

        switch (propertyName) {
            // POST shows Content-Type as application/json and offers all ten types. Any other
            // method hides Content-Type as x-www-form-urlencoded, offers basic types and moves the
            // current row to query. setParamWay then rebuilds the pass-method list for the new
            // method.
            case KEY_METHOD:
                if (StringUtils.isNotEmpty(newValue) && HttpMethod.POST.name().equals(newValue)) {
                    // post
                    selectPostMethod();
                } else {
                    // get and other
                    selectGetMethod();
                }
                setParamWay(newValue);
                break;
            case KEY_IN_VAR_PARAM_WAY:
                // A rejected pass-method change has already been reverted and reported, so nothing
                // more is done.
                isPostInvalid = isPostInvalidParamTypeOrWay(data, propertyName);
                if(isPostInvalid) {
                    return;
                }
                break;
            // Type changes follow the POST check. Switching from a non-object to an object type
            // adds one child; switching from an object type to a basic one removes the whole
            // subtree. Object to array<object>, or the reverse, keeps the existing children.
            case KEY_IN_VAR_TYPE:
                isPostInvalid = isPostInvalidParamTypeOrWay(data, propertyName);
                if(isPostInvalid) {
                    return;
                }

                // object + object => nothing
                // object + string => delete children
                if (toObj && !fromObj) {
                    // object => create children row
                    int row = inputtreeEntryGrid.getEntryState().getFocusRow();
                    // The new child is inserted under the focus row, and both parent and child are
                    // set to body, since structured values travel only in the body.
                    int newEntryRow = this.getModel().insertEntryRow(INPUTTREE, row);

                    // 输入参数传入方法设为body
                    this.getModel().setValue(KEY_IN_VAR_PARAM_WAY, "body", row);
                    this.getModel().setValue(KEY_IN_VAR_PARAM_WAY, "body", newEntryRow);

                    // Child rows never take a default value, and expanding the parent makes the
                    // new child visible at once.
                    this.getView().setEnable(Boolean.valueOf(false), newEntryRow, "api_in_var_default");
                    // 树形布局，展开-子节点
                    inputtreeEntryGrid.expand(row);
                } else if (!toObj && fromObj) {
                    // delete-当前是object，需要删除子节点
                    int row = inputtreeEntryGrid.getEntryState().getFocusRow();

                    DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(INPUTTREE);
                    Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                    for (DynamicObject input : inputArrays) {
                        if (null == pidMap.get(input.getLong("pid"))) {
                            List<DynamicObject> list = new ArrayList<>();
                            list.add(input);
                            pidMap.put(input.getLong("pid"), list);
                        } else {
                            pidMap.get(input.getLong("pid")).add(input);
                        }
                    }

                    DynamicObject deleteObj = inputArrays.get(row);

                    // The focus row is passed as exceptRow, so the row whose type changed survives
                    // and only its descendants are deleted.
                    this.deleteChildTree(pidMap, deleteObj, INPUTTREE, row);
                }

                // 清空焦点行的默认值
                this.getModel().setValue("api_in_var_default", "", inputtreeEntryGrid.getEntryState().getFocusRow());
                break;
            // Same child handling for output rows, without pass method or default-value updates
            // and without the POST check.
            case KEY_OUT_VAR_TYPE:
                // object + object => nothing
                // object + string => delete children
                if (toObj && !fromObj) {
                    // object => create children row
                    int row = outputtreeEntryGrid.getEntryState().getFocusRow();
                    this.getModel().insertEntryRow(OUTPUTTREE, row);
                    // 树形布局，展开-子节点
                    outputtreeEntryGrid.expand(row);
                } else if (!toObj && fromObj) {
                    // delete-当前是object，需要删除子节点
                    int row = outputtreeEntryGrid.getEntryState().getFocusRow();

                    DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(OUTPUTTREE);
                    Map<Long, List<DynamicObject>> pidMap = new HashMap<>(inputArrays.size());
                    for (DynamicObject input : inputArrays) {
                        if (null == pidMap.get(input.getLong("pid"))) {
                            List<DynamicObject> list = new ArrayList<>();
                            list.add(input);
                            pidMap.put(input.getLong("pid"), list);
                        } else {
                            pidMap.get(input.getLong("pid")).add(input);
                        }
                    }

                    // The focus row keeps its new basic type; only its descendants are removed.
                    DynamicObject deleteObj = inputArrays.get(row);

                    this.deleteChildTree(pidMap, deleteObj, OUTPUTTREE, row);
                }
                break;
            // Input parameter names must be unique across the whole tree, at every depth. For
            // example a second "id" under a different parent is still rejected: the focus row's
            // name is cleared and a tip shown. Output names are not checked.
            case "api_in_var_name":
                String newName = (String)data.getNewValue();
                if (StringUtils.isNotEmpty(newName)) {
                    int currentRow = inputtreeEntryGrid.getEntryState().getFocusRow();
                    DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(INPUTTREE);
                    for (int i = 0; i < inputArrays.size(); i ++) {
                        if(i == currentRow) {
                            continue;
                        }
                        DynamicObject input = inputArrays.get(i);
                        String existingName = input.getString("api_in_var_name");
                        if (newName.equals(existingName)) {
                            this.getModel().initValue("api_in_var_name", "", currentRow);
                            this.getView().updateView("api_in_var_name", currentRow);
                            String message = String.format(ResManager.loadKDString("输入参数【%s】重复，请检查", "GaiToolAddApiPlugin_23", "ai-gai-plugin", new Object[0]), newName);
                            this.getView().showTipNotification(message);
                            return;
                        }
                    }
                }
                break;
        }
    }

    /**
     * 非 POST 请求方式，仅可选择基本参数类型
     */
    private void selectGetMethod() {
        // The basic-type layout: Content-Type is hidden but still set, so the returned definition
        // always carries a value.
        this.getView().setVisible(false, "content_type");
        this.getModel().setValue("content_type", "x-www-form-urlencoded");

        // Narrows the type list to basic types and resets the current row's pass method to query.
        this.setParamTypeItem();
    }

    /**
     * POST 请求方式，入参 body
     */
    private void selectPostMethod() {
        // The body pass method is written only when the input tree has rows, and without a row
        // index it goes to the entry's current row.
        this.getView().setVisible(true, "content_type");
        this.getModel().setValue("content_type", "application/json");
        // 请求方式修改，默认输入参数传入方式，非空==》更改为body
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(INPUTTREE);
        if (entryEntity.size() > 0) {
            this.getModel().setValue(KEY_IN_VAR_PARAM_WAY, "body");
        }

        // Replaces the input-type list with ten items: the four basic types, object, and an array
        // form of each of those five.
        ComboEdit paramWayEdit = this.getControl(KEY_IN_VAR_TYPE);
        this.getModel().getEntryEntity(INPUTTREE);
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem stringItem = new ComboItem();
        stringItem.setValue("string");
        stringItem.setCaption(new LocaleString("String"));
        comboItemList.add(stringItem);
        ComboItem integerItem = new ComboItem();
        integerItem.setValue("integer");
        integerItem.setCaption(new LocaleString("Integer"));
        comboItemList.add(integerItem);
        ComboItem floatItem = new ComboItem();
        floatItem.setValue("float");
        floatItem.setCaption(new LocaleString("Float"));
        comboItemList.add(floatItem);
        ComboItem booleanItem = new ComboItem();
        booleanItem.setValue("boolean");
        booleanItem.setCaption(new LocaleString("Boolean"));
        comboItemList.add(booleanItem);
        ComboItem objectItem = new ComboItem();
        objectItem.setValue("object");
        objectItem.setCaption(new LocaleString("Object"));
        comboItemList.add(objectItem);
        ComboItem arraystringItem = new ComboItem();
        arraystringItem.setValue("array<string>");
        arraystringItem.setCaption(new LocaleString("Array<String>"));
        comboItemList.add(arraystringItem);
        ComboItem arrayintegerItem = new ComboItem();
        arrayintegerItem.setValue("array<integer>");
        arrayintegerItem.setCaption(new LocaleString("Array<Integer>"));
        comboItemList.add(arrayintegerItem);
        ComboItem arrayfloatItem = new ComboItem();
        arrayfloatItem.setValue("array<float>");
        arrayfloatItem.setCaption(new LocaleString("Array<Float>"));
        comboItemList.add(arrayfloatItem);
        ComboItem arraybooleanItem = new ComboItem();
        arraybooleanItem.setValue("array<boolean>");
        arraybooleanItem.setCaption(new LocaleString("Array<Boolean>"));
        comboItemList.add(arraybooleanItem);
        ComboItem arrayobjectItem = new ComboItem();
        arrayobjectItem.setValue("array<object>");
        arrayobjectItem.setCaption(new LocaleString("Array<Object>"));
        comboItemList.add(arrayobjectItem);
        paramWayEdit.setComboItems(comboItemList);
    }


    /**
     * Rebuilds the pass-method list from the HTTP method passed in. Only an exact "POST" adds
     * "body", placed first. For example "GET" yields just query, path and header.
     */
    protected void setParamWay(String paramType) {
        ComboEdit paramWayEdit = this.getControl(KEY_IN_VAR_PARAM_WAY);
        List<ComboItem> comboItemList = new ArrayList<>();
        if (HttpMethod.POST.name().equals(paramType)) {
            ComboItem postItem = new ComboItem();
            postItem.setValue("body");
            postItem.setCaption(new LocaleString("body"));
            comboItemList.add(postItem);
        }
        ComboItem queryItem = new ComboItem();
        queryItem.setValue("query");
        queryItem.setCaption(new LocaleString("query"));
        comboItemList.add(queryItem);
        ComboItem pathItem = new ComboItem();
        pathItem.setValue("path");
        pathItem.setCaption(new LocaleString("path"));
        comboItemList.add(pathItem);
        ComboItem headerItem = new ComboItem();
        headerItem.setValue("header");
        headerItem.setCaption(new LocaleString("header"));
        comboItemList.add(headerItem);
        paramWayEdit.setComboItems(comboItemList);
    }

    /**
     * Used by the non-POST layout: existing input rows move the current row to query, and the type
     * list shrinks to string, integer, float and boolean.
     */
    protected void setParamTypeItem() {
        ComboEdit paramWayEdit = this.getControl(KEY_IN_VAR_TYPE);
        DynamicObjectCollection inputEntity = this.getModel().getEntryEntity(INPUTTREE);
        if (inputEntity.size() > 0) {
            // 上方接口信息 请求方式切换为 GET 时， 输入参数传入方法 body-》query
            this.getModel().setValue(KEY_IN_VAR_PARAM_WAY, "query");
        }
        List<ComboItem> comboItemList = new ArrayList<>();
        ComboItem stringItem = new ComboItem();
        stringItem.setValue("string");
        stringItem.setCaption(new LocaleString("String"));
        comboItemList.add(stringItem);
        ComboItem integerItem = new ComboItem();
        integerItem.setValue("integer");
        integerItem.setCaption(new LocaleString("Integer"));
        comboItemList.add(integerItem);
        ComboItem floatItem = new ComboItem();
        floatItem.setValue("float");
        floatItem.setCaption(new LocaleString("Float"));
        comboItemList.add(floatItem);
        ComboItem booleanItem = new ComboItem();
        booleanItem.setValue("boolean");
        booleanItem.setCaption(new LocaleString("Boolean"));
        comboItemList.add(booleanItem);
        paramWayEdit.setComboItems(comboItemList);
    }

    /**
     * 预置接口不可修改
     */
    private void openAPIPreset(Boolean ispreset) {
        // When the flag is true, the header fields, both trees and their button bars are disabled.
        if (ispreset) {
            this.getView().setEnable(Boolean.FALSE, "api_name", "api_description", "api_url", "api_method", "content_type", "inputtree", "buttonap", "outputtree", "buttonap1");
        }
    }

    /**
     * 返回json对象
     */
    private boolean setReturnData() {
        // The returned JSON mirrors the input format: method, name, location, description,
        // contentType, and parameter sections added by the handler.
        JSONObject apiInfo = new JSONObject();

        apiInfo.put("method", this.getModel().getValue(KEY_METHOD));
        apiInfo.put("name", this.getModel().getValue("api_name"));
        apiInfo.put("testStatus", "");
        String readlocation = (String) this.getModel().getValue("api_url");
        // operationId joins the method with the path, slashes replaced by underscores. For example
        // "POST" and "/v1/order" give "POST_v1_order".
        String loc = readlocation.replaceAll("/", "_");
        apiInfo.put("operationId", this.getModel().getValue(KEY_METHOD) + loc);
        apiInfo.put("description", this.getModel().getValue("api_description"));
        apiInfo.put("enable", "0");
        apiInfo.put("location", this.getModel().getValue("api_url"));
        apiInfo.put("contentType", this.getModel().getValue("content_type"));
        // The handler may reject the rows with KDBizException. Its message is shown and false
        // keeps the dialog open without returning data.
        try {
            DynamicObjectCollection inputArrays = this.getModel().getEntryEntity(INPUTTREE);
            toolTypeHandler.buildParamJson(inputArrays, apiInfo, ApiParamTarget.REQUEST);

            DynamicObjectCollection outputArrays = this.getModel().getEntryEntity(OUTPUTTREE);
            toolTypeHandler.buildParamJson(outputArrays, apiInfo, ApiParamTarget.RESPONSE);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage());
            return false;
        }
        // The placeholder enable and testStatus values set earlier are replaced with the form's
        // values after both trees are serialized.
        apiInfo.put("enable", this.getModel().getValue("enable"));
        apiInfo.put("testStatus", this.getModel().getValue("test_status"));
        this.getView().returnDataToParent(apiInfo);

        return true;
    }

    /**
     * 多语言字段赋值
     *
     * @param key   key
     * @param value 值
     * @param index 列表索引 -1 表示非列表
     */
    private void setLocaleValue(String key, Object value, int index) {
        // A JSONObject value is treated as a map from locale code to text. Each entry is copied
        // into the field's current OrmLocaleValue, which is then written back. Any other value,
        // such as a plain string, is written as is.
        if (value instanceof JSONObject) {
            OrmLocaleValue ormLocaleValue = (OrmLocaleValue) getModel().getValue(key, index);
            JSONObject json = (JSONObject) value;

            // 根据不同的语言代码设置相应的文本
            for (String locale : json.keySet()) {
                ormLocaleValue.put(locale, json.getString(locale));
            }
            value = ormLocaleValue;
        }

        // Index -1 addresses a header field. Any other index writes the entry row with that index.
        if (index == -1) {
            getModel().setValue(key, value);
        } else {
            getModel().setValue(key, value, index);
        }
    }
}
