/*
 * Turns the dotted text form of a reference into a NodeParamPath. parseFullPath splits off the
 * node id and the output name, and parseSegments reads the remainder as property names and [*]
 * markers. nextSeparator decides where each name ends.
 */
package kd.ai.gai.core.flow.param.helper;

import java.util.ArrayList;
import java.util.List;

import kd.ai.gai.core.flow.param.define.NodeParamPath;

/**
 * 引用路径的解析。
 */
public class ParamPathHelper {
    private static final String SYSTEM_PREFIX = "system.";

    /**
     * "节点id.参数名[.属性|[*]]..."：系统参数名（system.xxx）本身带一个点。例如 "3.out.a" 是节点 3 的
     * out 的属性 a，"0.system.user_input" 是节点 0 的 system.user_input，"5.list[*].name" 是 list 元素的 name，"2.list[index]" 是块节点 2 中 list 的当前元素。
     */
    public static NodeParamPath parseFullPath(String fullPath) {
        // A path with no dot, or with a dot at position 0, is rejected because it has no node id.
        if (fullPath == null || fullPath.indexOf('.') <= 0) {
            throw new IllegalArgumentException("invalid param path: " + fullPath);
        }
        int dot = fullPath.indexOf('.');
        String nodeId = fullPath.substring(0, dot);
        String rest = fullPath.substring(dot + 1);
        String name;
        // System names contain a dot, so the search for the end of the name starts after the
        // prefix. Otherwise system.user_input would be read as the name system with a property
        // user_input.
        if (rest.startsWith(SYSTEM_PREFIX)) {
            int end = nextSeparator(rest, SYSTEM_PREFIX.length());
            name = rest.substring(0, end);
            rest = rest.substring(end);
        } else {
            int end = nextSeparator(rest, 0);
            name = rest.substring(0, end);
            rest = rest.substring(end);
        }
        NodeParamPath path = new NodeParamPath(nodeId, name);
        path.setPropertyPath(parseSegments(rest));
        return path;
    }

    private static int nextSeparator(String s, int from) {
        for (int i = from; i < s.length(); i++) {
            // 块节点中数组元素的名称 "x[index]" 中的 "[index]" 是名称的一部分
            if (s.charAt(i) == '.' || s.charAt(i) == '[' && !s.startsWith("[index]", i)) {
                return i;
            }
        }
        return s.length();
    }

    private static List<String> parseSegments(String rest) {
        List<String> segments = new ArrayList<>();
        int i = 0;
        while (i < rest.length()) {
            // Each step consumes either an element marker or a dot followed by a name. Any other
            // character, such as text directly after a marker as in [*]x, is rejected.
            if (rest.startsWith("[*]", i)) {
                segments.add("[*]");
                i += 3;
            } else if (rest.charAt(i) == '.') {
                int end = nextSeparator(rest, i + 1);
                segments.add(rest.substring(i + 1, end));
                i = end;
            } else {
                throw new IllegalArgumentException("invalid param path: " + rest);
            }
        }
        return segments;
    }
}
