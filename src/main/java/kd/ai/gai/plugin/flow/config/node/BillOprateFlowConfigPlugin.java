/*
 * Configuration form plugin for a node that runs an operation on a business bill. The user picks a
 * bill entity and one of its operations, and the node's fixed input "ids" and outputs "status",
 * "message", "successIds" and "errorIds" come from static default lists. initData copies the saved
 * bill and operation into the form and fills both parameter trees from the defaults only when the
 * input tree is empty. afterBindData and propertyChanged rebuild the operation dropdown from the
 * chosen bill's metadata. check requires both fields before the base validation runs, and
 * saveDataToFlow writes them to the action after the base save.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.process.BillOperationType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 业务操作配置界面
 */
public class BillOprateFlowConfigPlugin extends AbstractFlowConfigPlugin<BillOperateAction> {

    private static final String KEY_BIZ_BILL = "biz_bill";

    private static final String KEY_BIZ_OPRATE = "biz_oprate";

    public static final String NAME = "name";

    private static final String KEY_NUMBER = "number";

    /**
     * Default input list, built once in the static block and shared by all instances: a single
     * string array of bill ids.
     */
    private final static List<ParamDefinition> init_inputVarList = new ArrayList<>(1);

    /**
     * Default output list: a success flag, an error message, and string arrays of succeeded and
     * failed bill ids.
     */
    private final static List<ParamDefinition> init_outputVarList = new ArrayList<>(6);

    static{
        init_inputVarList.add(ParamDefinitionBuilder.stringArray("ids").description(ResManager
            .loadKDString("单据id", "BillOprateFlowConfigPlugin_15173700", "ai-gai-plugin",
                new Object[0])).build());
        init_outputVarList.add(ParamDefinitionBuilder.bool("status").description(ResManager
            .loadKDString("成功/失败", "BillOprateFlowConfigPlugin_15173701", "ai-gai-plugin",
                new Object[0])).build());
        init_outputVarList.add(ParamDefinitionBuilder.string("message")
            .description(ResManager
                .loadKDString("错误消息",
                    "BillOprateFlowConfigPlugin_15173702", "ai-gai-plugin",
                    new Object[0])).build());
        init_outputVarList.add(ParamDefinitionBuilder.stringArray("successIds")
            .description(ResManager
                .loadKDString("成功单据ids",
                    "BillOprateFlowConfigPlugin_15173703", "ai-gai-plugin",
                    new Object[0])).build());
        init_outputVarList.add(ParamDefinitionBuilder.stringArray("errorIds")
            .description(ResManager
                .loadKDString("失败单据ids",
                    "BillOprateFlowConfigPlugin_15173704", "ai-gai-plugin",
                    new Object[0])).build());
    }

    @Override
    protected Optional<String> check() {
        // The bill is checked before the operation, and only the first missing field's message is
        // returned; the base check runs only when both are filled.
        DynamicObject bizBillObj = (DynamicObject)getModel().getValue(KEY_BIZ_BILL);
        if(bizBillObj == null){
            return Optional.ofNullable(
                ResManager.loadKDString("业务单据不能为空。", "BillOprateFlowConfigPlugin_2", "ai-gai-plugin", new Object[0]));
        }
        String bizOp = (String)getModel().getValue(KEY_BIZ_OPRATE);
        if(StringUtils.isEmpty(bizOp)){
            return Optional.ofNullable(
                ResManager.loadKDString("业务操作不能为空。", "BillOprateFlowConfigPlugin_1", "ai-gai-plugin", new Object[0]));
        }
        return super.check();
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveBilloprateNode(flow);
    }

