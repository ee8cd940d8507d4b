// Host platform stand-in: a query condition (property, compare operator, value) with AND/OR nests.
// The store turns it into SQL over the entity's tables (standin.Store).
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private String property;
    private final String cp;
    private final Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(true, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest(false, filter));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public static QFilter or(QFilter left, QFilter right) {
        return left.or(right);
    }

    public List<QFilterNest> getNests(boolean withChildren) {
        return nests;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Full-text match of the text in any of the fields. */
    public static QFilter ftlike(String text, String... fields) {
        // In this stub a full-text match is only a substring "like %text%" condition on each
        // field, joined by OR, so no word splitting or full-text index is involved; with no fields
        // the result is null.
        QFilter f = null;
        for (String field : fields) {
            QFilter one = new QFilter(field, "like", "%" + text + "%");
            f = f == null ? one : f.or(one);
        }
        return f;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject(true);
        o.put("property", property);
        o.put("cp", cp);
        o.put("value", value);
        JSONArray arr = new JSONArray();
        for (QFilterNest n : nests) {
            JSONObject j = n.filter.toJson();
            j.put("and", n.and);
            arr.add(j);
        }
        o.put("nests", arr);
        return o;
    }

    public static QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f = new QFilter(o.getString("property"), o.getString("cp"), o.get("value"));
        JSONArray arr = o.getJSONArray("nests");
        for (int i = 0; arr != null && i < arr.size(); i++) {
            JSONObject j = arr.getJSONObject(i);
            f.nests.add(new QFilterNest(j.getBooleanValue("and"), fromJson(j)));
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property).append(' ').append(cp);
        if (value instanceof Collection || value instanceof Object[]) {
            List<String> items = new ArrayList<>();
            for (Object v : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                items.add(literal(v));
            }
            sb.append(" (").append(String.join(",", items)).append(')');
        } else if (value != null || !cp.toLowerCase().contains("null")) {
            sb.append(' ').append(literal(value));
        }
        String s = sb.toString();
        for (QFilterNest n : nests) {
            s = "(" + s + (n.and ? " AND " : " OR ") + n.filter + ")";
        }
        return s;
    }

    private static String literal(Object v) {
        return v instanceof Number || v instanceof Boolean ? String.valueOf(v) : "'" + v + "'";
    }

    public static class QFilterNest implements Serializable {
        private static final long serialVersionUID = 1L;
        private final boolean and;
        private final QFilter filter;

        public QFilterNest(boolean and, QFilter filter) {
            this.and = and;
            this.filter = filter;
        }

        public boolean isAnd() {
            return and;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
