/*
 * Stand-in for the host platform: the metadata of a bill entity.
 */
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String displayName, String mainOrg) {
        super(name, displayName, mainOrg);
    }
}
