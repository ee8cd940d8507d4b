/*
 * Start node whose outputs are the params of its own input group, so what the flow receives is
 * exactly what downstream nodes read. addSessionParamDefinition rebuilds the "session" group from
 * a flat table of rows. It first indexes the rows by pid, then clears the group, then builds
 * definitions recursively from the root rows. Child rows become properties of an object, or of an
 * array's item definition.
 */
package kd.ai.gai.core.engine.flow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.annotation.JSONField;

import kd.ai.gai.core.flow.FlowConfigParamHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamDirection;
import kd.ai.gai.core.flow.param.dimension.ParamSource;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 开始节点：任务流的输入（含 system.* 系统参数）就是它提供给下游的输出；
 * 任务流的会话变量（"session" 分组）和全局变量（"global" 分组）也定义在它上面。
 */
public class Start extends Action {
    private static final String SESSION_GROUP = "session";

    @Override
    @JSONField(serialize = false)
    public List<ParamDefinition> getOutputParams() {
        // Derived from the input group, so it is kept out of JSON to avoid storing the same params
        // twice.
        return getParamByGroup(getInputParamGroup());
    }

    /**
     * 会话变量表格的行（session_name、session_type、session_desc、来源 session_isconstant、常量值
     * session_constant_value、引用 session_reference_path；pid 是上级行的 id）存为 "session" 分组：
     * 没有名称的行和它的下级不存；对象的下级行是它的属性，对象数组的下级行是元素的属性。
     */
    public void addSessionParamDefinition(DynamicObjectCollection rows) {
        // The index is keyed by the raw pid object, with a null pid mapped to 0L; roots are the
        // rows whose pid is null or equals the Long 0, because Long.equals does not match other
        // numeric types.
        Map<Object, List<DynamicObject>> children = new HashMap<>();
        for (DynamicObject row : rows) {
            children.computeIfAbsent(row.get("pid") == null ? 0L : row.get("pid"), k -> new ArrayList<>()).add(row);
        }
        // Clearing before adding makes each call a full replacement, so calling it twice does not
        // duplicate the session params.
        clearGroupParams(SESSION_GROUP);
        // If no row is a root, get(0L) returns null, which sessionParams treats as empty, leaving
        // the group cleared and empty.
        for (ParamDefinition param : sessionParams(children.get(0L), children)) {
            addParam(SESSION_GROUP, param);
        }
    }

    private static List<ParamDefinition> sessionParams(List<DynamicObject> rows, Map<Object, List<DynamicObject>> children) {
        List<ParamDefinition> params = new ArrayList<>();
        // A null child list is read as empty, so leaf rows and missing roots need no special case.
        for (DynamicObject row : rows == null ? new ArrayList<DynamicObject>() : rows) {
            String name = row.getString("session_name");
            // Skipping here also drops the whole subtree, because the recursion into children only
            // happens further down.
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // True only when the value equals the enum name "CONSTANT" exactly; null or any other
            // value gives false.
            boolean constant = ParamSource.CONSTANT.name().equals(row.getString("session_isconstant"));
            ParamDefinition param = FlowConfigParamHelper.createCustomDefParam(row, ParamDirection.INPUT, name,
                    row.getString("session_desc"), row.getString("session_type"), constant, null, row.getString("session_reference_path"));
            String constantValue = row.getString("session_constant_value");
            // Only a constant row with a non-empty value has it applied; an empty or null value
            // leaves the definition as createCustomDefParam made it.
            if (constant && constantValue != null && !constantValue.isEmpty()) {
                param.setConstantValue(constantValue);
            }
            // For an array, properties go onto its item definition: an array of objects with child
            // rows a and b gets an item with properties a and b, while an array of non-object
            // items ignores its child rows.
            ParamDefinition holder = param instanceof ArrayParamDefinition ? ((ArrayParamDefinition) param).getItemDefinition() : param;
            if (holder instanceof ObjectParamDefinition) {
                // Children are the rows whose pid equals this row's getPkValue(); the rows must
                // form a tree, since a pid cycle would make this recursion never end.
                for (ParamDefinition property : sessionParams(children.get(row.getPkValue()), children)) {
                    ((ObjectParamDefinition) holder).addProperty(property);
                }
            }
            // Definitions are added in the order of the incoming rows, and skipped rows leave no
            // gap.
            params.add(param);
        }
        return params;
    }
}
