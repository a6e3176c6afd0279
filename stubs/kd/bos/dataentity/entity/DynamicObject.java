// Stand-in for the hosting platform's ORM: in-memory dynamic object (properties by name, pk "id").
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.standin.orm.Values;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> props = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    /** Property names are matched exactly first, then ignoring case. */
    private String key(String name) {
        if (props.containsKey(name)) {
            return name;
        }
        for (String k : props.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    public Object get(String name) {
        return props.get(key(name));
    }

    public void set(String name, Object value) {
        if (value instanceof DynamicObjectCollection c && c.rowEntityName == null) {
            c.rowEntityName = entityName + "." + name;
        }
        props.put(key(name), value);
    }

    public boolean containsProperty(String name) {
        return props.containsKey(key(name));
    }

    /** Stand-in helper: the names of the properties this object holds, in the order they were set. */
    public Set<String> propertyNames() {
        return Collections.unmodifiableSet(props.keySet());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return Values.toStr(v);
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0 : v.intValue();
    }

    public boolean getBoolean(String name) {
        return Boolean.TRUE.equals(Values.toBoolean(get(name)));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return get(name) instanceof DynamicObject d ? d : null;
    }

    /** An absent entry is created empty and kept, so that addNew() works on a new object. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        if (v == null) {
            DynamicObjectCollection c = new DynamicObjectCollection(entityName + "." + name);
            set(name, c);
            return c;
        }
        return (DynamicObjectCollection) v;
    }

    public Object getPkValue() {
        return get("id");
    }

    @Override
    public String toString() {
        return entityName + props;
    }
}
