package net.minecraft;

/**
 * Stand-in for Minecraft's EntityType: its string form is its id.
 */
public class class_1299 {
    private final String id;

    public class_1299(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
