/*
 * Holds, for one kind of parameter entry, the entry key and the field and button keys used to work
 * with it, all fixed at construction. Each static factory fills these keys mostly from one prefix:
 * system, input, output, loop, batch_input, batch_output, session and global. The ten-argument
 * constructor sets allowInsertChildEntry to true, and of these factories only the loop config
 * passes false.
 */
package kd.ai.gai.plugin.flow.config;

/**
 * 参数树配置类，用于定义参数树各节点的结构和行为
 */
public class ParamTreeConfig {

    /**
     * 实体集合的键值
     */
    private final String entryEntityKey;

    /**
     * 名称属性的键值
     */
    private final String nameKey;

    /**
     * 类型属性的键值
     */
    private final String typeKey;

    /**
     * 描述属性的键值
     */
    private final String descKey;

    /**
     * 参数来源属性的键值
     */
    private final String paramSourceKey;

    /**
     * 常量值属性的键值
     */
    private final String constantValueKey;

    /**
     * 引用参数的键值
     */
    private final String referenceParam;

    /**
     * 引用参数路径的键值
     */
    private final String referenceParamFullPath;

    /**
     * 插入行按钮的键值
     */
    private final String insertRowItemKey;

    /**
     * 是否允许插入子条目
     */
    private final boolean allowInsertChildEntry;

    /**
     * 添加子行按钮的键值
     */
    private final String addChildRowOperationKey;

    /**
     * Delegates with allowInsertChildEntry set to true.
     */
    public ParamTreeConfig(String entryEntityKey, String nameKey, String typeKey, String descKey,
                           String paramSourceKey, String constantValueKey, String referenceParam,
                           String referenceParamFullPath, String insertRowItemKey, String addChildRowOperationKey) {
        this(entryEntityKey, nameKey, typeKey, descKey, paramSourceKey, constantValueKey,
                referenceParam, referenceParamFullPath, insertRowItemKey, addChildRowOperationKey, true);
    }

    /**
     * Stores each key as given with no checks, so null or empty keys are kept as they are.
     */
    public ParamTreeConfig(String entryEntityKey, String nameKey, String typeKey, String descKey,
                          String paramSourceKey, String constantValueKey, String referenceParam,
                          String referenceParamFullPath, String insertRowItemKey, String addChildRowOperationKey,
                          boolean allowInsertChildEntry) {
        this.entryEntityKey = entryEntityKey;
        this.nameKey = nameKey;
        this.typeKey = typeKey;
        this.descKey = descKey;
        this.paramSourceKey = paramSourceKey;
        this.constantValueKey = constantValueKey;
        this.referenceParam = referenceParam;
        this.referenceParamFullPath = referenceParamFullPath;
        this.insertRowItemKey = insertRowItemKey;
        this.addChildRowOperationKey = addChildRowOperationKey;
        this.allowInsertChildEntry = allowInsertChildEntry;
    }

    /**
     * 获取实体集合的键值
     *
     * @return 实体集合的键值
     */
    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    /**
     * 获取名称属性的键值
     *
     * @return 名称属性的键值
     */
    public String getNameKey() {
        return nameKey;
    }

    /**
     * 获取类型属性的键值
     *
     * @return 类型属性的键值
     */
    public String getTypeKey() {
        return typeKey;
    }

    /**
     * 获取描述属性的键值
     *
     * @return 描述属性的键值
     */
    public String getDescKey() {
        return descKey;
    }

    /**
     * 获取参数来源属性的键值
     *
     * @return 参数来源属性的键值
     */
    public String getParamSourceKey() {
        return paramSourceKey;
    }

    /**
     * 获取常量值属性的键值
     *
     * @return 常量值属性的键值
     */
    public String getConstantValueKey() {
        return constantValueKey;
    }

    /**
     * 获取引用参数的键值
     *
     * @return 引用参数的键值
     */
    public String getReferenceParam() {
        return referenceParam;
    }

    /**
     * 获取引用参数路径的键值
     *
     * @return 引用参数路径的键值
     */
    public String getReferenceParamFullPath() {
        return referenceParamFullPath;
    }

    /**
     * 获取插入行按钮的键值
     *
     * @return 插入行按钮的键值
     */
    public String getInsertRowItemKey() {
        return insertRowItemKey;
    }

    /**
     * 获取是否允许插入子条目状态
     *
     * @return 是否允许插入子条目状态
     */
    public boolean isAllowInsertChildEntry() {
        return allowInsertChildEntry;
    }