    private void saveBilloprateNode(Flow flow){
        BillOperateAction billOprateAction = getAction(flow);
        // Without an action there is nothing to write, so the save step is skipped.
        if (billOprateAction == null) {
            return;
        }
        Object bizObj = getModel().getValue(KEY_BIZ_BILL);
        if (bizObj != null) {
            // The bill's primary key is cast to String and stored on the action; initData later
            // sets this string back as the bill field's value.
            String pkValue = (String)((DynamicObject)bizObj).getPkValue();
            billOprateAction.setBizBill(pkValue);
        }
        billOprateAction.setBizOperate((String)getModel().getValue(KEY_BIZ_OPRATE));
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    /**
     * Returns an empty list when no bill is chosen. Otherwise the bill's number serves as the form
     * id for reading its operation metadata.
     */
    private List<ComboItem> buildBillOperateComboItem() {
        List<ComboItem> items = new ArrayList<>(10);
        DynamicObject bizObject = (DynamicObject)getModel().getValue(KEY_BIZ_BILL);
        if (bizObject == null) {
            return items;
        }
        String bizFormId = bizObject.getString(KEY_NUMBER);

        List<String> bizOperateList = Arrays.stream(BillOperationType.values())
                .map(BillOperationType::getType).collect(Collectors.toList());

        // Keeps only operations whose metadata "type" is one of the BillOperationType types.
        Predicate<Map<String, Object>> predicate = operationMeta -> {
            String operationType = (String)operationMeta.get("type");
            boolean isBizOperation = bizOperateList.contains(operationType);
            return isBizOperation;
        };

        // The caption is "localized name(key)" and the value is the key; for example, name
        // "Submit" and key "submit" give caption "Submit(submit)" and value "submit".
        Function<Map<String, Object>, ComboItem> mapper = (operationMeta) -> {
            ComboItem comboItem = new ComboItem();
            String key = (String)operationMeta.get("key");
            comboItem.setCaption(new LocaleString(
                String.format("%s(%s)", LocaleString.fromMap((Map<String, String>)operationMeta.get(NAME)).getLocaleValue(), key)));
            comboItem.setValue(key);
            return comboItem;
        };

        List<Map<String, Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizFormId);
        List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper)
            .collect(Collectors.toList());
        items.addAll(opList);
        return items;

    }

    @Override
    public void initData() {
        super.initData();
        Flow flow = getFlow();
        BillOperateAction billOprateAction = getAction(flow);
        getModel().setValue(KEY_BIZ_BILL, billOprateAction.getBizBill());
        getModel().setValue(KEY_BIZ_OPRATE, billOprateAction.getBizOperate());
        DynamicObjectCollection inputDoc = getModel().getEntryEntity(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey());
        // Defaults are loaded only into an empty input tree, so reopening a configured node keeps
        // its saved parameters.
        if(CollectionUtils.isEmpty(inputDoc)){
            loadActionInfo(flow, billOprateAction);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after binding so the bill value set in initData is available when the dropdown
        // options are built.
        initBillOpInfo();//初始化单据操作下拉选项
    }

    private void loadActionInfo(Flow flow, BillOperateAction billOprateAction) {
        ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel())
            .loadTreeData(flow, init_inputVarList);
        ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel())
            .loadTreeData(flow, init_outputVarList);
    }

    /**
     * 初始化单据操作信息
     */
    private void initBillOpInfo() {

        // 初始化操作编码
        ComboEdit bizOprateComboEdit = (ComboEdit)this.getControl(KEY_BIZ_OPRATE);
        List<ComboItem> bizOpList = buildBillOperateComboItem();
        bizOprateComboEdit.setComboItems(bizOpList);
        this.getView().updateView(KEY_BIZ_OPRATE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // A change of bill refreshes the operation options and notifies the canvas that the
        // parameter structure changed.
        if (KEY_BIZ_BILL.equals(key)) {
            ComboEdit bizOprateComboEdit = (ComboEdit)this.getControl(KEY_BIZ_OPRATE);
            List<ComboItem> bizOpList = buildBillOperateComboItem();
            bizOprateComboEdit.setComboItems(bizOpList);
            sendParamStructureChangedToCanvas();
        }
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // Returns the name and type columns of both the input and output trees as the columns to
        // lock.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(),
            Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(), PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(),
            Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(), PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }
}
