/*
 * Stand-in for the host platform: the type of a DynamicObject. It names the entity, the entry
 * prefix of an entry line ("entryentity.", empty for a bill head) and whether the object is a
 * flat query row (alias -> value) rather than an entity row.
 */
package kd.bos.dataentity.entity;

public class DynamicObjectType {

    private final String entity;
    private final String prefix;
    private final boolean flat;

    public DynamicObjectType(String entity, String prefix, boolean flat) {
        this.entity = entity;
        this.prefix = prefix;
        this.flat = flat;
    }

    /** The entity name, or the entry name for an entry line. */
    public String getName() {
        return prefix.isEmpty() ? entity : prefix.substring(0, prefix.length() - 1);
    }

    public String getEntity() {
        return entity;
    }

    public String getPrefix() {
        return prefix;
    }

    public boolean isFlat() {
        return flat;
    }
}
