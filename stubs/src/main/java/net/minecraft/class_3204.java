package net.minecraft;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Minecraft's ChunkTicketManager: the tickets on each chunk, each dropped once its
 * type's expiry has passed.
 */
public class class_3204 {
    /** Packed chunk position to the tickets it holds. */
    public final Map<Long, Set<class_3228<?>>> tickets = new HashMap<>();
    private long time;

    /** Adding an equal ticket again renews it. */
    void addTicket(long pos, class_3228<?> ticket) {
        ticket.addedAt = time;
        Set<class_3228<?>> held = tickets.computeIfAbsent(pos, k -> new HashSet<>());
        held.remove(ticket);
        held.add(ticket);
    }

    void removeTicket(long pos, class_3228<?> ticket) {
        Set<class_3228<?>> held = tickets.get(pos);
        if (held != null && held.remove(ticket) && held.isEmpty()) {
            tickets.remove(pos);
        }
    }

    void tick(long time) {
        this.time = time;
        tickets.values().removeIf(held -> {
            held.removeIf(t -> t.type.expiryTicks > 0 && time - t.addedAt >= t.type.expiryTicks);
            return held.isEmpty();
        });
    }
}
