/*
 * Stand-in for the host platform: entity metadata from the store's "meta" section (display
 * name defaults to the entity name; main org as declared, else null).
 */
package kd.bos.entity;

import com.alibaba.fastjson.JSONObject;
import kd.bos.stub.store.EntityStore;

public class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static BillEntityType getDataEntityType(String name) {
        JSONObject meta = EntityStore.meta(name);
        String display = meta.getString("displayName");
        return new BillEntityType(name, display == null ? name : display, meta.getString("mainOrg"));
    }
}