    /**
     * 创建系统参数树配置
     *
     * @return 系统参数树配置
     */
    public static ParamTreeConfig createSystemConfig() {
        // Passes empty strings for both the insert-row and add-child keys.
        return new ParamTreeConfig(
                "system",
                "system_name",
                "system_type",
                "system_desc",
                "system_isconstant",
                "system_constant_value",
                "system_reference",
                "system_reference_path",
                "",
                ""
        );
    }

    /**
     * 创建输入参数树配置
     *
     * @return 输入参数树配置
     */
    public static ParamTreeConfig createInputConfig() {
        // The same key serves as both the insert-row item and the add-child operation.
        return new ParamTreeConfig(
                "input",
                "input_name",
                "input_type",
                "input_desc",
                "input_isconstant",
                "input_constant_value",
                "input_reference",
                "input_reference_path",
                "input_insertentry",
                "input_insertentry"
        );
    }

    /**
     * 创建输出参数树配置
     *
     * @return 输出参数树配置
     */
    public static ParamTreeConfig createOutputConfig() {
        return new ParamTreeConfig(
                "output",
                "output_name",
                "output_type",
                "output_desc",
                "output_isconstant",
                "output_constant_value",
                "output_reference",
                "output_reference_path",
                "output_insertentry",
                "output_insertentry"
        );
    }

    /**
     * 创建循环参数树配置
     *
     * @return 循环参数树配置
     */
    public static ParamTreeConfig createLoopArrConfig() {
        // Uses loop_isinput and loop_input as the source and constant keys, and disables
        // child-entry insertion.
        return new ParamTreeConfig(
                "loop",
                "loop_name",
                "loop_type",
                "loop_desc",
                "loop_isinput",
                "loop_input",
                "loop_reference",
                "loop_reference_path",
                "arr_insertentry",
                "arr_insertentry",
                false
        );
    }

    /**
     * 创建批量输入参数树配置
     *
     * @return 批量输入参数树配置
     */
    public static ParamTreeConfig createBatchInputConfig() {
        // Insert-row item and add-child operation use different keys here; the reference path key
        // is named ref_fullpath instead of reference_path.
        return new ParamTreeConfig(
                "batch_input",
                "batch_input_name",
                "batch_input_type",
                "batch_input_desc",
                "batch_input_isconstant",
                "batch_input_const_value",
                "batch_input_reference",
                "batch_input_ref_fullpath",
                "advconbaritemap8",
                "batchinput_insertentry"
        );
    }

    /**
     * 创建批量输出参数树配置
     *
     * @return 批量输出参数树配置
     */
    public static ParamTreeConfig createBatchOutputConfig() {
        // The add-child key is empty, while the insert-row item key is set.
        return new ParamTreeConfig(
                "batch_output",
                "batch_output_name",
                "batch_output_type",
                "batch_output_desc",
                "batch_output_isconstant",
                "batch_output_const_value",
                "batch_output_reference",
                "batch_output_ref_fullpath",
                "advconbaritemap13",
                ""
        );
    }

    /**
     * 创建会话变量参数树配置
     *
     * @return 会话变量参数树配置
     */
    public static ParamTreeConfig createSessionVarConfig() {
        // Reuses input_insertentry as the insert-row item and uses insertentry, with no prefix, as
        // the add-child operation.
        return new ParamTreeConfig(
                "session",
                "session_name",
                "session_type",
                "session_desc",
                "session_isconstant",
                "session_constant_value",
                "session_reference",
                "session_reference_path",
                "input_insertentry",
                "insertentry"
        );
    }

    /**
     * 获取添加子行按钮的键值
     *
     * @return 添加子行按钮的键值
     */
    public String getAddChildRowOperationKey() {
        return addChildRowOperationKey;
    }

    /**
     * 创建全局变量参数树配置
     *
     * @return 全局变量参数树配置
     */
    public static ParamTreeConfig createGlobalVarConfig() {
        // Follows the input pattern with the global prefix, using one key for both the insert-row
        // item and the add-child operation.
        return new ParamTreeConfig(
                "global",
                "global_name",
                "global_type",
                "global_desc",
                "global_isconstant",
                "global_constant_value",
                "global_reference",
                "global_reference_path",
                "global_insertentry",
                "global_insertentry"
        );
    }
}
