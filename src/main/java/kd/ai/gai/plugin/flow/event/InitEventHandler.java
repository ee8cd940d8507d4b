/*
 * Handles the flow designer's initialization event by sending the current flow and a summary of
 * each recognized node to the client, locking the diagram, sending the grouped flow template list,
 * and then passing the designer's preset flag to sendFileTypeControl. getActionBaseInfoByFlow
 * walks the flow's actions and, depending on the node kind, looks up model names, repository
 * names, plugin operation variables or tool icon URLs. It uses getServiceName, buildIconUrl and
 * getToolIconPathById as lookup helpers. The template list is grouped under a composite text key
 * that createGroupKey builds and createGroupMap splits apart again. The groups are then sorted by
 * their modify time, which parseTime reads in either of two text layouts.
 */
package kd.ai.gai.plugin.flow.event;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.PromptTemplateContent;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.RepoReplyConfig;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.engine.flow.UniversalRepoConfig;
import kd.ai.gai.core.engine.flow.Var;
import kd.ai.gai.core.engine.json.JsonUtil;
import kd.ai.gai.core.enuz.PromptTemplateType;
import kd.ai.gai.core.enuz.agent.EnableEnum;
import kd.ai.gai.core.enuz.agent.ParamConfigEnum;
import kd.ai.gai.core.flow.template.FlowTemplateFactory;
import kd.ai.gai.core.service.AiccService;
import kd.ai.gai.core.service.config.GaiParamConfigService;
import kd.ai.gai.plugin.common.CustomControlAction;
import kd.ai.gai.plugin.flow.FlowEditingContext;
import kd.ai.gai.plugin.flow.services.FlowActionService;
import kd.ai.gai.plugin.flow.services.ModelService;
import kd.ai.gai.plugin.flow.services.ViewService;
import kd.ai.gai.plugin.utils.VersionCompatibilityUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Event handler for the designer's init event; the static node summary builder is public so it can
 * be called without an instance.
 */
public class InitEventHandler extends AbstractFlowEventHandler {
    private static final Logger log = LoggerFactory.getLogger(InitEventHandler.class);
    /**
     * Operation entity read for Java plugin nodes; its "input" and "output" entry entities use the
     * KEY_ field names declared below.
     */
    private static final String ENTITY_OPERATION = "gai_operation";

    private static final String KEY_ENTRYENTITY_INPUT = "input";

    private static final String KEY_ENTRYENTITY_OUTPUT = "output";

    private static final String KEY_INPUT_TYPE = "input_type";

    private static final String KEY_INPUT_NAME = "input_name";

    private static final String KEY_INPUT_DESC = "input_desc";

    private static final String KEY_IS_INPUT = "isinput";

    private static final String KEY_INPUT_VALUE = "input_value";

    private static final String KEY_OUTPUT_TYPE = "output_type";

    private static final String KEY_OUTPUT_NAME = "output_name";

    private static final String KEY_OUTPUT_DESC = "output_desc";

    /**
     * Layout "yyyy-MM-dd HH:mm:ss" with an optional fraction of one to three digits after a
     * decimal point; parseTime tries it first.
     */
    private static final DateTimeFormatter FORMATTER1 = new DateTimeFormatterBuilder().appendPattern("yyyy-MM-dd HH:mm:ss").optionalStart().appendFraction(ChronoField.MILLI_OF_SECOND, 1, 3, true).optionalEnd().toFormatter();

    /**
     * Fallback layout of English weekday and month names plus a zone name, matched without regard
     * to case, so the zone information is dropped only after parsing in parseTime.
     */
    private static final DateTimeFormatter FORMATTER2 = new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern("EEE MMM dd HH:mm:ss z yyyy").toFormatter(Locale.ENGLISH);


