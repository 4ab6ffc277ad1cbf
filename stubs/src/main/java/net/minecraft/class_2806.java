package net.minecraft;

/**
 * Stand-in for Minecraft's ChunkStatus: the full status, the one the mod asks for.
 */
public final class class_2806 {
    public static final class_2806 field_12803 = new class_2806();

    private class_2806() {}
}
