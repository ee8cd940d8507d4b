/*
 * Lists the output parameters that a custom Java-plugin action node exposes for later nodes to
 * reference. The operation record comes from the node's deserialized config data when there is
 * any, or else from the cache by action id. Each named row of the record's output entry becomes a
 * parameter that carries the row's type.
 */
package kd.ai.gai.plugin.flow.refrence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class CusOptionNodeRefrence extends AbstractNodeRefrence {

    private static final String ENTITY_GAI_OPERATION = "gai_operation";
    private static final String KEY_ENTRY_ENTITY_OUTPUT = "output";
    private static final String KEY_OUTPUT_NAME = "output_name";
    private static final String KEY_OUTPUT_TYPE ="output_type";

    @Override
    public List<RefrenceParam> getOutParamsOld(RefrenceDataConfig config_) {
        Node node = getNode();

        // The node must be a JavaPluginAction or this cast throws ClassCastException; an action id
        // of zero or less means there is no stored operation to load.
        long actionId = ((JavaPluginAction)node).getActionId();
        DynamicObject operation = null;

        NodeConfigData nodeConfigData = getModelService().getNodeDataManager().get(node.getId());
        // Config data from the node data manager takes priority, so the cache is read only when
        // that data is absent.
        if (nodeConfigData != null && nodeConfigData.deSerializeData() != null) {
            operation = (DynamicObject)nodeConfigData.deSerializeData();
        } else if (actionId > 0) {
            operation = BusinessDataServiceHelper.loadSingleFromCache(actionId, ENTITY_GAI_OPERATION);
        }
        // A missing operation, or one without an output entry, gives an empty list rather than
        // null.
        DynamicObjectCollection outEntry = operation == null ? null : operation.getDynamicObjectCollection(KEY_ENTRY_ENTITY_OUTPUT);
        if (outEntry == null) {
            return Collections.emptyList();
        }
        List<RefrenceParam> refrenceParamList = new ArrayList<>(outEntry.size());
        for (DynamicObject out : outEntry) {
            String name = out.getString(KEY_OUTPUT_NAME);
            // Rows whose output name is null or empty are skipped, so three rows with one blank
            // name give two parameters.
            if (StringUtils.isNotEmpty(name)) {
                RefrenceParam param = RefrenceParam.create(node, name);
                param.setParamType(out.getString(KEY_OUTPUT_TYPE));
                refrenceParamList.add(param);
            }
        }
        return refrenceParamList;
    }
}
