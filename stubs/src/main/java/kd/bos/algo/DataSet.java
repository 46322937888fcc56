/*
 * Stand-in for the host platform: a forward-only set of query rows. copy, addField and
 * updateField give new data sets over the rows not yet read, leaving this one's cursor alone.
 */
package kd.bos.algo;


import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final List<Map<String, Object>> rows;
    private int pos;

    /** A data set over query rows (stand-in internal, used by QueryServiceHelper). */
    public DataSet(List<Map<String, Object>> rows) {
        this.rows = rows;
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(rows.get(pos++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    public DataSet copy() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> row : rows.subList(pos, rows.size())) {
            list.add(new LinkedHashMap<>(row));
        }
        return new DataSet(list);
    }

    /** Adds a column: a quoted literal 'text' gives a constant, else the value of that field. */
    public DataSet addField(String expression, String alias) {
        DataSet set = copy();
        for (Map<String, Object> row : set.rows) {
            row.put(alias, set.eval(row, expression));
        }
        return set;
    }

    /** Replaces a field's value by a literal (number or 'text') or the value of another field. */
    public DataSet updateField(String field, String expression) {
        DataSet set = copy();
        for (Map<String, Object> row : set.rows) {
            new Row(row).get(field);
            String key = row.keySet().stream().filter(k -> k.equalsIgnoreCase(field)).findFirst().orElse(field);
            row.put(key, set.eval(row, expression));
        }
        return set;
    }

    private Object eval(Map<String, Object> row, String expression) {
        String e = expression.trim();
        if (e.length() >= 2 && e.startsWith("'") && e.endsWith("'")) {
            return e.substring(1, e.length() - 1).replace("''", "'");
        }
        if (e.matches("-?\\d+")) {
            return Long.valueOf(e);
        }
        if (e.matches("-?\\d*\\.\\d+")) {
            return new BigDecimal(e);
        }
        if (e.equalsIgnoreCase("null")) {
            return null;
        }
        return new Row(row).get(e);
    }

    @Override
    public void close() {
    }
}
