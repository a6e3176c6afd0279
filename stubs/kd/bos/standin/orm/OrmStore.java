// Stand-in for the hosting platform's ORM storage: one in-memory store per JVM with preset rows and the query engine.
// An entity's preset rows, loaded at its first use: <entity>.json in the folder named by -Dmc.preset.dir, then
// preset/<entity>.json on the classpath (a row whose id the folder already gave is skipped).
package kd.bos.standin.orm;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;

/**
 * Stored rows are DynamicObjects private to the store: a reference (a DynamicObject value with an
 * id) is kept as a Ref (entity name + pk), an entry as a DynamicObjectCollection of stored rows.
 * Callers only ever get copies.
 */
public final class OrmStore {

    /** A stored reference to another entity's row. */
    record Ref(String entity, Object pk) {
    }

    /** How deep references are expanded into full objects on load. */
    private static final int REF_DEPTH = 3;

    /**
     * Rows live only in this map: unlike a database behind the platform's ORM, nothing saved
     * outlives the JVM, and no preset file is ever written back.
     */
    private static final Map<String, LinkedHashMap<Object, DynamicObject>> TABLES = new HashMap<>();

    private OrmStore() {
    }

    // ---------------------------------------------------------------- writing

    /** Inserts or replaces the object (by id), assigning ids to it and its entry rows when missing. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getEntityName();
        if (isEmptyPk(obj.getPkValue())) {
            obj.set("id", DB.genLongId(entity));
        }
        assignEntryIds(obj);
        table(entity).put(normPk(obj.getPkValue()), toStored(obj));
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> rows = mains(bindings(entity, filters, Set.of()));
        LinkedHashMap<Object, DynamicObject> table = table(entity);
        rows.forEach(r -> table.remove(normPk(r.getPkValue())));
        return rows.size();
    }

    // ---------------------------------------------------------------- full objects

    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Binding> found = bindings(entity, filters, Set.of());
        List<DynamicObject> mains = mains(found);
        List<Binding> byMain = new ArrayList<>();
        mains.forEach(m -> byMain.add(new Binding(entity, m)));
        sort(byMain, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        byMain.forEach(b -> out.add(toFull(b.main, 0)));
        return out;
    }

    /** Full copies of the rows with these pks, in the given order; missing ones are skipped. */
    public static synchronized List<DynamicObject> loadByPks(String entity, Object[] pks) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject row = table(entity).get(normPk(pk));
            if (row != null) {
                out.add(toFull(row, 0));
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- flat rows

    /** The keys of a select list: each item's alias, else its path as written. */
    public static List<String> selectKeys(String selectFields) {
        List<String> keys = new ArrayList<>();
        parseSelect(selectFields).forEach(item -> keys.add(item[1]));
        return keys;
    }

    /** Flat rows holding the selected fields under their keys (see selectKeys). */
    public static synchronized List<DynamicObject> query(String entity, String selectFields, QFilter[] filters,
                                                         String orderBy, int top) {
        List<String[]> items = parseSelect(selectFields);
        Set<String> joinNames = joinNames(filters);
        Set<String> entries = entryProperties(entity);
        Set<String> expand = new HashSet<>();
        for (String[] item : items) {
            String[] seg = item[0].split("\\s*\\.\\s*");
            if (seg.length > 1 && joinNames.contains(seg[0].toLowerCase())) {
                continue; // a joined entity's field
            }
            String prop = (seg.length > 1 && seg[0].equalsIgnoreCase(entity) ? seg[1] : seg[0]).toLowerCase();
            if (entries.contains(prop)) {
                expand.add(prop);
            }
        }
        List<Binding> found = bindings(entity, filters, expand);
        for (Binding b : found) {
            b.flat = new DynamicObject(entity);
            for (String[] item : items) {
                List<Object> vs = resolve(b, item[0]);
                b.flat.set(item[1], vs.isEmpty() ? null : vs.get(0));
            }
        }
        sort(found, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (Binding b : found) {
            if (top > 0 && out.size() >= top) {
                break;
            }
            out.add(b.flat);
        }
        return out;
    }

    public static synchronized boolean exists(String entity, QFilter[] filters) {
        return !bindings(entity, filters, Set.of()).isEmpty();
    }

    // ---------------------------------------------------------------- engine

    /** One candidate result: a main row, the joined rows by entity, the chosen entry row by property. */
    private static final class Binding {
        final String entity;
        final DynamicObject main;
        final Map<String, DynamicObject> joined = new LinkedHashMap<>();
        final Map<String, DynamicObject> entries = new HashMap<>();
        DynamicObject flat;

        Binding(String entity, DynamicObject main) {
            this.entity = entity;
            this.main = main;
        }

        Binding withJoined(String otherEntity, DynamicObject row) {
            Binding b = copy();
            b.joined.put(otherEntity.toLowerCase(), row);
            return b;
        }

        Binding withEntry(String property, DynamicObject row) {
            Binding b = copy();
            b.entries.put(property.toLowerCase(), row);
            return b;
        }

        private Binding copy() {
            Binding b = new Binding(entity, main);
            b.joined.putAll(joined);
            b.entries.putAll(entries);
            return b;
        }
    }

    private static List<Binding> bindings(String entity, QFilter[] filters, Set<String> expand) {
        List<QFilter> conds = new ArrayList<>();
        List<QFilter> joins = new ArrayList<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null) {
                (f.isJoin() ? joins : conds).add(f);
            }
        }
        List<Binding> out = new ArrayList<>();
        for (DynamicObject main : new ArrayList<>(table(entity).values())) {
            List<Binding> bs = List.of(new Binding(entity, main));
            for (QFilter j : joins) {
                bs = join(bs, j);
            }
            for (String e : expand) {
                List<Binding> next = new ArrayList<>();
                for (Binding b : bs) {
                    if (main.get(e) instanceof DynamicObjectCollection c) {
                        c.forEach(row -> next.add(b.withEntry(e, row)));
                    }
                }
                bs = next;
            }
            for (Binding b : bs) {
                if (conds.stream().allMatch(f -> f.test(path -> resolve(b, path)))) {
                    out.add(b);
                }
            }
        }
        return out;
    }

