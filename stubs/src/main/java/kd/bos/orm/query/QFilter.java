/*
 * Stand-in for the host platform: a query condition "property op value", and-combined with
 * others. Operators: =, !=, in (a Collection or an array), >=, <=, like (% and _). Values
 * compare as in the entity store: numbers numerically, dates as dates, else by string form
 * (null counts as ""). test and paths serve the entity store.
 */
package kd.bos.orm.query;

import kd.bos.exception.KDBizException;
import kd.bos.stub.store.EntityStore;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

public class QFilter {

    private final String property;
    private final String op;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String op, Object value) {
        this.property = property.trim();
        this.op = op.trim().toLowerCase();
        this.value = value;
        if (!Arrays.asList("=", "!=", "in", ">=", "<=", "like").contains(this.op)) {
            throw new KDBizException("unsupported operator " + op);
        }
    }

    public QFilter and(QFilter other) {
        ands.add(other);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The paths this filter reads (stand-in internal). */
    public List<String> paths() {
        List<String> list = new ArrayList<>();
        list.add(property);
        ands.forEach(f -> list.addAll(f.paths()));
        return list;
    }

    /** Whether a row matches, given the value of each path (stand-in internal). */
    public boolean test(Function<String, Object> row) {
        Object v = row.apply(property);
        boolean ok;
        switch (op) {
            case "=":
                ok = EntityStore.same(v, value);
                break;
            case "!=":
                ok = !EntityStore.same(v, value);
                break;
            case "in":
                ok = values().stream().anyMatch(x -> EntityStore.same(v, x));
                break;
            case ">=":
                ok = v != null && EntityStore.compare(v, value) >= 0;
                break;
            case "<=":
                ok = v != null && EntityStore.compare(v, value) <= 0;
                break;
            default:
                String regex = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q").replace("_", "\\E.\\Q");
                ok = v != null && EntityStore.text(v).matches(regex);
        }
        for (QFilter f : ands) {
            ok = ok && f.test(row);
        }
        return ok;
    }

    private List<Object> values() {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }
}
