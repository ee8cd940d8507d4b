/*
 * Sends the debug chat's configuration to the control as one refreshFLowConfig action. The payload
 * holds the start node's non-constant input parameters, the upload settings from the process
 * model, and the process converted to a Skill. Delivery goes through sendChatFlowAction, so when
 * the event was forwarded with transfer_event, this action joins the control's existing actions
 * instead of replacing them.
 */
package kd.ai.gai.plugin.flow.event.chat;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.domain.vo.ActionVO;
import kd.ai.gai.core.domain.vo.Skill;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.enuz.ResultActionType;
import kd.ai.gai.core.flow.param.converter.ParamDefinitionToJsonStringConverter;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.service.ProcessService;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;

import org.apache.commons.lang3.StringUtils;

public class RefreshChatFlowEventHandler extends AbstractChatFlowEventHandler {

    @Override
    public void handleEvent(String eventArgs) {
        // 开始节点的输入参数
        List<WorkflowInputParam> workflowInputParams = this.getWorkflowInputParams();
        // 资源类型
        ResourceVO resourceVO = this.getResourceVO();
        // 流程模型
        Skill skill = this.getSkill();
        // Payload keys workflowInputParams, resourceVO and processInfo are what the control
        // receives; the initial capacity of 1 only sizes the map.
        Map<String, Object> data = new HashMap<>(1);
        data.put("workflowInputParams", workflowInputParams);
        data.put("resourceVO", resourceVO);
        data.put("processInfo", skill);
        ActionVO actionVO = new ActionVO();
        actionVO.setType(ResultActionType.refreshFLowConfig);
        actionVO.setData(data);
        this.sendChatFlowAction(eventArgs, actionVO);
    }

    private Skill getSkill() {
        // Converts the process model's data entity into the Skill that is sent as processInfo.
        DynamicObject dObjProcess = this.getModelService().getProcessModel().getDataEntity(true);
        return ProcessService.doToSkill(dObjProcess);
    }

    private List<WorkflowInputParam> getWorkflowInputParams() {
        Start start = this.getModelService().getFlow().getStart();
        // Only the parameters in the start node's input group are considered.
        List<ParamDefinition> inputParams = start.getParamByGroup(start.getInputParamGroup());
        List<WorkflowInputParam> workflowInputParams = new ArrayList<>(inputParams.size());
        for (ParamDefinition inputParam : inputParams) {
            // Constant parameters are left out, so they never appear as inputs in the payload.
            if (inputParam.isConstant()) {
                continue;
            }
            // Each entry carries the displayed type string and a structure value derived from the
            // definition.
            String paramTypeStr = VarParamConverter.convertDisplayedParamType(inputParam);
            Object structureJson = ParamDefinitionToJsonStringConverter.toValue(inputParam);
            WorkflowInputParam workflowInputParam = new WorkflowInputParam(inputParam.getName(), inputParam.getDescription(), paramTypeStr, structureJson);
            workflowInputParams.add(workflowInputParam);
        }
        return workflowInputParams;
    }

    private ResourceVO getResourceVO() {
        Object maxNumber = this.getModelService().getProcessModel().getValue("maxuploadnums");
        Object support = this.getModelService().getProcessModel().getValue("isupload");
        Object fileTypes = this.getModelService().getProcessModel().getValue("filetypes");
        String resourceType = "";
        // fileTypes may be JSON array text or plain text: ["jpg","png"] becomes "jpg,png", while
        // text that does not parse as an array, such as jpg,png, is used unchanged; null or empty
        // leaves "".
        if (fileTypes != null && StringUtils.isNotEmpty(fileTypes.toString())) {
            // JSONArray格式：["jpg","png"...]
            try {
                resourceType = JSONArray.parseArray(fileTypes.toString()).stream().map(Object::toString).collect(Collectors.joining(","));
            } catch (Exception e) {
                // 直接是字符串格式：jpg,png...
                resourceType = fileTypes.toString();
            }

        }
        int maxNum = 0;
        // A missing, empty or non-numeric value leaves 0; for example "5" gives 5 and "abc" gives
        // 0.
        if (maxNumber != null && StringUtils.isNotEmpty(maxNumber.toString())) {
            try {
                maxNum = Integer.parseInt(maxNumber.toString());
            } catch (NumberFormatException ignored) {
            }
        }
        boolean supportFlag = false;
        if (support != null && StringUtils.isNotEmpty(support.toString())) {
            // Boolean.parseBoolean accepts only "true" in any case, so "1" or "yes" give false.
            supportFlag = Boolean.parseBoolean(support.toString());
        }
        return new ResourceVO(maxNum, supportFlag, resourceType);
    }

    /**
     * One start-node input as sent to the control: parameter name as key, description as title,
     * displayed type, and structure value as data.
     */
    private static class WorkflowInputParam {

        private String key;
        private String title;
        private String type;

        private Object data;

        public WorkflowInputParam(String key, String title, String type, Object data) {
            this.key = key;
            this.title = title;
            this.type = type;
            this.data = data;
        }

        public String getKey() {
            return this.key;
        }

        public String getTitle() {
            return title;
        }

        public String getType() {
            return type;
        }

        public Object getData() {
            return data;
        }

        /**
         * Sum of the key, type and data hash codes; the title is not included.
         */
        public int getHashCode() {
            return key.hashCode() + type.hashCode() + data.hashCode();
        }
    }

    /**
     * Upload settings for the control; the two size fields are fixed at 10 and 150 and are not set
     * by the constructor.
     */
    private static class ResourceVO {

        private int picMaxSize = 10; // 图片大小
        private int otherMaxSize = 150; // 非图片大小

        private int maxNumber;
        private boolean support;
        private String resources;

        public ResourceVO(int maxNumber, boolean support, String resources) {
            this.maxNumber = maxNumber;
            this.support = support;
            this.resources = resources;
        }

        public int getPicMaxSize() {
            return picMaxSize;
        }

        public int getOtherMaxSize() {
            return otherMaxSize;
        }

        public int getMaxNumber() {
            return maxNumber;
        }

        public boolean isSupport() {
            return support;
        }

        public String getResources() {
            return resources;
        }
    }

}