    private static List<Binding> join(List<Binding> bs, QFilter j) {
        String jep = j.getJoinEntityProperty();
        String other = jep.substring(0, jep.indexOf('.'));
        String otherProp = jep.substring(jep.indexOf('.') + 1);
        List<Binding> out = new ArrayList<>();
        for (Binding b : bs) {
            List<Object> left = resolve(b, j.getProperty());
            for (DynamicObject row : new ArrayList<>(table(other).values())) {
                Binding nb = b.withJoined(other, row);
                if (j.getJoinFilter() != null && !j.getJoinFilter().test(path -> resolve(nb, path))) {
                    continue;
                }
                List<Object> right = resolve(new Binding(other, row), otherProp);
                if (left.stream().anyMatch(l -> right.stream().anyMatch(r -> Values.same(l, r)))) {
                    out.add(nb);
                }
            }
        }
        return out;
    }

    /**
     * Every value a path takes on a binding: "X.f" reads the joined row of entity X (or the main
     * row when X is the main entity), "a.b" follows a reference or an entry (the bound entry row,
     * else every entry row); a reference at the end gives its pk.
     */
    private static List<Object> resolve(Binding b, String path) {
        String[] seg = path.trim().split("\\s*\\.\\s*");
        DynamicObject start = b.main;
        int i = 0;
        if (seg.length > 1 && !b.main.containsProperty(seg[0])) {
            DynamicObject joined = b.joined.get(seg[0].toLowerCase());
            if (joined != null) {
                start = joined;
                i = 1;
            } else if (seg[0].equalsIgnoreCase(b.entity)) {
                i = 1;
            }
        }
        List<Object> out = new ArrayList<>();
        walk(b, start, start == b.main, seg, i, out);
        return out;
    }

