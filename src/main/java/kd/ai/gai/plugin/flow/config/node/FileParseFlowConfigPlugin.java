/*
 * Backs the configuration form of a document-parsing flow node, moving settings between the form
 * model and the node's FileParseAction. On initData it seeds default input and output parameter
 * trees when the action has none, restores the parse-service combo from the stored value, and
 * shows the stored progress flag. setComboItem fills the combo with document-parse services and
 * picks the first one when nothing is stored or selected. check() refuses a blank service.
 * saveDataToFlow writes the selected service and the progress flag back onto the action after the
 * base class has saved its part.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.param.ParamTreeLoader;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.util.CollectionUtils;

/**
 * 文档解析节点配置插件
 *
 */
public class FileParseFlowConfigPlugin extends AbstractFlowConfigPlugin<FileParseAction> {

    private static final String KEY_FILE_PARSE_SERVICE = "fileparseservice";
    private static final String FORMCUSTOMERID = "2255922094179100672";

    @Override
    public NodeValidateInfo nodeValidate(ProcessNodeType noteType, int flowNodeConfigId) {
        // Adds nothing of its own; validation is entirely the base class's.
        return super.nodeValidate(noteType, flowNodeConfigId);
    }

    private void clickFileParse(Flow flow) {
        FileParseAction fileParseAction = getAction(flow);

        // The combo value is copied verbatim, so the action stores whatever key the combo items
        // carry.
        fileParseAction.setFileParseWay((String) getModel().getValue(KEY_FILE_PARSE_SERVICE));

        // The flag is read from the data entity and pushed back through setValue before it reaches
        // the action, so the model value and the action end up holding the same boolean.
        boolean isShowStatus = getModel().getDataEntity().getBoolean("showprogress");
        getModel().setValue("showprogress", isShowStatus);
        fileParseAction.setShowProgress(isShowStatus);
    }

    private void loadMessage() {
        Flow flow = getFlow();
        FileParseAction fileParseAction = getAction(flow);

        // 初始化输入参数
        List<ParamDefinition> inputParams = fileParseAction.getInputParams();
        // Seeding happens only when the action has no inputs yet, so edited parameters on an
        // existing node are left alone. The default is one array named files whose elements are
        // objects with required id and name and an optional url.
        if (inputParams == null || inputParams.size() == 0) {
            List<ParamDefinition> init_inputVarList = new ArrayList<>(1);

            // 创建文件对象定义
            ObjectParamDefinition fileDef = ParamDefinitionBuilder.object("files")
                    .description(ResManager.loadKDString("文件集合", "FileParseFlowConfigPlugin_15176172", "ai-gai-plugin"))
                    .property(ParamDefinitionBuilder.string("id")
                            .description(ResManager.loadKDString("文件ID", "VisionServiceFlowConfigPlugin_2001", "ai-gai-plugin"))
                            .required(true).build())
                    .property(ParamDefinitionBuilder.string("name")
                            .description(ResManager.loadKDString("文件名", "FileParseFlowConfigPlugin_15176173", "ai-gai-plugin"))
                            .required(true).build())
                    .property(ParamDefinitionBuilder.string("url")
                            .description(ResManager.loadKDString("文件URL", "FileParseFlowConfigPlugin_15176174", "ai-gai-plugin"))
                            .build())
                    .build();

            // 创建文件数组定义
            ArrayParamDefinition filesListDef = ParamDefinitionBuilder.array("files", fileDef)
                    .description(ResManager.loadKDString("文件集合", "FileParseFlowConfigPlugin_15176172", "ai-gai-plugin"))
                    .build();

            init_inputVarList.add(filesListDef);
            ParamTreeLoader.create(PARAM_TREE_INPUT_CONFIG, getView(), getModel()).loadTreeData(flow, init_inputVarList);
        }

        // 初始化输出参数
        List<ParamDefinition> outputParams = fileParseAction.getOutputParams();
        // Same rule as the inputs: the default output is a single public string array,
        // attachmentContent, and it is loaded only when the action has no outputs.
        if (outputParams == null || outputParams.size() == 0) {
            List<ParamDefinition> init_outputVarList = new ArrayList<>(1);

            // 创建文件内容数组定义
            init_outputVarList.add(ParamDefinitionBuilder.stringArray("attachmentContent")
                    .description(ResManager.loadKDString("多个文件内容与名称", "BillOprateFlowConfigPlugin_1001", "ai-gai-plugin"))
                    .asOutput()
                    .makePublic()
                    .build());

            ParamTreeLoader.create(PARAM_TREE_OUTPUT_CONFIG, getView(), getModel()).loadTreeData(flow, init_outputVarList);
        }

        // Runs after both trees are loaded and only changes the combo when the stored parse way
        // still matches an active service.
        setFileParseServiceWithOldData(fileParseAction);

        // Mirror of clickFileParse: the action's flag is shown on the form so a reopened node
        // displays its saved setting.
        boolean showProgress = fileParseAction.isShowProgress();
        getModel().setValue("showprogress", showProgress);
    }

