package net.minecraft;

/**
 * Stand-in for Minecraft's ChunkPos: a chunk's x and z, packed into one long and back.
 */
public record class_1923(int x, int z) {

    public class_1923(long packed) {
        this(method_8325(packed), method_8332(packed));
    }

    public static long method_8331(int x, int z) {
        return (x & 0xFFFFFFFFL) | (z & 0xFFFFFFFFL) << 32;
    }

    public static int method_8325(long packed) {
        return (int) packed;
    }

    public static int method_8332(long packed) {
        return (int) (packed >>> 32);
    }

    public long method_8324() {
        return method_8331(x, z);
    }
}
