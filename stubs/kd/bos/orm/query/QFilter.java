// Stand-in for the hosting platform's ORM query filter: conditions and joins, evaluated in memory by the stand-in store.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import kd.bos.standin.orm.Values;

/**
 * A condition "property cp value", with nested conditions appended in place by and/or.
 * Nested conditions are folded left to right, each one as a parenthesised group:
 * a.and(b).or(c) means ((a AND b) OR c).
 */
public class QFilter {

    private record Nest(boolean and, QFilter filter) {
    }

    private final String property;
    private final String cp;
    private final Object value;
    private final String joinEntityProperty;
    private final QFilter joinFilter;
    private final List<Nest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, null, null);
    }

    private QFilter(String property, String cp, Object value, String joinEntityProperty, QFilter joinFilter) {
        this.property = property;
        this.cp = cp;
        this.value = value;
        this.joinEntityProperty = joinEntityProperty;
        this.joinFilter = joinFilter;
    }

    /** Join marker: inner join with the rows of entity X whose property P equals this entity's property ("X.P"). */
    public static QFilter join(String property, String joinEntityProperty) {
        return join(property, joinEntityProperty, null);
    }

    /** As join(property, joinEntityProperty), keeping only joined rows that pass joinFilter ("X.field" paths). */
    public static QFilter join(String property, String joinEntityProperty, QFilter joinFilter) {
        if (joinEntityProperty == null || joinEntityProperty.indexOf('.') <= 0) {
            throw new IllegalArgumentException("join needs <entity>.<property>, got " + joinEntityProperty);
        }
        return new QFilter(property, "join", null, joinEntityProperty.trim(), joinFilter);
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(true, filter));
        }
        return this;
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Nest(false, filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public boolean isJoin() {
        return joinEntityProperty != null;
    }

    public String getJoinEntityProperty() {
        return joinEntityProperty;
    }

    public QFilter getJoinFilter() {
        return joinFilter;
    }

    /**
     * Tests a row. valuesOf gives every value a property path takes on the row (several when the
     * path goes through an entry collection); a condition holds if any of them matches.
     * A join marker counts as true here: the store applies joins itself.
     */
    public boolean test(Function<String, List<Object>> valuesOf) {
        boolean result = isJoin() || testSelf(valuesOf);
        for (Nest n : nests) {
            result = n.and() ? result && n.filter().test(valuesOf) : result || n.filter().test(valuesOf);
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> valuesOf) {
        for (Object v : valuesOf.apply(property)) {
            if (matches(Values.plain(v))) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Object v) {
        switch (cp) {
            case "=":
                return Values.eq(v, value);
            case "!=":
                return !Values.eq(v, value);
            case "in":
                return items().stream().anyMatch(x -> Values.eq(v, x));
            case "like":
                return Values.like(v, value);
            default:
                throw new IllegalArgumentException("unsupported filter operator: " + cp);
        }
    }

    private List<Object> items() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection<?> c) {
            list.addAll(c);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else if (value != null) {
            list.add(value);
        }
        return list;
    }
}
