/*
 * Base form plugin for a flow node's property panel. It routes form lifecycle events to a
 * NodePropertyDesigner that it creates lazily from the current view; the designer supplies the
 * node id, node type, flow and any cached entity. createNewData swaps in the cached entity,
 * afterCreateNewData runs setComboItem and then the designer's initData, and destory releases the
 * designer. Subclasses implement validation, writing into a Flow and data init. The helper methods
 * build reference-parameter combo items, copy VarMapper inputs onto entry rows, and reject
 * parameter names that match a preset system variable or another row of the same entry.
 */
package kd.ai.gai.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.ActionBaseInfo;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.VarMapper;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.plugin.common.NodeConfigData;
import kd.ai.gai.plugin.common.NodeValidateInfo;
import kd.ai.gai.plugin.flow.NodePropertyDesigner;
import kd.ai.gai.plugin.flow.event.IEventHandler;
import kd.ai.gai.plugin.flow.model.RefrenceDataConfig;
import kd.ai.gai.plugin.flow.model.RefrenceParam;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractGaiProcessSetPlugin extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(AbstractGaiProcessSetPlugin.class);

    protected static final String KEY_NAME = "name";
    private NodePropertyDesigner nodePropertyDesigner;
    /**
     * Preset variable names, filled once in the static block and shared by every instance.
     * validateNodeVarName compares the lowercased input against them, so each entry must stay
     * lowercase to be matched.
     */
    protected static Set<String> systemVarList = new HashSet<>();

    static {
        // 预置变量
        systemVarList.add("system.user_input");
        systemVarList.add("system.chat_history");
        systemVarList.add("user_input");
        systemVarList.add("system.chat_sessionid");
        systemVarList.add("system.skill_id");
        systemVarList.add("system.user_chat_history");
        systemVarList.add("system.chat_environment");
        systemVarList.add("system.files");
        systemVarList.add("system.execute_date");
    }

    /**
     * Created on first use from the current view and kept until destory clears it. Every node
     * getter below goes through this method.
     */
    protected NodePropertyDesigner getNodePropertyDesigner() {
        if (nodePropertyDesigner == null) {
            nodePropertyDesigner = new NodePropertyDesigner(getView());
        }
        return nodePropertyDesigner;
    }

    protected int getNodeId() {
        return getNodePropertyDesigner().getNodeId();
    }

    protected ProcessNodeType getNodeType() {
        return getNodePropertyDesigner().getNodeType();
    }

    protected Flow getFlow() {
        return getNodePropertyDesigner().getFlow();
    }


    /**
     * 初始化实体对象前触发事件
     *
     * @param e
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 从缓存中加载实体
        DynamicObject objCacheEntity = getNodePropertyDesigner().loadEntityFromCache();

        // When nothing is cached, the entity supplied with the event is kept.
        if (objCacheEntity != null) {
            e.setDataEntity(objCacheEntity);
        }
    }

    /**
     * 初始化实体对象后触发事件
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
       // The order matters: subclass combo options are set first, and only then does the designer
       // initialize the data.
       setComboItem();
       getNodePropertyDesigner().initData();
    }


    /**
     * 数据绑定后触发事件
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Only cache-loaded or newly added nodes are flagged here. Other nodes keep whatever dirty
        // state binding left.
        if (getNodePropertyDesigner().isDataLoadedFromCache() || getNodePropertyDesigner().isAddNew()) {
            // 标记数据已修改，关闭时提示保存
            getModel().setDataChanged(true);
        }
    }


    @Override
    public void destory() {
        super.destory();
        // Nulling the field after release makes a later getNodePropertyDesigner call build a new
        // designer instead of reusing the released one.
        if (nodePropertyDesigner != null) {
            nodePropertyDesigner.release();
            nodePropertyDesigner = null;
        }
    }

    /**
     * Subclasses check the given node and report the outcome through NodeValidateInfo.
     */
    public abstract NodeValidateInfo nodeValidate(ProcessNodeType nodeType, int nodeId);

    /**
     * Empty hook, called from afterCreateNewData before the designer's initData; subclasses
     * override it to fill their combo options.
     */
    protected void setComboItem() {

    }

    /**
     * Subclasses copy the panel's current values into the given flow.
     */
    public abstract void saveDataToFlow(Flow flow);

    public abstract void initData();

    public void cacheData(NodeConfigData nodeData) {
        // 如果要用到，子类实现
    }

    /**
     * Asks the designer's reference-parameter manager which params the current node may reference
     * under the given config. Each param becomes a combo item whose caption is its display name
     * and whose value is its param value. The image key is copied only when it is not blank.
     */
    protected List<ComboItem> getComboItem(RefrenceDataConfig config) {
        List<RefrenceParam> refrenceParamList = getNodePropertyDesigner().getRefrenceParamManager().getCanRefrenceParamList(getNodePropertyDesigner().getNodeId(), config);
        List<ComboItem> comboItemList = new ArrayList<>(refrenceParamList.size());
        for (RefrenceParam refrenceParam : refrenceParamList) {
            ComboItem comboItem = new ComboItem(new LocaleString(refrenceParam.getParamDisplayName()), refrenceParam.getParamValue());
            if (StringUtils.isNotBlank(refrenceParam.getParamImageKey())) {
                comboItem.setImageKey(refrenceParam.getParamImageKey());
            }
            comboItemList.add(comboItem);
        }
        return comboItemList;
    }

    /**
     * Same list, built with a default-constructed RefrenceDataConfig.
     */
    protected List<ComboItem> getComboItem() {
        return getComboItem(new RefrenceDataConfig());
    }

    /**
     * For each entry row, finds the action's input mapping whose in-var name equals the row's
     * name, then writes RefrenceParam.getParamValue(outNodeId, outVarName) into refrenceParamKey.
     * Rows without a matching mapping keep their value, and a null input list leaves every row
     * untouched.
     */
    protected void loadRefrenceParams(Action action, String entryKey, String nameKey, String refrenceParamKey) {
        List<VarMapper> inputVar = action.getInParamMap();
        if (inputVar != null) {
            int count = getModel().getEntryRowCount(entryKey);
            for (int i = 0; i < count; i++) {
                String name = (String) getModel().getValue(nameKey, i);
                VarMapper var = getVarMapper(name, inputVar);
                if (var != null) {
                    String param = RefrenceParam.getParamValue(var.getOutNodeId(), var.getOutVarName());
                    getModel().setValue(refrenceParamKey, param, i);
                }
            }
        }
    }

    /**
     * Linear search that returns the first mapping whose in-var name equals name. getInVarName()
     * must not return null, because equals is called on it; a null name simply never matches.
     */
    protected VarMapper getVarMapper(String name, List<VarMapper> inputVar) {
        if (inputVar == null) {
            return null;
        }
        for (VarMapper var : inputVar) {
            if (var.getInVarName().equals(name)) {
                return var;
            }
        }
        return null;
    }


    /**
     * Forwards the name to the designer's sendModifyNameAction. propertyChanged calls this for
     * each non-empty node name.
     */
    protected void sendNodeNameToCustomControl(String name) {
        getNodePropertyDesigner().sendModifyNameAction(name);
    }

    protected void sendNodeInfoToCanvas(ActionBaseInfo actionBaseInfo) {
        // 通知前端修改节点信息
        getNodePropertyDesigner().sendModifyInfoAction(actionBaseInfo);
    }

    /**
     * Null or empty new values are ignored.
     */
    protected void validateNodeVarName(String propertyName, String entityName, ChangeData data) {
        if (data.getNewValue() == null || kd.bos.dataentity.utils.StringUtils.isEmpty(data.getNewValue().toString())) {
            return;
        }
        String newValue = data.getNewValue().toString();

        // The lowercasing makes an input of System.Files match the preset system.files, which then
        // shows a tip and restores the old value.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(newValue) && systemVarList.contains(newValue.toLowerCase())) {
            getView().showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。", "AbstractGaiProcessSetPlugin_0", "ai-gai-plugin", new Object[0]), newValue));
            getModel().setValue(propertyName, data.getOldValue());
        }

        // Next the new value is compared with the same property on every row of the entry.
        // Example: rows hold a and b and row 1 is edited from b to a; row 0 holds a at a different
        // index, so a tip appears and the property is reset to b.
        DynamicObjectCollection rows = this.getModel().getEntryEntity(entityName);
        if (!rows.isEmpty()) {
            for(int i = 0; i < rows.size(); ++i) {
                // The edited row is skipped so the value is not compared with its own row.
                if (data.getRowIndex() != i && newValue.equals(rows.get(i).getString(propertyName))) {
                    getView().showTipNotification(ResManager.loadKDString("同节点的参数名不可重复。", "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin", new Object[0]));
                    getModel().setValue(propertyName, data.getOldValue());
                    break;
                }
            }
        }
    }


    /**
     * 属性值被修改后触发事件
     *
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        if (propertyName.equals(KEY_NAME)) {
            // Only the first entry of the change set is read.
            ChangeData data = e.getChangeSet()[0];
            // 修改名称
            if (data.getNewValue() != null && !kd.bos.dataentity.utils.StringUtils.isEmpty(data.getNewValue().toString())) {
                sendNodeNameToCustomControl(data.getNewValue().toString());
            } else {
                // An empty name is rejected and the old value restored; nothing is sent to the
                // front end in that case.
                getView().showTipNotification(ResManager.loadKDString("名称不能为空", "AbstractGaiProcessSetPlugin_3", "ai-gai-plugin", new Object[0]));
                getModel().setValue(propertyName, data.getOldValue());
                return;
            }
        }
    }

    /**
     * 删除单据体的一行数据后触发事件
     *
     * @param e
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        // Deleting an entry row marks the model as changed, just as afterBindData does for cached
        // or new nodes.
        getModel().setDataChanged(true);
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public IEventHandler getPreCheckEventHandler() {
        return null;
    }
}
