/*
 * Stand-in for the host platform: the in-memory entity store behind the query, load, save and
 * delete helpers. It loads JSON files ({"meta", "data", "files"}), follows reference fields and
 * entry collections along dotted paths, evaluates QFilters, keeps report pages, cache regions
 * and the folder of the file service. The runner and tests control it through reset, load, rows
 * and setFileRoot; the other public members serve the other host stand-in classes.
 */
package kd.bos.stub.store;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;

public final class EntityStore {

    private static final Map<String, JSONObject> META = new HashMap<>();
    private static final Map<String, List<DynamicObject>> DATA = new HashMap<>();
    private static final Map<String, List<DynamicObject>> PAGES = new HashMap<>();
    private static final Map<String, Map<String, String>> CACHES = new HashMap<>();
    private static Path fileRoot;
    private static long maxId;
    private static int counter;

    private EntityStore() {
    }

    /** Empties the store, then loads the module schema aef_entities.json from the classpath. */
    public static synchronized void reset() {
        META.clear();
        DATA.clear();
        PAGES.clear();
        CACHES.clear();
        maxId = 0;
        try (InputStream in = EntityStore.class.getClassLoader().getResourceAsStream("aef_entities.json")) {
            if (in != null) {
                loadText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Loads one store file; meta merges, rows with a known id replace the stored one. */
    public static synchronized void load(Path jsonFile) {
        try {
            loadText(Files.readString(jsonFile, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void loadText(String text) throws IOException {
        JSONObject json = JSON.parseObject(text, Feature.OrderedField);
        JSONObject meta = json.getJSONObject("meta");
        if (meta != null) {
            for (String entity : meta.keySet()) {
                JSONObject m = META.computeIfAbsent(entity, k -> new JSONObject(new LinkedHashMap<>()));
                JSONObject add = meta.getJSONObject(entity);
                for (String key : add.keySet()) {
                    if ("refs".equals(key) && m.containsKey("refs")) {
                        m.getJSONObject("refs").putAll(add.getJSONObject("refs"));
                    } else {
                        m.put(key, add.get(key));
                    }
                }
            }
        }
        JSONObject data = json.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object o : data.getJSONArray(entity)) {
                    DynamicObject obj = toObject(entity, "", (JSONObject) o);
                    Object id = obj.values().get("id");
                    if (id instanceof Number) {
                        maxId = Math.max(maxId, ((Number) id).longValue());
                    }
                    put(obj);
                }
            }
        }
        JSONObject files = json.getJSONObject("files");
        if (files != null) {
            for (String path : files.keySet()) {
                Path file = file(path);
                Files.createDirectories(file.getParent());
                Files.write(file, files.getString(path).getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static DynamicObject toObject(String entity, String prefix, JSONObject json) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity, prefix, false));
        for (Map.Entry<String, Object> e : json.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && ((JSONArray) v).stream().allMatch(x -> x instanceof JSONObject)) {
                DynamicObjectCollection lines = new DynamicObjectCollection();
                for (Object line : (JSONArray) v) {
                    lines.add(toObject(entity, prefix + e.getKey() + ".", (JSONObject) line));
                }
                v = lines;
            } else if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
                v = ((Number) v).longValue();
            }
            obj.values().put(e.getKey(), v);
        }
        return obj;
    }

    /** Whether a field is an entry collection: named so in refs, or one in some stored row. */
    private static boolean isEntry(String entity, String name) {
        JSONObject refs = meta(entity).getJSONObject("refs");
        return refs != null && refs.keySet().stream().anyMatch(k -> k.startsWith(name + "."))
                || DATA.getOrDefault(entity, List.of()).stream().anyMatch(o -> o.values().get(name) instanceof DynamicObjectCollection);
    }

    /** Copies of all rows of an entity, in store order. */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject o : DATA.getOrDefault(entity, List.of())) {
            list.add(copy(o));
        }
        return list;
    }

    public static synchronized void setFileRoot(Path root) {
        fileRoot = root.toAbsolutePath();
    }

    // ---- members used by the other host stand-in classes ----

    /** The local file behind a file-service path, or the path itself when it already is one. */
    public static synchronized Path file(String path) {
        try {
            if (fileRoot == null) {
                fileRoot = Files.createTempDirectory("aef-files").toAbsolutePath();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Path p = Path.of(path);
        if (p.isAbsolute() && p.startsWith(fileRoot)) {
            return p;
        }
        return fileRoot.resolve(path.replaceFirst("^[/\\\\]+", ""));
    }

    /** Writes text lines as a new print file /print/<name>_<n>.pdf and returns its path. */
    public static synchronized String writePrintFile(String name, List<String> lines) {
        String path;
        do {
            path = "/print/" + name + "_" + (++counter) + ".pdf";
        } while (Files.exists(file(path)));
        try {
            Path f = file(path);
            Files.createDirectories(f.getParent());
            Files.write(f, String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public static synchronized String newPage(List<DynamicObject> rows) {
        String id = "page" + (++counter);
        PAGES.put(id, rows);
        return id;
    }

    public static synchronized List<DynamicObject> page(String pageId) {
        return PAGES.get(pageId);
    }

    public static synchronized Map<String, String> cache(String region) {
        return CACHES.computeIfAbsent(region, k -> new HashMap<>());
    }

    /** The meta object of an entity (displayName, mainOrg, refs, fields); empty when unknown. */
    public static synchronized JSONObject meta(String entity) {
        JSONObject m = META.get(entity);
        return m == null ? new JSONObject() : m;
    }

    /** Target entity of a reference field ("org", "entryentity.e_currency"), or null. */
    public static String refTarget(String entity, String field) {
        JSONObject refs = meta(entity).getJSONObject("refs");
        return refs == null ? null : refs.getString(field);
    }

    /** The stored row (live, not a copy) with that id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        for (DynamicObject o : DATA.getOrDefault(entity, List.of())) {
            if (same(o.values().get("id"), id)) {
                return o;
            }
        }
        return null;
    }

    /** Copies of the rows that match all filters (an entry path matches when any line does). */
    public static synchronized List<DynamicObject> match(String entity, QFilter[] filters) {
        List<QFilter> fs = filters(filters);
        List<String> paths = new ArrayList<>();
        fs.forEach(f -> paths.addAll(f.paths()));
        List<DynamicObject> list = new ArrayList<>();
        for (DynamicObject head : DATA.getOrDefault(entity, List.of())) {
            for (Map<String, DynamicObject> lines : expand(head, paths)) {
                if (test(fs, head, lines)) {
                    list.add(copy(head));
                    break;
                }
            }
        }
        return list;
    }

    /** A query: one flat row (alias -> value) per head row and per line of the entries named. */
    public static synchronized List<Map<String, Object>> select(String entity, String selectFields,
                                                                QFilter[] filters, String orderBy) {
        List<String[]> items = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String[] parts = item.trim().split("\\s+");
            if (!parts[0].isEmpty()) {
                items.add(new String[]{parts[0], parts[parts.length - 1]});
            }
        }
        List<QFilter> fs = filters(filters);
        List<String[]> order = new ArrayList<>();
        if (orderBy != null && !orderBy.isBlank()) {
            for (String o : orderBy.split(",")) {
                order.add(o.trim().split("\\s+"));
            }
        }
        List<String> paths = new ArrayList<>();
        items.forEach(i -> paths.add(i[0]));
        fs.forEach(f -> paths.addAll(f.paths()));
        order.forEach(o -> paths.add(o[0]));
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        for (DynamicObject head : DATA.getOrDefault(entity, List.of())) {
            for (Map<String, DynamicObject> lines : expand(head, paths)) {
                if (!test(fs, head, lines)) {
                    continue;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                for (String[] i : items) {
                    Object v = resolve(head, lines, i[0]);
                    row.put(i[1], v instanceof DynamicObjectCollection ? null : v);
                }
                Object[] key = new Object[order.size()];
                for (int k = 0; k < key.length; k++) {
                    String f = order.get(k)[0];
                    key[k] = row.containsKey(f) ? row.get(f) : resolve(head, lines, f);
                }
                rows.add(row);
                keys.add(key);
            }
        }
        if (!order.isEmpty()) {
            Integer[] idx = new Integer[rows.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
            }
            Arrays.sort(idx, (a, b) -> {
                for (int k = 0; k < order.size(); k++) {
                    int c = compare(keys.get(a)[k], keys.get(b)[k]);
                    if (c != 0) {
                        return order.get(k).length > 1 && "desc".equalsIgnoreCase(order.get(k)[1]) ? -c : c;
                    }
                }
                return 0;
            });
            List<Map<String, Object>> sorted = new ArrayList<>();
            for (Integer i : idx) {
                sorted.add(rows.get(i));
            }
            rows = sorted;
        }
        return rows;
    }

    /** Inserts or updates (by id) a copy of the object; an id of 0 or null gets a new id. */
    public static synchronized void save(DynamicObject obj) {
        Object id = obj.values().get("id");
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0) {
            obj.values().put("id", ++maxId);
        } else if (id instanceof Number) {
            maxId = Math.max(maxId, ((Number) id).longValue());
        }
        put(copy(obj));
    }

    public static synchronized int delete(String entity, QFilter[] filters) {
        List<DynamicObject> gone = match(entity, filters);
        List<DynamicObject> rows = DATA.getOrDefault(entity, new ArrayList<>());
        rows.removeIf(o -> gone.stream().anyMatch(g -> same(g.values().get("id"), o.values().get("id"))));
        return gone.size();
    }

    public static DynamicObject copy(DynamicObject src) {
        DynamicObjectType t = src.getDataEntityType();
        DynamicObject obj = new DynamicObject(new DynamicObjectType(t.getEntity(), t.getPrefix(), t.isFlat()));
        for (Map.Entry<String, Object> e : src.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection lines = new DynamicObjectCollection();
                for (DynamicObject line : (DynamicObjectCollection) v) {
                    lines.add(copy(line));
                }
                v = lines;
            }
            obj.values().put(e.getKey(), v);
        }
        return obj;
    }

    private static void put(DynamicObject obj) {
        String entity = obj.getDataEntityType().getEntity();
        List<DynamicObject> rows = DATA.computeIfAbsent(entity, k -> new ArrayList<>());
        Object id = obj.values().get("id");
        for (int i = 0; i < rows.size(); i++) {
            if (id != null && same(rows.get(i).values().get("id"), id)) {
                rows.set(i, obj);
                return;
            }
        }
        rows.add(obj);
    }

    private static List<QFilter> filters(QFilter[] filters) {
        List<QFilter> list = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    list.add(f);
                }
            }
        }
        return list;
    }

    private static boolean test(List<QFilter> fs, DynamicObject head, Map<String, DynamicObject> lines) {
        for (QFilter f : fs) {
            if (!f.test(path -> resolve(head, lines, path))) {
                return false;
            }
        }
        return true;
    }

    /** One map (entry name -> line, null when the entry has no lines) per combination of lines. */
    private static List<Map<String, DynamicObject>> expand(DynamicObject head, List<String> paths) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        result.add(new HashMap<>());
        Set<String> done = new HashSet<>();
        for (String path : paths) {
            String first = path.split("\\.")[0];
            if (!path.contains(".") || !done.add(first)) {
                continue;
            }
            Object v = raw(head, first);
            if (!(v instanceof DynamicObjectCollection) && !isEntry(head.getDataEntityType().getEntity(), first)) {
                continue;
            }
            List<DynamicObject> lines = v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : List.of();
            List<Map<String, DynamicObject>> next = new ArrayList<>();
            for (Map<String, DynamicObject> m : result) {
                for (DynamicObject line : lines.isEmpty() ? Collections.<DynamicObject>singletonList(null) : lines) {
                    Map<String, DynamicObject> n = new HashMap<>(m);
                    n.put(first, line);
                    next.add(n);
                }
            }
            result = next;
        }
        return result;
    }

