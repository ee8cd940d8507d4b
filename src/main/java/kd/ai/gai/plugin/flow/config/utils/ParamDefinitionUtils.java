/*
 * Converts form field metadata into ParamDefinition trees for flow parameters, and rebuilds dotted
 * parameter names from parent-linked grid rows. convertPlainFieldToParamDefinition routes each
 * PlainField. Fields keyed "must" become top-level definitions, and the rest go through
 * buildFieldParamTree. That method splits dotted ids into nested object or array nodes and records
 * every path prefix in a map shared across the whole list, so later fields reuse and extend nodes
 * built by earlier ones. Input order therefore matters: a field whose root already exists is
 * merged into it and produces no new root. setChildParam links children while skipping duplicate
 * names, and putMustProperties records the required flag.
 */
package kd.ai.gai.plugin.flow.config.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.nl2api.model.PlainField;
import kd.ai.gai.plugin.flow.config.helper.VarParamConverter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;

import org.apache.commons.lang3.StringUtils;

/**
 * ParamDefinition工具类
 */
public class ParamDefinitionUtils {

    /**
     * 获得参数完整名称（以 . 连接各级父参数名称）
     */
    public static String getParamFullName(DynamicObjectCollection rows, String nameProp, int rowIndex) {
        // Resolves the row's own name first; a blank pid or "0" marks a top-level row, whose name
        // is returned unchanged.
        DynamicObject rowData = rows.get(rowIndex);
        String parentId = rowData.getString("pid");
        String name = rowData.getString(nameProp);
        if (StringUtils.isBlank(parentId) || "0".equals(parentId)) {
            return name;
        }
        // Indexes every row by its primary key string so the parent can be found by pid; duplicate
        // primary keys would make Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> rowDataMap = rows.stream().collect(Collectors.toMap(row -> row.getPkValue().toString(), row -> row));
        // A pid that points to no row in this collection is treated like a root, so only the row's
        // own name is returned.
        if (!rowDataMap.containsKey(parentId)) {
            return name;
        }
        DynamicObject parentRowData = rowDataMap.get(parentId);
        // Recurses on the parent, using its 1-based seq minus one as the collection index, and
        // appends this name. For example, parent "order" (seq 1) with child "id" whose pid is the
        // parent's key gives "order.id".
        return getParamFullName(rows, nameProp, parentRowData.getInt("seq") - 1) + "." + name;
    }

