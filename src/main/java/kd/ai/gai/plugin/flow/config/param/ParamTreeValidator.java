/*
 * Checks the parameter tree entry of a flow node form in three ways. validateParameters scans
 * every row and returns the first problem as a message. The ChangeData overload of
 * validateNodeVarName reacts to a name edit by showing a tip and restoring the old value. The
 * rowIndex overload returns a message for a single row under a stricter naming rule. Hidden
 * controls are skipped through isControlInvisible, and values are read through getValueIfVisible.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;

public class ParamTreeValidator extends AbstractParamTreeSupport {

    /**
     * 非输入参数的名称规则：字母、数字、下划线和连字符
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_-]+$");

    /**
     * 输入参数的名称规则：字母、数字、点、下划线和连字符
     */
    private static final Pattern VALID_INPUT_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9._-]+$");
    /**
     * The start node form's entity name, whose top-level non-constant rows may leave the reference
     * blank.
     */
    private static final String ENTITY_START = "gai_flow_config_start";

    private ParamTreeValidator(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    // 创建验证器的工厂方法
    public static ParamTreeValidator create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeValidator(config, view, model);
    }

    /**
     * 验证参数合法性
     *
     * @return 错误消息，如果验证通过则返回Optional.empty()
     */
    public Optional<String> validateParameters() {
        // A hidden entry produces no errors at all.
        if (isControlInvisible(config.getEntryEntityKey())) {
            return Optional.empty();
        }
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        if (rows == null || rows.isEmpty()) {
            return Optional.empty();
        }
        // Row numbers in the messages are 1-based and count every row in collection order, child
        // rows included; the scan stops at the first failure.
        int i = 1;
        for (DynamicObject row : rows) {
            // 参数名校验
            String name = getValueIfVisible(config.getNameKey(), row, "");
            // The name is required only when its column is visible; a hidden column yields "" and
            // is not reported.
            if (!isControlInvisible(config.getNameKey())) {
                if (StringUtils.isBlank(name)) {
                    return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数名'", "ParamTreeValidator_2", "ai-gai-plugin"), i));
                }
            }
            // 参数类型 校验
            String type = getValueIfVisible(config.getTypeKey(), row, "");
            if (!isControlInvisible(config.getTypeKey())) {
                if (StringUtils.isBlank(type)) {
                    return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数类型'", "ParamTreeValidator_3", "ai-gai-plugin"), i));
                }
            }
            // 参数值校验
            boolean isConstant = isConstant(row, false);
            if (isConstant) {
                // 仅仅允许父节点下的子节点可以允许为空。
                Object pid = row.get("pid");
                // A row is a child when its pid is non-null and not Long 0; for example, a pid of
                // 0L marks a top-level row, and only top-level constants must have a value.
                boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
                if (!isChildRow) {
                    String constantValue = getValueIfVisible(config.getConstantValueKey(), row, "");
                    if (!isControlInvisible(config.getConstantValueKey())) {
                        if (StringUtils.isBlank(constantValue)) {
                            return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数值'", "ParamTreeValidator_4", "ai-gai-plugin"), i));
                        }
                    }
                }
            } else {
                // 仅仅允许父节点下的 子节点 可以允许为空。
                Object pid = row.get("pid");
                // The same pid test is used here, so child rows may leave the reference empty.
                boolean isChildRow = pid != null && !Long.valueOf(0L).equals(pid);
                // The model's entity type name identifies the node form, which tells the start
                // node apart from other nodes.
                String nodeEntityNumber = this.model.getDataEntityType().getName();
                // 开始节点 允许引用参数为空。
                if (!isChildRow && !ENTITY_START.equals(nodeEntityNumber)) {
                    // Non-constant top-level rows outside the start node must name a reference,
                    // and a missing one is reported with the same message used for a missing
                    // value.
                    String referenceParam = getValueIfVisible(config.getReferenceParam(), row, "");
                    if (!isControlInvisible(config.getReferenceParam())) {
                        if (StringUtils.isBlank(referenceParam)) {
                            return Optional.of(String.format(ResManager.loadKDString("请按要求填写第%s行'参数值'", "ParamTreeValidator_4", "ai-gai-plugin"), i));
                        }
                    }
                }
            }
            i++;
        }
        return Optional.empty();
    }

    /**
     * 验证节点变量名是否合法
     * 变量名不能为预置变量，需符合对应方向的命名规则，且同一父节点下不可重复
     */
    public void validateNodeVarName(Set<String> systemVarList, String propertyName, ChangeData data, ParamDirection paramDirection) {
        if (isControlInvisible(propertyName)) {
            return;
        }

        // Only changes to the name field are checked; edits to other fields return at once.
        if (!config.getNameKey().equals(propertyName)) {
            return;
        }

        // Clearing a name is not checked here; validateParameters reports blank names later.
        if (data.getNewValue() == null || StringUtils.isEmpty(data.getNewValue().toString())) {
            return;
        }

        String newValue = data.getNewValue().toString();
        // The new value is lowercased before the lookup, so "UserId" matches a reserved entry
        // "userid"; the set must therefore hold lower-case names.
        if (StringUtils.isNotBlank(newValue) && systemVarList.contains(newValue.toLowerCase())) {
            view.showTipNotification(String.format(ResManager.loadKDString("%s为预置变量，不允许输入。",
                    "AbstractGaiProcessSetPlugin_0", "ai-gai-plugin"), newValue));
            model.beginInit();
            model.setValue(propertyName, data.getOldValue(), data.getRowIndex());
            model.endInit();
            return;
        }

        // Input names may contain dots, so "a.b" passes here but fails the non-input rule below
        // unless it starts with "system.".
        if (ParamDirection.INPUT == paramDirection && !VALID_INPUT_NAME_PATTERN.matcher(newValue).matches()) {
            view.showTipNotification(ResManager.loadKDString("参数名只能包含英文、数字和部分特殊符号（.-_）。",
                    "ParamTreeValidator_0", "ai-gai-plugin"));
            model.beginInit();
            model.setValue(propertyName, data.getOldValue(), data.getRowIndex());
            model.endInit();
            return;
        }

        // 非输入参数且不以 system. 开头时，按非输入参数的名称规则校验
        if (!newValue.startsWith("system.") && ParamDirection.INPUT != paramDirection
                && !VALID_NAME_PATTERN.matcher(newValue).matches()) {
            view.showTipNotification(ResManager.loadKDString("参数名只能包含英文、数字和部分特殊符号（-_）。",
                    "ParamTreeValidator_5", "ai-gai-plugin"));
            model.beginInit();
            model.setValue(propertyName, data.getOldValue(), data.getRowIndex());
            model.endInit();
            return;
        }

        // 判断同父节点下的参数名是否有重复
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        // Duplicates are looked for only among the other rows, skipped by index, and only names
        // that match exactly are compared.
        if (rows.isEmpty()) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            if (data.getRowIndex() == i) {
                continue;
            }
            DynamicObject otherRow = rows.get(i);
            String otherName = otherRow.getString(propertyName);
            if (otherName.equals(newValue)) {
                // 相同名称
                if (data.getDataEntity().get("pid") != null && otherRow.get("pid") != null && otherRow.get("pid").equals(data.getDataEntity().get("pid"))) {
                    view.showTipNotification(ResManager.loadKDString("同节点的参数名不可重复。",
                            "AbstractGaiProcessSetPlugin_1", "ai-gai-plugin"));
                    model.getDataEntity().beginInit();
                    model.setValue(propertyName, data.getOldValue(), data.getRowIndex());
                    model.getDataEntity().endInit();
                    view.updateView(config.getEntryEntityKey());
                    break;
                }
            }
        }
    }

    /**
     * 验证节点变量名是否合法
     */
    public String validateNodeVarName(String fieldKey, int rowIndex) {
        // Returns null when the name is valid, or else the first message that applies.
        String name = (String) model.getValue(fieldKey, rowIndex);
        if (StringUtils.isBlank(name)) {
            return ResManager.loadKDString("参数名不能为空", "ParamTreeValidator_1", "ai-gai-plugin");
        }
        // This rule is stricter than the edit-time patterns: "_a9" passes, while "9a", "a-b" and
        // "a.b" fail.
        if (!name.matches("^[a-zA-Z_][a-zA-Z0-9_]*$")) {
            return ResManager.loadKDString("参数名只能包含字母、数字和下划线，且不能以数字开头", "ParamTreeValidator_1001", "ai-gai-plugin");
        }
        // 验证名称在其他行中的唯一性
        if (!validateNameUniqueness(name, rowIndex)) {
            return ResManager.loadKDString("参数名已存在，请使用其他名称", "ParamTreeValidator_2003", "ai-gai-plugin");
        }
        return null;
    }

    /**
     * 验证参数名在除当前行外所有行中的唯一性
     */
    private boolean validateNameUniqueness(String name, int currentRowIndex) {
        // A blank name always counts as unique.
        if (StringUtils.isBlank(name)) {
            return true;
        }
        DynamicObjectCollection rows = model.getEntryEntity(config.getEntryEntityKey());
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                if (i == currentRowIndex) {
                    continue;
                }
                DynamicObject row = rows.get(i);
                // Names are read through getValueIfVisible, so when the name column is hidden
                // every row gives "", and any non-blank name is treated as unique.
                String existingName = getValueIfVisible(config.getNameKey(), row, "");
                if (name.equals(existingName)) {
                    return false;
                }
            }
        }
        return true;
    }
}
