/*
 * Drives the parameter-tree entry grid's UI state from form events. initBinding runs over the
 * existing rows, and initBindingForNewRow handles one added row. The handle methods respond to
 * changes in source, type and reference: they re-enable or disable cells, clear values left over
 * from the other mode, and push the parent's source down to all descendants. Descendants are found
 * through the pid chain by scanning the whole collection again at each level. Two page-cache keys
 * coordinate with handleReferenceParamChanged: one marks a change as a picked reference, and the
 * other guards the rollback write so that its own change is ignored.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * 参数树单据体绑定与联动：控制行/列可用状态、参数来源切换、引用参数变化及根据参数类型控制插入子参数可见性等。
 */
public class ParamTreeBinder extends AbstractParamTreeSupport{

    private static final String OPERATE_TYPE_INSERT_ENTRY = "insertentry";
    /**
     * When the page cache holds a non-blank value under this key, handleReferenceParamChanged
     * treats the change as a chosen reference, sets the source to REFERENCE and removes the key.
     */
    private static final String CACHE_SELECT_REF_PARAM = "selectRefrenceParam";
    /**
     * Holds "1" only while the rollback write in handleReferenceParamChanged runs, so a change
     * raised by that write returns early instead of looping.
     */
    private static final String IS_RESETTING = "isResetting";

    /**
     * When true, rows in reference mode get their type column disabled; when false, the type
     * column stays editable in every mode.
     */
    private final boolean paramTypeLockConfig;

    private ParamTreeBinder(ParamTreeConfig config, IFormView view, IDataModel model, boolean paramTypeLockConfig) {
        super(config, view, model);
        this.paramTypeLockConfig = paramTypeLockConfig;
    }

    /**
     * Static factory that keeps the constructor private.
     */
    public static ParamTreeBinder create(ParamTreeConfig config, IFormView view, IDataModel model, boolean paramTypeLockConfig) {
        return new ParamTreeBinder(config, view, model, paramTypeLockConfig);
    }

    /**
     * 初始化绑定：处理已有行的禁用状态、插入子参数图标显示状态及默认展开
     */
    public void initBinding(List<String> lockColumnKeys) {
        // A hidden grid means nothing to bind, including the expand and insert-icon steps below.
        if (isControlInvisible(config.getEntryEntityKey())) {
            return;
        }

        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        if (rows == null) {
            return;
        }

        // Row enable state is set before column locks, so locked columns end up disabled even if
        // setRowEnable enabled them.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // 设置行禁用状态：根据参数来源、引用参数及是否子参数，控制参数类型、常值等控件
            setRowEnable(row, i);
            // 设置单元格禁用：禁用锁定列，避免手动修改
            setEntryColumnEnable(i, lockColumnKeys);
        }

        // 默认展开所有树节点，优化参数树可见性
        TreeEntryGrid treeGrid = (TreeEntryGrid) view.getControl(config.getEntryEntityKey());
        // Every row index is expanded; for example, 3 rows expand [0, 1, 2]. After this, the
        // insert icon follows the first selected row (-1) and the value columns get their
        // visibility.
        int entryRowCount = model.getEntryRowCount(config.getEntryEntityKey());
        if (entryRowCount > 0) {
            treeGrid.expand(IntStream.range(0, entryRowCount).toArray());
        }

        // 根据选中行的参数类型设置插入子参数图标的可见性
        setEntryInsertVisible(config.getEntryEntityKey(), -1);

