/*
 * Stand-in for the host platform: queries on the in-memory entity store. A select list holds
 * "path alias" items; rows are flat (alias -> value, a reference without a sub-path gives its
 * id), one per head row and per line of an entry named in the paths.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

import java.util.List;
import java.util.Map;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entity, String selectFields, QFilter[] filters, String orderBy) {
        return new DataSet(EntityStore.select(entity, selectFields, filters, orderBy));
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        return query(entity, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection list = new DynamicObjectCollection();
        for (Map<String, Object> row : EntityStore.select(entity, selectFields, filters, orderBy)) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(entity, "", true));
            obj.values().putAll(row);
            list.add(obj);
        }
        return list;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = query(entity, selectFields, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !EntityStore.match(entity, filters).isEmpty();
    }
}
