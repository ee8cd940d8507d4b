/*
 * Configures a flow's start node with two parameter trees: the node's own input parameter group
 * with direction BOTH, and the "system" group with direction OUTPUT. A double-click in the grid
 * reaches the base editor only when that row's parameter source is CONSTANT. The system tree is
 * loaded without system.chat_history and is never written back on save. Start parameters stay
 * unlocked in type after binding, and their structure stays editable.
 */
package kd.ai.gai.plugin.flow.config.node;

import java.util.List;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.plugin.flow.config.AbstractFlowConfigPlugin;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.ParamTreeContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;

/**
 * 开始节点配置-插件
 *
 */
public class StartFlowConfigPlugin extends AbstractFlowConfigPlugin<Start> implements CellClickListener {

    /**
     * 系统参数树配置
     */
    public static final ParamTreeConfig PARAM_TREE_SYSTEM_CONFIG = ParamTreeConfig.createSystemConfig();

    /**
     * 注册参数树配置
     * <p>
     * 输入参数树：使用节点本身的 InputParamGroup，参数方向为 BOTH
     * 系统参数树：使用参数组 "system"，参数方向为 OUTPUT
     * </p>
     */
    @Override
    protected void registerParamTreeConfig() {
        // 输入参数树：从 Action 的 InputParamGroup 获取，参数方向为 BOTH
        registerParamTreeConfig(PARAM_TREE_INPUT_CONFIG, Action::getInputParamGroup, a -> ParamDirection.BOTH);
        // 系统参数树：使用系统参数组，参数方向为 OUTPUT
        registerParamTreeConfig(PARAM_TREE_SYSTEM_CONFIG, a -> "system", a -> ParamDirection.OUTPUT);
    }

    /**
     * 单元格双击事件监听 - 重写以增加参数来源判断
     * <p>
     * 分录表格中仅当当前行参数来源为常量时才允许双击编辑
     * </p>
     *
     * @param evt 单元格点击事件对象
     */
    @Override
    public void cellDoubleClick(final CellClickEvent evt) {
        Object source = evt.getSource();

        // 仅处理 EntryGrid 的双击事件
        if (source instanceof EntryGrid) {
            // 读取当前行的参数来源类型
            Object paramSource = this.getModel()
                .getValue(PARAM_TREE_INPUT_CONFIG.getParamSourceKey(), evt.getRow());

            // 仅当参数来源为常量（CONSTANT）时，允许编辑
            if (!StringUtils.equals(String.valueOf(paramSource), ParamSource.CONSTANT.name())) {
                return;
            }
        }
        // Events from anything other than an EntryGrid skip the source check and go straight to
        // the base handling.
        super.cellDoubleClick(evt);
    }

    /**
     * 过滤初始化参数定义 - 对系统参数树排除 system.chat_history
     *
     * @param entryEntityKey 分录标识
     * @param paramDefinitions 参数定义列表
     * @return 过滤后的参数定义列表
     */
    @Override
    protected List<ParamDefinition> filterInitParamDefinitions(String entryEntityKey,
            List<ParamDefinition> paramDefinitions) {
        if (entryEntityKey.equals(PARAM_TREE_SYSTEM_CONFIG.getEntryEntityKey())) {
            // Removal uses an exact name match and changes the passed list in place; the other
            // trees use the base filtering instead.
            paramDefinitions.removeIf(paramDefinition -> paramDefinition.getName().equals("system.chat_history"));
            return paramDefinitions;
        }
        return super.filterInitParamDefinitions(entryEntityKey, paramDefinitions);
    }

    /**
     * 保存参数树配置 - 对系统参数树不执行保存操作
     *
     * @param context 参数树上下文
     * @param flow 流程对象
     * @param action Start 节点
     */
    @Override
    protected void saveParamTreeConfig(ParamTreeContext context, Flow flow, Action action) {
        // 系统参数树不需要保存配置
        if (context.getConfig().getEntryEntityKey().equals(PARAM_TREE_SYSTEM_CONFIG.getEntryEntityKey())) {
            // System parameters come from the fixed "system" group, so no save step runs for this
            // tree; the input tree still saves through the base method.
            return;
        }
        super.saveParamTreeConfig(context, flow, action);
    }

    /**
     * Start 节点绑定后不锁定参数类型
     */
    @Override
    protected boolean needLockParamTypeAfterBind(String entityKey) {
        return false;
    }

    /**
     * Start 节点允许修改参数结构
     */
    @Override
    protected boolean isParamStructureMutable() {
        return true;
    }
}