    /**
     * List<PlainField> 转成 List<ParamDefinition>
     */
    public static List<ParamDefinition> convertPlainFieldToParamDefinition(List<PlainField> plainFields) {
        // Null or empty input yields a new empty list rather than null.
        if (plainFields == null || plainFields.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<ParamDefinition> result = new ArrayList<>(10);
        // 建模结果数组节点
        ArrayParamDefinition resultNode = null;
        // paramList collects only the roots newly created by buildFieldParamTree; allParamMap and
        // consumerPlainField live for the whole loop so that every field sees the nodes built by
        // the fields before it.
        List<ParamDefinition> paramList = new ArrayList<>(plainFields.size());
        Map<String, ParamDefinition> allParamMap = new HashMap<>(plainFields.size());
        List<PlainField> consumerPlainField = new ArrayList<>(16);
        for (PlainField plainField : plainFields) {
            // Fields keyed "must" are top-level output definitions, built straight from fieldId
            // and fieldType with fieldName as the description, and they never enter the path tree.
            if ("must".equals(plainField.getFieldKey())) {
                // 建模结果必须字段
                ParamDefinition param = VarParamConverter.createParamDefinitionByType(plainField.getFieldId(), plainField.getFieldType());
                param.setDescription(plainField.getFieldName());
                // An array-typed "result" field becomes the container for all condition
                // parameters; if several appear, the last one wins.
                if ("result".equals(plainField.getFieldId()) && param instanceof ArrayParamDefinition) {
                    resultNode = (ArrayParamDefinition) param;
                }
                result.add(param);
                continue;
            }
            // 建模条件入参
            ParamDefinition param = buildFieldParamTree(plainField, allParamMap, consumerPlainField);
            consumerPlainField.add(plainField);
            if (param != null) {
                paramList.add(param);
            }
        }
        // Without a result array, the condition roots follow the "must" fields in the returned
        // list.
        if (resultNode == null) {
            // 没有建模查询结果
            result.addAll(paramList);
        } else {
            // With a result array, its item definition is cast to ObjectParamDefinition, and the
            // condition roots become that item's properties instead of separate top-level entries.
            ObjectParamDefinition itemDefinition = (ObjectParamDefinition) resultNode.getItemDefinition();
            itemDefinition.setProperties(paramList);
        }
        return result;

    }

    /**
     * 根据Label的fieldType获得参数类型
     *
     * @param labelType
     * @return
     */
    public static String getParamTypeByLabelType(String labelType) {
        // Blank or unknown label types fall back to string; "date" and "datetime" both map to
        // DATE, and "number" maps to FLOAT rather than INTEGER.
        if (StringUtils.isBlank(labelType)) {
            return ParamType.STRING.getDesc();
        }
        switch (labelType) {
            case "integer":
                return ParamType.INTEGER.getDesc();
            case "number":
                return ParamType.FLOAT.getDesc();
            case "bool":
                return ParamType.BOOLEAN.getDesc();
            case "date":
            case "datetime":
                return ParamType.DATE.getDesc();
            default:
                return ParamType.STRING.getDesc();
        }
    }

    /**
     * Joins parts[0..endIndex] with dots, e.g. ["a","b","c"] with endIndex 1 gives "a.b"; these
     * prefixes are the keys of allParamMap.
     */
    private static String buildPath(String[] parts, int endIndex) {
        StringBuilder path = new StringBuilder();
        for (int i = 0; i <= endIndex; i++) {
            if (i > 0) path.append(".");
            path.append(parts[i]);
        }
        return path.toString();
    }

    /**
     * 构建 ParamDefinition 树，处理 PlainField 并自动拼接路径，然后在 allParamMap 中找到对应的子节点。
     * 如果没有找到子节点，则创建新节点，并将其添加到 allParamMap 中
     *
     * @param plainField     需要构建树结构的 PlainField 对象
     * @param allParamMap    存放 ParamDefinition 对象的 Map
     * @param consumerPlainField 消费的 PlainField 对象
     * @return 新建的 ParamDefinition 树结构的根节点对象，根节点已存在时返回 null
     */
    private static ParamDefinition buildFieldParamTree(PlainField plainField, Map<String, ParamDefinition> allParamMap, List<PlainField> consumerPlainField) {
        // fieldId and fieldType must be non-null, because lastIndexOf and equals are called on
        // them below.
        String paramName = plainField.getFieldId();
        String paramType = plainField.getFieldType();
        String paramDesc = plainField.getFieldName();
        String entryName = plainField.getEntryName();
        List<String> entityList = getEntityListByPath(plainField.getEntityKey());

        // 先判断是否以 . 分隔
        if (paramName.lastIndexOf(".") < 0) {
            // paramName 不以 . 分隔，直接设置根节点
            ParamDefinition paramDefinition = VarParamConverter.createParamDefinitionByType(paramName, paramType);
            paramDefinition.setDescription(paramDesc);
            // A multi-select basedata field is replaced by an object with a single string "number"
            // property and a localized hint that several numbers go comma-separated; the
            // description set just above is discarded.
            if(paramType.equals("MulBasedata")){
                paramDefinition = ParamDefinitionBuilder.object(paramName)
                        .description(ResManager.loadKDString("多选基础资料，赋值多个参考：{\"number\":\"001,002\"}",
                                "ParamDefinitionUtils_0", "ai-gai-core"))
                        .property(ParamDefinitionBuilder.string("number").build())
                        .build();
            }
            putMustProperties(paramDefinition, plainField);
            // An undotted id is always returned as a new root; a repeated id overwrites its map
            // entry and yields a second root.
            allParamMap.put(paramName, paramDefinition);
            return paramDefinition;
        } else {
            // paramName 以 . 分隔，逐级构建 ParamDefinition 树
            String[] paramNames = paramName.split("\\.");
            ParamDefinition tempParam = null;
            for (int i = paramNames.length - 1; i >= 0; i--) {
                String currentPath = buildPath(paramNames, i);  // 动态生成路径
                // An existing prefix means an earlier field already built this part of the tree.
                if (allParamMap.containsKey(currentPath)) {
                    // 已存在该路径的节点
                    ParamDefinition existingNode = allParamMap.get(currentPath);
                    // 最后一个节点时，更新描述和属性
                    if (i == paramNames.length - 1) {
                        // A repeated full path updates the existing leaf's description and
                        // required flag instead of creating a duplicate.
                        existingNode.setDescription(paramDesc);
                        putMustProperties(existingNode, plainField);
                    }
                    if (tempParam != null) {
                        // 将 tempParam 设置为 existingNode 的子节点
                        setChildParam(existingNode, tempParam);
                    }
                    // Reaching an existing root means the new branch has been grafted onto an
                    // older tree that is already in the caller's list, so null is returned.
                    // Otherwise the walk continues upward, and setChildParam's name check keeps
                    // the re-link from adding the node twice.
                    if (i == 0) {
                        return null;
                    } else {
                        tempParam = existingNode;
                    }
                } else {
                    // 创建新节点
                    ParamDefinition paramDefinition;
                    // The leaf segment gets the field's own type; every segment above it becomes a
                    // container.
                    if (i == paramNames.length - 1) {
                        // 最后一个节点，创建基本类型参数
                        paramDefinition = VarParamConverter.createParamDefinitionByType(paramNames[i], paramType);
                        paramDefinition.setDescription(paramDesc);
                        if(paramType.equals("MulBasedata")){
                            paramDefinition = ParamDefinitionBuilder.object(paramNames[i])
                                    .description(ResManager.loadKDString("多选基础资料，赋值多个参考：{\"number\":\"001,002\"}",
                                            "ParamDefinitionUtils_0", "ai-gai-core"))
                                    .property(ParamDefinitionBuilder.string("number").build())
                                    .build();
                        }
                        putMustProperties(paramDefinition, plainField);
                        tempParam = paramDefinition;
                    } else {
                        // 中间节点，创建对象或数组类型参数
                        boolean isArray = (paramNames[i].equals(plainField.getMul()) ||
                                (!paramNames[i].equals("fbasedataid") &&
                                        !paramNames[i].equals(plainField.getMul()) &&
                                        plainField.isEntry())) ||
                                (StringUtils.isNotEmpty(plainField.getSubEntryName()) && paramNames[i].equals(plainField.getSubEntryName())) ||
                                (StringUtils.isNotEmpty(plainField.getEntryName()) && paramNames[i].equals(plainField.getEntryName()));

                        if (!isArray && i > 0 && paramNames[i].equals(paramNames[i - 1])) {

                        }

                        // Arrays get an ObjectParamDefinition named "item" as their element, which
                        // setChildParam relies on when casting.
                        if (isArray) {
                            paramDefinition = ParamDefinitionBuilder.objectArray(paramNames[i], new ObjectParamDefinition("item")).build();
                        } else {
                            paramDefinition = ParamDefinitionBuilder.object(paramNames[i]).build();
                        }

                        if (tempParam != null) {
                            setChildParam(paramDefinition, tempParam);
                        }
                        // Once the entry-named segment is created, the entry flag on the caller's
                        // PlainField is cleared, so ancestors above it become plain objects. This
                        // change persists on the input field.
                        if (paramNames[i].equals(plainField.getEntryName())) {
                            plainField.setEntry(false);
                        }
                        putMustProperties(paramDefinition, plainField);
                        tempParam = paramDefinition;
                    }
                    // The new node is registered under its full dotted prefix so later fields
                    // sharing that prefix find it.
                    allParamMap.put(currentPath, paramDefinition);
                    if (i == 0) {
                        return paramDefinition;
                    }
                }
            }
        }
        // Reached only when splitting yields no segments, such as an id consisting only of dots,
        // so nothing is built.
        return null;
    }
    /**
     * Builds the same kind of tree, but allParamMap is keyed by bare segment names rather than
     * full paths, so equal segment names under different parents share one key.
     */
    private static ParamDefinition buildFieldParamTree1(PlainField plainField, Map<String, ParamDefinition> allParamMap, List<PlainField> consumerPlainField) {
        String paramName = plainField.getFieldId();
        String paramType = plainField.getFieldType();
        String paramDesc = plainField.getFieldName();
        String entryName = plainField.getEntryName();
        List<String> entityList = getEntityListByPath(plainField.getEntityKey());

        // 先判断是否以 . 分隔
        if (paramName.lastIndexOf(".") < 0) {
            // paramName 不以 . 分隔，直接设置根节点
            ParamDefinition paramDefinition = VarParamConverter.createParamDefinitionByType(paramName, paramType);
            paramDefinition.setDescription(paramDesc);
            if(paramType.equals("MulBasedata")){
                paramDefinition = ParamDefinitionBuilder.object(paramName)
                        .description(ResManager.loadKDString("多选基础资料，赋值多个参考：{\"number\":\"001,002\"}",
                                "ParamDefinitionUtils_0", "ai-gai-core"))
                        .property(ParamDefinitionBuilder.string("number").build())
                        .build();
            }
            putMustProperties(paramDefinition, plainField);
            allParamMap.put(paramName, paramDefinition);
            return paramDefinition;
        } else {
            // paramName 以 . 分隔，逐级构建 ParamDefinition 树
            // 先使用只包含一层的split方法分隔
            String[] paramNames = paramName.split("\\.");
            // 定义临时的param数组
            ParamDefinition tempParam = null;
            for (int i = paramNames.length - 1; i >= 0; i --) {
                String currentPath = buildPath(paramNames, i);  // 动态生成路径
                // Container segments are resolved here; the leaf is handled in the else branch,
                // which runs first because the loop starts at the last segment.
                if (i != paramNames.length - 1) {
                    // 非最后一个元素，创建或更新父子关系
                    boolean flag = false;
                    // Looks for an already processed field whose id starts with the current
                    // prefix, e.g. "entry.material" for prefix "entry".
                    for(PlainField field : consumerPlainField) {
                        if(paramNames.length <= 1){
                            continue;
                        }
                        String fieldString = field.getFieldId();

                        // 将数组转换为字符串
                        String tempString = "";
                        String[] subArray = Arrays.copyOfRange(paramNames, 0, i + 1);   // 获取前半部分
                        tempString = String.join(".", subArray);  // 将前半部分转换为字符串
                        // 判断 fieldString 是否以 tempString 开头
                        if (fieldString.startsWith(tempString)) {
                            flag = true;
                            break;
                        }
                    }
                    // 检查 map 中是否已经存在 paramNames[i]
                    if(allParamMap.containsKey(paramNames[i]) && flag == true) {
                        ParamDefinition paramDefinition =  allParamMap.get(paramNames[i]);
                        setChildParam(paramDefinition, tempParam);  // 更新 paramDefinition 的 tempParam
                        allParamMap.put(paramNames[i], paramDefinition);  // 将更新后的 paramDefinition 放回 map 中
                        return null;  // 已挂到已有节点，无需返回新根节点
                    }
                    // 如果不存在，继续创建新的 paramDefinition
                    ParamDefinition paramDefinition = null;
                    // Uses the same array rule as buildFieldParamTree.
                    if (paramNames[i].equals(plainField.getMul()) ||
                            (!paramNames[i].equals("fbasedataid") && !paramNames[i].equals(plainField.getMul()) && plainField.isEntry()) ||
                            (StringUtils.isNotEmpty(plainField.getSubEntryName()) && paramNames[i].equals(plainField.getSubEntryName())) ||
                            (StringUtils.isNotEmpty(plainField.getEntryName()) && paramNames[i].equals(plainField.getEntryName()))) {
                        paramDefinition = ParamDefinitionBuilder.objectArray(paramNames[i], new ObjectParamDefinition("item")).build();
                    } else {
                        paramDefinition = ParamDefinitionBuilder.object(paramNames[i]).build();
                    }
                    if (paramNames[i].equals(plainField.getEntryName())) {
                        plainField.setEntry(false);
                    }
                    setChildParam(paramDefinition, tempParam);
                    putMustProperties(paramDefinition, plainField);
                    allParamMap.put(paramNames[i], paramDefinition);
                    if (i == 0) {
                        return paramDefinition;
                    }
                    tempParam = paramDefinition;
                } else {
                    // 最后一个元素，直接创建或更新并放入 allParamMap
                    ParamDefinition paramDefinition = VarParamConverter.createParamDefinitionByType(paramNames[i], paramType);
                    paramDefinition.setDescription(paramDesc);
                    if(paramType.equals("MulBasedata")){
                        paramDefinition = ParamDefinitionBuilder.object(paramNames[i])
                                .description(ResManager.loadKDString("多选基础资料，赋值多个参考：{\"number\":\"001,002\"}",
                                        "ParamDefinitionUtils_0", "ai-gai-core"))
                                .property(ParamDefinitionBuilder.string("number").build())
                                .build();
                    }
                    putMustProperties(paramDefinition, plainField);
                    tempParam = paramDefinition;
                    allParamMap.put(paramNames[i], paramDefinition);
                }
            }
        }
        return null;
    }

    private static void putMustProperties(ParamDefinition paramDefinition, PlainField plainField) {
        // A null must leaves custom properties untouched; otherwise a new one-entry map stores the
        // flag as the string "true" or "false" under "isMust".
        if (plainField.getMust() != null) {
            Map<String, String> mustProperties = new HashMap<>(1);
            mustProperties.put("isMust", String.valueOf(plainField.getMust()));
            paramDefinition.setCustomProperties(mustProperties);
        }
    }

    /**
     * 根据传入的字符串获取实体列表
     * 此方法处理一个由点分隔的字符串，将其分解为实体列表（不含第一段）
     * 如果字符串为空或不包含点分隔符，则返回一个空的实体列表
     *
     * @param entityPath 由点分隔的实体字符串
     * @return List<String> 实体列表
     */
    private static List<String> getEntityListByPath(String entityPath) {
        // Blank paths and paths without a dot give an empty list; "bill.entry.sub" gives ["entry",
        // "sub"], dropping the first segment.
        if (StringUtils.isBlank(entityPath) || entityPath.lastIndexOf(".") < 0) {
            return new ArrayList<>(0);
        }
        String[] entities = entityPath.split("\\.");
        List<String> entityList = new ArrayList<>();
        for (int i = 0; i < entities.length; i++) {
            if (i == 0) {
                continue;
            }
            entityList.add(entities[i]);
        }
        return entityList;
    }

    /**
     * 设置子参数到父参数中。
     * 将新的子参数添加到父参数中。
     * 支持的父参数类型包括 ArrayParamDefinition 和 ObjectParamDefinition。
     *
     * @param param     待设置子参数的父参数。
     * @param childParam 要添加到父参数下的子参数。
     */
    private static void setChildParam1(ParamDefinition param, ParamDefinition childParam) {
        // 检查父参数是否为数组类型，并进行相应的处理
        if (param instanceof ArrayParamDefinition) {
            // 获取数组的元素定义
            ObjectParamDefinition itemDefinition = (ObjectParamDefinition) ((ArrayParamDefinition) param).getItemDefinition();
            // 获取元素定义的属性列表，并创建一个新的列表来存储属性
            List<ParamDefinition> properties = new ArrayList<>(itemDefinition.getProperties());
            // An empty property list is replaced by an immutable one-element list holding the
            // child; otherwise the child is appended to the copied list without any name check.
            if(properties.isEmpty()){
                properties = Collections.singletonList(childParam);
            }else{
                properties.add(childParam);
            }
            itemDefinition.setProperties(properties);
            // 更新元素定义以反映变更
            ((ArrayParamDefinition) param).setItemDefinition(itemDefinition);
        } else if (param instanceof ObjectParamDefinition) {
            // 获取对象定义的属性列表，并创建一个新的列表来存储属性
            List<ParamDefinition> properties = new ArrayList<>(((ObjectParamDefinition) param).getProperties());
            // Same empty-versus-append handling as the array branch, applied to the object's own
            // properties.
            if(properties.isEmpty()){
                properties = Collections.singletonList(childParam);
            }else{
                properties.add(childParam);
            }
            // 更新对象定义以反映变更
            ((ObjectParamDefinition) param).setProperties(properties);
        }
    }

    private static void setChildParam(ParamDefinition param, ParamDefinition childParam) {
        // A null parent or child is ignored, which lets callers pass a tempParam that may not be
        // set yet.
        if (param == null || childParam == null) {
            return; // 防止空指针异常
        }

        // 检查父参数是否为数组类型
        if (param instanceof ArrayParamDefinition) {
            // The array's element definition must be an ObjectParamDefinition; the children are
            // added to the element rather than to the array node.
            ObjectParamDefinition itemDefinition = (ObjectParamDefinition) ((ArrayParamDefinition) param).getItemDefinition();

            // 确保属性列表不包含相同名称的参数
            List<ParamDefinition> properties = new ArrayList<>(itemDefinition.getProperties());
            // Names are compared with equals on each existing property, so they must be non-null.
            // A child whose name is already present is skipped and the first one is kept, e.g.
            // adding "number" twice leaves one.
            boolean exists = properties.stream().anyMatch(p -> p.getName().equals(childParam.getName()));

            if (!exists) {
                properties.add(childParam);
            }

            // The copied list is written back, together with the element definition, so the new
            // child takes effect on the parent.
            itemDefinition.setProperties(properties);
            ((ArrayParamDefinition) param).setItemDefinition(itemDefinition);

        } else if (param instanceof ObjectParamDefinition) {
            // Object parents follow the same copy, check and write-back steps, using their own
            // properties directly.
            List<ParamDefinition> properties = new ArrayList<>(((ObjectParamDefinition) param).getProperties());
            boolean exists = properties.stream().anyMatch(p -> p.getName().equals(childParam.getName()));

            if (!exists) {
                properties.add(childParam);
            }

            ((ObjectParamDefinition) param).setProperties(properties);
        }
    }

}
