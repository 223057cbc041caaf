// Stand-in for the platform's kd.bos.entity.MainEntityType.
package kd.bos.entity;

public class MainEntityType {
    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    /** The entity (form) id. */
    public String getName() {
        return name;
    }
}
