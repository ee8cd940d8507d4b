/*
 * Form plugin that demonstrates ParamDefinitionTreeHelper on the tree control "treeviewap". After
 * binding, it renders one built-in "departments" parameter under the fixed flow node id
 * "node_123". When a node is clicked, it maps the node id back to a path through the helper's page
 * cache, resolves that path against the same definition and shows the result in a message. A click
 * can only be resolved after the tree has been generated, because generation stores the path map
 * that the click reads.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.Collections;
import java.util.EventObject;

import kd.ai.gai.core.flow.param.builder.ParamDefinitionBuilder;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.helper.ParamReferenceHelper;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ParamDefinitionTreeExaple extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final String KEY_TREE_VIEW = "treeviewap";
    /**
     * Prefix of every stored parameter path, for example "node_123.departments".
     */
    private static final String CURRENT_FLOW_NODE_ID = "node_123";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Registering here routes this tree's clicks to treeNodeClick.
        TreeView treeView = (TreeView) this.getView().getControl(KEY_TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A null origin path means no node is focused, and false leaves nested properties
        // selectable and objects expanded.
        ParamDefinitionTreeHelper.generateParamTreeList(this.getView(), KEY_TREE_VIEW, CURRENT_FLOW_NODE_ID, Collections.singletonList(createParamDef()), null,false);
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        String treeNodeId = (String) evt.getNodeId();
        // Throws IllegalArgumentException for an id with no cached path, such as the "root" node,
        // which is never added to the map.
        NodeParamPath paramPath = ParamDefinitionTreeHelper.getNodeParamPath(this.getView(), treeNodeId);
        // The fourth placeholder receives an empty string; the detailed structure is appended
        // below instead.
        String message = ResManager.loadKDString("点击了节点: %1$s\r\n节点ID: %2$s\r\n参数名: %3$s\r\n参数结构: %4$s", "ParamDefinitionTreeExaple_15176004", "ai-gai-plugin", treeNodeId, paramPath.getNodeId(), paramPath.getOutputParamName(), "");

        // createParamDef builds the same structure the tree was generated from, so the clicked
        // path resolves against matching definitions.
        ParamDefinition resolvedDef = ParamReferenceHelper.resolveReference("newvar", createParamDef(), paramPath);
        message += resolvedDef.toDetailedString();

        this.getView().showMessage(message);
    }

    /**
     * Builds departments as an array of {id, name, employees}, where employees is an array of {id,
     * name, skills} and skills is a string array. Every id and name is required.
     */
    private ParamDefinition createParamDef() {
        // 创建一个简单的参数定义
        ArrayParamDefinition skillsArrayDef = ParamDefinitionBuilder.stringArray("skills").build();
        ObjectParamDefinition employeeDef = ParamDefinitionBuilder.object("employee")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(skillsArrayDef)
                .build();
        ArrayParamDefinition employeesArrayDef = ParamDefinitionBuilder.array("employees", employeeDef).build();
        ObjectParamDefinition departmentDef = ParamDefinitionBuilder.object("department")
                .property(ParamDefinitionBuilder.string("id").required(true).build())
                .property(ParamDefinitionBuilder.string("name").required(true).build())
                .property(employeesArrayDef)
                .build();

        return ParamDefinitionBuilder.array("departments", departmentDef).build();
    }
}
