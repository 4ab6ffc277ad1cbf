package net.minecraft;

import java.util.Objects;

/**
 * Stand-in for Minecraft's ChunkTicket: type, level and argument, which make two tickets equal,
 * and the world time at which it was last added.
 */
public class class_3228<T> {
    public final class_3230<T> type;
    public final int level;
    public final T argument;
    long addedAt;

    public class_3228(class_3230<T> type, int level, T argument) {
        this.type = type;
        this.level = level;
        this.argument = argument;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_3228<?> ticket && type == ticket.type && level == ticket.level
                && Objects.equals(argument, ticket.argument);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, level, argument);
    }
}
