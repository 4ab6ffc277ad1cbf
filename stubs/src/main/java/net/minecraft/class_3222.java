package net.minecraft;

import java.util.EnumMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's ServerPlayerEntity: a named entity that may glide and wear equipment.
 */
public class class_3222 extends class_1297 {
    private final String name;
    /**
     * Set directly here; Minecraft reads gliding from entity flags that its own elytra handling
     * sets.
     */
    public boolean gliding;
    public final Map<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);

    public class_3222(String name) {
        super(new class_1299("minecraft:player"));
        this.name = name;
    }

    public boolean method_6128() {
        return gliding;
    }

    public class_1799 method_6118(class_1304 slot) {
        return equipment.getOrDefault(slot, new class_1799(null));
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(name);
    }
}