    @Override
    public void handleEvent(String eventArgs) {
        // 工作流页面初始化，主要初始化数据结构

        // 发送数据结构初始化指令
        CustomControlAction initAction = new CustomControlAction("init");
        // 获取flow数据结构
        Flow flow = FlowEditingContext.get().getService(ModelService.class).getFlow();
        // The whole flow is sent as JSON in the action value, and the node summaries go in a
        // separate field of the same action.
        initAction.setValue(JsonUtil.toJson(flow));
        // 获取所有节点的基础信息
        List<ActionBaseInfo> actionBaseInfoList = getActionBaseInfoByFlow(flow);
        initAction.setActionBaseInfos(JsonUtil.toJson(actionBaseInfoList));

        // Sends happen in a fixed sequence: the init action with flow and summaries, then the
        // lock, the template list and finally the file type control.
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(initAction);

        // 锁定流程图
        FlowEditingContext.get().getService(ViewService.class).lockFlow();

        // 加载流程模板
        sendProcessTemplateListAction();

        //添加预接受文件类型控件
        IFormView view = FlowEditingContext.get().getService(ViewService.class).getDesignerView();
        // The preset flag is read from the designer view's model and handed on as a Boolean
        // object, with no unboxing done here.
        Boolean preset = (Boolean) view.getModel().getValue("ispreset");
        sendFileTypeControl(preset);
    }

