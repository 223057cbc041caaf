// Stand-in for the platform's kd.bos.orm.query.QFilter.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.algo.Expr;
import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    /**
     * The platform's QCP also has compare operators outside this set, such as not like and ftlike;
     * this stub throws IllegalArgumentException for them.
     */
    private static final Set<String> OPERATORS = Set.of("=", "!=", "<>", ">", ">=", "<", "<=", "in", "not in",
            "like", "is null", "is not null");

    private record Nest(boolean and, QFilter filter) {
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object> values;
    private final Pattern like;
    private final Expr expr;
    private final String exprText;
    private final Map<String, Object> params;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        String op = cp == null ? "" : cp.trim().replaceAll("\\s+", " ").toLowerCase();
        if (!OPERATORS.contains(op)) {
            throw new IllegalArgumentException("unsupported compare operator: " + cp);
        }
        this.property = property.trim();
        this.cp = op;
        this.value = pk(value);
        this.values = op.equals("in") || op.equals("not in") ? toList(value) : null;
        this.like = op.equals("like") && value != null ? likePattern(String.valueOf(value)) : null;
        this.expr = null;
        this.exprText = null;
        this.params = Map.of();
    }

    private QFilter(String text, Expr expr, Map<String, Object> params) {
        this.property = null;
        this.cp = null;
        this.value = null;
        this.values = null;
        this.like = null;
        this.expr = expr;
        this.exprText = text;
        this.params = params;
    }

    /** A filter written in the expression language; each {@code ?} outside quotes takes the next param. */
    public static QFilter of(String expr, Object... params) {
        Map<String, Object> bound = new LinkedHashMap<>();
        StringBuilder text = new StringBuilder();
        boolean quoted = false;
        int next = 0;
        for (char c : expr.toCharArray()) {
            if (c == '\'') {
                quoted = !quoted;
            }
            if (c != '?' || quoted || params == null || next >= params.length) {
                text.append(c);
                continue;
            }
            Object p = params[next];
            List<Object> list = p instanceof Collection || (p != null && p.getClass().isArray()) ? toList(p) : null;
            if (list == null) {
                list = new ArrayList<>();
                list.add(pk(p));
            } else if (list.isEmpty()) {
                list.add(new Object()); // matches nothing
            }
            List<String> names = new ArrayList<>();
            for (int k = 0; k < list.size(); k++) {
                String name = "qfparam" + next + "x" + k;
                bound.put(name, list.get(k));
                names.add(name);
            }
            text.append(String.join(",", names));
            next++;
        }
        return new QFilter(expr, Expr.parse(text.toString()), bound);
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Nest(true, other));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Nest(false, other));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Tests one row; pathReader gives the value of a property path (null when absent). */
    public boolean test(Function<String, Object> pathReader) {
        // The platform hands a QFilter to the data layer as SQL, while this stub tests each row in
        // memory. It applies nested filters strictly left to right with no AND-before-OR
        // precedence, so a.or(b).and(c) gives (a || b) && c.
        boolean result = testSelf(pathReader);
        for (Nest n : nests) {
            result = n.and() ? result && n.filter().test(pathReader) : result || n.filter().test(pathReader);
        }
        return result;
    }

    /** Every property path this filter (and its nested filters) reads. */
    public Set<String> paths() {
        Set<String> out = new LinkedHashSet<>();
        if (expr != null) {
            expr.names().stream().filter(n -> !params.containsKey(n)).forEach(out::add);
        } else {
            out.add(property);
        }
        nests.forEach(n -> out.addAll(n.filter().paths()));
        return out;
    }

    private boolean testSelf(Function<String, Object> reader) {
        if (expr != null) {
            Object r = expr.eval(name -> params.containsKey(name) ? params.get(name) : reader.apply(name));
            return Expr.same(Boolean.TRUE, r);
        }
        Object v = pk(reader.apply(property));
        switch (cp) {
            case "=":
                return Expr.same(v, value);
            case "!=":
            case "<>":
                return !Expr.same(v, value);
            case ">":
                return v != null && value != null && Expr.compare(v, value) > 0;
            case ">=":
                return v != null && value != null && Expr.compare(v, value) >= 0;
            case "<":
                return v != null && value != null && Expr.compare(v, value) < 0;
            case "<=":
                return v != null && value != null && Expr.compare(v, value) <= 0;
            case "in":
                return values.stream().anyMatch(e -> Expr.same(v, e));
            case "not in":
                return values.stream().noneMatch(e -> Expr.same(v, e));
            case "like":
                return v != null && like != null && like.matcher(String.valueOf(v)).matches();
            case "is null":
                return v == null;
            default: // is not null
                return v != null;
        }
    }

    private static Object pk(Object v) {
        return v instanceof DynamicObject d ? d.getPkValue() : v;
    }

    private static List<Object> toList(Object value) {
        List<Object> out = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            c.forEach(x -> out.add(pk(x)));
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                out.add(pk(Array.get(value, i)));
            }
        } else if (value != null) {
            out.add(pk(value));
        }
        return out;
    }

    private static Pattern likePattern(String pattern) {
        StringBuilder re = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                re.append(".*");
            } else if (c == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL);
    }

    private static String literal(Object v) {
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        if (v instanceof Date d) {
            return "'" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d) + "'";
        }
        if (v instanceof BigDecimal b) {
            return b.toPlainString();
        }
        if (v instanceof List<?> l) {
            return l.stream().map(QFilter::literal).collect(Collectors.joining(", ", "[", "]"));
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        String s;
        if (expr != null) {
            s = exprText;
        } else if (cp.equals("is null") || cp.equals("is not null")) {
            s = property + " " + cp;
        } else {
            s = property + " " + cp + " " + literal(values != null ? values : value);
        }
        Boolean last = null;
        for (Nest n : nests) {
            if (last != null && last != n.and()) {
                s = "(" + s + ")";
            }
            String other = n.filter().nests.isEmpty() ? n.filter().toString() : "(" + n.filter() + ")";
            s = s + (n.and() ? " AND " : " OR ") + other;
            last = n.and();
        }
        return s;
    }
}
