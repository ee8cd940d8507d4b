/*
 * Renders parameter definitions as a tree in a form's TreeView and records in the page cache which
 * tree node id stands for which parameter path. generateParamTreeList walks each definition
 * recursively through buildParameterNode, processObjectParameters and processArrayParameter. Node
 * ids join the parent id and the name with "_", and paths join names with "." and add "[*]" for
 * array items. The id-to-path map is serialized under one cache key. getNodeParamPath reads it
 * back to turn a node id into a NodeParamPath, so it only works after a tree has been generated on
 * the same page. When an origin path is given, the node whose stored path equals it receives
 * focus.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamPathHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.tree.TreeNodeLabel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ParamDefinitionTreeHelper {

    /**
     * Each page keeps one map under this key, so generating with deleteNodes true discards the
     * paths from any earlier generation.
     */
    private static final String TREE_PATH_MAP_CACHE_KEY = "param_tree_path_map";

    public static void generateParamTreeList(IFormView view, String treeViewKey, String flowNodeId, List<ParamDefinition> paramDefinitions, NodeParamPath originNodeParamPath, boolean onlySelectTopNode) {
        TreeNode rootNode = createRootNode();
        // The root is disabled so it cannot be picked, and it never gets a path entry.
        rootNode.setDisabled(true);
        generateParamTreeList(view, treeViewKey, flowNodeId, paramDefinitions, rootNode, originNodeParamPath, onlySelectTopNode, true);
    }

    /**
     * With deleteNodes false, nodes are added under parentNode and merged into the cached map, so
     * ids from earlier calls remain resolvable.
     */
    public static void generateParamTreeList(IFormView view, String treeViewKey, String flowNodeId, List<ParamDefinition> paramDefinitions, TreeNode parentNode, NodeParamPath originNodeParamPath, boolean onlySelectTopNode, boolean deleteNodes) {
        TreeView treeView = (TreeView) view.getControl(treeViewKey);

        if (treeView == null) {
            throw new IllegalArgumentException(ResManager.loadKDString("找不到指定的树控件: %1$s", "ParamDefinitionTreeHelper_15173695", "ai-gai-plugin", treeViewKey));
        }

        // A null parent is replaced by a fresh "root" node, which this overload does not disable.
        if (parentNode == null) {
            parentNode = createRootNode();
        }
        if (deleteNodes)
            treeView.deleteAllNodes();

        // 从缓存获取节点路径映射
        Map<String, String> nodePathMap = deleteNodes ? new HashMap<>() : getNodePathMapFromCache(view);

        // 处理顶层参数
        for (ParamDefinition paramDef : paramDefinitions) {
            // Top-level definitions without a name are skipped; nested properties get no such
            // check.
            if (paramDef.getName() == null) {
                continue;
            }
            // For example, flow node "node_123" and parameter "departments" give the path
            // "node_123.departments", while the tree node id becomes "root_departments".
            String basePath = flowNodeId + "." + paramDef.getName();
            TreeNode paramNode = buildParameterNode(flowNodeId, parentNode.getId(), paramDef, basePath, nodePathMap, onlySelectTopNode);
            if (paramNode != null) {
                parentNode.addChild(paramNode);
            }
        }

        // The map is saved before display and replaces whatever the cache held.
        saveNodePathMapToCache(view, nodePathMap);
        setupTreeView(treeView, parentNode);

        if (originNodeParamPath == null)
            return;
        String treeNodeId = null;
        // Reverse lookup: a linear scan that keeps the first id whose stored path equals the
        // origin's full path.
        for (Map.Entry<String, String> entry : nodePathMap.entrySet()) {
            String nodeParamPathFullPath = originNodeParamPath.getFullPath();
            if (entry.getValue().equals(nodeParamPathFullPath)) {
                treeNodeId = entry.getKey();
                break;
            }
        }
        // If no id matches, the tree is shown without changing focus.
        if (StringUtils.isNotBlank(treeNodeId)) {
            // 递归遍历树
            Optional<TreeNode> selectedTreeNode = traverseTreeAndFindNodeById(parentNode, treeNodeId);
            selectedTreeNode.ifPresent(treeView::focusNode);
        }

    }

    /**
     * Depth-first pre-order search that returns the first node with a matching id. A null node or
     * a null id returns empty.
     */
    private static Optional<TreeNode> traverseTreeAndFindNodeById(TreeNode currentTreeNode, String targetId) {
        if (currentTreeNode == null || targetId == null) {
            return Optional.empty();
        }

        // 判断当前节点是否是目标节点
        if (targetId.equals(currentTreeNode.getId())) {
            return Optional.of(currentTreeNode);
        }

        // 如果当前节点没有子节点，直接返回
        if (CollectionUtils.isEmpty(currentTreeNode.getChildren())) {
            return Optional.empty();
        }

        // 递归遍历子节点
        for (TreeNode child : currentTreeNode.getChildren()) {
            Optional<TreeNode> treeNode = traverseTreeAndFindNodeById(child, targetId);
            if (treeNode.isPresent()) {
                return treeNode; // 找到即返回
            }
        }

        // 如果没有找到，返回空
        return Optional.empty();
    }

    /**
     * Throws IllegalArgumentException when the id has no stored path, and also when the path fails
     * to parse, keeping the parse error as the cause.
     */
    public static NodeParamPath getNodeParamPath(IFormView view, String treeNodeId) {
        String pathString = getNodePathStringFromCache(view, treeNodeId);
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException(ResManager.loadKDString("找不到节点ID对应的路径: %1$s", "ParamDefinitionTreeHelper_15173696", "ai-gai-plugin", treeNodeId));
        }
        try {
            return ParamPathHelper.parseFullPath(pathString);
        } catch (Exception e) {
            throw new IllegalArgumentException(ResManager.loadKDString("解析路径失败: %1$s", "ParamDefinitionTreeHelper_15173697", "ai-gai-plugin", pathString), e);
        }
    }

    /**
     * The root has id "root" and no parent, is marked as having children, and starts opened.
     */
    private static TreeNode createRootNode() {
        TreeNode rootNode = new TreeNode(
                null,
                "root",
                ResManager.loadKDString("参数列表", "ParamDefinitionTreeHelper_15173698", "ai-gai-plugin"),
                true
        );
        rootNode.setIsOpened(true);
        return rootNode;
    }

    private static void setupTreeView(TreeView treeView, TreeNode rootNode) {
        treeView.addNode(rootNode);
        treeView.setRootVisible(true);

        // 展开根节点
        treeView.expand(rootNode.getId());
    }

    /**
     * The definition's id-to-path entry is stored before recursing, so a parent is registered
     * before its children. Only a null definition returns null.
     */
    private static TreeNode buildParameterNode(String flowNodeId, String parentId, ParamDefinition paramDef, String nodePath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        if (paramDef == null) {
            return null;
        }

        // 生成唯一的树节点ID
        String treeNodeId = generateTreeNodeId(parentId, paramDef.getName());

        // 创建树节点
        TreeNode node = createTreeNode(parentId, treeNodeId, paramDef);

        // 存储路径映射
        nodePathMap.put(treeNodeId, nodePath);

        // 根据参数类型处理子节点
        if (paramDef instanceof ObjectParamDefinition) {
            processObjectParameters((ObjectParamDefinition) paramDef, node, flowNodeId, nodePath, nodePathMap, onlySelectTopNode);
        } else if (paramDef instanceof ArrayParamDefinition) {
            processArrayParameter((ArrayParamDefinition) paramDef, node, flowNodeId, nodePath, nodePathMap, onlySelectTopNode);
        }

        return node;
    }

    /**
     * For example, parent "root" and name "departments" give "root_departments", while a null
     * parent gives just the name. Two siblings with the same name get the same id, and the later
     * path overwrites the earlier one in the map.
     */
    private static String generateTreeNodeId(String parentId, String paramName) {
        return (parentId != null ? parentId + "_" : "") + paramName;
    }

    private static TreeNode createTreeNode(String parentId, String treeNodeId, ParamDefinition paramDef) {
        // 判断是否有子节点
        boolean hasChildren = (paramDef instanceof ObjectParamDefinition) ||
                (paramDef instanceof ArrayParamDefinition &&
                        !(((ArrayParamDefinition) paramDef).getItemDefinition() instanceof BasicParamDefinition));

        // A blank display name falls back to the parameter's name.
        String displayName = StringUtils.isBlank(paramDef.getDisplayName()) ? paramDef.getName() : paramDef.getDisplayName();

        // 创建树节点
        TreeNode node = new TreeNode(
                parentId,
                treeNodeId,
                displayName,
                hasChildren
        );

        addTypeLabel(node, paramDef);
        node.setLabelShowType(1);

        return node;
    }

    /**
     * Properties become children of parentNode, which for an array item type is the array's own
     * node. So employee properties sit directly under "employees", with paths such as
     * "node_123.departments[*].employees[*].name".
     */
    private static void processObjectParameters(ObjectParamDefinition objDef, TreeNode parentNode, String flowNodeId, String parentPath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        List<ParamDefinition> properties = objDef.getProperties();

        for (ParamDefinition property : properties) {
            String propertyPath = parentPath + "." + property.getName();
            TreeNode propertyNode = buildParameterNode(flowNodeId, parentNode.getId(), property, propertyPath, nodePathMap, onlySelectTopNode);
            // In top-only mode every nested property is disabled and objects stay collapsed, so
            // only top-level parameters can be picked.
            if (onlySelectTopNode)
                propertyNode.setDisabled(true);
            if (propertyNode != null) {
                parentNode.addChild(propertyNode);
            }
        }

        // 如果有子节点，展开父节点
        if (!parentNode.getChildren().isEmpty() && !onlySelectTopNode)
            parentNode.setIsOpened(true);
    }

    private static void processArrayParameter(ArrayParamDefinition arrayDef, TreeNode parentNode, String flowNodeId, String parentPath, Map<String, String> nodePathMap, boolean onlySelectTopNode) {
        ParamDefinition itemDef = arrayDef.getItemDefinition();

        // 创建表示数组项的特殊节点路径
        String arrayItemPath = parentPath + "[*]";

        // Registers the parent id with "_items" appended for the item path, for example
        // "root_departments_items" mapped to "node_123.departments[*]".
        nodePathMap.put(createArrayItemsNode(parentNode, itemDef).getId(), arrayItemPath);

        // 根据数组项定义的类型处理
        if (itemDef instanceof ObjectParamDefinition) {
            processObjectParameters((ObjectParamDefinition) itemDef, parentNode, flowNodeId, arrayItemPath, nodePathMap, onlySelectTopNode);
        } else if (itemDef instanceof ArrayParamDefinition) {
            // 多维数组的情况
            processArrayParameter((ArrayParamDefinition) itemDef, parentNode, flowNodeId, arrayItemPath, nodePathMap, onlySelectTopNode);
        }
    }

    private static TreeNode createArrayItemsNode(TreeNode parentNode, ParamDefinition itemDef) {
        String itemNodeId = parentNode.getId() + "_items";
        boolean hasChildren = itemDef instanceof ObjectParamDefinition || itemDef instanceof ArrayParamDefinition;

        TreeNode itemNode = new TreeNode(
                parentNode.getId(),
                itemNodeId,
                itemDef.getName(),
                hasChildren
        );

        itemNode.setDisabled(itemNode.isDisabled());

        // 设置类型标签
        addTypeLabel(itemNode, itemDef);

        // 应用UI配置
        itemNode.setLabelShowType(1);

        if (hasChildren) {
            itemNode.setIsOpened(true);
        }

        return itemNode;
    }

    /**
     * Each node gets exactly one label, carrying the displayed type text from VarParamConverter
     * and a color.
     */
    private static void addTypeLabel(TreeNode node, ParamDefinition paramDef) {
        List<TreeNodeLabel> labels = new ArrayList<>();

        // 添加类型标签
        TreeNodeLabel typeLabel = new TreeNodeLabel();
        typeLabel.setLabel(VarParamConverter.convertDisplayedParamType(paramDef));
        typeLabel.setColor(getColorForDataType(paramDef.getType().name().toLowerCase()));

        labels.add(typeLabel);

        node.setLabelPara(labels);
    }

    private static String getColorForDataType(String type) {
        return "#647599";
    }

    private static void saveNodePathMapToCache(IFormView view, Map<String, String> nodePathMap) {
        IPageCache pageCache = view.getPageCache();
        // The map is stored as a JSON string and overwrites the previous value under the same key.
        pageCache.put(TREE_PATH_MAP_CACHE_KEY, SerializationUtils.toJsonString(nodePathMap));
    }

    /**
     * 从缓存中获取节点路径映射
     */
    private static Map<String, String> getNodePathMapFromCache(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        String mapStr = pageCache.get(TREE_PATH_MAP_CACHE_KEY);
        // A blank entry means no tree has been generated yet. The empty map returned makes
        // getNodeParamPath report a missing path.
        if (StringUtils.isBlank(mapStr)) {
            return new HashMap<>(0);
        }
        try {
            // Reads back the JSON written by saveNodePathMapToCache. A parse failure is rethrown
            // as IllegalStateException.
            Map<String, String> nodePathMap = (Map<String, String>) SerializationUtils.fromJsonString(mapStr, Map.class);
            return nodePathMap;
        } catch (Exception e) {
            throw new IllegalStateException(ResManager.loadKDString("解析缓存的路径映射失败", "ParamDefinitionTreeHelper_15173699", "ai-gai-plugin"), e);
        }
    }

    /**
     * 从缓存中获取指定节点ID对应的路径
     */
    private static String getNodePathStringFromCache(IFormView view, String treeNodeId) {
        // The full map is deserialized again on every lookup.
        Map<String, String> nodePathMap = getNodePathMapFromCache(view);
        return nodePathMap.get(treeNodeId);
    }


}