    /**
     * 根据流程初始化allActionBaseInfoList
     */
    public static List<ActionBaseInfo> getActionBaseInfoByFlow(Flow flow) {
        // The result holds at most one entry per action, in flow order; actions of other types are
        // skipped, as are custom-prompt nodes whose prompt is missing and plugin nodes whose
        // operation record is missing.
        List<ActionBaseInfo> actionBaseInfoList = new ArrayList<>();

        // 获取流程里所有的actionList
        List<Action> actionList = flow.getActions();
        // A flow without actions gives an empty list rather than null, so callers can serialize it
        // directly.
        if (actionList == null || actionList.isEmpty()) {
            return actionBaseInfoList;
        }



        for (Action action : actionList) {
            // 判断action类型，llm节点
            if (action instanceof LLMAction) {
                LLMAction llmAction = (LLMAction) action;
                ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                actionBaseInfo.setActionId(action.getId());
                int promptType = llmAction.getPromptType();
                // 自定义提示词
                if (promptType == PromptTemplateType.CUSTOM_PROMPT.getCode()) {
                    long promptId = llmAction.getLlmPromptId();

                    DynamicObject promptInfo = null;
                    // A failing load is logged at info level and treated as a missing prompt, so
                    // the error does not stop the rest of the flow from loading.
                    try {
                        QFilter[] filters = new QFilter[]{new QFilter("id", "=", promptId)};
                        String selectProperties = "language_model, var_configs, out_var_configs, var, var_type, out_var, out_var_type";
                        promptInfo = BusinessDataServiceHelper.loadSingle("gai_prompt", selectProperties, filters);
                    } catch (Exception e) {
                        log.info("提示词不存在，"+" promptId: {}", promptId);
                    }
                    if (Objects.isNull(promptInfo)) {
                        // Skipping here means the node gets no summary entry at all, not an empty
                        // one.
                        continue;
                    }
                    String serviceNumber = promptInfo.getString("language_model");
                    // getServiceName gives "" when the model number is unknown, so the label is
                    // empty rather than null.
                    String serviceName = getServiceName(serviceNumber);

                    // 从提示词中获取输入变量
                    DynamicObjectCollection inputs = promptInfo.getDynamicObjectCollection("var_configs");
                    if (inputs != null) {
                        List<Var> inputVarList = new ArrayList<>(10);
                        for (DynamicObject input : inputs) {
                            // Prompt variables have no description, so they are built with "" as
                            // the third argument.
                            Var var = new Var(input.getString("var"), input.getString("var_type"), "");
                            inputVarList.add(var);
                        }
                        actionBaseInfo.setInputVarList(inputVarList);
                    }

                    // 从提示词中获取输出变量
                    DynamicObjectCollection outputs = promptInfo.getDynamicObjectCollection("out_var_configs");
                    if (outputs != null) {
                        List<Var> outputVarList = new ArrayList<>(10);
                        for (DynamicObject output : outputs) {
                            Var var = new Var(output.getString("out_var"), output.getString("out_var_type"), "");
                            outputVarList.add(var);
                        }
                        actionBaseInfo.setOutputVarList(outputVarList);
                    }
                    actionBaseInfo.setLlmPromptLLM(serviceName);
                }else {
                    // 非自定义提示词
                    // 设置llm模型名称
                    String serviceName = getServiceName(llmAction.getLlm());
                    actionBaseInfo.setLlmPromptLLM(serviceName);

                    // 设置input和output
                    PromptTemplateContent promptTemplateContent = llmAction.getPromptTemplateContent();
                    if(promptTemplateContent!=null){
                        actionBaseInfo.setInputVarList(promptTemplateContent.getInputVarList());
                        actionBaseInfo.setOutputVarList(promptTemplateContent.getOutputVarList());
                    }
                }
                actionBaseInfoList.add(actionBaseInfo);
            } else if (action instanceof RepoReplyAction) {
                // A reply node with no reply config still gets an entry, but an empty one without
                // an action id.
                ActionBaseInfo actionBaseInfo = setRepoReplyConfigLLM((RepoReplyAction) action);
                actionBaseInfoList.add(actionBaseInfo);

            } else if (action instanceof RepoAction) {
                RepoAction repoAction = (RepoAction) action;

                List<String> repoNameList  = new ArrayList<>();
                String repoType = repoAction.getRepoType();
                // A switch on a String throws NullPointerException for a null value, so every
                // repository node needs a repoType.
                switch (repoType) {
                    case "select":
                        List<Long> repoIdList = repoAction.getRepoList();
                        if (CollectionUtils.isNotEmpty(repoIdList)) {
                            QFilter[] filters = new QFilter[]{new QFilter("id", "in", repoIdList)};
                            // Ids with no matching record simply drop out, so the name list can be
                            // shorter than the id list.
                            DynamicObject[] repoInfoArr = BusinessDataServiceHelper.load("gai_repo_info", "name", filters);
                            if (repoInfoArr == null || repoInfoArr.length == 0) {
                                break;
                            }
                            repoNameList.addAll(Arrays.stream(repoInfoArr).map(repoInfo -> repoInfo.get("name").toString()).collect(Collectors.toList()));
                        }
                        break;
                    case "structure":
                        Long structureRepoId = repoAction.getStructureId();
                        if (structureRepoId != null) {
                            // Structured repositories give at most one name, read from the schema
                            // record's repo_name field.
                            DynamicObject structureRepoDO = BusinessDataServiceHelper.loadSingle(structureRepoId, "gai_repo_schema", "repo_name");
                            if (structureRepoDO != null) {
                                String structureRepoName = structureRepoDO.getString("repo_name");
                                repoNameList.add(structureRepoName);
                            }
                        }
                        break;
                    case "dynamic":
                        if (repoAction.getRepoMapper() != null) {
                            // Dynamic sources have no fixed repository, so a localized placeholder
                            // label is shown instead of names.
                            repoNameList.add(ResManager.loadKDString("已配置动态数据库(文档)", "InitEventHandler_15173727",
                                    "ai-gai-plugin", new Object[0]));
                        }
                        break;
                    case "meta":
                        List<String> metaRepoIdList = repoAction.getMetaIdList();
                        if (CollectionUtils.isNotEmpty(metaRepoIdList)) {
                            // Metadata repository ids are shown as they are, with no lookup to
                            // turn them into names.
                            repoNameList.addAll(metaRepoIdList);
                        }
                        break;
                    case "universal":
                        List<String> universalRepoIdStrList = repoAction.getUniversalIdList();
                        List<UniversalRepoConfig> repoConfigs = repoAction.getUniversalRepoConfigs();
                        QFilter filter;
                        // Universal configs take precedence over the plain id list; their manager
                        // ids pass through a Set, so configs with ids 5, 5 and 7 query "in {5,
                        // 7}".
                        if(repoConfigs!=null && ! repoConfigs.isEmpty()){
                            Set<Long> repoIds = repoConfigs.stream().map(UniversalRepoConfig::getKmManagerId).collect(Collectors.toSet());
                             filter = new QFilter("id", "in", repoIds);
                        }else{
                            if (universalRepoIdStrList == null || universalRepoIdStrList.isEmpty()) {
                                break;
                            }
                            // Long.valueOf throws NumberFormatException for an id string that is
                            // not numeric, so the stored ids must be plain numbers.
                            List<Long> universalRepoIdList = universalRepoIdStrList.stream().map(Long::valueOf).collect(Collectors.toList());
                            filter = new QFilter("id", "in", universalRepoIdList);
                        }
                        DynamicObject[] repoInfoArr = BusinessDataServiceHelper.load("aikm_knl_manager", "name", new QFilter[]{filter});
                        if (repoInfoArr == null || repoInfoArr.length == 0) {
                            break;
                        }
                        repoNameList.addAll(Arrays.stream(repoInfoArr).map(repoInfo -> repoInfo.get("name").toString()).collect(Collectors.toList()));
                        break;
                    case "dynamic_universal":
                        if(repoAction.getUniversalRepoMapper() != null){
                            repoNameList.add(ResManager.loadKDString("已配置动态数据库(通用)", "InitEventHandler_15173728",
                                    "ai-gai-plugin", new Object[0]));
                        }
                        break;
                    default:
                        // An unknown repoType leaves the name list empty, but the node still gets
                        // its entry below.
                        break;
                }
                // Every repository node is added, even with no names, so the client always
                // receives its variable lists.
                ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                actionBaseInfo.setActionId(action.getId());
                actionBaseInfo.setRepoName(repoNameList);
                actionBaseInfo.setInputVarList(repoAction.getVarList());
                actionBaseInfo.setOutputVarList(repoAction.getOutputVarList());
                actionBaseInfoList.add(actionBaseInfo);
            } else if (action instanceof JavaPluginAction) {
                JavaPluginAction javaPluginAction = (JavaPluginAction) action;
                // getActionId is the id of the operation record to load, while action.getId() is
                // the node id that the summary is stored under.
                long actionId = javaPluginAction.getActionId();

                QFilter[] filters = new QFilter[]{new QFilter("id", "=", actionId)};
                String selectProperties = "input, input_name, input_type, input_desc, isinput, input_value, output, output_name, output_type, output_desc";
                DynamicObject obj = BusinessDataServiceHelper.loadSingle(ENTITY_OPERATION, selectProperties, filters);
                if (obj == null) {
                    continue;
                }

                ActionBaseInfo actionBaseInfo = new ActionBaseInfo();

                DynamicObjectCollection inputs = obj.getDynamicObjectCollection(KEY_ENTRYENTITY_INPUT);
                if (inputs != null) {
                    List<Var> inputVarList = new ArrayList<>(10);
                    for (DynamicObject input : inputs) {
                        // Inputs also carry the isinput flag and a preset value, while outputs
                        // keep only name, type and description.
                        Var var = new Var(input.getString(KEY_INPUT_NAME), input.getString(KEY_INPUT_TYPE), input.getString(KEY_INPUT_DESC), input.getBoolean(KEY_IS_INPUT), input.getString(KEY_INPUT_VALUE));
                        inputVarList.add(var);
                    }
                    actionBaseInfo.setInputVarList(inputVarList);
                }

                DynamicObjectCollection outputs = obj.getDynamicObjectCollection(KEY_ENTRYENTITY_OUTPUT);
                if (outputs != null) {
                    List<Var> outputVarList = new ArrayList<>(10);
                    for (DynamicObject output : outputs) {
                        Var var = new Var(output.getString(KEY_OUTPUT_NAME), output.getString(KEY_OUTPUT_TYPE), output.getString(KEY_OUTPUT_DESC));
                        outputVarList.add(var);
                    }
                    actionBaseInfo.setOutputVarList(outputVarList);
                }
                actionBaseInfo.setActionId(action.getId());
                actionBaseInfoList.add(actionBaseInfo);
            } else if (action instanceof AskUserAction) {
                AskUserAction askUserAction = (AskUserAction) action;
                ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                // Ask-user nodes contribute only their output variables and no inputs.
                actionBaseInfo.setOutputVarList(askUserAction.getOutputVarList());
                actionBaseInfo.setActionId(action.getId());
                actionBaseInfoList.add(actionBaseInfo);
            } else if (action instanceof ToolAction) {
                // 插件化工具
                ToolAction toolAction = (ToolAction) action;
                ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
                // An empty icon path, from a null or 0 tool id, a missing tool record or a tool
                // without a picture, still goes through the account check below and becomes only
                // the query part, "?kdcdc=" plus the account id.
                String iconPath = buildIconUrl(getToolIconPathById(toolAction.getToolId()));
                // The check keeps a path that already holds the kdcdc parameter from getting it
                // twice; any other path, including "", gets the current account id appended.
                if(!iconPath.contains("kdcdc")){
                    RequestContext rc = RequestContext.get();
                    // 图标地址附加账套 id 参数
                    iconPath = String.format("%s%s%s", iconPath, "?kdcdc=", rc.getAccountId());
                }
                actionBaseInfo.setIconPath(iconPath);
                actionBaseInfo.setActionId(toolAction.getId());
                actionBaseInfoList.add(actionBaseInfo);
            }
        }
        return actionBaseInfoList;
    }

