/*
 * Holds one shared map from resource type to its query service and hands the service out by type.
 * A static block fills the map once, and the task flow service is the only one it registers.
 */
package kd.ai.gai.plugin.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.ai.gai.plugin.i18n.objects.MLResourceType;
import kd.bos.exception.KDBizException;

public class MLEntryQueryServiceRegistry {
    private final static MLEntryQueryServiceRegistry instance = new MLEntryQueryServiceRegistry();

    static {
        instance.register(MLResourceType.TASKFLOW,new TaskFlowMLEntryQueryService());
    }

    Map<MLResourceType, MLEntryQueryService> serviceMap = new HashMap<>();

    private void register(MLResourceType resourceType,TaskFlowMLEntryQueryService service){
        serviceMap.put(resourceType, service);
    }

    public Set<MLResourceType> getResourceTypes(){
        return serviceMap.keySet();
    }

    public static MLEntryQueryServiceRegistry current(){
        return instance;
    }

    public MLEntryQueryService get(MLResourceType resourceType){
        // An unregistered type fails with a business exception instead of returning null.
        if(!serviceMap.containsKey(resourceType)){
            throw new KDBizException("not find service for " + resourceType.getValue());
        }
        return serviceMap.get(resourceType);
    }

}
