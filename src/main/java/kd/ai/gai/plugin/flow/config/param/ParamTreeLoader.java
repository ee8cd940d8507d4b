/*
 * Fills a tree-shaped entry grid on a form from a list of parameter definitions, and sets the
 * options of combo columns. The loadTreeData overloads fill in defaults and end in the
 * five-argument version. That version clears or prunes existing rows, writes one row per top-level
 * parameter through setupParamRow, and then recurses through processComplexParamDefinition. That
 * method hands off to processObjectProperties and processArrayItems, which insert nested child
 * rows. The view, model and column-key config come from AbstractParamTreeSupport and are shared by
 * every method. loadConstantValue works on rows that already exist and should run after a load.
 */
package kd.ai.gai.plugin.flow.config.param;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;

import org.apache.commons.collections4.CollectionUtils;

/**
 * @desc 参数树加载
 */
public class ParamTreeLoader extends AbstractParamTreeSupport {

    /**
     * Static factory and the only way to build an instance, since the constructor is private; each
     * instance is bound to one form view, data model and column-key config.
     */
    public static ParamTreeLoader create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeLoader(config, view, model);
    }

    private ParamTreeLoader(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    /**
     * 设置参数类型combo控件的下拉选项
     *
     * @param paramTypeComboItem 参数类型combo控件的下拉选项
     */
    public void loadParamTypeComboItem(List<ComboItem> paramTypeComboItem) {
        loadCustomComboItems(paramTypeComboItem, config.getTypeKey());
    }

    public void loadCustomComboItems(List<ComboItem> customComboItems, String controlKey) {
        // A null or empty list leaves the combo's current options in place rather than clearing
        // them.
        if (customComboItems == null || customComboItems.isEmpty()) {
            return;
        }
        // When isControlInvisible reports the target column as hidden, the combo is not fetched
        // and nothing is set.
        if (isControlInvisible(controlKey)) {
            return;
        }
        ComboEdit comboEdit = this.view.getControl(controlKey);
        comboEdit.setComboItems(customComboItems);

    }

    /**
     * 加载参数树数据
     *
     * @param allRefParams 参数集合
     */
    public void loadTreeData(Flow flow, List<ParamDefinition> allRefParams) {
        // Defaults: plain references are not expanded, existing rows are cleared and child
        // definitions are loaded.
        this.loadTreeData(flow, allRefParams, false);
    }

    public void loadTreeData(Flow flow, List<ParamDefinition> allRefParams, boolean processReferencedParams) {
        this.loadTreeData(flow, allRefParams, processReferencedParams, true);
    }

    public void loadTreeData(Flow flow, List<ParamDefinition> allRefParams, boolean processReferencedParams, boolean clearExistData) {
        loadTreeData(flow, allRefParams, processReferencedParams, clearExistData, true);
    }

    /**
     * 加载参数树数据
     *
     * @param allRefParams           所有参数
     * @param processReferencedParams 是否处理引用参数(具体到某一个属性的引用) @See ParamDefinition#isReference()
     * @param clearExistData         是否清除已经存在的数据
     * @param loadChildDefinition 是否加载子参数
     */
    public void loadTreeData(Flow flow, List<ParamDefinition> allRefParams,
                             boolean processReferencedParams, boolean clearExistData, boolean loadChildDefinition) {
        // 1. 验证和初始化
        final String entryKey = config.getEntryEntityKey();
        // A hidden entry grid returns before anything is deleted, so its rows survive even when
        // clearExistData is true.
        if (this.isControlInvisible(entryKey)) {
            return;
        }

        // 2. 管理现有数据
        int currentRowIndex = model.getEntryCurrentRowIndex(entryKey);
        // The selected row index is read before any deletion. In partial mode it marks the row
        // that is rewritten in place below.
        if (clearExistData) {
            // 清空原有数据
            model.deleteEntryData(entryKey);
        } else if (currentRowIndex >= 0) {
            // 删除当前节点的子节点
            List<Integer> childRowList =
                    getAllChildRows(model.getEntryEntity(entryKey),
                            model.getEntryRowEntity(entryKey, currentRowIndex).getLong("id"));
            // Only the selected row's descendants are removed; the row itself is kept and
            // overwritten by the loop below.
            model.deleteEntryRows(entryKey, childRowList.stream().mapToInt(Integer::intValue).toArray());
        }
        // The empty check comes after clearing or pruning, so an empty or null list leaves an
        // emptied tree or a childless selected row.
        if (CollectionUtils.isEmpty(allRefParams)) {
            return;
        }
        // 3. 加载树形参数
        model.beginInit();

        // All rows are written between beginInit and endInit, and the view is refreshed once
        // afterwards.
        for (ParamDefinition param : allRefParams) {
            // 创建行并设置基本属性
            int rowIndex = clearExistData || currentRowIndex < 0 ?
                    model.createNewEntryRow(entryKey) : currentRowIndex;

            // A new row is appended per parameter when clearing or when no row is selected.
            // Otherwise each parameter is written into the selected row, which is how a
            // single-element list refreshes one row in place.
            this.setupParamRow(flow, param, param, rowIndex, true);

            // 处理复杂参数类型(数组和嵌套对象)
            if ((param.isReference() && !param.isHeterogeneousReference() && !processReferencedParams) || !loadChildDefinition) {
                // Children are skipped for a reference that is not heterogeneous unless
                // processReferencedParams is set, and always when loadChildDefinition is false;
                // the parameter's own row is still written.
                continue;
            }
            this.processComplexParamDefinition(flow, param, param, rowIndex, processReferencedParams);
        }

        model.endInit();
        this.view.updateView(entryKey);

        // 默认展开
        TreeEntryGrid treeGrid = this.view.getControl(entryKey);
        // Every row, nested ones included, is expanded: with 5 rows the indices [0, 1, 2, 3, 4]
        // are passed.
        int entryRowCount = model.getEntryRowCount(entryKey);
        if (entryRowCount > 0) {
            treeGrid.expand(IntStream.range(0, entryRowCount).toArray());
        }
    }

    public void loadConstantValue() {
        // For each row whose source column holds CONSTANT, the stored constant value is copied as
        // text into the reference column. Rows of other sources are left unchanged, and the grid
        // is refreshed once at the end.
        int size = this.model.getEntryRowCount(this.config.getEntryEntityKey());
        for (int i = 0; i < size; i++) {
            if (ParamSource.CONSTANT.name().equals(this.model.getValue(this.config.getParamSourceKey(), i))) {
                this.setValueIfVisible(this.config.getReferenceParam(), convertToStringValue(this.model.getValue(this.config.getConstantValueKey(), i)), i);
            }
        }
        this.view.updateView(this.config.getEntryEntityKey());
    }


    /**
     * 处理复杂参数定义(数组和嵌套对象)
     */
    private void processComplexParamDefinition(Flow flow, ParamDefinition topLevelParam, ParamDefinition paramDef, int parentRowIndex, boolean processReferencedParams) {
        // Repeats the reference rule from loadTreeData at every depth, so a referenced nested
        // property gets its own row but no children.
        if (paramDef.isReference() && !paramDef.isHeterogeneousReference() && !processReferencedParams) {
            return;
        }
        // An object adds one child row per property. An array adds no row for its item definition
        // and passes the same parent row on.
        if (paramDef instanceof ObjectParamDefinition) {
            // 递归处理嵌套对象
            ObjectParamDefinition objDef = (ObjectParamDefinition) paramDef;
            processObjectProperties(flow, topLevelParam, objDef, parentRowIndex, processReferencedParams);
        }

        if (paramDef instanceof ArrayParamDefinition) {
            // 处理数组类型
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) paramDef;
            processArrayItems(flow, topLevelParam, arrayDef, parentRowIndex, processReferencedParams);
        }
    }

    /**
     * 处理对象类型的属性
     */
    private void processObjectProperties(Flow flow, ParamDefinition topLevelParam, ObjectParamDefinition objDef, int parentRowIndex, boolean processReferencedParams) {
        List<ParamDefinition> properties = objDef.getProperties();

        if (CollectionUtils.isNotEmpty(properties)) {
            // insertEntryRow with the parent index creates each property row as a child of that
            // parent; recursion on the property then builds any deeper levels beneath it.
            for (ParamDefinition property : properties) {
                // 插入子行
                int childRowIndex = model.insertEntryRow(config.getEntryEntityKey(), parentRowIndex);

                // 设置属性行
                setupParamRow(flow, topLevelParam, property, childRowIndex, false);

                // 递归处理复杂属性
                processComplexParamDefinition(flow, topLevelParam, property, childRowIndex, processReferencedParams);
            }
        }
    }

    /**
     * 处理数组类型的元素
     */
    private void processArrayItems(Flow flow, ParamDefinition topLevelParam, ArrayParamDefinition arrayDef, int parentRowIndex, boolean processReferencedParams) {
        ParamDefinition itemDef = arrayDef.getItemDefinition();
        // A missing item definition, or a scalar one, adds no rows under the array.
        if (itemDef == null) {
            return;
        }

        // 数组的元素可能是对象或嵌套数组
        if (itemDef instanceof ObjectParamDefinition) {
            // An object item's properties hang directly under the array row, and nested arrays are
            // unwrapped onto that same row. For an array of arrays of {a, b}, rows a and b become
            // direct children of the array row.
            processObjectProperties(flow, topLevelParam, (ObjectParamDefinition) itemDef, parentRowIndex, processReferencedParams);
        } else if (itemDef instanceof ArrayParamDefinition) {
            processArrayItems(flow, topLevelParam, (ArrayParamDefinition) itemDef, parentRowIndex, processReferencedParams);
        }
    }

    /**
     * 设置参数行数据
     */
    private void setupParamRow(Flow flow, ParamDefinition topLevelParam, ParamDefinition param, int rowIndex, boolean isTopLevel) {
        // 只设置参数名称,参数描述
        setValueIfVisible(config.getNameKey(), param.getName(), rowIndex);
        setValueIfVisible(config.getDescKey(), param.getDescription(), rowIndex);
        // 设置参数类型
        String type = VarParamConverter.convertDisplayedParamType(param);
        // The type column shows VarParamConverter's display text, not the raw definition type.
        setValueIfVisible(config.getTypeKey(), type, rowIndex);
        // 设置参数来源
        if (topLevelParam.isConstant()) {
            // The source follows the top-level parameter, so every descendant row of a constant
            // parameter is also marked CONSTANT.
            setValueIfVisible(config.getParamSourceKey(), ParamSource.CONSTANT.name(), rowIndex);
        }

        // 如果顶层参数是常量 设置参数值作为常量
        if (isTopLevel && param.isConstant()) {
            // Only the top-level row stores the constant value; child rows of a constant get the
            // source mark but no value.
            setValueIfVisible(config.getConstantValueKey(), convertToStringValue(param.getConstantValue()), rowIndex);
        }

        // 如果顶层参数引用某个参数,显示引用关系
        if (isTopLevel && param.isReference()) {
            // Reference rows show the display text from generateNodeParamDisplay. The full path is
            // written through model.setValue rather than setValueIfVisible. REFERENCE is written
            // after CONSTANT, so it replaces CONSTANT when both apply.
            NodeParamPath nodeParamPath = param.getReferencePath();
            setValueIfVisible(config.getReferenceParam(), generateNodeParamDisplay(flow, nodeParamPath), rowIndex);
            // 引用全路径
            model.setValue(config.getReferenceParamFullPath(), nodeParamPath.getFullPath(), rowIndex);
            // 引用参数
            setValueIfVisible(config.getParamSourceKey(), ParamSource.REFERENCE.name(), rowIndex);
        }
        
        // 检查是否有"必填"属性，如果有则设置对应的控件属性
        if (param.getCustomProperties() != null) {
            // A non-empty isMust custom property is copied verbatim into the must column; a
            // missing or empty one leaves that column unset.
            Map<String, String> mustProperties = param.getCustomProperties();
            String mustData = mustProperties.get("isMust");
            if (StringUtils.isNotEmpty(mustData)) {
                setValueIfVisible("must", mustData, rowIndex);
            }
        }
    }

    private String convertToStringValue(Object value) {
        // null stays null. Strings, numbers, booleans and characters go through String.valueOf (42
        // becomes "42", true becomes "true"). Anything else, such as a map or list, is serialized
        // to JSON text by fastjson.
        if (value == null) {
            return null;
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean || value instanceof Character) {
            return String.valueOf(value);
        } else {
            return JSON.toJSONString(value);
        }
    }

    /**
     * 获取所有子行
     *
     * @param entryRows 实体行
     * @param parentRowId 父实体行
     */
    private List<Integer> getAllChildRows(DynamicObjectCollection entryRows, long parentRowId) {
        // Walks pid links depth-first and rescans the whole collection at each level. Each match
        // adds its 0-based index (seq minus 1), followed by its own descendants. Example: rows seq
        // 2 (id 7, pid 5) and seq 3 (id 9, pid 7) give [1, 2] for parent 5.
        List<Integer> result = new ArrayList<>(10);
        for (DynamicObject row : entryRows) {
            long pid = row.getLong("pid");
            if (parentRowId == pid) {
                result.add(row.getInt("seq") - 1);
                result.addAll(this.getAllChildRows(entryRows, row.getLong("id")));
            }
        }
        return result;
    }
}