    @Override
    public void initData() {
        super.initData();
        loadMessage();
    }

    @Override
    protected void setComboItem() {
        super.setComboItem();
        setFileParseServiceItems();
    }

    @Override
    protected Optional<String> check() {
        Object fileParseService = getModel().getValue(KEY_FILE_PARSE_SERVICE);
        // A null or blank selection returns the message at once and the base-class checks are not
        // run.
        if (StringUtils.isBlank(fileParseService)) {
            return Optional.of(ResManager.loadKDString("请选择文件解析方式。", "FileParseFlowConfigPlugin_0", "ai-gai-plugin"));
        }
        return super.check();
    }

    @Override
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        clickFileParse(flow);
    }

    @Override
    protected Map<String, List<String>> getNeedLockColumnMap() {
        // For each parameter-tree entry entity, lists the name and type columns handed to the base
        // class as the columns to lock; input and output trees get the same two columns.
        Map<String, List<String>> map = new HashMap<>(2);
        map.put(PARAM_TREE_INPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_INPUT_CONFIG.getNameKey(),
                PARAM_TREE_INPUT_CONFIG.getTypeKey()));
        map.put(PARAM_TREE_OUTPUT_CONFIG.getEntryEntityKey(), Arrays.asList(PARAM_TREE_OUTPUT_CONFIG.getNameKey(),
                PARAM_TREE_OUTPUT_CONFIG.getTypeKey()));
        return map;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String s) {
        // Returns false for every key passed in.
        return false;
    }

    private void setFileParseServiceItems() {
        ComboEdit combo = getControl(KEY_FILE_PARSE_SERVICE);
        // Items are replaced on each call, then a default may be chosen.
        List<ComboItem> comboItems = GaiFieldTypeInitUtils.createDocParseComboItem();
        combo.setComboItems(comboItems);
        FileParseAction action = getAction(getFlow());
        String fileParseWay = action.getFileParseWay();
        Object currentService = getModel().getValue(KEY_FILE_PARSE_SERVICE);
        // A default is set only when the action has no stored parse way, at least one item exists
        // and the combo is still blank. For example, a new node with items A and B gets A, while a
        // node that already stores a way keeps the combo untouched here.
        if (org.apache.commons.lang3.StringUtils.isBlank(fileParseWay) && !comboItems.isEmpty()
                && StringUtils.isBlank(currentService)) {
            getModel().setValue(KEY_FILE_PARSE_SERVICE, comboItems.get(0).getValue());
        }
    }

    private void setFileParseServiceWithOldData(FileParseAction action) {

        // The stored value may be either a service number or a service name; both are matched
        // below against the live service list.
        String fileParseWay = action.getFileParseWay();
        if (org.apache.commons.lang3.StringUtils.isBlank(fileParseWay)) {
            return;
        }
        List<Map<String, Object>> serviceList = AiccService.getDocParseList();
        if (CollectionUtils.isEmpty(serviceList)) {
            return;
        }
        Map<String, String> serviceNameNumberMap = new HashMap<>(serviceList.size());
        // Builds name to number for active services only; if two active services share a name, the
        // later one in the list wins.
        for (Map<String, Object> service : serviceList) {
            if (!(Boolean) service.get("active")) {
                continue;
            }
            serviceNameNumberMap.put(service.get("name").toString(), service.get("number").toString());
        }
        if (serviceNameNumberMap.isEmpty()) {
            return;
        }

        // A stored number is selected directly. A stored name is translated, so a stored name N
        // whose active service has number S selects S. A value matching neither leaves the combo
        // as it was.
        if (serviceNameNumberMap.containsValue(fileParseWay)) {
            getModel().setValue(KEY_FILE_PARSE_SERVICE, fileParseWay);
        } else {
            if (serviceNameNumberMap.containsKey(fileParseWay)) {
                getModel().setValue(KEY_FILE_PARSE_SERVICE, serviceNameNumberMap.get(fileParseWay));
            }
        }
    }
}
