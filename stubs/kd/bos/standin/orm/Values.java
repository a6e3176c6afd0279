// Stand-in helper for the hosting platform's ORM and data sets: value conversion and comparison.
package kd.bos.standin.orm;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

    private static final Pattern NUMERIC = Pattern.compile("[-+]?\\d+(\\.\\d+)?");

    private Values() {
    }

    /** A reference (stored or loaded) stands for its pk; anything else for itself. */
    public static Object plain(Object v) {
        if (v instanceof OrmStore.Ref r) {
            return r.pk();
        }
        if (v instanceof DynamicObject d) {
            return d.getPkValue();
        }
        return v;
    }

    public static String toStr(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        return v instanceof BigDecimal b ? b.toPlainString() : String.valueOf(v);
    }

    public static Long toLong(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        if (v instanceof Number n) {
            return n.longValue();
        }
        if (v instanceof Boolean b) {
            return b ? 1L : 0L;
        }
        if (v instanceof Date d) {
            return d.getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    public static Boolean toBoolean(Object v) {
        v = plain(v);
        if (v == null) {
            return null;
        }
        Boolean b = boolOrNull(v);
        return b != null ? b : Boolean.FALSE;
    }

    /** Date, millis as a number or numeric text, or "yyyy-MM-dd[ HH:mm:ss]" text. */
    public static Date toDate(Object v) {
        v = plain(v);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number n) {
            return new Date(n.longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.matches("-?\\d+")) {
            return new Date(Long.parseLong(s));
        }
        try {
            return s.length() <= 10 ? java.sql.Date.valueOf(s) : Timestamp.valueOf(s.replace('T', ' '));
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    /**
     * Filter equality. A missing value (null) equals null and the empty defaults a stored field
     * would hold ("", 0, false); otherwise see compare.
     */
    public static boolean eq(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return isEmptyDefault(a) && isEmptyDefault(b);
        }
        return compare(a, b) == 0;
    }

    /** Strict equality of two non-null values (used for joins). */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        return a != null && b != null && compare(a, b) == 0;
    }

    private static boolean isEmptyDefault(Object x) {
        return x == null || "".equals(x) || Boolean.FALSE.equals(x)
                || (x instanceof Number n && isNumeric(n) && number(n).signum() == 0);
    }

    /**
     * Orders two values; nulls first. Booleans against boolean-like values compare as booleans,
     * dates by time, a number against a number or numeric text numerically, else the texts
     * (case-sensitive).
     */
    public static int compare(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = boolOrNull(a);
            Boolean y = boolOrNull(b);
            if (x != null && y != null) {
                return Boolean.compare(x, y);
            }
        }
        if (a instanceof Date || b instanceof Date) {
            Long x = millisOrNull(a);
            Long y = millisOrNull(b);
            if (x != null && y != null) {
                return Long.compare(x, y);
            }
        }
        if ((a instanceof Number && isNumeric(b)) || (b instanceof Number && isNumeric(a))) {
            return number(a).compareTo(number(b));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    /** SQL like: % and _ wildcards, case-insensitive; a pattern without % is an exact (case-insensitive) match. */
    public static boolean like(Object v, Object pattern) {
        v = plain(v);
        if (v == null || pattern == null) {
            return false;
        }
        String text = String.valueOf(v);
        String p = String.valueOf(pattern);
        // Unlike SQL LIKE, where _ matches any one character with or without %, a pattern without
        // % is compared whole here, so its _ matches only a literal underscore.
        if (p.indexOf('%') < 0) {
            return text.equalsIgnoreCase(p);
        }
        StringBuilder regex = new StringBuilder();
        for (char c : p.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.DOTALL)
                .matcher(text).matches();
    }

    private static Boolean boolOrNull(Object v) {
        if (v instanceof Boolean b) {
            return b;
        }
        if (v instanceof Number n) {
            return isNumeric(n) ? number(n).signum() != 0 : null;
        }
        String s = String.valueOf(v).trim();
        if (s.equals("1") || s.equalsIgnoreCase("true")) {
            return true;
        }
        if (s.equals("0") || s.equalsIgnoreCase("false") || s.isEmpty()) {
            return false;
        }
        return null;
    }

    private static Long millisOrNull(Object v) {
        try {
            Date d = toDate(v);
            return d == null ? null : d.getTime();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isNumeric(Object v) {
        if (v instanceof Double d) {
            return !d.isNaN() && !d.isInfinite();
        }
        if (v instanceof Float f) {
            return !f.isNaN() && !f.isInfinite();
        }
        return v instanceof Number || (v instanceof String s && NUMERIC.matcher(s.trim()).matches());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal b) {
            return b;
        }
        if (v instanceof BigInteger b) {
            return new BigDecimal(b);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        return new BigDecimal(v.toString().trim());
    }
}