        // 设置参数值控件可见性
        setParamValueVisible();
    }

    /**
     * 初始化新增行：处理单据体新增行的继承、禁用状态，适配新增行场景
     */
    public void initBindingForNewRow(String entryName, int rowIndex, List<String> lockColumnKeys) {
        // Events from other entry grids on the same form are ignored.
        if (!StringUtils.equals(entryName, config.getEntryEntityKey())) {
            return;
        }

        if (isControlInvisible(config.getEntryEntityKey())) {
            return;
        }

        // 获取新增行的行对象
        DynamicObject row = model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // 执行初始化继承：新增行若为子参数，继承父参数的来源类型
        setChildRowValue(row, rowIndex);

        // The row is fetched again after setChildRowValue wrote the inherited source, so
        // setRowEnable reads the updated source.
        row = model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // 设置新增行控件可用状态
        setRowEnable(row, rowIndex);
        // 设置新增行绑定单元格：禁用加Lock的列
        setEntryColumnEnable(rowIndex, lockColumnKeys);
    }

    /**
     * 注册单据体行单击事件
     * @param listener 行单击事件监听器
     */
    public void registerEntryRowClickListener(RowClickEventListener listener){
        // Listeners are attached only when the grid is visible; otherwise the listener is silently
        // not registered.
        if (!isControlInvisible(config.getEntryEntityKey())) {
            EntryGrid entryGrid = (EntryGrid) view.getControl(config.getEntryEntityKey());
            entryGrid.addRowClickListener(listener);
        }
    }

    /**
     * 注册单元格点击事件监听
     * @param listener 单元格点击事件监听器
     */
    public void registerCellClickListener(CellClickListener listener){
        if (!isControlInvisible(config.getEntryEntityKey())) {
            EntryGrid entryGrid = (EntryGrid) view.getControl(config.getEntryEntityKey());
            entryGrid.addCellClickListener(listener);
        }
    }
    /**
     * 处理常值模式切换事件：切换引用/常值模式后，联动禁用/启用控件，避免误操作
     */
    public void handleConstantModeToggle(String propertyName, int rowIndex, List<String> lockColumns) {
        // Order matters below: setRowEnable runs first, then clearRowValue uses the new source to
        // clear the other mode's value (switching to CONSTANT clears the full-path text, switching
        // to REFERENCE clears the constant), and then every descendant inherits the source.
        if (isControlInvisible(config.getEntryEntityKey())) {
            return;
        }

        // 校验是否为常值模式切换字段变化，非该字段直接返回
        if (!StringUtils.equals(propertyName, config.getParamSourceKey())) {
            return;
        }

        // 获取变更行的行对象
        DynamicObject changedRow = this.model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // 更新当前行禁用状态
        setRowEnable(changedRow, rowIndex);
        // 清除当前行对应的值：切换模式后清空无效值，避免数据残留
        clearRowValue(changedRow, rowIndex);
        // 联动更新所有子行：继承父行参数来源并更新禁用状态
        setChildRowEnable(rowIndex, lockColumns);
    }

    /**
     * 处理插入子参数图标显隐：根据指定节点/参数类型，控制插入子参数图标的可见性
     * @param rowIndex 节点索引（-1表示根据选中行显示）
     */
    public void setEntryInsertVisible(String entryKey, int rowIndex) {
        // Only the configured grid drives the insert icon.
        if (!StringUtils.equals(entryKey, config.getEntryEntityKey())) {
            return;
        }

        // 控件不可见或未配置参数类型字段时不处理
        if (isControlInvisible(entryKey) || StringUtils.isBlank(config.getTypeKey())) {
            return;
        }

        String insertRowItemKey = config.getInsertRowItemKey();
        // If the config disallows child insertion, the icon stays hidden whatever the type.
        if (!config.isAllowInsertChildEntry()) {
            view.setVisible(false, insertRowItemKey);
            return;
        }


        // 若未指定节点，自动获取选中行（避免手动传入成本）
        if (rowIndex < 0) {
            // With no explicit row, the first selected row decides; multi-selection beyond it is
            // ignored.
            TreeEntryGrid entryGrid = (TreeEntryGrid) view.getControl(entryKey);
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0) {
                // 无选中行：隐藏插入图标
                view.setVisible(false, insertRowItemKey);
                return;
            }
            rowIndex = selectRows[0];
        }

        String typeKey = config.getTypeKey();
        // The type is read as display text, which isObjectParamType compares against the object
        // labels.
        Object paramType = model.getValue(typeKey, rowIndex);

        // 按参数类型显隐：仅参数类型为「对象」或「数组(对象)」时，显示插入子参数图标
        view.setVisible(
                isObjectParamType(paramType),
                insertRowItemKey
        );
    }

    /**
     * 封装参数类型切换逻辑，减少监听方法冗余
     */
    public void handleParamTypeChanged(int rowIndex) {
        // The insert icon is refreshed first, then all descendants are deleted, because children
        // of the old type no longer apply.
        setEntryInsertVisible(config.getEntryEntityKey(), rowIndex);
        // 参数类型变化后，删除该参数下所有子参数
        DynamicObjectCollection allRows = this.model.getEntryEntity(config.getEntryEntityKey());
        // The row's primary key is what children store in pid.
        Object entryId = allRows.get(rowIndex).getPkValue();
        // 找到所有子行（包含多层嵌套）
        List<DynamicObject> childRows = getChildRows(allRows, entryId);
        if (!childRows.isEmpty()) {
            // seq is 1-based, so subtracting 1 gives the row index; for example, children with seq
            // 4 and 5 delete rows 3 and 4 in one call.
            int[] childRowIndexes = childRows.stream()
                    .mapToInt(row -> row.getInt("seq") - 1)
                    .toArray();
            // 删除子参数
            this.model.deleteEntryRows(config.getEntryEntityKey(), childRowIndexes);
        }
    }

    /**
     * 处理引用参数变化后的关联操作：同步参数来源与控件值、更新单据体禁用状态
     * @param changeData 参数变更事件数据
     * @param rowIndex 当前操作行索引
     */
    public void handleReferenceParamChanged(ChangeData changeData, int rowIndex,List<String> lockColumns) {
        Object oldValue = changeData.getOldValue();
        Object newValue = changeData.getNewValue();

        // 引用参数被清空时，清空变量参数显示文本（避免显示残留）
        if (oldValue != null && StringUtils.isBlank(newValue)) {
            // When a previously set reference is cleared, its full-path display text is cleared
            // too; a first-time blank value (old null) skips this.
            this.model.setValue(config.getReferenceParamFullPath(), null, rowIndex);
        }

        // 更新当前行禁用状态
        setRowEnable(changeData.getDataEntity(), rowIndex);
        // 禁用锁定列：引用后避免手动修改
        setEntryColumnEnable(rowIndex,lockColumns);

        // A blank cache value means the user typed into the reference cell rather than picking a
        // parameter.
        String selectRefParam = view.getPageCache().get(CACHE_SELECT_REF_PARAM);
        if (StringUtils.isBlank(selectRefParam)) {
            // 回滚引用参数值时触发的变化不再处理
            if ("1".equals(view.getPageCache().get(IS_RESETTING))) {
                // This ignores the change raised by the rollback write below.
                return;
            }
            // If the source column is hidden, the row cannot become a constant, so the typed value
            // is rejected.
            if (isControlInvisible(config.getParamSourceKey())) {
                // 参数来源不可切换时，手动输入的值回滚为原引用参数
                view.getPageCache().put(IS_RESETTING, "1");
                // The flag is set before this write, so a change event raised by the write returns
                // at the IS_RESETTING check.
                this.model.setValue(config.getReferenceParam(), oldValue, rowIndex);
                view.showErrorNotification(ResManager.loadKDString("当前参数值仅支持来源引用。", "ParamTreeBinder_0",
                        "ai-gai-plugin",new Object[0]));
                // The flag is removed once the rollback and notice are done, so later edits are
                // handled normally.
                view.getPageCache().remove(IS_RESETTING);
            }else {
                // 手动输入的值作为常值保存
                this.model.setValue(config.getParamSourceKey(), ParamSource.CONSTANT.name(), rowIndex);
                this.model.setValue(config.getConstantValueKey(), newValue, rowIndex);
                this.model.setValue(config.getReferenceParamFullPath(), null, rowIndex);
            }
        }else {
            // A picked reference forces the REFERENCE source, and removing the cache key makes the
            // next change count as typed input again.
            this.model.setValue(config.getParamSourceKey(), ParamSource.REFERENCE.name());
            view.getPageCache().remove(CACHE_SELECT_REF_PARAM);
        }
    }
    /**
     * 设置单据体指定行的列可用状态为禁用，禁用加Lock的列，适配绑定场景
     * @param rowIndex 目标行索引
     * @param columnKeys 需禁用的列标识
     */
    public void setEntryColumnEnable(int rowIndex,List<String> columnKeys) {
        // A null or empty list leaves the row unchanged.
        if (columnKeys == null || columnKeys.isEmpty()) {
            return;
        }
        // Each listed column is disabled only for this row index.
        this.view.setEnable(false, rowIndex, columnKeys.toArray(new String[0]));
    }

    /**
     * 继承父参数来源，联动更新所有子参数的值及禁用状态（支持多层嵌套）
     * @param rowIndex 父参数行索引
     * @param columnKeys 锁定列标识
     */
    public void setChildRowEnable(int rowIndex,List<String> columnKeys) {
        // 获取父参数行对象
        DynamicObject parentRow = this.model.getEntryRowEntity(config.getEntryEntityKey(), rowIndex);
        // 获取父参数ID
        long parentId = parentRow.getLong("id");
        // 遍历所有子参数：递归查找所有子行
        Map<Integer, DynamicObject> allChildRow = findAllChildRow(parentId);
        // Descendants come in depth-first order from findAllChildRow. Each one inherits the
        // parent's current source, has its other-mode value cleared and is then re-enabled from
        // that state.
        for (Map.Entry<Integer, DynamicObject> entry : allChildRow.entrySet()) {
            DynamicObject currentRow = entry.getValue();
            Integer currentRowIndex = entry.getKey();
            // 设置子参数来源类型：继承父参数来源，不可修改
            setChildRowValue(config.getParamSourceKey(), parentRow.get(config.getParamSourceKey()), currentRowIndex);
            // 清除子参数当前行对应的值：切换模式后清空无效值
            clearRowValue(currentRow, currentRowIndex);
            // 更新子参数禁用状态
            setRowEnable(currentRow, currentRowIndex);
            // 子参数不额外禁用列
            setEntryColumnEnable(currentRowIndex,new ArrayList<>());
        }
    }

    /**
     * 查找单据体中所有子节点（包括多层嵌套）
     * @param parentId 父节点ID
     * @return 所有子节点的行索引与行对象映射
     */
    private Map<Integer, DynamicObject> findAllChildRow(Long parentId) {
        // A LinkedHashMap keeps the depth-first discovery order, so parents are processed before
        // their own children.
        Map<Integer ,DynamicObject> childRows = new LinkedHashMap<>();
        DynamicObjectCollection allRows = this.model.getEntryEntity(config.getEntryEntityKey());
        findAllChildRow(allRows, parentId, childRows);
        return childRows;
    }

    /**
     * 递归查找所有子节点
     * @param allRows 所有单据体行数据
     * @param parentId 父节点ID
     * @param childRows 存储子节点行索引与行对象的映射
     */
    private void findAllChildRow(DynamicObjectCollection allRows, Long parentId, Map<Integer, DynamicObject> childRows) {
        // The whole collection is scanned at each level, so the cost grows with rows times depth.
        for (int i = 0; i < allRows.size(); i++) {
            DynamicObject row = allRows.get(i);
            Object rowPid = row.get("pid");
            // 当前行的父ID等于目标父ID，则为子节点
            if (parentId.equals(rowPid)) {
                // The key is the row's position in the collection, which is used as the grid row
                // index.
                childRows.put(i,row);
                // 递归查找当前子节点的所有子节点
                Long currentId = (Long) row.getPkValue();
                if (currentId != null) {
                    findAllChildRow(allRows, currentId, childRows);
                }
            }
        }
    }

    /**
     * 设置行控件可用状态：根据参数来源、引用参数及是否子参数，控制参数类型、常值、引用参数及参数来源控件
     * @param row 目标行的动态对象
     * @param rowIndex 目标行索引
     */
    private void setRowEnable(DynamicObject row, int rowIndex) {
        // 判断当前行是否为子参数：父ID非空且非0则为子参数
        Object pid = row.get("pid");
        // A row is a child when pid is set and is not Long 0; for example, pid 0L is a root. The
        // source defaults to reference when its column is hidden, and the row counts as reference
        // only if the reference cell is non-blank. The type column is disabled only when the row
        // is a reference and the lock is on.
        boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
        // 判断当前参数是否为常值，决定常值控件可用性
        boolean isConstant = isConstant(row, false);
        // 判断是否为引用：不为常值且引用参数有值
        boolean isReference = !isConstant && StringUtils.isNotBlank(getValueIfVisible(config.getReferenceParam(), row, ""));
        // 参数类型控件：引用模式且开启参数类型锁定时禁用，其余启用
        this.view.setEnable(!isReference || !paramTypeLockConfig, rowIndex, config.getTypeKey());
        // 常值控件可用性：仅常值模式下可编辑
        this.view.setEnable(isConstant,rowIndex,config.getConstantValueKey());
        // Child rows have their reference, source and constant cells locked after the mode-based
        // enabling, so a child in constant mode still cannot edit its constant; these follow the
        // parent instead.
        if (isChildRow) {
            this.view.setEnable(false, rowIndex, config.getReferenceParam());
            this.view.setEnable(false, rowIndex, config.getParamSourceKey());
            this.view.setEnable(false, rowIndex, config.getConstantValueKey());
        }
    }

    /**
     * 继承父参数来源类型：子参数行的参数来源类型必须与父参数一致，提升一致性
     * @param row 子参数行动态对象
     * @param rowIndex 子参数行索引
     */
    private void setChildRowValue(DynamicObject row, int rowIndex) {
        // 判断当前行是否为子参数：父ID非空且非0则为子参数
        Object pid = row.get("pid");
        // Root rows keep their own source, so only child rows inherit.
        boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
        if (!isChildRow) {
            return;
        }
        // 获取父参数ID和数据集合
        Long parentId = (Long) pid;
        // The parent is found by a linear scan comparing id with pid; for example, pid 42 matches
        // the row whose id is 42.
        DynamicObjectCollection allRows = this.model.getEntryEntity(config.getEntryEntityKey());
        DynamicObject parentRow = null;
        // 查找父参数行对象：遍历所有行，匹配ID与父ID一致的行
        for (DynamicObject potentialParent : allRows) {
            Long rowId = (Long) potentialParent.get("id");
            if (rowId != null && rowId.equals(parentId)) {
                parentRow = potentialParent;
                break;
            }
        }

        // If no row matches the pid, the child's source is left as it is.
        if (parentRow == null) {
            return;
        }

        // 继承父参数来源类型：更新子参数的参数来源，确保与父一致
        Object parentParamSource = parentRow.get(config.getParamSourceKey());
        // The parent's raw stored value is copied, so a blank parent source gives a blank child
        // source.
        setChildRowValue(config.getParamSourceKey(), parentParamSource, rowIndex);
    }

    private void setChildRowValue(String field, Object fieldValue, int rowIndex) {
        // Single-field write used to push an inherited value onto a row.
        this.model.setValue(field, fieldValue, rowIndex);
    }

    /**
     * 清除参数变量/常值的值：根据引用模式，清空变量参数显示文本或常值控件，避免数据残留
     * @param row 目标参数行的动态对象
     * @param rowIndex 目标行索引
     */
    private void clearRowValue(DynamicObject row, int rowIndex) {
        // With a hidden source column the row counts as reference, so the constant is what gets
        // cleared.
        boolean isConstant = isConstant(row, false);
        // 常值模式清空变量参数显示文本，引用模式清空常值
        if (isConstant) {
            this.model.setValue(config.getReferenceParamFullPath(), "", rowIndex);
        } else {
            this.model.setValue(config.getConstantValueKey(), "", rowIndex);
        }
    }

    // ==================== 私有辅助方法 ====================
    /**
     * 判断参数类型是否为「对象」或「数组(对象)」：用于插入子参数图标的显隐判断
     * @param type 参数类型
     * @return 是否为对象类型
     */
    private boolean isObjectParamType(Object type) {
        // Blank or null types never allow children. Otherwise the match is against display text:
        // either the OBJECT description or the array-of-object label built by
        // GaiFieldTypeInitUtils.
        if (StringUtils.isBlank(type)) {
            return false;
        }
        // 匹配单值对象或数组(对象)
        return ParamType.OBJECT.getDesc().equals(type)
                || GaiFieldTypeInitUtils.buildDisplayedArrayType(ParamType.OBJECT).equals(type);
    }

    /**
     * 递归获取指定父参数的所有子行：支持多层嵌套结构
     * @param allRows 数据集合（所有参数树行的动态对象集合）
     * @param entryId 父参数ID（递归入口/当前层级父ID）
     * @return 指定父参数的所有子行列表（包含多层嵌套的子级）
     */
    private List<DynamicObject> getChildRows(DynamicObjectCollection allRows, Object entryId) {
        // The result is depth-first: each child is followed by its own descendants; for example,
        // A→B→C called on A gives [B, C].
        List<DynamicObject> childRows = new ArrayList<>(10);
        for (DynamicObject row : allRows) {
            if (entryId.equals(row.get("pid"))) {
                childRows.add(row);
                // 递归获取当前子行的所有子级（多层嵌套）
                childRows.addAll(getChildRows(allRows, row.getPkValue()));
            }
        }
        return childRows;
    }

    /**
     * 引用参数控件可见时，显示引用参数控件并隐藏常值控件
     */
    private void setParamValueVisible() {
        // Runs only when the reference column is visible: it shows the reference column and hides
        // the constant column; otherwise both stay as configured.
        boolean referenceParamInvisible = isControlInvisible(config.getReferenceParam());
        if (!referenceParamInvisible) {
            view.setVisible(true, config.getReferenceParam());
            view.setVisible(false, config.getConstantValueKey());
        }
    }

}
