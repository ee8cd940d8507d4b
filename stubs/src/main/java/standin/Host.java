// Host stand-in: the runner. It reads commands, one a line, from a script file (or standard input),
// plays them as the user on the host stand-in, and prints after each command what the user would
// see. Tests drive it the same way through run(). Commands:
//   open FORMID [pk=ID] [status=ADDNEW|EDIT|VIEW] [type=list|bill] [lookup=true] [parent=FORMID] [listform=FORMID] [KEY=VALUE ...]
//   set FIELD VALUE [ROW]        click KEY        item BAR ITEM [OPKEY]        op OPKEY [OPTION=VALUE ...]
//   event KEY NAME JSON          select ROW ...   (in a form: select ENTRY ROW) link FIELD ROW
//   node TREE NODEID             (clicks a node of a tree)
//   answer yes|no|cancel [VALUE] return JSON      close        page FORMID
//   data ENTITY FIELD=VALUE ...  (an entry: ENTRY=[{FIELD:VALUE,...},...])  query ENTITY  user ID [admin]
//   api PATH JSON                action CLASS NAME KEY=VALUE ...        task CLASS KEY=VALUE ...
//   plan NUMBER                  (the scheduler runs the schedule plan NUMBER: its task with its parameters)
//   job background|track|N       (job forms go to the background / are followed; clicks the ended background job N)
//   call CLASS|SERVICE METHOD ARG ...  lang zh_CN|en_US|zh_TW  bind (the user binds a cloud account)
//   server knowledge|milvus      (starts an outside server's stand-in on this machine at its setting's port)
// Values: true/false are booleans, {..} and [..] JSON, long:N and int:N numbers, "..." a text (\n a line
// break). @{KEY} is the last value shown for "KEY":"..." by an earlier command. Each command has its own trace id.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class Host {
    private static final Pattern SHOWN = Pattern.compile("\"(\\w+)\":\"([^\"\\\\]*)\"");
    private static final Pattern PLACEHOLDER = Pattern.compile("@\\{(\\w+)}");
    /** The outside servers the runner started, stopped with the session. */
    private static final List<AutoCloseable> SERVERS = new ArrayList<>();
    /** The last value shown for each key. */
    private final Map<String, String> shown = new LinkedHashMap<>();
    private int traces;

    /** A new session over an empty store. */
    public Host() {
        stopServers();
        Store.reset();
        Pages.reset();
        PageCache.clearAll();
        Screen.flush();
        RequestContext.set(new RequestContext());
        PermissionServiceHelper.reset();
        kd.bos.fileservice.FileServiceFactory.reset();
        Jobs.reset();
        VectorStore.reset();
        FullTextEngine.reset();
        KnowledgeService.reset();
        kd.bos.mutex.DataMutex.reset();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        kd.bos.cache.CacheFactory.reset();
        kd.bos.gptas.api.embedctrl.EmbeddedControlService.reset();
        kd.bos.schedule.form.JobForm.reset();
    }

    public static void main(String[] args) throws Exception {
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Paths.get(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        Host host = new Host();
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }
            out.println("> " + line.trim());
            String shown = host.run(line);
            if (!shown.isEmpty()) {
                out.println(shown);
            }
        }
        stopServers();
    }

    private static void stopServers() {
        for (AutoCloseable server : SERVERS) {
            try {
                server.close();
            } catch (Exception e) {
                Screen.say("  异常: " + e);
            }
        }
        SERVERS.clear();
    }

    /** The page the user is on. */
    public FormView current() {
        return Pages.current();
    }

    /** Runs one command and gives what the user sees after it. */
    public String run(String line) {
        try {
            RequestContext.get().setTraceId("trace_" + ++traces);
            FormView current = Pages.current();
            if (current != null && Registry.isRequestScoped(current.getFormId())) {
                current.fire(kd.bos.form.plugin.IFormPlugin::initialize);
            }
            command(words(placeholders(line.trim())));
            Jobs.runAll();
            for (Object[] cb : Pages.takeClientCallBacks()) {
                FormView v = (FormView) cb[0];
                ClientCallBackEvent e = new ClientCallBackEvent(v, (String) cb[1]);
                v.fire(p -> p.clientCallBack(e));
            }
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            Screen.say("  异常: " + cause);
        } finally {
            Pages.endRequest();
        }
        String out = Screen.flush();
        for (Matcher m = SHOWN.matcher(out); m.find();) {
            shown.put(m.group(1), m.group(2));
        }
        return out;
    }

    /** The line with each @{KEY} replaced by the last value shown for KEY. */
    private String placeholders(String line) {
        Matcher m = PLACEHOLDER.matcher(line);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            if (!shown.containsKey(m.group(1))) {
                throw new IllegalArgumentException("没有显示过 " + m.group(1));
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(shown.get(m.group(1))));
        }
        return m.appendTail(sb).toString();
    }

    /** Runs each line of a script and gives all that was shown. */
    public String runAll(String script) {
        StringBuilder sb = new StringBuilder();
        for (String line : script.split("\n")) {
            if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                sb.append(run(line)).append('\n');
            }
        }
        return sb.toString();
    }

    private static List<String> words(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder w = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        for (char c : line.toCharArray()) {
            if (c == '"' && depth == 0) {
                quoted = !quoted;
            } else if (!quoted && (c == '{' || c == '[')) {
                depth++;
            } else if (!quoted && (c == '}' || c == ']')) {
                depth--;
            }
            if (Character.isWhitespace(c) && !quoted && depth == 0) {
                if (w.length() > 0) {
                    words.add(w.toString());
                    w.setLength(0);
                }
            } else {
                w.append(c);
            }
        }
        if (w.length() > 0) {
            words.add(w.toString());
        }
        return words;
    }

    /** A value written in a command. */
    public static Object value(String s) {
        if ("true".equals(s) || "false".equals(s)) {
            return Boolean.valueOf(s);
        }
        if (s.startsWith("{") || s.startsWith("[")) {
            return JSON.parse(s);
        }
        if (s.startsWith("long:")) {
            return Long.valueOf(s.substring(5));
        }
        if (s.startsWith("int:")) {
            return Integer.valueOf(s.substring(4));
        }
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1).replace("\\n", "\n");
        }
        return "null".equals(s) ? null : s;
    }

    private static Map<String, Object> pairs(List<String> words, int from) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (String w : words.subList(Math.min(from, words.size()), words.size())) {
            int eq = w.indexOf('=');
            map.put(w.substring(0, eq), value(w.substring(eq + 1)));
        }
        return map;
    }

    private FormView page() {
        FormView v = Pages.current();
        if (v == null) {
            throw new IllegalStateException("没有打开的页面");
        }
        return v;
    }

    private void command(List<String> w) throws Exception {
        switch (w.get(0)) {
            case "open":
                open(w.get(1), pairs(w, 2));
                break;
            case "set":
                page().input(w.get(1), value(w.get(2)), w.size() > 3 ? Integer.parseInt(w.get(3)) : -1);
                break;
            case "click":
                click(w.get(1));
                break;
            case "item":
                Control bar = page().getControl(w.get(1));
                if (bar instanceof Tab) {
                    ((Tab) bar).select(w.get(2));
                    break;
                }
                boolean done = ((Toolbar) bar).itemClick(w.get(2), w.size() > 3 ? w.get(3) : "");
                if (done && w.size() > 3) {
                    page().invokeOperation(w.get(3));
                }
                break;
            case "op":
                OperateOption option = OperateOption.create();
                pairs(w, 2).forEach((k, val) -> option.setVariableValue(k, String.valueOf(val)));
                page().invokeOperation(w.get(1), option);
                break;
            case "event":
                FormView v = page();
                String args = w.size() > 3 ? String.join(" ", w.subList(3, w.size())) : null;
                if (!v.getControl(w.get(1)).clientEvent(w.get(2), args)) {
                    CustomEventArgs e = new CustomEventArgs(v.getControl(w.get(1)), w.get(1), w.get(2), args);
                    v.fire(p -> p.customEvent(e));
                }
                break;
            case "select":
                select(w);
                break;
            case "node":
                ((TreeView) page().getControl(w.get(1))).nodeClick(w.get(2));
                break;
            case "link":
                ((ListView) page()).hyperlink(w.get(1), Integer.parseInt(w.get(2)));
                break;
            case "answer":
                answer(w);
                break;
            case "return":
                FormView child = page();
                child.returnDataToParent(w.size() > 1 ? value(String.join(" ", w.subList(1, w.size()))) : null);
                child.close();
                break;
            case "close":
                page().close();
                break;
            case "page":
                if (Pages.focus(w.get(1)) == null) {
                    throw new IllegalStateException("没有打开的 " + w.get(1));
                }
                break;
            case "data":
                data(w.get(1), pairs(w, 2));
                break;
            case "query":
                for (DynamicObject row : Store.load(w.get(1), null, null, 0, -1)) {
                    Screen.say("  " + w.get(1) + " " + row);
                }
                break;
            case "user":
                RequestContext.get().setCurrUserId(Long.parseLong(w.get(1)));
                PermissionServiceHelper.setAdmin(Long.parseLong(w.get(1)), w.size() > 2 && "admin".equals(w.get(2)));
                break;
            case "api":
                api(w.get(1), w.size() > 2 ? String.join(" ", w.subList(2, w.size())) : "{}");
                break;
            case "action":
                action(w.get(1), w.get(2), pairs(w, 3));
                break;
            case "task":
                task(w.get(1), pairs(w, 2));
                break;
            case "plan":
                plan(w.get(1));
                break;
            case "job":
                if ("background".equals(w.get(1)) || "track".equals(w.get(1))) {
                    kd.bos.schedule.form.JobForm.background("background".equals(w.get(1)));
                } else {
                    kd.bos.schedule.form.JobForm.click(Integer.parseInt(w.get(1)), page());
                }
                break;
            case "call":
                call(w.get(1), w.get(2), w.subList(3, w.size()));
                break;
            case "lang":
                RequestContext.get().setLang(Lang.valueOf(w.get(1)));
                break;
            case "bind":
                CloudPlatform.bind(RequestContext.get().getCurrUserId());
                Screen.say("  用户 " + RequestContext.get().getCurrUserId() + " 已绑定云账号");
                break;
            case "server":
                server(w.get(1));
                break;
            default:
                throw new IllegalArgumentException("未知命令 " + w.get(0));
        }
    }

    private void open(String formId, Map<String, Object> params) {
        Object type = params.remove("type");
        Object pk = params.remove("pk");
        Object status = params.remove("status");
        Object lookUp = params.remove("lookup");
        Object parent = params.remove("parent");
        Object listForm = params.remove("listform");
        FormShowParameter p;
        if ("list".equals(type)) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(formId);
            if (listForm != null) {
                list.setFormId(listForm.toString());
            }
            list.setLookUp(Boolean.TRUE.equals(lookUp));
            p = list;
        } else if (pk != null || "bill".equals(type) || Registry.isBill(formId)) {
            BillShowParameter bill = new BillShowParameter();
            bill.setFormId(formId);
            bill.setPkId(pk);
            p = bill;
        } else {
            p = new FormShowParameter();
            p.setFormId(formId);
        }
        if (status != null) {
            p.setStatus(OperationStatus.valueOf(status.toString()));
        }
        p.getCustomParams().putAll(params);
        Pages.open(p, parent == null ? null : Pages.focus(parent.toString()));
    }

    private void click(String key) {
        FormView v = page();
        Control c = v.getControl(key);
        if (c.hasClickListeners()) {
            c.click();
        } else if (!(v instanceof ListView && "btnok".equals(key) && ((ListView) v).returnSelected())) {
            Screen.say("  (" + key + " 没有点击监听)");
        }
    }

    private void select(List<String> w) {
        FormView v = page();
        if (v instanceof ListView) {
            int[] rows = new int[w.size() - 1];
            for (int i = 1; i < w.size(); i++) {
                rows[i - 1] = Integer.parseInt(w.get(i));
            }
            ((ListView) v).select(rows);
        } else {
            int[] rows = new int[w.size() - 2];
            for (int i = 2; i < w.size(); i++) {
                rows[i - 2] = Integer.parseInt(w.get(i));
            }
            Control grid = v.getControl(w.get(1));
            if (grid instanceof EntryGrid) {
                ((EntryGrid) grid).select(rows);
            } else if (grid instanceof kd.bos.list.BillList) {
                ((kd.bos.list.BillList) grid).selectRows(rows);
            } else {
                v.getModel().setEntryCurrentRowIndex(w.get(1), rows[rows.length - 1]);
            }
            v.say(w.get(1) + " 当前行 " + w.get(w.size() - 1));
        }
    }

    private void answer(List<String> w) {
        FormView v = Pages.confirming();
        if (v == null) {
            throw new IllegalStateException("没有待回答的确认");
        }
        Pages.confirming(null);
        String a = w.get(1).toLowerCase();
        MessageBoxResult r = "no".equals(a) ? MessageBoxResult.No : "cancel".equals(a) ? MessageBoxResult.Cancel : MessageBoxResult.Yes;
        v.answer(r, w.size() > 2 ? w.get(2) : null);
    }

    private void data(String entity, Map<String, Object> fields) {
        DynamicObject obj = new DynamicObject(Store.type(entity));
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            if (f.getValue() instanceof List && obj.getDynamicObjectType().getProperty(f.getKey()) instanceof kd.bos.entity.property.EntryProp) {
                for (Object row : (List<?>) f.getValue()) {
                    DynamicObject entryRow = obj.getDynamicObjectCollection(f.getKey()).addNew();
                    ((Map<?, ?>) row).forEach((k, v) -> entryRow.set((String) k, v));
                }
            } else {
                obj.set(f.getKey(), f.getValue());
            }
        }
        Store.save(obj);
        Screen.say("  " + entity + " #" + obj.getPkValue());
    }

    private static Object annotation(Object target, String simpleName) throws ReflectiveOperationException {
        Annotation[] all = target instanceof Class ? ((Class<?>) target).getAnnotations() : ((Method) target).getAnnotations();
        for (Annotation a : all) {
            if (a.annotationType().getSimpleName().equals(simpleName)) {
                return a.annotationType().getMethod("value").invoke(a);
            }
        }
        return null;
    }

    private static String path(Object... parts) {
        StringBuilder sb = new StringBuilder();
        for (Object p : parts) {
            if (p != null && !p.toString().isEmpty()) {
                sb.append('/').append(p.toString().replaceAll("^/+|/+$", ""));
            }
        }
        return sb.toString();
    }

    private void api(String path, String body) throws Exception {
        for (String cls : Registry.apis()) {
            Class<?> c = Class.forName(cls);
            Object base = annotation(c, "ApiMapping");
            for (Method m : c.getMethods()) {
                Object sub = annotation(m, "ApiPostMapping");
                if (sub == null) {
                    sub = annotation(m, "ApiGetMapping");
                }
                if (sub != null && path(base, sub).equals(path(path))) {
                    Object[] args = new Object[m.getParameterCount()];
                    if (args.length == 1) {
                        args[0] = JSON.parseObject(body, m.getGenericParameterTypes()[0]);
                    }
                    Object result = m.invoke(c.getDeclaredConstructor().newInstance(), args);
                    Screen.say("  " + JSON.toJSONString(result));
                    return;
                }
            }
        }
        throw new IllegalArgumentException("没有 web API " + path);
    }

    private void action(String cls, String name, Map<String, Object> params) throws Exception {
        Object target = Class.forName(cls).getDeclaredConstructor().newInstance();
        Map<String, String> map = new LinkedHashMap<>();
        params.forEach((k, v) -> map.put(k, v == null ? null : v.toString()));
        for (Method m : target.getClass().getMethods()) {
            if ("invokeAction".equals(m.getName())) {
                FormView v = Pages.current();
                Object result = m.getParameterCount() == 2 ? m.invoke(target, name, map)
                        : m.invoke(target, v == null ? null : v.getPageId(), name, map);
                Screen.say("  " + JSON.toJSONString(result));
                return;
            }
        }
        throw new IllegalArgumentException(cls + " 不是动作");
    }

    private void task(String cls, Map<String, Object> params) throws Exception {
        Object target = Class.forName(cls).getDeclaredConstructor().newInstance();
        Method m = target.getClass().getMethod("execute", RequestContext.class, Map.class);
        m.invoke(target, RequestContext.get(), params);
        Screen.say("  任务完成 " + cls);
    }

    /** Calls a service's method (a class, or a service the registry names) with the arguments as its parameter types. */
    private void call(String service, String name, List<String> args) throws Exception {
        Object target = Registry.create(Registry.service(service) == null ? service : Registry.service(service));
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) {
                Object[] values = new Object[args.size()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = TypeUtils.cast(value(args.get(i)), m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
                Screen.say("  " + JSON.toJSONString(m.invoke(target, values)));
                return;
            }
        }
        throw new IllegalArgumentException(service + " 没有方法 " + name);
    }

    /** Starts an outside server's stand-in on this machine's loopback, at the port of its setting. */
    private void server(String name) throws Exception {
        if ("knowledge".equals(name)) {
            DynamicObject url = QueryServiceHelper.queryOne("gai_param_config", "value", new QFilter("number", "=", "knowledgeUrl").toArray());
            DynamicObject target = QueryServiceHelper.queryOne("gai_param_config", "value", new QFilter("number", "=", "target").toArray());
            if (url == null) {
                throw new IllegalStateException("没有配置 knowledgeUrl");
            }
            java.net.URL address = new java.net.URL(url.getString("value"));
            com.sun.net.httpserver.HttpServer server = VendorKnowledgeService.start(target == null ? null : target.getString("value"),
                    address.getPort() < 0 ? address.getDefaultPort() : address.getPort());
            SERVERS.add(() -> server.stop(0));
            Screen.say("  知识服务 " + server.getAddress());
        } else if ("milvus".equals(name)) {
            int port = kd.bos.session.SystemPropertyUtils.getInteger(RequestContext.get().getTenantId(), "milvus.port", 19530);
            io.grpc.Server server = MilvusServer.start(port);
            SERVERS.add(server::shutdownNow);
            Screen.say("  Milvus " + server.getListenSockets());
        } else {
            throw new IllegalArgumentException("没有服务 " + name);
        }
    }

    /** The scheduler fires a plan (entity sch_schedule): its task runs with its parameters, numbers as longs. */
    private void plan(String number) throws Exception {
        DynamicObject plan = QueryServiceHelper.queryOne("sch_schedule", "taskclassname, params", new QFilter("number", "=", number).toArray());
        if (plan == null) {
            throw new IllegalArgumentException("没有调度计划 " + number);
        }
        Map<String, Object> params = new LinkedHashMap<>();
        JSON.parseObject(plan.getString("params")).forEach((k, v) -> params.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        task(plan.getString("taskclassname"), params);
    }

}
