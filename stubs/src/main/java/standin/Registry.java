// Host stand-in: the registry the host reads to load this product's plug-ins, from the resource
// "registry.txt" (and, for the host's own pages and services and the other apps it runs beside
// this product, "host-registry.txt" of the stand-ins), one line each:
//   form FORMID CLASS...          plug-ins of a form
//   bill FORMID CLASS...          plug-ins of a bill form (its model is the entity FORMID, loaded by pk)
//   list ENTITY CLASS...          plug-ins of ENTITY's list
//   op ENTITY OPKEY CLASS...      operation plug-ins
//   optype FORMID OPKEY TYPE [ENTRY]  an operation's type when its key does not name it (and the
//                                 entry a newentry, insertentry or deleteentry works on)
//   control FORMID KEY CLASS [OPKEY]  the control class of a key that neither its field nor its name tells
//                                 (and the operation key a button runs)
//   service NAME CLASS            a service DispatchServiceHelper calls by name
//   api CLASS                     a web API controller
//   (in optype and control lines, FORMID * stands for every form that has no line of its own)
//   hidden FORMID KEY...          controls the form's design hides (a plug-in's setVisible shows them)
//   request FORMID                the host starts each request on the form by initializing its plug-ins
//                                 again (they keep what they worked out from the page cache only)
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Registry {
    private static Map<String, List<String>> entries;

    private Registry() {
    }

    private static synchronized Map<String, List<String>> entries() {
        if (entries == null) {
            entries = new LinkedHashMap<>();
            for (String resource : new String[]{"registry.txt", "host-registry.txt"}) {
                try (InputStream in = Registry.class.getClassLoader().getResourceAsStream(resource)) {
                    if (in != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                        String line;
                        while ((line = r.readLine()) != null) {
                            line = line.trim();
                            if (!line.isEmpty() && !line.startsWith("#")) {
                                add(line.split("\\s+"));
                            }
                        }
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return entries;
    }

    private static void add(String[] w) {
        int keyWords = "op".equals(w[0]) || "optype".equals(w[0]) || "control".equals(w[0]) ? 3 : 2;
        String key = String.join(" ", Arrays.copyOfRange(w, 0, keyWords));
        entries.computeIfAbsent(key, k -> new ArrayList<>()).addAll(Arrays.asList(w).subList(keyWords, w.length));
    }

    private static List<String> get(String key) {
        return entries().getOrDefault(key, new ArrayList<>());
    }

    public static boolean isBill(String formId) {
        return entries().containsKey("bill " + formId);
    }

    public static boolean isRequestScoped(String formId) {
        return entries().containsKey("request " + formId);
    }

    public static boolean isKnown(String formId) {
        return isBill(formId) || entries().containsKey("form " + formId) || Entities.get(formId) != null;
    }

    public static List<String> hiddenControls(String formId) {
        return get("hidden " + formId);
    }

    public static List<String> formPlugins(String formId) {
        List<String> list = new ArrayList<>(get("form " + formId));
        list.addAll(get("bill " + formId));
        return list;
    }

    public static List<String> listPlugins(String entity) {
        return get("list " + entity);
    }

    public static List<String> opPlugins(String entity, String opKey) {
        return get("op " + entity + " " + opKey);
    }

    /** The words of a form's optype or control line, else of the line for every form ("*"). */
    private static List<String> formLine(String kind, String formId, String key) {
        List<String> t = get(kind + " " + formId + " " + key);
        return t.isEmpty() ? get(kind + " * " + key) : t;
    }

    public static String opType(String formId, String opKey) {
        List<String> t = formLine("optype", formId, opKey);
        return t.isEmpty() ? null : t.get(0);
    }

    public static String opEntry(String formId, String opKey) {
        List<String> t = formLine("optype", formId, opKey);
        return t.size() < 2 ? null : t.get(1);
    }

    public static String control(String formId, String key) {
        List<String> t = formLine("control", formId, key);
        return t.isEmpty() ? null : t.get(0);
    }

    /** The operation key of a control (a button's), if its registry line names one. */
    public static String controlOperation(String formId, String key) {
        List<String> t = formLine("control", formId, key);
        return t.size() < 2 ? null : t.get(1);
    }

    public static String service(String name) {
        List<String> t = get("service " + name);
        return t.isEmpty() ? null : t.get(0);
    }

    public static List<String> apis() {
        List<String> list = new ArrayList<>();
        for (String key : entries().keySet()) {
            if (key.startsWith("api ")) {
                list.add(key.substring(4));
            }
        }
        return list;
    }

    /** A new instance of a registered class. */
    public static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("不能创建 " + className + ": " + e, e);
        }
    }
}
