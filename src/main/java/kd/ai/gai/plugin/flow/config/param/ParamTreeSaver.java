/*
 * Turns the rows of a form's tree entry into ParamDefinition objects and registers them on a flow
 * Action under one parameter group. saveTreeData clears the group, groups the rows with
 * buildParentChildMap and walks the rows listed under key "0". Each of those rows becomes either a
 * reference to an existing flow parameter or a custom definition built from the row itself. Nested
 * rows are attached recursively through processChildParamsWithMap and addChildToParent. A
 * top-level constant whose value could not be set raises an error notification on the process
 * view.
 */
package kd.ai.gai.plugin.flow.config.param;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;
import kd.ai.gai.plugin.flow.config.ParamTreeConfig;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ParamTreeSaver extends AbstractParamTreeSupport {

    public static ParamTreeSaver create(ParamTreeConfig config, IFormView view, IDataModel model) {
        return new ParamTreeSaver(config, view, model);
    }

    private ParamTreeSaver(ParamTreeConfig config, IFormView view, IDataModel model) {
        super(config, view, model);
    }

    /**
     * 保存树表数据到 ParamDefinition
     * 支持树形结构处理
     */
    public List<ParamDefinition> saveTreeData(IFormView gaiProcessView, Flow flow, Action action, ParamDirection paramDirection, String paramGroup) {
        // Delegates with enableNullConstValue false, so a constant row with a blank value still
        // has that value passed to setConstantValue.
        return saveTreeData(gaiProcessView, flow, action, paramDirection, paramGroup, false);
    }

    /**
     * 保存树表数据到 ParamDefinition
     * 支持树形结构处理
     *
     * @param enableNullConstValue 开启此开关时，如果该参数类型是常量但常量值为空，
     *                             则不再设置常量值。
     * @return 添加的参数信息
     */
    public List<ParamDefinition> saveTreeData(IFormView gaiProcessView, Flow flow, Action action, ParamDirection paramDirection, String paramGroup, boolean enableNullConstValue) {
        List<ParamDefinition> result = new ArrayList<>();
        // A hidden entry returns before the group is cleared, so the parameters already on the
        // action stay as they were.
        if (isControlInvisible(config.getEntryEntityKey())) {
            return result;
        }
        // Clearing happens before the empty check, so a visible but empty tree leaves the group
        // with no parameters.
        action.clearGroupParams(paramGroup);
        DynamicObjectCollection treeDoc = model.getEntryEntity(config.getEntryEntityKey());
        if (treeDoc == null || treeDoc.isEmpty()) {
            return result;
        }
        // 构建父 → 子映射表
        Map<String, List<DynamicObject>> childrenMap = buildParentChildMap(treeDoc);
        // Only rows stored under parent key "0" are roots; if there are none, nothing is added and
        // an empty list is returned.
        List<DynamicObject> topLevelRows = childrenMap.getOrDefault("0", new ArrayList<>());
        // 处理顶级参数，递归处理子参数
        for (DynamicObject row : topLevelRows) {
            // A row with a blank name is skipped together with its whole subtree, because child
            // rows are reached only through their parent.
            String name = getValueIfVisible(config.getNameKey(), row, "");
            if (StringUtils.isBlank(name)) {
                continue;
            }

            String type = getValueIfVisible(config.getTypeKey(), row, "");
            String desc = getValueIfVisible(config.getDescKey(), row, "");
            boolean isConstant = isConstant(row, false);
            String constantValue = getValueIfVisible(config.getConstantValueKey(), row, "");

            Object referenceParamFullPath = row.get(config.getReferenceParamFullPath());
            // A row counts as a reference only when its full-path field is non-null and its text
            // is not blank.
            boolean isReferenceType = referenceParamFullPath != null && StringUtils.isNotBlank(referenceParamFullPath.toString());

            // 如果当前配置 没有对应的子参数 存在，则直接引用当前引用参数返回。
            boolean hasChildParamDefinition = CollectionUtils.isNotEmpty(childrenMap.get(row.getPkValue().toString()));
            ParamDefinition paramDef;
            // The referenced definition is reused only for a reference row with no child rows;
            // rows with children and non-reference rows go to the else branch and are built from
            // their own data.
            if (isReferenceType && (!hasChildParamDefinition)) {
                paramDef = createFullReferenceParamDefinition(row, flow, action, paramDirection, name, desc, type, referenceParamFullPath);
                ParamType paramType = ParamType.convertStringToParamType(type);
                // 如果类型为数组类型,但子参数类型为非预定义类型，则需要用自定义的方式来解决这个问题。
                if (paramType == paramDef.getType() && paramType.isArray()) {
                    String arrType = GaiFieldTypeInitUtils.buildDisplayedArrayType(((ArrayParamDefinition) paramDef).getItemDefinition().getType());
                    if (!type.equals(arrType) && !action.isLoopBlockNode() && !action.isParallelBlockNode()) {
                        paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant, constantValue, referenceParamFullPath, childrenMap, enableNullConstValue);
                    }
                } else if (!(paramDef instanceof MessageParamDefinition)) {
                    if (paramType != paramDef.getType()) {
                        paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant, constantValue, referenceParamFullPath, childrenMap, enableNullConstValue);
                    }
                }
            } else {
                paramDef = createCustomParamDefinition(paramDirection, row, name, desc, type, isConstant, constantValue, referenceParamFullPath, childrenMap, enableNullConstValue);
            }
            // Only non-null definitions are checked, added to the group and returned.
            if (paramDef != null) {
                // The check only shows a notification, so a constant with no value is still added
                // to the action.
                validateConstantValueToShowTip(gaiProcessView, action, paramDef);
                action.addParam(paramGroup, paramDef);
                result.add(paramDef);
            }
        }
        return result;
    }

    private static ParamDefinition createFullReferenceParamDefinition(DynamicObject row, Flow flow, Action action, ParamDirection paramDirection, String name, String desc, String type, Object referenceParamFullPath) {
        // Resolves the referenced parameter and then strips its nested structure: object
        // properties are cleared, and for arrays the item's properties or nested item definition
        // are cleared. This path is taken only for rows without child rows, so no nested fields
        // are copied from the referenced parameter.
        ParamDefinition paramDef = FlowConfigParamHelper.createReferenceParamDefinition(
                flow,
                action,
                paramDirection,
                name,
                desc,
                type,
                referenceParamFullPath.toString()
        );
        if (paramDef instanceof ObjectParamDefinition) {
            ((ObjectParamDefinition) paramDef).clearProperties();
        }
        if (paramDef instanceof ArrayParamDefinition) {
            ParamDefinition itemDefinition = ((ArrayParamDefinition) paramDef).getItemDefinition();
            if (itemDefinition instanceof ObjectParamDefinition) {
                ((ObjectParamDefinition) itemDefinition).clearProperties();
            }
            if (itemDefinition instanceof ArrayParamDefinition) {
                ((ArrayParamDefinition) itemDefinition).clearItemDefinition();
            }
        }
        if (paramDef instanceof BasicParamDefinition) {
            // The "must" field is read only when the row's type declares it; a missing or empty
            // value leaves the custom properties unset.
            boolean containRow = row.getDynamicObjectType().getProperties().containsKey("must");
            if (containRow) {
                String must = row.getString("must");
                if (StringUtils.isNotEmpty(must)) {
                    Map<String, String> mustProperties = new HashMap<>(1);
                    mustProperties.put("isMust", must);
                    paramDef.setCustomProperties(mustProperties);
                }
            }
        }
        return paramDef;
    }

    /**
     * 创建自定义的参数实体。
     * 如果参数在当前选择的节点类型中不存在，或者页面上指定的引用关系已经无法，则需要主动重新创建一个参数。
     */
    private ParamDefinition createCustomParamDefinition(ParamDirection paramDirection, DynamicObject row, String name, String desc, String type, boolean isConstant, String constantValue, Object referenceParamFullPath, Map<String, List<DynamicObject>> childrenMap, boolean enableNullConstValue) {
        // A null reference path is passed to the helper as an empty string.
        ParamDefinition paramDef = FlowConfigParamHelper.createCustomDefParam(
                row,
                paramDirection,
                name,
                desc,
                type,
                isConstant,
                constantValue,
                referenceParamFullPath == null ? "" : referenceParamFullPath.toString()
        );

        // 处理子参数
        processChildParamsWithMap(paramDef, row.getPkValue().toString(), childrenMap);
        // Child rows are attached before any constant handling, so non-constant definitions are
        // returned with their full subtree.
        if (!isConstant) {
            return paramDef;
        }
        // With enableNullConstValue set, a blank value such as "" or "  " leaves the constant
        // unset instead of passing the blank text on.
        if (enableNullConstValue && StringUtils.isBlank(constantValue)) {
            return paramDef;
        }
        if (constantValue != null) {
            paramDef.setConstantValue(constantValue);
        }
        return paramDef;
    }

    /**
     * 使用父子映射表处理子参数
     */
    private void processChildParamsWithMap(ParamDefinition parentParam, String parentId, Map<String, List<DynamicObject>> childrenMap) {
        // A parent with no entry in the map gets an empty list, which ends the recursion.
        List<DynamicObject> childRows = childrenMap.getOrDefault(parentId, Collections.emptyList());

        for (DynamicObject row : childRows) {
            String name = getValueIfVisible(config.getNameKey(), row, "");
            if (StringUtils.isBlank(name)) {
                continue;
            }

            String type = getValueIfVisible(config.getTypeKey(), row, "");
            String desc = getValueIfVisible(config.getDescKey(), row, "");

            boolean isConstant = isConstant(row, false);
            String constantValue = getValueIfVisible(config.getConstantValueKey(), row, "");
            // The required flag is read through the literal "must" key, not a key from config.
            String must = getValueIfVisible("must", row, "");

            // Recursion continues only when the child was attached; rows under a rejected child
            // are dropped with it.
            addChildToParent(parentParam, name, type, desc, isConstant, constantValue, must)
                    .ifPresent(childParam -> processChildParamsWithMap(childParam, row.getPkValue().toString(), childrenMap));
        }
    }

    /**
     * 将子参数添加到父参数中
     *
     * @return 返回添加到当前变量实例
     */
    private Optional<ParamDefinition> addChildToParent(ParamDefinition parent, String name, String type, String desc, boolean isConstant, String constantValue, String mustValue) {
        // The type text selects the concrete definition class, and the child's constant value is
        // set on that class.
        ParamDefinition childParam = VarParamConverter.createParamDefinitionByType(name, type);
        childParam.setDescription(desc);
        // 必须在设置类型之后再设置常量值
        if (isConstant && constantValue != null) {
            // A conversion failure is swallowed and leaves the child without a constant;
            // validateConstantValueToShowTip runs only on top-level definitions, so no
            // notification appears for it.
            try {
                childParam.setConstantValue(constantValue);
            } catch (Exception ignored) {
                // 静默忽略常量值设置错误
            }
        }

        // 配置参数自定义属性
        if (StringUtils.isNotEmpty(mustValue)) {
            Map<String, String> mustProperties = new HashMap<>(1);
            mustProperties.put("isMust", mustValue);
            childParam.setCustomProperties(mustProperties);
        }

        // Under an object parent the child becomes a property and takes the parent's direction and
        // visibility.
        if (parent instanceof ObjectParamDefinition) {
            ObjectParamDefinition objDef = (ObjectParamDefinition) parent;
            objDef.addProperty(childParam);
            childParam.setDirection(parent.getDirection());
            childParam.setVisibility(parent.getVisibility());
            return Optional.of(childParam);
        } else if (parent instanceof ArrayParamDefinition) {
            // Under an array parent whose item is an object, the child becomes a property of that
            // item and takes the item's direction and visibility.
            ArrayParamDefinition arrayDef = (ArrayParamDefinition) parent;
            ParamDefinition itemDef = arrayDef.getItemDefinition();
            if (itemDef instanceof ObjectParamDefinition) {
                ObjectParamDefinition objItemDef = (ObjectParamDefinition) itemDef;
                objItemDef.addProperty(childParam);
                childParam.setDirection(itemDef.getDirection());
                childParam.setVisibility(itemDef.getVisibility());
                return Optional.of(childParam);
            } else if (childParam instanceof ObjectParamDefinition) {
                // If the item is not an object but the child is, the array's item is replaced by a
                // new object named "item" that holds the child. For example, an array of strings
                // given an object child row becomes an array of objects.
                ObjectParamDefinition newObjItemDef = new ObjectParamDefinition("item");
                newObjItemDef.setDirection(parent.getDirection());
                newObjItemDef.setVisibility(parent.getVisibility());
                arrayDef.setItemDefinition(newObjItemDef);
                newObjItemDef.addProperty(childParam);
                return Optional.of(childParam);
            }
        }
        // Any other combination, such as a child under a basic parameter, is not attached, and the
        // caller skips that child's rows.
        return Optional.empty();
    }

    /**
     * 如果参数类型是常量，但构建后的常量值为空，则需要提示用户重新选择
     */
    private void validateConstantValueToShowTip(IFormView gaiProcessView, Action action, ParamDefinition paramDefinition) {
        // Only constant-sourced definitions whose constant ended up null trigger the message,
        // which is filled with the action id, the parameter name and the displayed type.
        if (paramDefinition.getSource() == ParamSource.CONSTANT && paramDefinition.getConstantValue() == null) {
            String showType = VarParamConverter.convertDisplayedParamType(paramDefinition);
            String tipMessage = ResManager.loadKDString("节点(id=%1$s): 节点参数[%2$s]的手工输入参数值无法转换为参数类型[%3$s], 请重新输入",
                    "ParamTreeSaver_15173726", "ai-gai-plugin", action.getId(), paramDefinition.getName(), showType);
            gaiProcessView.showErrorNotification(ResManager.loadKDString(tipMessage, "AbstractFlowConfigPlugin_0", "ai-gai-plugin"));
        }
    }
}
