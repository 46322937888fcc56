/*
 * Stand-in for the host platform: loads whole entity rows (copies) from the in-memory store by
 * id or by filter; null when none. The select list is not needed, every field is loaded.
 */
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.store.EntityStore;

import java.util.List;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject obj = EntityStore.find(entity, pk);
        return obj == null ? null : EntityStore.copy(obj);
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        List<DynamicObject> list = EntityStore.match(entity, filters);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return loadSingle(entity, selectFields, filters);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return EntityStore.match(entity, filters).toArray(new DynamicObject[0]);
    }

    /** A new row: every declared field null, id 0 (SaveServiceHelper gives the id). */
    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject obj = new DynamicObject(new DynamicObjectType(entity, "", false));
        List<String> fields = EntityStore.meta(entity).getJSONArray("fields") == null ? List.of()
                : EntityStore.meta(entity).getJSONArray("fields").toJavaList(String.class);
        obj.values().put("id", 0L);
        for (String f : fields) {
            obj.values().put(f, null);
        }
        return obj;
    }
}
