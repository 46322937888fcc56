/*
 * Stand-in for the host platform: saves rows into the in-memory store (insert, or update by
 * id; an id of 0 gets a new one, written back into the object).
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.store.EntityStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objs) {
        for (DynamicObject obj : objs) {
            EntityStore.save(obj);
        }
        return objs;
    }
}
