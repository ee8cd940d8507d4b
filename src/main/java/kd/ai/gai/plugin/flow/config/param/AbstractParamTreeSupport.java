/*
 * Shared base for helpers that read and write rows of a parameter-tree entry grid on a form. The
 * constructor stores the config, view and model once, and subclasses reach every column through
 * them. Reads and writes first check whether the column's control exists and is visible: hidden or
 * absent columns give the caller's default on reads and are skipped on writes. On top of that it
 * groups flat rows by pid into a parent-to-children map, turns the parameter-source column into a
 * constant/reference boolean, and passes node-parameter display text through to VarParamConverter.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 参数树单据体基础支持类（公用）
 *
 * 提供梳理子参数/常值链路/变量参数关联等场景的公共能力，封装快速访问的 getter/setter 逻辑、树形结构构建等通用方法。
 * 所有子类通过继承本类可直接使用这些通用方法，无需重复编写基础逻辑，降低冗余、统一规范，同时让子类专注于自身的业务事件监听。
 */
public class AbstractParamTreeSupport {

    /**
     * 日志对象，用于记录运行过程中的调试、错误及审计信息
     */
    protected static final Log log = LogFactory.getLog(AbstractParamTreeSupport.class);

    /**
     * 参数树配置实体（承载参数来源控件、常值控件、引用类型等核心配置项）
     */
    protected final ParamTreeConfig config;

    /**
     * 表单视图对象（提供控件可见性、可用性等交互操作能力）
     */
    protected final IFormView view;

    /**
     * 表单模型（提供单据体行数据、控件值读写等数据操作能力）
     */
    protected final IDataModel model;

    /**
     * 构造注入：初始化核心依赖项（配置/视图/模型）
     * @param config 参数树配置实体，包含所有控件标识及相关配置
     * @param view 表单视图对象，用于控制控件状态和交互
     * @param model 表单数据模型，用于获取和设置表单数据
     */
    public AbstractParamTreeSupport(ParamTreeConfig config, IFormView view, IDataModel model) {
        this.config = config;
        this.view = view;
        this.model = model;
    }

    /**
     * 提取父子映射关系：将参数树平铺的单据体行，按 pid（父 ID）分组，返回「pid → 子行列表」映射
     * 通过HashMap实现O(1)时间复杂度的父子关系查询，避免遍历整个实体。
     * @param allRows 数据集合（所有参数树行的动态对象集合）
     * @return 父子关系映射：key=父参数ID（pid为null时为"0"），value=该父参数下的子集合
     */
    protected final Map<String, List<DynamicObject>> buildParentChildMap(DynamicObjectCollection allRows) {
        Map<String, List<DynamicObject>> childrenMap = new HashMap<>();
        // 遍历所有行数据，按父ID分组
        for (DynamicObject row : allRows) {
            // 获取当前行的父ID（pid字段），pid为null时统一用"0"表示
            Object pid = row.get("pid");
            // A missing pid and a stored pid of 0 both become "0" after toString, so all root rows
            // share one key; for example, pids null, 0 and 7 give the keys "0", "0" and "7".
            String parentId = pid == null ? "0" : pid.toString();
            // 构建父子关系：若父ID不存在则新建列表，存在则获取并添加子行，computeIfAbsent避免空指针
            childrenMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(row);
        }
        return childrenMap;
    }

    /**
     * 通用值设置：仅当控件可见时，设置指定行的控件值（复用控件可见性判断逻辑）
     *
     * @param controlKey 目标控件标识（如参数类型、参数名、引用来源ID等）
     * @param value 待设置的目标值
     * @param rowIndex 目标单据体行索引
     */
    protected final void setValueIfVisible(String controlKey, Object value, int rowIndex) {
        // Writes to a hidden or missing column are dropped, so row defaults are not forced onto
        // columns the user cannot see.
        if (!isControlInvisible(controlKey)) {
            model.setValue(controlKey, value, rowIndex);
        }
    }

    /**
     * 通用值获取：优先获取控件可见状态的值，不可见则返回默认值
     *
     * @param controlKey 目标控件标识
     * @param row 目标单据体动态对象行
     * @param defaultValue 控件不可见/值为空/获取失败时的默认值（避免空指针）
     * @return 控件值或默认值
     */
    @SuppressWarnings("unchecked")
    protected final <T> T getValueIfVisible(String controlKey, DynamicObject row, T defaultValue) {
        // Visibility is checked before the row is touched, so hidden columns always give the
        // default, even when the row holds a value.
        if (isControlInvisible(controlKey)) {
            return defaultValue;
        }
        try {
            Object value = row.get(controlKey);
            // The cast is unchecked under erasure, so a type mismatch shows up where the caller
            // uses the result, outside this try block; a stored null also falls back to the
            // default.
            return value != null ? (T) value : defaultValue;
        } catch (Exception e) {
            log.error("获取" + controlKey + "值失败", e);
            return defaultValue;
        }
    }

    /**
     * 判断参数是否为常值，统一判断逻辑，避免魔法值分散
     * 根据行数据中参数来源字段的值判断是否为常量
     *
     * @param row 目标参数树行的动态对象
     * @param defaultValue 参数来源控件不可见或无值时的默认结果
     * @return 是否为常量：true=常量，false=非常量
     */
    protected final boolean isConstant(DynamicObject row, boolean defaultValue) {
        // The boolean default becomes a source name so that both paths end in the same string
        // comparison; for example, defaultValue false with the source column hidden gives
        // "REFERENCE", which is compared against CONSTANT and yields false.
        String strDefautValue = ParamSource.CONSTANT.name();
        if(!defaultValue){
            strDefautValue = ParamSource.REFERENCE.name();
        }
        String strConstantValue = getValueIfVisible(config.getParamSourceKey(), row, strDefautValue);
        return ParamSource.CONSTANT.name().equals(strConstantValue);
    }

    /**
     * Compares a raw source string; null or any text other than the CONSTANT name gives false.
     */
    public boolean isConstant(String isConstantValue) {
        return ParamSource.CONSTANT.name().equals(isConstantValue);
    }

    /**
     * 工具方法：判断控件是否不可见（不存在/被隐藏），用于前置过滤避免无效操作
     *
     * @param controlKey 目标控件标识
     * @return 控件是否不可见：true=不可见/不存在，false=可见
     */
    protected final boolean isControlInvisible(String controlKey) {
        Control control = view.getControl(controlKey);
        // A control the view does not return counts as invisible, so callers treat absent and
        // hidden columns the same way.
        return control == null || control.isInvisible();
    }

    /**
     * 通用节点参数显示：调用变量参数转换工具类，生成节点参数的显示文本
     *
     * @param flow 当前编排实体
     * @param nodeParamPath 节点参数路径
     * @return 节点参数的显示文本
     */
    protected final String generateNodeParamDisplay(Flow flow, NodeParamPath nodeParamPath) {
        // Thin pass-through so subclasses do not call VarParamConverter directly.
        return VarParamConverter.generateNodeParamDisplay(flow, nodeParamPath);
    }

}
