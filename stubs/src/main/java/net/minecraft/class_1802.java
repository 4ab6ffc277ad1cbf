package net.minecraft;

/**
 * Stand-in for Minecraft's Items: the one item the mod names.
 */
public final class class_1802 {
    public static final class_1792 field_8833 = new class_1792("minecraft:elytra");

    private class_1802() {}
}
