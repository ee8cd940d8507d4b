/*
 * Converts flows, actions and parameter definitions to and from JSON with fastjson, and packs a
 * whole Flow as UTF-8 Base64 text. Reading always goes through one private ParserConfig. Its
 * deserializers for Node, Action and ParamDefinition first parse an object generically, then pick
 * a concrete class from its fields, then bind it with a cached JavaBeanDeserializer. Because the
 * same config is used for the inner bind, nested nodes and parameters are typed the same way at
 * every depth. compareJsonStructure is a separate helper that compares the shape of two JSON
 * texts.
 */
package kd.ai.gai.core.engine.json;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.JavaBeanDeserializer;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.ai.gai.core.engine.flow.Action;
import kd.ai.gai.core.engine.flow.AskUserAction;
import kd.ai.gai.core.engine.flow.BillNLQueryAction;
import kd.ai.gai.core.engine.flow.BillOperateAction;
import kd.ai.gai.core.engine.flow.BillQueryAction;
import kd.ai.gai.core.engine.flow.BillSaveAction;
import kd.ai.gai.core.engine.flow.CodeAction;
import kd.ai.gai.core.engine.flow.ConditionAction;
import kd.ai.gai.core.engine.flow.End;
import kd.ai.gai.core.engine.flow.FileParseAction;
import kd.ai.gai.core.engine.flow.Flow;
import kd.ai.gai.core.engine.flow.JavaPluginAction;
import kd.ai.gai.core.engine.flow.LLMAction;
import kd.ai.gai.core.engine.flow.LoopAction;
import kd.ai.gai.core.engine.flow.MessageAction;
import kd.ai.gai.core.engine.flow.Node;
import kd.ai.gai.core.engine.flow.ParallelAction;
import kd.ai.gai.core.engine.flow.QuestionRewriteAction;
import kd.ai.gai.core.engine.flow.QuestionSplitAction;
import kd.ai.gai.core.engine.flow.RecommendAction;
import kd.ai.gai.core.engine.flow.RepoAction;
import kd.ai.gai.core.engine.flow.RepoReplyAction;
import kd.ai.gai.core.engine.flow.SetSessionVariableAction;
import kd.ai.gai.core.engine.flow.SetVariableAction;
import kd.ai.gai.core.engine.flow.Start;
import kd.ai.gai.core.engine.flow.ToolAction;
import kd.ai.gai.core.enuz.ProcessNodeType;
import kd.ai.gai.core.flow.param.define.ArrayParamDefinition;
import kd.ai.gai.core.flow.param.define.BasicParamDefinition;
import kd.ai.gai.core.flow.param.define.MessageParamDefinition;
import kd.ai.gai.core.flow.param.define.ObjectParamDefinition;
import kd.ai.gai.core.flow.param.define.ParamDefinition;

/**
 * 任务流与 JSON 的互转。节点按 "type" 还原成各自的动作类（未登记的类型是 Action），
 * 参数定义按 "type" 还原成数组、对象或简单参数。单据中保存的是 JSON 的 UTF-8 Base64。
 */
public class JsonUtil {
    /**
     * Node type to concrete action class. Types not listed here, such as Condition, StartLoop,
     * BreakLoop, StartParallel and Vision, are read as plain Action.
     */
    private static final Map<ProcessNodeType, Class<? extends Action>> NODE_CLASSES = new EnumMap<>(ProcessNodeType.class);
    /**
     * A private config rather than the global one, so the typed deserializers registered below
     * only affect reads made through this class.
     */
    private static final ParserConfig CONFIG = new ParserConfig();
    /**
     * One bean deserializer per concrete class, built on first use and shared across threads by
     * the concurrent map.
     */
    private static final Map<Class<?>, JavaBeanDeserializer> BEANS = new ConcurrentHashMap<>();

