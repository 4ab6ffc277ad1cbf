package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Minecraft's ServerChunkManager: adds and removes tickets through its ticket manager,
 * and on each tick keeps loaded exactly the chunks that hold a ticket.
 */
public class class_3215 {
    private final class_3204 ticketManager = new class_3204();
    private final Map<Long, class_2791> loaded = new HashMap<>();

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int level, T argument) {
        ticketManager.addTicket(pos.method_8324(), new class_3228<>(type, level, argument));
    }

    public <T> void method_17300(class_3230<T> type, class_1923 pos, int level, T argument) {
        ticketManager.removeTicket(pos.method_8324(), new class_3228<>(type, level, argument));
    }

    public boolean method_12123(int x, int z) {
        return loaded.containsKey(class_1923.method_8331(x, z));
    }

    /** A loaded chunk, or null; only with create does it load one. */
    public class_2791 method_12121(int x, int z, class_2806 status, boolean create) {
        long pos = class_1923.method_8331(x, z);
        return create ? loaded.computeIfAbsent(pos, k -> new class_2791()) : loaded.get(pos);
    }

    void tick(long time) {
        ticketManager.tick(time);
        loaded.keySet().retainAll(ticketManager.tickets.keySet());
        for (long pos : ticketManager.tickets.keySet()) {
            loaded.computeIfAbsent(pos, k -> new class_2791());
        }
    }
}
