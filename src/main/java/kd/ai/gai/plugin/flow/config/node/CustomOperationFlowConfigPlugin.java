/*
 * Configures a node that runs a Java service class from a chosen app. initData copies the action's
 * service name, app, action and operation type into the model; changing servicename or app asks
 * the app's IGPTService getObject for the class and derives operationtype from the reply. check()
 * repeats that lookup to validate before saveDataToFlow writes the fields back. Each of these maps
 * an app whose number is blank, or a BOS app, to the appId "bos". The app field's detail link
 * opens the app record read-only in a modal form.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.EventObject;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BOSRuntime;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.util.ExceptionUtils;

/**
 * <p>自定义操作
 */
public class CustomOperationFlowConfigPlugin extends AbstractFlowConfigPlugin<JavaPluginAction> {

    private static final String KEY_APP = "app";
    private static final String ENTITY_APP = "bos_devportal_bizapp";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit app = (BasedataEdit) this.getControl(KEY_APP);
        // Cancels the default detail view and instead opens the bos_devportal_bizapp bill for the
        // chosen id in VIEW status.
        app.addBeforeF7ViewDetailListener(evt -> {
            Object appPkId = evt.getPkId();
            evt.setCancel(true);
            BillShowParameter bsp = new BillShowParameter();
            bsp.setFormId(ENTITY_APP);
            bsp.setPkId(appPkId);
            bsp.setStatus(OperationStatus.VIEW);
            // 默认为模态窗口
            bsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(bsp);
        });
    }

    public void initData() {
        super.initData();
        Flow flow = getFlow();
        JavaPluginAction pluginAction = getAction(flow);
        loadOperation(pluginAction);
    }

    /**
     * 加载节点参数定义值
     */
    private void loadOperation(JavaPluginAction operation) {
        // A null action leaves the fields at their defaults.
        if(operation != null){
            getModel().setValue("servicename", operation.getServiceName());           
            getModel().setValue("app", operation.getApp());
            getModel().setValue("action", operation.getAction());            
            getModel().setValue("operationtype", operation.getOperationType());
        }
    }
    
    public void saveDataToFlow(Flow flow) {
        super.saveDataToFlow(flow);
        saveCustomOperation(flow);
    }

    /**
     * <p>保存自定义操作
     */
    private void saveCustomOperation(Flow flow) {
        JavaPluginAction action = getAction(flow);        
        String serviceName = getModel().getValue("servicename").toString();
        // The service name is trimmed before it is stored.
        action.setServiceName(serviceName.trim());      
        action.setAction(getModel().getValue("action").toString());
        action.setOperationType(getModel().getValue("operationtype").toString());
        DynamicObject app = (DynamicObject)getModel().getValue("app");
        String appid = app== null ? "" : app.getString("number");
        // An app with a blank number, or one BOSRuntime reports as a BOS app, yields "bos"; any
        // other app keeps its own number.
        appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;
        action.setAppId(appid);
        // With no app selected, appId becomes "bos" and the action's app id keeps its earlier
        // value.
        if(app != null) {
            action.setApp(app.get("id").toString());
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("servicename".equals(propertyName) || "app".equals(propertyName)) {
            String className = (String)getModel().getValue("servicename");
            DynamicObject app = (DynamicObject)getModel().getValue("app");
            // The lookup runs only once both a class name and an app are present.
            if(StringUtils.isNotBlank(className) && app != null) {
                String appid = app.getString("number");
                appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;
                try {
                    Map<String,Object> ret = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appid, "IGPTService",
                        "getObject", new Object[] {className});
                    setOperationType(ret);
                } catch(Exception ex) {
                    this.log.error(ExceptionUtils.getExceptionStackTraceMessage(ex), ex);
                }
            }       
        }        
    }

    /**
     * 根据返回的结果分析出操作类型
     */
    private void setOperationType(Map<String,Object> ret) {
        // IGPTFormAction maps to "0" and IGPTAction to "1". Any other non-blank type is stored as
        // given, while a null reply or a missing type leaves operationtype unchanged.
        String type = ret == null ? "" : (String)ret.get("type");
        if("IGPTFormAction".equals(type)) {
            type = "0";
        } else if("IGPTAction".equals(type)) {
            type = "1";
        }
        if(StringUtils.isNotBlank(type)) {
            getModel().setValue("operationtype", type);
        }
    }


    @Override
    protected Optional<String> check() {
        String className = (String)getModel().getValue("servicename");
        DynamicObject app = (DynamicObject)getModel().getValue("app");
        String appid = app== null ? "" : app.getString("number");
        appid = StringUtils.isBlank(appid) || BOSRuntime.isBOSApp(appid) ? "bos" : appid;
        String action = (String)getModel().getValue("action");
        // The appid is worked out first but is used only after the app and class name are known to
        // be present.
        if(app == null) {
            return Optional.of(ResManager.loadKDString("请选择应用。", "OperationFlowConfigPlugin_0",
                "ai-gai-plugin"));
        }
        if(StringUtils.isBlank(className)) {
            return Optional.of(ResManager.loadKDString("请输入操作类名。", "OperationFlowConfigPlugin_1",
                "ai-gai-plugin"));
        }
        Map<String,Object> ret = (Map<String, Object>)DispatchServiceHelper.invokeBOSService(appid, "IGPTService",
            "getObject", new Object[] {className});
        // A reply without a status counts as -1 and one without a type as empty, so neither
        // triggers the status messages below.
        int status = ret != null && ret.get("status") != null ? (Integer)ret.get("status") : -1;
        String type = ret != null && ret.get("type") != null ? (String)ret.get("type") : "";
        if(status == 0) {
            return Optional.of(ResManager.loadKDString("输入的类名在系统中不存在或不合规范，请检查后操作。",
                "OperationFlowConfigPlugin_2", "ai-gai-plugin"));
        } else if(status == 1 && StringUtils.isBlank(type)) {
            return Optional.of(ResManager.loadKDString("输入的类名未实现操作接口，请检查后操作。", 
                "OperationFlowConfigPlugin_3", "ai-gai-plugin"));
        } else if("IGPTFormAction".equals(type)) {
            Flow flow = getFlow();
            Action customAction = getAction(flow);
            // A form action is refused when the node sits inside a block whose block node is a
            // parallel block.
            if (customAction.isBlockInnerNode() && flow.findActionById(customAction.getBlockNodeId()).isParallelBlockNode()) {
                // 批处理子流程中，自定义操作节点不支持调用前端操作
                return Optional.of(ResManager.loadKDString("批处理子流程中，自定义操作节点不支持调用前端操作（IGPTFormAction）。", 
                        "OperationFlowConfigPlugin_4", "ai-gai-plugin"));
            }
        }
        // 根据检查结果更新操作类型
        this.setOperationType(ret);
        // The action name is checked after operationtype has been updated from the reply;
        // super.check() runs only when every check here passes.
        if (StringUtils.isBlank(action)) {
            return Optional.of(ResManager.loadKDString("请输入操作名称。", 
                    "GaiProcessOperationSetPlugin_4", "ai-gai-plugin"));
        }
        return super.check();
    }

    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }

    @Override
    protected boolean needChangeParamTypeOnClosedCallBack(String entityKey) {
        return false;
    }

    /**
     * @return 节点输入参数结构是否可变
     */
    @Override
    protected boolean isParamStructureMutable() {
        return true;
    }
}