    static {
        NODE_CLASSES.put(ProcessNodeType.Start, Start.class);
        NODE_CLASSES.put(ProcessNodeType.End, End.class);
        NODE_CLASSES.put(ProcessNodeType.Llm, LLMAction.class);
        // Both the custom-operation and the preset-operation node types are read as
        // JavaPluginAction.
        NODE_CLASSES.put(ProcessNodeType.CusOption, JavaPluginAction.class);
        NODE_CLASSES.put(ProcessNodeType.PresetOption, JavaPluginAction.class);
        NODE_CLASSES.put(ProcessNodeType.Message, MessageAction.class);
        NODE_CLASSES.put(ProcessNodeType.AskUser, AskUserAction.class);
        NODE_CLASSES.put(ProcessNodeType.Repo, RepoAction.class);
        NODE_CLASSES.put(ProcessNodeType.RepoReply, RepoReplyAction.class);
        NODE_CLASSES.put(ProcessNodeType.ConditionNode, ConditionAction.class);
        NODE_CLASSES.put(ProcessNodeType.Loop, LoopAction.class);
        NODE_CLASSES.put(ProcessNodeType.SetVariable, SetVariableAction.class);
        NODE_CLASSES.put(ProcessNodeType.Parallel, ParallelAction.class);
        NODE_CLASSES.put(ProcessNodeType.Code, CodeAction.class);
        NODE_CLASSES.put(ProcessNodeType.Tool, ToolAction.class);
        NODE_CLASSES.put(ProcessNodeType.QuestionRewrite, QuestionRewriteAction.class);
        NODE_CLASSES.put(ProcessNodeType.QueryEntity, BillNLQueryAction.class);
        NODE_CLASSES.put(ProcessNodeType.SetSessionVariable, SetSessionVariableAction.class);
        NODE_CLASSES.put(ProcessNodeType.RecommendQuestion, RecommendAction.class);
        NODE_CLASSES.put(ProcessNodeType.BILLQUERY, BillQueryAction.class);
        NODE_CLASSES.put(ProcessNodeType.BillOperate, BillOperateAction.class);
        NODE_CLASSES.put(ProcessNodeType.BILLSave, BillSaveAction.class);
        NODE_CLASSES.put(ProcessNodeType.FileParse, FileParseAction.class);
        NODE_CLASSES.put(ProcessNodeType.QuestionSplit, QuestionSplitAction.class);
        ObjectDeserializer nodes = new TypedDeserializer() {
            @Override
            Class<?> classOf(JSONObject json) {
                // Uses a throwaway Node so that the mapping from the "type" string to
                // ProcessNodeType is the one Node itself applies. If getNodeType() yields Tool,
                // the object is built as ToolAction; a null or unmapped type yields plain Action.
                Node probe = new Node();
                probe.setType(json.getString("type"));
                Class<? extends Action> cls = probe.getNodeType() == null ? null : NODE_CLASSES.get(probe.getNodeType());
                return cls == null ? Action.class : cls;
            }
        };
        // Registered for both Node and Action, so a field declared with either type is dispatched
        // by its "type" in the same way.
        CONFIG.putDeserializer(Node.class, nodes);
        CONFIG.putDeserializer(Action.class, nodes);
        CONFIG.putDeserializer(ParamDefinition.class, new TypedDeserializer() {
            @Override
            Class<?> classOf(JSONObject json) {
                String type = json.getString("type");
                // The match is exact and case-sensitive. For example, {"type":"ARRAY"} gives
                // ArrayParamDefinition, {"type":"array","messageType":1} gives
                // MessageParamDefinition, and {"type":"array"} gives BasicParamDefinition.
                return "ARRAY".equals(type) ? ArrayParamDefinition.class
                        : "OBJECT".equals(type) ? ObjectParamDefinition.class
                        : json.containsKey("messageType") ? MessageParamDefinition.class : BasicParamDefinition.class;
            }
        });
    }

    /**
     * 读出一个 JSON 对象，按其中的类型字段取得具体类，再按该类的属性读入。
     */
    private abstract static class TypedDeserializer implements ObjectDeserializer {
        /**
         * Chooses the concrete class from an already parsed object; it must never return null.
         */
        abstract Class<?> classOf(JSONObject json);

