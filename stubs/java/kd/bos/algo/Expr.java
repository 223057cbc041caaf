// Stand-in for the platform's expression language used by kd.bos.algo.DataSet (select, filter, addField, joins) and QFilter.of.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

public final class Expr {

    /** One item of a select list: an expression and the name of its result column. */
    public record Item(Expr expr, String alias) {
    }

    private interface Node {
        Object eval(Function<String, Object> names);
    }

    private record Name(String name) implements Node {
        public Object eval(Function<String, Object> names) {
            return names.apply(name);
        }
    }

    private final String text;
    private final Node root;
    private final Set<String> names;

    private Expr(String text, Node root, Set<String> names) {
        this.text = text;
        this.root = root;
        this.names = Collections.unmodifiableSet(names);
    }

    public static Expr parse(String text) {
        Parser p = new Parser(text);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    public static List<Item> parseList(String commaList) {
        Parser p = new Parser(commaList);
        List<Item> items = new ArrayList<>();
        while (true) {
            while (p.peekIs(",")) {
                p.pos++;
            }
            if (p.atEnd()) {
                return items;
            }
            items.add(p.item());
            if (!p.atEnd() && !p.peekIs(",")) {
                throw p.error("',' expected");
            }
        }
    }

    public static Item parseItem(String oneItem) {
        List<Item> items = parseList(oneItem);
        if (items.size() != 1) {
            throw new IllegalArgumentException("one select item expected: " + oneItem);
        }
        return items.get(0);
    }

    /** An expression that is just the given field name (the name need not be a valid identifier). */
    static Expr field(String name) {
        return new Expr(name, new Name(name), Set.of(name));
    }

    public Object eval(Function<String, Object> names) {
        return root.eval(names);
    }

    public Set<String> names() {
        return names;
    }

    /** The field name when the expression is just a field name, else null. */
    String plainName() {
        return root instanceof Name n ? n.name() : null;
    }

    @Override
    public String toString() {
        return text;
    }

    // ---------------------------------------------------------------- value rules

    /** Orders values, nulls first; numbers by value, Character as String, Boolean against "true"/"1". */
    public static int compare(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (a instanceof Number && b instanceof Number) {
            return toBigDecimal(a).compareTo(toBigDecimal(b));
        }
        if (a instanceof Number && b instanceof String s && isNumeric(s)) {
            return toBigDecimal(a).compareTo(new BigDecimal(s.trim()));
        }
        if (a instanceof String s && b instanceof Number && isNumeric(s)) {
            return new BigDecimal(s.trim()).compareTo(toBigDecimal(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = boolOrNull(a);
            Boolean y = boolOrNull(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date x && b instanceof Date y) {
            return Long.compare(x.getTime(), y.getTime());
        }
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            @SuppressWarnings("unchecked")
            Comparable<Object> c = (Comparable<Object>) a;
            return c.compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    /** Null-aware equality: true when both are null, or both are non-null and equal by value. */
    public static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        return compare(a, b) == 0;
    }

    /** A value normalised so that values equal under same() are equals() (for hashing group and join keys). */
    public static Object normalize(Object v) {
        if (v instanceof Number) {
            return toBigDecimal(v).stripTrailingZeros();
        }
        if (v instanceof Character) {
            return v.toString();
        }
        if (v instanceof Date d) {
            return new Date(d.getTime());
        }
        return v;
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger bi) {
            return new BigDecimal(bi);
        }
        if (v instanceof Number n) {
            return new BigDecimal(n.toString());
        }
        if (v instanceof String s && !s.isBlank()) {
            return new BigDecimal(s.trim());
        }
        if (v instanceof Boolean b) {
            return b ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        throw new IllegalArgumentException("not a number: " + v);
    }

    public static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof String s) {
            return s.isBlank() ? null : new BigDecimal(s.trim()).longValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        throw new IllegalArgumentException("not a number: " + v);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return null;
        }
        Boolean b = boolOrNull(v);
        if (b == null) {
            throw new IllegalArgumentException("not a boolean: " + v);
        }
        return b;
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof String s && !s.isBlank()) {
            String t = s.trim();
            try {
                return new SimpleDateFormat(t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(t);
            } catch (ParseException e) {
                throw new IllegalArgumentException("not a date: " + v);
            }
        }
        if (v instanceof Long n) {
            return new Date(n);
        }
        throw new IllegalArgumentException("not a date: " + v);
    }

    private static Boolean boolOrNull(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            BigDecimal d = toBigDecimal(n);
            return d.signum() == 0 ? Boolean.FALSE : d.compareTo(BigDecimal.ONE) == 0 ? Boolean.TRUE : null;
        }
        String s = String.valueOf(v).trim();
        if (s.equalsIgnoreCase("true") || s.equals("1")) {
            return Boolean.TRUE;
        }
        if (s.equalsIgnoreCase("false") || s.equals("0")) {
            return Boolean.FALSE;
        }
        return null;
    }

    private static boolean isNumeric(String s) {
        try {
            new BigDecimal(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean truthy(Object v) {
        return Boolean.TRUE.equals(v);
    }

    private static boolean integral(Object v) {
        return v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte;
    }

    private static Object arith(char op, Object a, Object b) {
        if (a == null || b == null) {
            return null;
        }
        if (op == '+' && (a instanceof String || b instanceof String || a instanceof Character || b instanceof Character)
                && !(isNumber(a) && isNumber(b))) {
            return a.toString() + b;
        }
        if (op != '/' && integral(a) && integral(b)) {
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            return op == '+' ? x + y : op == '-' ? x - y : x * y;
        }
        BigDecimal x = toBigDecimal(a);
        BigDecimal y = toBigDecimal(b);
        switch (op) {
            case '+':
                return x.add(y);
            case '-':
                return x.subtract(y);
            case '*':
                return x.multiply(y);
            default:
                if (y.signum() == 0) {
                    return null;
                }
                try {
                    return x.divide(y);
                } catch (ArithmeticException e) {
                    return x.divide(y, MathContext.DECIMAL128);
                }
        }
    }

    private static boolean isNumber(Object v) {
        return v instanceof Number || v instanceof String s && isNumeric(s);
    }

    private static Object negate(Object v) {
        if (v == null) {
            return null;
        }
        if (integral(v)) {
            return -((Number) v).longValue();
        }
        return toBigDecimal(v).negate();
    }

    // ---------------------------------------------------------------- parser

    private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "in", "is", "null", "case", "when",
            "then", "else", "end", "as", "true", "false");

    /** A token: kind is num, str, id or op; start/end locate it in the source. */
    private record Tok(String kind, String text, Object value, int start, int end) {
        boolean isKeyword(String k) {
            return kind.equals("id") && text.equalsIgnoreCase(k);
        }
    }

    private static final class Parser {
        final String src;
        final List<Tok> toks = new ArrayList<>();
        int pos;
        Set<String> names = new LinkedHashSet<>();

        Parser(String src) {
            if (src == null) {
                throw new IllegalArgumentException("expression is null");
            }
            this.src = src;
            tokenize();
        }

        IllegalArgumentException error(String msg) {
            String at = atEnd() ? "end" : "'" + toks.get(pos).text + "'";
            return new IllegalArgumentException(msg + " at " + at + " in expression: " + src);
        }

        void tokenize() {
            int i = 0;
            int n = src.length();
            while (i < n) {
                char c = src.charAt(i);
                int s = i;
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (Character.isDigit(c)) {
                    while (i < n && Character.isDigit(src.charAt(i))) {
                        i++;
                    }
                    boolean dec = false;
                    if (i + 1 < n && src.charAt(i) == '.' && Character.isDigit(src.charAt(i + 1))) {
                        dec = true;
                        i++;
                        while (i < n && Character.isDigit(src.charAt(i))) {
                            i++;
                        }
                    }
                    String num = src.substring(s, i);
                    Object v;
                    if (!dec && i < n && (src.charAt(i) == 'L' || src.charAt(i) == 'l')) {
                        i++;
                        v = Long.valueOf(num);
                    } else if (dec) {
                        v = new BigDecimal(num);
                    } else {
                        BigInteger bi = new BigInteger(num);
                        v = bi.bitLength() < 64 ? bi.longValue() : new BigDecimal(bi);
                    }
                    toks.add(new Tok("num", src.substring(s, i), v, s, i));
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder();
                    i++;
                    while (true) {
                        if (i >= n) {
                            throw new IllegalArgumentException("unclosed string in expression: " + src);
                        }
                        char d = src.charAt(i++);
                        if (d == '\'') {
                            if (i < n && src.charAt(i) == '\'') {
                                sb.append('\'');
                                i++;
                            } else {
                                break;
                            }
                        } else {
                            sb.append(d);
                        }
                    }
                    toks.add(new Tok("str", src.substring(s, i), sb.toString(), s, i));
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    while (i < n && (Character.isLetterOrDigit(src.charAt(i)) || "_$.".indexOf(src.charAt(i)) >= 0)) {
                        i++;
                    }
                    toks.add(new Tok("id", src.substring(s, i), null, s, i));
                } else {
                    String two = i + 1 < n ? src.substring(i, i + 2) : "";
                    String op;
                    if (two.equals("==") || two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=")) {
                        op = two;
                    } else if ("()+-*/=<>!,".indexOf(c) >= 0) {
                        op = String.valueOf(c);
                    } else {
                        throw new IllegalArgumentException("unexpected character '" + c + "' in expression: " + src);
                    }
                    i += op.length();
                    toks.add(new Tok("op", op, null, s, i));
                }
            }
        }

        boolean atEnd() {
            return pos >= toks.size();
        }

        Tok peek() {
            return atEnd() ? null : toks.get(pos);
        }

        boolean peekIs(String op) {
            Tok t = peek();
            return t != null && t.kind.equals("op") && t.text.equals(op);
        }

        boolean peekKeyword(String k) {
            Tok t = peek();
            return t != null && t.isKeyword(k);
        }

        boolean acceptKeyword(String k) {
            if (peekKeyword(k)) {
                pos++;
                return true;
            }
            return false;
        }

        void expectKeyword(String k) {
            if (!acceptKeyword(k)) {
                throw error("'" + k + "' expected");
            }
        }

        void expectOp(String op) {
            if (!peekIs(op)) {
                throw error("'" + op + "' expected");
            }
            pos++;
        }

        void expectEnd() {
            if (!atEnd()) {
                throw error("unexpected token");
            }
        }

        Expr expr() {
            names = new LinkedHashSet<>();
            int first = pos;
            Node node = or();
            return new Expr(span(first, pos), node, names);
        }

        String span(int fromTok, int toTok) {
            if (toTok <= fromTok) {
                return "";
            }
            return src.substring(toks.get(fromTok).start, toks.get(toTok - 1).end).trim();
        }

        Item item() {
            Expr e = expr();
            String alias = e.text;
            if (acceptKeyword("as")) {
                Tok t = peek();
                if (t == null || !t.kind.equals("id")) {
                    throw error("alias expected");
                }
                pos++;
                alias = t.text;
            } else if (peek() != null && peek().kind.equals("id") && !KEYWORDS.contains(peek().text.toLowerCase(Locale.ROOT))) {
                alias = toks.get(pos++).text;
            }
            return new Item(e, alias);
        }

        Node or() {
            Node left = and();
            while (acceptKeyword("or")) {
                Node l = left;
                Node r = and();
                left = n -> truthy(l.eval(n)) || truthy(r.eval(n));
            }
            return left;
        }

        Node and() {
            Node left = not();
            while (acceptKeyword("and")) {
                Node l = left;
                Node r = not();
                left = n -> truthy(l.eval(n)) && truthy(r.eval(n));
            }
            return left;
        }

        Node not() {
            if (peekIs("!") || peekKeyword("not")) {
                pos++;
                Node inner = not();
                return n -> !truthy(inner.eval(n));
            }
            return comparison();
        }

        Node comparison() {
            Node left = additive();
            Tok t = peek();
            if (t == null) {
                return left;
            }
            if (t.kind.equals("op") && List.of("=", "==", "!=", "<>", ">", ">=", "<", "<=").contains(t.text)) {
                pos++;
                Node right = additive();
                switch (t.text) {
                    case "=":
                    case "==":
                        return n -> same(left.eval(n), right.eval(n));
                    case "!=":
                    case "<>":
                        return n -> !same(left.eval(n), right.eval(n));
                    default:
                        String op = t.text;
                        return n -> {
                            Object a = left.eval(n);
                            Object b = right.eval(n);
                            if (a == null || b == null) {
                                return false;
                            }
                            int c = compare(a, b);
                            return op.equals(">") ? c > 0 : op.equals(">=") ? c >= 0 : op.equals("<") ? c < 0 : c <= 0;
                        };
                }
            }
            if (t.isKeyword("is")) {
                pos++;
                boolean neg = acceptKeyword("not");
                expectKeyword("null");
                return n -> (left.eval(n) == null) != neg;
            }
            boolean neg = false;
            if (t.isKeyword("not") && pos + 1 < toks.size() && toks.get(pos + 1).isKeyword("in")) {
                pos++;
                neg = true;
            }
            if (acceptKeyword("in")) {
                expectOp("(");
                List<Node> list = new ArrayList<>();
                if (!peekIs(")")) {
                    do {
                        list.add(additive());
                    } while (acceptOp(","));
                }
                expectOp(")");
                boolean negate = neg;
                return n -> {
                    Object v = left.eval(n);
                    for (Node item : list) {
                        if (same(v, item.eval(n))) {
                            return !negate;
                        }
                    }
                    return negate;
                };
            }
            return left;
        }

        boolean acceptOp(String op) {
            if (peekIs(op)) {
                pos++;
                return true;
            }
            return false;
        }

        Node additive() {
            Node left = multiplicative();
            while (peekIs("+") || peekIs("-")) {
                char op = toks.get(pos++).text.charAt(0);
                Node l = left;
                Node r = multiplicative();
                left = n -> arith(op, l.eval(n), r.eval(n));
            }
            return left;
        }

        Node multiplicative() {
            Node left = unary();
            while (peekIs("*") || peekIs("/")) {
                char op = toks.get(pos++).text.charAt(0);
                Node l = left;
                Node r = unary();
                left = n -> arith(op, l.eval(n), r.eval(n));
            }
            return left;
        }

        Node unary() {
            if (acceptOp("-")) {
                Node inner = unary();
                return n -> negate(inner.eval(n));
            }
            if (acceptOp("+")) {
                return unary();
            }
            return primary();
        }

        Node primary() {
            Tok t = peek();
            if (t == null) {
                throw error("operand expected");
            }
            if (t.kind.equals("num") || t.kind.equals("str")) {
                pos++;
                Object v = t.value;
                return n -> v;
            }
            if (acceptOp("(")) {
                Node inner = or();
                expectOp(")");
                return inner;
            }
            if (t.kind.equals("id")) {
                String k = t.text.toLowerCase(Locale.ROOT);
                if (k.equals("true") || k.equals("false")) {
                    pos++;
                    Boolean v = Boolean.valueOf(k);
                    return n -> v;
                }
                if (k.equals("null")) {
                    pos++;
                    return n -> null;
                }
                if (k.equals("case")) {
                    pos++;
                    return caseWhen();
                }
                if (!KEYWORDS.contains(k)) {
                    pos++;
                    names.add(t.text);
                    return new Name(t.text);
                }
            }
            throw error("operand expected");
        }

        Node caseWhen() {
            List<Node> conds = new ArrayList<>();
            List<Node> values = new ArrayList<>();
            while (acceptKeyword("when")) {
                conds.add(or());
                expectKeyword("then");
                values.add(or());
            }
            if (conds.isEmpty()) {
                throw error("'when' expected");
            }
            Node otherwise = acceptKeyword("else") ? or() : n -> null;
            expectKeyword("end");
            return n -> {
                for (int i = 0; i < conds.size(); i++) {
                    if (truthy(conds.get(i).eval(n))) {
                        return values.get(i).eval(n);
                    }
                }
                return otherwise.eval(n);
            };
        }
    }
}
