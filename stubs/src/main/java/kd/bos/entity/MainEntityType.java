/*
 * Stand-in for the host platform: the metadata of an entity (name, display name, main-org field).
 */
package kd.bos.entity;

public class MainEntityType {

    private final String name;
    private final String displayName;
    private final String mainOrg;

    public MainEntityType(String name, String displayName, String mainOrg) {
        this.name = name;
        this.displayName = displayName;
        this.mainOrg = mainOrg;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMainOrg() {
        return mainOrg;
    }
}