        @Override
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            // Reads the whole next value generically. Anything that is not an object, such as a
            // JSON null, an array or a string, becomes null in the result.
            Object value = parser.parse();
            if (!(value instanceof JSONObject)) {
                return null;
            }
            JSONObject json = (JSONObject) value;
            Class<?> cls = classOf(json);
            // Builds a JavaBeanDeserializer directly instead of asking CONFIG for one. This keeps
            // a registered class such as Action, chosen as the fallback, from looping back into
            // this same deserializer.
            JavaBeanDeserializer bean = BEANS.computeIfAbsent(cls, c -> new JavaBeanDeserializer(CONFIG, c));
            // The generic parse above consumed the tokens, so the object is written back to text
            // and parsed again with CONFIG. This costs a second parse per typed object, but it
            // lets nested typed fields dispatch again.
            DefaultJSONParser inner = new DefaultJSONParser(json.toJSONString(), CONFIG);
            T result = (T) bean.deserialze(inner, cls, fieldName);
            inner.close();
            return result;
        }

        @Override
        public int getFastMatchToken() {
            return 0;
        }
    }

    public static String toJson(Object value) {
        // Writes an object shared by several fields in full each time instead of as a "$ref"
        // reference. The object graph must therefore be acyclic, or serialization never ends.
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static String actionToJson(Action action) {
        // Identical to toJson; kept as a separately named entry point for actions.
        return toJson(action);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Passes CONFIG, so Node, Action and ParamDefinition values anywhere under the target type
        // get their concrete classes.
        return JSON.parseObject(json, type, CONFIG);
    }

    public static String toBase64String(Flow flow) {
        // Serializes to JSON, encodes it as UTF-8 and applies standard Base64 with padding and no
        // line breaks; fromBase64String reverses this.
        return Base64.getEncoder().encodeToString(toJson(flow).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 空文本返回 null。
     */
    public static Flow fromBase64String(String base64) {
        // Null, empty or whitespace-only text means there is no flow, not an error.
        if (base64 == null || base64.trim().isEmpty()) {
            return null;
        }
        // The surrounding whitespace is trimmed before decoding. The standard decoder throws
        // IllegalArgumentException on characters outside the Base64 alphabet; that exception is
        // not caught here.
        return fromJson(new String(Base64.getDecoder().decode(base64.trim()), StandardCharsets.UTF_8), Flow.class);
    }

    /**
     * 两段 JSON 的结构是否相同：对象的键相同且各键的值结构相同，数组比较第一个元素（空数组与任何数组相同），
     * 其余的值都算相同的结构。不是 JSON 时为 false。
     */
    public static boolean compareJsonStructure(String json1, String json2) {
        try {
            // Parses both texts without CONFIG, so only the generic JSON shape is compared.
            return sameStructure(JSON.parse(json1), JSON.parse(json2));
        } catch (RuntimeException e) {
            // Any parse failure of either text counts as different structure rather than being
            // reported.
            return false;
        }
    }

    private static boolean sameStructure(Object a, Object b) {
        // If either side is an object, both must be objects with exactly the same key set. Only
        // then are the values compared key by key, so the loop visits only shared keys. For
        // example, {"a":1} and {"a":1,"b":2} differ.
        if (a instanceof JSONObject || b instanceof JSONObject) {
            if (!(a instanceof JSONObject) || !(b instanceof JSONObject)
                    || !((JSONObject) a).keySet().equals(((JSONObject) b).keySet())) {
                return false;
            }
            for (String key : ((JSONObject) a).keySet()) {
                if (!sameStructure(((JSONObject) a).get(key), ((JSONObject) b).get(key))) {
                    return false;
                }
            }
            return true;
        }
        if (a instanceof JSONArray || b instanceof JSONArray) {
            if (!(a instanceof JSONArray) || !(b instanceof JSONArray)) {
                return false;
            }
            JSONArray x = (JSONArray) a;
            JSONArray y = (JSONArray) b;
            // Only the first elements are compared, and an empty side matches anything. So
            // [{"a":1},{"b":2}] matches [{"a":3}], and [] matches [{"x":1}].
            return x.isEmpty() || y.isEmpty() || sameStructure(x.get(0), y.get(0));
        }
        // Scalars and nulls all count as the same shape, so {"a":1} matches {"a":"x"} and
        // {"a":null}.
        return true;
    }
}