    /**
     * The value of a dotted path on a row. A reference field gives its id, "<ref>.x" follows it,
     * "<ref>.id" and "<ref>_id" give the id, an entry name takes the chosen line (or the first
     * when lines is null).
     */
    public static synchronized Object resolve(DynamicObject head, Map<String, DynamicObject> lines, String path) {
        String[] segs = path.split("\\.");
        DynamicObject cur = head;
        String entity = head.getDataEntityType().getEntity();
        String prefix = head.getDataEntityType().getPrefix();
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            boolean last = i == segs.length - 1;
            String ref = refTarget(entity, prefix + seg);
            Object v = raw(cur, seg);
            if (v == null && seg.endsWith("_id") && !cur.values().containsKey(seg)) {
                String base = seg.substring(0, seg.length() - 3);
                if (refTarget(entity, prefix + base) != null) {
                    v = raw(cur, base);
                }
            }
            if (last) {
                if (v == null && prefix.isEmpty() && !"id".equals(seg) && meta(entity).getJSONArray("fields") != null
                        && !meta(entity).getJSONArray("fields").contains(seg)) {
                    throw new KDBizException("field " + seg + " not in entity " + entity);
                }
                return v;
            }
            if (lines != null && i == 0 && lines.containsKey(seg)) {
                cur = lines.get(seg);
                prefix = seg + ".";
            } else if (v instanceof DynamicObjectCollection || v == null && isEntry(entity, prefix + seg)) {
                List<DynamicObject> l = v == null ? List.of() : (DynamicObjectCollection) v;
                cur = l.isEmpty() ? null : l.get(0);
                prefix = prefix + seg + ".";
            } else if ("id".equals(segs[i + 1]) && i + 1 == segs.length - 1) {
                return v;
            } else if (ref != null) {
                cur = v == null ? null : find(ref, v);
                entity = ref;
                prefix = "";
            } else {
                throw new KDBizException("field " + prefix + seg + " of " + entity + " is not a reference (path " + path + ")");
            }
            if (cur == null) {
                return null;
            }
        }
        return null;
    }

    /** A stored value by its exact field name, null when absent. */
    public static Object raw(DynamicObject obj, String field) {
        return obj.values().get(field);
    }

    // ---- value comparison (numbers numerically, dates as dates, else by string form) ----

    public static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return decimal(a).compareTo(decimal(b)) == 0;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = date(a);
            Date y = date(b);
            return x == null ? y == null : x.equals(y);
        }
        return text(a).equals(text(b));
    }

    public static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if ((a instanceof Number || b instanceof Number) && numeric(a) && numeric(b)) {
            return decimal(a).compareTo(decimal(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return date(a).compareTo(date(b));
        }
        return text(a).compareTo(text(b));
    }

    /** String form: null as "", numbers without trailing zeros, dates as yyyy-MM-dd[ HH:mm:ss]. */
    public static String text(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof Number) {
            return decimal(v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        return v.toString();
    }

    private static boolean numeric(Object v) {
        return v instanceof Number || v.toString().trim().matches("-?\\d+(\\.\\d+)?");
    }

    public static BigDecimal decimal(Object v) {
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString().trim());
    }

    /** A Date from a Date, a number of milliseconds or a "yyyy-MM-dd[ HH:mm:ss]" string. */
    public static Date date(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new KDBizException("not a date: " + s);
        }
    }
}
