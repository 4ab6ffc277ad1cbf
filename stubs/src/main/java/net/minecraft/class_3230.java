package net.minecraft;

import java.util.Comparator;

/**
 * Stand-in for Minecraft's ChunkTicketType: a name and the ticks after which its tickets expire
 * (0 for never).
 */
public class class_3230<T> {
    private final String name;
    final long expiryTicks;

    private class_3230(String name, long expiryTicks) {
        this.name = name;
        this.expiryTicks = expiryTicks;
    }

    /** The comparator only orders tickets in the real ticket manager; this one keeps them in sets. */
    public static <T> class_3230<T> method_20628(String name, Comparator<T> comparator, int expiryTicks) {
        return new class_3230<>(name, expiryTicks);
    }

    @Override
    public String toString() {
        return name;
    }
}