    private static void walk(Binding b, DynamicObject obj, boolean top, String[] seg, int i, List<Object> out) {
        if (i == seg.length) {
            out.add(obj.getPkValue());
            return;
        }
        Object v = obj.get(seg[i]);
        if (v instanceof DynamicObjectCollection c) {
            DynamicObject bound = top ? b.entries.get(seg[i].toLowerCase()) : null;
            if (bound != null) {
                walk(b, bound, false, seg, i + 1, out);
            } else {
                c.forEach(row -> walk(b, row, false, seg, i + 1, out));
            }
            return;
        }
        if (i == seg.length - 1) {
            Object p = Values.plain(v);
            out.add(p instanceof Date d ? d.clone() : p);
            return;
        }
        DynamicObject next = v instanceof Ref r ? table(r.entity()).get(r.pk()) : v instanceof DynamicObject d ? d : null;
        if (next == null) {
            out.add(null);
        } else {
            walk(b, next, false, seg, i + 1, out);
        }
    }

    /** Sorts by "f [asc|desc], ..."; a field is read from the flat row when it holds that key, else resolved. */
    private static void sort(List<Binding> bs, String orderBy) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<Binding> cmp = null;
        for (String item : orderBy.split(",")) {
            String[] t = item.trim().split("\\s+");
            if (t[0].isEmpty()) {
                continue;
            }
            boolean desc = t.length > 1 && t[1].equalsIgnoreCase("desc");
            Comparator<Binding> c = (x, y) -> Values.compare(sortValue(x, t[0]), sortValue(y, t[0]));
            c = desc ? c.reversed() : c;
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            bs.sort(cmp);
        }
    }

    private static Object sortValue(Binding b, String field) {
        if (b.flat != null && b.flat.containsProperty(field)) {
            return b.flat.get(field);
        }
        List<Object> vs = resolve(b, field);
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static List<DynamicObject> mains(List<Binding> bs) {
        Map<DynamicObject, Boolean> seen = new IdentityHashMap<>();
        List<DynamicObject> out = new ArrayList<>();
        for (Binding b : bs) {
            if (seen.put(b.main, Boolean.TRUE) == null) {
                out.add(b.main);
            }
        }
        return out;
    }

    private static Set<String> joinNames(QFilter[] filters) {
        Set<String> names = new HashSet<>();
        for (QFilter f : filters == null ? new QFilter[0] : filters) {
            if (f != null && f.isJoin()) {
                String jep = f.getJoinEntityProperty();
                names.add(jep.substring(0, jep.indexOf('.')).toLowerCase());
            }
        }
        return names;
    }

    /** Properties (lower case) that hold an entry collection in any stored row of the entity. */
    private static Set<String> entryProperties(String entity) {
        Set<String> names = new HashSet<>();
        for (DynamicObject row : table(entity).values()) {
            for (String p : row.propertyNames()) {
                if (row.get(p) instanceof DynamicObjectCollection) {
                    names.add(p.toLowerCase());
                }
            }
        }
        return names;
    }

    /** Items {path, key} of "path [as alias], ...". */
    private static List<String[]> parseSelect(String selectFields) {
        List<String[]> items = new ArrayList<>();
        if (selectFields == null) {
            return items;
        }
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            String path = parts[0].trim();
            if (!path.isEmpty()) {
                items.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
            }
        }
        return items;
    }

    // ---------------------------------------------------------------- rows and copies

    private static LinkedHashMap<Object, DynamicObject> table(String entity) {
        LinkedHashMap<Object, DynamicObject> table = TABLES.get(entity);
        if (table == null) {
            table = loadPreset(entity);
            TABLES.put(entity, table);
        }
        return table;
    }

    /** Caller object -> stored row: references become Refs, entries and dates are copied. */
    private static DynamicObject toStored(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getEntityName());
        for (String p : obj.propertyNames()) {
            Object v = obj.get(p);
            if (v instanceof DynamicObjectCollection c) {
                DynamicObjectCollection rows = new DynamicObjectCollection(c.getRowEntityName());
                c.forEach(row -> rows.add(toStored(row)));
                v = rows;
            } else if (v instanceof DynamicObject d) {
                v = isEmptyPk(d.getPkValue()) ? toStored(d) : new Ref(d.getEntityName(), normPk(d.getPkValue()));
            } else if (v instanceof Date d) {
                v = d.clone();
            }
            copy.set(p, v);
        }
        return copy;
    }

    /** Stored row -> full object for a caller: references become copies of the current referenced rows. */
    private static DynamicObject toFull(DynamicObject stored, int depth) {
        DynamicObject copy = new DynamicObject(stored.getEntityName());
        for (String p : stored.propertyNames()) {
            Object v = stored.get(p);
            if (v instanceof DynamicObjectCollection c) {
                DynamicObjectCollection rows = new DynamicObjectCollection(c.getRowEntityName());
                c.forEach(row -> rows.add(toFull(row, depth)));
                v = rows;
            } else if (v instanceof Ref r) {
                DynamicObject target = table(r.entity()).get(r.pk());
                if (target != null && depth < REF_DEPTH) {
                    v = toFull(target, depth + 1);
                } else {
                    DynamicObject bare = new DynamicObject(r.entity());
                    bare.set("id", r.pk());
                    v = bare;
                }
            } else if (v instanceof DynamicObject d) {
                v = toFull(d, depth);
            } else if (v instanceof Date d) {
                v = d.clone();
            }
            copy.set(p, v);
        }
        return copy;
    }

    private static void assignEntryIds(DynamicObject obj) {
        for (String p : obj.propertyNames()) {
            if (obj.get(p) instanceof DynamicObjectCollection c) {
                for (DynamicObject row : c) {
                    if (isEmptyPk(row.getPkValue())) {
                        row.set("id", DB.genLongId(row.getEntityName()));
                    }
                    assignEntryIds(row);
                }
            }
        }
    }

    private static boolean isEmptyPk(Object pk) {
        pk = Values.plain(pk);
        if (pk == null) {
            return true;
        }
        if (pk instanceof Number || pk instanceof String) {
            String s = pk.toString().trim();
            return s.isEmpty() || s.matches("0+(\\.0*)?");
        }
        return false;
    }

    /** Store key of a pk: numbers and numeric text become Long, references their pk. */
    static Object normPk(Object pk) {
        pk = Values.plain(pk);
        if (pk instanceof Number n) {
            return n.longValue();
        }
        if (pk instanceof String s && s.trim().matches("-?\\d{1,18}")) {
            return Long.parseLong(s.trim());
        }
        return pk;
    }

    private static LinkedHashMap<Object, DynamicObject> loadPreset(String entity) {
        LinkedHashMap<Object, DynamicObject> rows = new LinkedHashMap<>();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = OrmStore.class.getClassLoader();
        }
        String dir = System.getProperty("mc.preset.dir", "");
        Path file = Path.of(dir, entity + ".json");
        try (InputStream fromDir = !dir.isBlank() && Files.isRegularFile(file) ? Files.newInputStream(file) : null;
             InputStream fromClasspath = cl.getResourceAsStream("preset/" + entity + ".json")) {
            for (InputStream in : Arrays.asList(fromDir, fromClasspath)) {
                if (in == null) {
                    continue;
                }
                Object parsed = JSON.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
                for (Object o : (JSONArray) parsed) {
                    DynamicObject row = fromJson(entity, (JSONObject) o);
                    rows.putIfAbsent(normPk(row.getPkValue()), row);
                }
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read preset " + entity + ".json", e);
        }
    }

    private static DynamicObject fromJson(String entity, JSONObject json) {
        DynamicObject row = new DynamicObject(entity);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray a && a.stream().allMatch(x -> x instanceof JSONObject)) {
                DynamicObjectCollection c = new DynamicObjectCollection(entity + "." + e.getKey());
                a.forEach(x -> c.add(fromJson(c.getRowEntityName(), (JSONObject) x)));
                v = c;
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                v = ((Number) v).longValue();
            } else if (v instanceof BigInteger b && b.bitLength() < 64) {
                v = b.longValue();
            }
            row.set(e.getKey(), v);
        }
        if (isEmptyPk(row.getPkValue())) {
            row.set("id", DB.genLongId(entity));
        } else {
            row.set("id", normPk(row.getPkValue()));
        }
        return row;
    }
}
