/*
 * Stand-in for the host platform: one row of a DataSet (alias -> value). Asking for a field
 * that the select list does not hold throws, as a real data set does.
 */
package kd.bos.algo;

import kd.bos.exception.KDBizException;
import kd.bos.stub.store.EntityStore;

import java.util.Date;
import java.util.Map;

public class Row {

    private final Map<String, Object> values;

    Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String field) {
        if (values.containsKey(field)) {
            return values.get(field);
        }
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getKey().equalsIgnoreCase(field)) {
                return e.getValue();
            }
        }
        throw new KDBizException("field " + field + " not in the data set " + values.keySet());
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : EntityStore.text(v);
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null || "".equals(v) ? null : EntityStore.decimal(v).longValue();
    }

    public Date getDate(String field) {
        return EntityStore.date(get(field));
    }
}