    private static String buildIconUrl(String iconPath) {
        // Only paths under /kingdee are made absolute, by prefixing the client context path; other
        // non-empty paths and "" are returned unchanged.
        if (StringUtils.isNotEmpty(iconPath) && iconPath.startsWith("/kingdee")) {
            String host = RequestContext.get().getClientFullContextPath();
            // One trailing slash is removed from the context path so that joining it with the
            // leading slash of iconPath does not give a double slash.
            if (host.endsWith("/")) {
                host = host.substring(0, host.length() - 1);
            }
            return host + iconPath;
        }
        return iconPath;
    }

    /**
     * A null or 0 id means no tool. That case, a missing record and a tool without a picture give
     * "" rather than null, so callers can call String methods on the result.
     */
    private static String getToolIconPathById(Long toolId) {
        if (toolId == null || (toolId!=null && toolId == 0)) {
            return "";
        }
        // Only the picture column is read, and Objects.toString maps a null picture to "".
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("gai_tool", "picture", new QFilter[]{new QFilter("id", "=", toolId)});
        return dynamicObject == null ? "" : Objects.toString(dynamicObject.getString("picture"), "");
    }

    /**
     * Scans the list returned by AiccService.getLlmList and compares each entry's number with the
     * given one; if several match, the last one's name wins, and with no match the result is "".
     */
    private static String getServiceName(String serviceNumber) {
        String serviceName = "";

        List<Map<String,Object>> serviceList = AiccService.getLlmList();
        for(Map<String, Object> service: serviceList){
            if (service.get("number").equals(serviceNumber)){
                serviceName = (String) service.get("name");
            }
        }
        return serviceName;
    }

