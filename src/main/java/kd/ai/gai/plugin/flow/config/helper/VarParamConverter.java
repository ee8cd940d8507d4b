/*
 * Converts flow parameter type strings into ParamDefinition objects and builds the display text
 * for parameter types and node variable references in the flow configuration editor.
 * createParamDefinitionByType maps a string such as "Array<Object>" to an object, array or basic
 * definition, and ParamType does the name-to-enum step. convertDisplayedParamType goes the other
 * way, producing the type label for a definition. generateNodeParamDisplay matches a
 * NodeParamPath's node id against the flow's start node, end node and other nodes to build
 * "nodeName.varName[.field]". It uses isSessionVariable to show session variables of the start
 * node under the session environment label. All methods are static and share no state.
 */
package kd.ai.gai.plugin.flow.config.helper;

import java.util.List;
import java.util.Optional;

import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.flow.SessionVariableHelper;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.NodeParamPath;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;
import kd.ai.gai.core.flow.param.dimension.ParamType;
import kd.ai.gai.core.util.GaiFieldTypeInitUtils;

import org.apache.commons.collections4.CollectionUtils;

public class VarParamConverter {

    /**
     * 将字符串类型转换为 ParamType 枚举
     * @param typeStr 类型字符串，如 String, Object, Array, Array<String>, Array<Object>
     * @return ParamType 枚举值
     */
    public static ParamType convertStringToParamType(String typeStr) {
        return ParamType.convertStringToParamType(typeStr);
    }

    /**
     * 根据类型字符串创建 ParamDefinition
     * @param name 参数名称
     * @param typeStr 类型字符串
     * @return ParamDefinition 实例
     */
    public static ParamDefinition createParamDefinitionByType(String name, String typeStr ) {
        ParamType paramType = convertStringToParamType(typeStr);
        
        switch (paramType) {
            case OBJECT:
                return new ObjectParamDefinition(name);
                
            case ARRAY:
                // 判断是否是 Array<Type> 格式，提取具体的细分类型
                ParamType itemType = ParamType.STRING; // 默认为String
                // Only a string starting with "Array<" has its element type parsed; a bare "Array"
                // keeps the STRING default. For example, "Array<Object>" gives substring(6, len -
                // 1) = "Object", because 6 is the length of "Array<" and the last character is
                // taken to be ">".
                if (typeStr != null && typeStr.startsWith("Array<")) {
                    String elementTypeStr = typeStr.substring(6, typeStr.length() - 1); // 提取 Array<Type> 中的 Type
                    itemType = convertStringToParamType(elementTypeStr);
                }
                
                // Only OBJECT elements get an object item definition; every other element type,
                // ARRAY included, becomes a basic item named "item" with that type.
                if (itemType == ParamType.OBJECT) {
                    return new ArrayParamDefinition(name, new ObjectParamDefinition("item"));
                } else {
                    // 创建基础元素类型的数组，使用正确的细分类型
                    return new ArrayParamDefinition(name, 
                        new BasicParamDefinition("item", itemType));
                }
            // Any type other than OBJECT or ARRAY becomes a basic definition under the given name.
            default:
                // 处理基础类型
                return new BasicParamDefinition(name, paramType);
        }
    }

    /**
     * Returns the editor's type label: empty for null, an array label built from the element type,
     * the message type value for message parameters, and otherwise the type description. The array
     * and message checks must come before the generic getType fallback so those kinds get their
     * specific labels.
     */
    public static String convertDisplayedParamType(ParamDefinition paramDefinition) {
        if (paramDefinition == null) {
            return "";
        }
        if(paramDefinition instanceof ArrayParamDefinition) {
            ArrayParamDefinition arrayParamDefinition = (ArrayParamDefinition) paramDefinition;
            ParamType itemType = arrayParamDefinition.getItemDefinition().getType();
            return GaiFieldTypeInitUtils.buildDisplayedArrayType(itemType);
        }
        if(paramDefinition instanceof MessageParamDefinition) {
            return ((MessageParamDefinition) paramDefinition).getMessageType().getValue();
        }
        return paramDefinition.getType().getDesc();
    }



    /**
     * 获取变量的显示字符串（用于编辑框显示）
     * eg:  获取示例  
     *     nodeName.varName.field1.field2
     *     如果是Session，则显示 环境变量.varName
     * @param flow
     * @param nodeParamPath
     * @return
     */
    public static String generateNodeParamDisplay(Flow flow, NodeParamPath nodeParamPath) {
        if (nodeParamPath == null) {
            return "";
        }
        String nodeIdStr = nodeParamPath.getNodeId();
        String outputParamName = nodeParamPath.getOutputParamName();
        List<String> propertyPaths = nodeParamPath.getPropertyPath();
        // The node id is stored as a string and must be numeric; any other string makes parseInt
        // throw NumberFormatException.
        int nodeId = Integer.parseInt(nodeIdStr);
        String nodeName = "";
        Node node = null;
        // The start node is checked first, and for it a variable found in the session group
        // replaces the node name with the session environment description.
        if(nodeId==flow.getStart().getId()){
            nodeName = flow.getStart().getName();
            // 如果是 Session
            if(isSessionVariable(flow, outputParamName)) {
                nodeName = SessionVariableHelper.getSessionEnvironmentDesc();
            }
        }else if(nodeId==flow.getEnd().getId()){
            nodeName = flow.getEnd().getName();
        }else{
            // Any lookup failure, including a node that is not found and then dereferenced, falls
            // back to the numeric id as the displayed name.
            try {
                node=flow.findNodeById(nodeId);
                nodeName = node.getName();
            } catch (Exception e) {
                nodeName = String.valueOf(nodeId);
            }
        }
        StringBuilder sb = new StringBuilder();
        // 获取node 名称
        
        sb.append(nodeName).append(".").append(outputParamName);
        // Only the last property path element is appended, so node "N", variable "v" and path
        // ["a","b"] display as "N.v.b".
        if (CollectionUtils.isNotEmpty(propertyPaths)) {
            sb.append(".");
            sb.append(propertyPaths.get(propertyPaths.size() - 1));
        }
        return sb.toString();
    }
    
    /**
     * 判断是否是会话变量
     * @param flow
     * @param paramName
     * @return
     */
    private static boolean isSessionVariable(Flow flow, String paramName) {
        // A null session group means false; otherwise any parameter whose name equals paramName
        // counts as a session variable.
        List<ParamDefinition> params = flow.getStart().getParamByGroup("session");
        // 如果params中包含paramName，则认为是会话变量,
        if (params != null) {
            // 循环params 查找 name = paramname
            Optional<ParamDefinition> any = params.stream().filter(p -> p.getName().equals(paramName)).findAny();
            if (any.isPresent()) {
                return true;
            }
        }
        return false;
    }
}
