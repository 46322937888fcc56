/*
 * Stand-in for the host platform: a row of an entity in the in-memory store, or a flat query row.
 * Entity rows read dotted paths ("org.number"), return the referenced DynamicObject for a
 * reference field (its id through "<ref>_id") and entry lines as a DynamicObjectCollection; when
 * the entity declares its fields, set of any other field throws. A flat row (from a query)
 * holds only its aliases and throws for any other name.
 */
package kd.bos.dataentity.entity;

import kd.bos.exception.KDBizException;
import kd.bos.stub.store.EntityStore;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    /** The stored values (stand-in internal, used by the entity store). */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return EntityStore.raw(this, "id");
    }

    public Object get(String name) {
        if (type.isFlat()) {
            for (Map.Entry<String, Object> e : values.entrySet()) {
                if (e.getKey().equalsIgnoreCase(name)) {
                    return e.getValue();
                }
            }
            throw new KDBizException("field " + name + " not in the query result " + values.keySet());
        }
        Object v = EntityStore.resolve(this, null, name);
        String ref = name.contains(".") || v == null ? null : EntityStore.refTarget(type.getEntity(), type.getPrefix() + name);
        if (ref != null) {
            DynamicObject target = EntityStore.find(ref, v);
            return target == null ? null : EntityStore.copy(target);
        }
        if (v == null && !declared(name) && !name.endsWith("_id") && !name.contains(".")) {
            throw new KDBizException("field " + name + " not in entity " + type.getName());
        }
        return v;
    }

    public void set(String name, Object value) {
        if (!type.isFlat() && !declared(name)) {
            throw new KDBizException("field " + name + " not in entity " + type.getName());
        }
        String key = values.keySet().stream().filter(k -> k.equalsIgnoreCase(name)).findFirst().orElse(name);
        values.put(key, value instanceof DynamicObject
                ? ((DynamicObject) value).getPkValue() : value instanceof Integer ? Long.valueOf((Integer) value) : value);
    }

    /** A field is known when the entity declares no fields, or declares it, or the row holds it. */
    private boolean declared(String name) {
        List<String> fields = type.getPrefix().isEmpty()
                ? EntityStore.meta(type.getEntity()).getJSONArray("fields") == null ? null
                : EntityStore.meta(type.getEntity()).getJSONArray("fields").toJavaList(String.class) : null;
        return fields == null || "id".equals(name) || fields.stream().anyMatch(f -> f.equalsIgnoreCase(name))
                || values.keySet().stream().anyMatch(f -> f.equalsIgnoreCase(name));
    }

    private Object scalar(String name) {
        Object v = type.isFlat() ? get(name) : EntityStore.resolve(this, null, name);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
    }

    public String getString(String name) {
        Object v = scalar(name);
        return v == null ? null : EntityStore.text(v);
    }

    public long getLong(String name) {
        Object v = scalar(name);
        return v == null || "".equals(v) ? 0L : EntityStore.decimal(v).longValue();
    }

    public boolean getBoolean(String name) {
        Object v = scalar(name);
        return Boolean.TRUE.equals(v) || "1".equals(EntityStore.text(v)) || "true".equalsIgnoreCase(EntityStore.text(v));
    }

    public Date getDate(String name) {
        return EntityStore.date(scalar(name));
    }
}