    private static ActionBaseInfo setRepoReplyConfigLLM(RepoReplyAction action) {
        RepoReplyConfig repoReplyConfig = action.getRepoReplyConfig();
        // The entry is filled only when a reply config exists, so without one the caller adds an
        // entry with neither action id nor model name.
        ActionBaseInfo actionBaseInfo = new ActionBaseInfo();
        if (repoReplyConfig != null) {
            actionBaseInfo.setActionId(action.getId());
            actionBaseInfo.setLlmPromptLLM(getServiceName(repoReplyConfig.getLlm()));
            actionBaseInfo.setInputVarList(action.getVarList());
            actionBaseInfo.setOutputVarList(action.getOutputVarList());
        }
        return actionBaseInfo;
    }

    private void sendProcessTemplateListAction() {
        // 获取模板列表
        DynamicObject[] templateDOArr = FlowTemplateFactory.getFlowTemplateList();
        // With no templates, nothing is sent, so the client gets no template list action at all.
        if(templateDOArr == null || templateDOArr.length==0){
            log.info("No templates found.");
            return;
        }

        if(VersionCompatibilityUtils.isOverSeaProduct()){
            //海外版中，若参数不允许查看预设数据，需要过滤掉预设的流程模板
            //参数值为YES：放行；其他：过滤掉
            String allow = GaiParamConfigService.getConfigValue(ParamConfigEnum.OVER_SEA_PRODUCT_ALLOW_VIEW_PRESET_DATA.getId());
            // Preset templates are removed unless the parameter equals the YES key, ignoring case;
            // if that leaves none, nothing is sent.
            if(!StringUtils.equalsIgnoreCase(allow,EnableEnum.YES.getKeyStr())){
                templateDOArr = Arrays.stream(templateDOArr).filter(templateDO -> !templateDO.getBoolean("ispreset")).toArray(DynamicObject[]::new);
                if(templateDOArr.length == 0){
                    log.info("No templates found after filtering preset templates for overseas environment.");
                    return;
                }
            }
        }

        // Templates are grouped under the composite key, so two groups that share id, name and
        // modify time text merge into one.
        Map<String, List<Map<String, Object>>> groupTemplateListMap = Maps.newHashMapWithExpectedSize(templateDOArr.length);
        for (DynamicObject templateDO : templateDOArr) {
            String groupKey = createGroupKey(templateDO);
            Map<String, Object> templateMap = createTemplateMap(templateDO);
            // Within a group, templates keep the order in which the factory returned them.
            groupTemplateListMap.computeIfAbsent(groupKey, k -> Lists.newArrayList()).add(templateMap);
        }
        // The collected order comes from the HashMap and carries no meaning; the sort below sets
        // the order the client receives.
        List<Map<String, Object>> groupTemplateMapList = groupTemplateListMap.entrySet().parallelStream()
                .map(entry -> createGroupMap(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());

        // 将"未分类"放到最后，其他分组按修改时间排序
        groupTemplateMapList.sort((map1, map2) -> {
            String groupName1 = (String) map1.get("groupName");
            String groupName2 = (String) map2.get("groupName");
            // 检查是否为"未分类"
            boolean isUncategorized1 = ResManager.loadKDString("未分类", "InitEventHandler_0", "ai-gai-plugin", new Object[0]).equals(groupName1);
            boolean isUncategorized2 = ResManager.loadKDString("未分类", "InitEventHandler_0", "ai-gai-plugin", new Object[0]).equals(groupName2);
            // 如果一个是"未分类"而另一个不是，则未分类排在后面
            if (isUncategorized1 && !isUncategorized2) return 1;
            if (!isUncategorized1 && isUncategorized2) return -1;

            // 获取修改时间进行排序
            String timeStr1 = (String) map1.get("modifytime");
            String timeStr2 = (String) map2.get("modifytime");
            // 处理修改时间为空或格式错误的情况
            LocalDateTime time1 = parseTime(timeStr1);
            LocalDateTime time2 = parseTime(timeStr2);
            // 处理空值情况
            if (time1 == null && time2 == null) return 0;
            if (time1 == null) return -1; // 空值排在前面
            if (time2 == null) return 1;  // 空值排在前面
            // Two groups with equal times keep their relative order, because List.sort is stable.
            return time1.compareTo(time2);

        });

        CustomControlAction getFlowTemplateListAction = new CustomControlAction("getFlowTemplateList");
        // Each group in the JSON has groupId, groupName, modifytime and templateList, and every
        // template has id, number, name, desc and ispreset.
        getFlowTemplateListAction.setValue(JsonUtil.toJson(groupTemplateMapList));
        FlowEditingContext.get().getService(FlowActionService.class).sendAction(getFlowTemplateListAction);
    }

    // 创建组键
    private String createGroupKey(DynamicObject templateDO) {
        Object groupObj = templateDO.get("group");
        if (groupObj != null) {
            DynamicObject groupDO = (DynamicObject) groupObj;
            // The modify time part is whatever text getString returns for the group, which is why
            // parseTime accepts two layouts.
            return groupDO.getPkValue() + "_" + groupDO.getString("name") + "_" + groupDO.getString("modifytime");
        }
        // Templates without a group share one key with the fixed id -999, so they form a single
        // uncategorized group.
        return String.format("-999_%s_9999-12-31", ResManager.loadKDString("未分类", "InitEventHandler_0", "ai-gai-plugin", new Object[0]));
    }

    // 创建模板映射
    private Map<String, Object> createTemplateMap(DynamicObject templateDO) {
        Map<String, Object> templateMap = new HashMap<>();
        // The id is sent as a string, which keeps long primary keys exact after JSON
        // serialization.
        templateMap.put("id", String.valueOf(templateDO.getPkValue()));
        templateMap.put("number", templateDO.getString("number"));
        templateMap.put("name", templateDO.getString("name"));
        // The client's "desc" field is filled from the template's servicedesc property.
        templateMap.put("desc", templateDO.getString("servicedesc"));
        templateMap.put("ispreset",templateDO.getBoolean("ispreset"));
        return templateMap;
    }

    // 创建分组映射
    private Map<String, Object> createGroupMap(String groupKey, List<Map<String, Object>> templateList) {
        Map<String, Object> groupMap = new HashMap<>();
        // The key is positional (id, then name, then modify time), as built by createGroupKey, so
        // the key layout and this parsing must change together. The name lies between the first
        // and the last '_', so it may itself contain '_'. For the uncategorized key this
        // yields groupId "-999" and modifytime "9999-12-31".
        int firstSep = groupKey.indexOf('_');
        int lastSep = groupKey.lastIndexOf('_');
        // A key with no '_' would make firstSep -1, so every key must contain the two separators
        // that createGroupKey always writes.
        groupMap.put("groupId", groupKey.substring(0, firstSep));
        groupMap.put("groupName", groupKey.substring(firstSep + 1, lastSep));
        groupMap.put("modifytime", groupKey.substring(lastSep + 1));
        groupMap.put("templateList", templateList);
        return groupMap;
    }

    private LocalDateTime parseTime(String timeStr) {
        // Blank or null text gives null, which the group comparator places before dated groups.
        if (timeStr == null || timeStr.trim().isEmpty()) {
            return null;
        }
        try {
            // A time with a fraction such as ".5" is read as 500 milliseconds, because the
            // fraction field is filled from the left.
            return LocalDateTime.parse(timeStr, FORMATTER1);
        } catch (DateTimeParseException e1) {
            try {
                // The zone is parsed and then dropped, so times from different zones are compared
                // by their local clock values only.
                ZonedDateTime zoned = ZonedDateTime.parse(timeStr, FORMATTER2);
                return zoned.toLocalDateTime();
            } catch (DateTimeParseException e2) {
                // Text matching neither layout, such as a date without a time part, gives null
                // instead of an exception, so the sort never fails on bad data.
                return null;
            }
        }
    }

}
