package net.minecraft;

import java.util.List;
import java.util.UUID;

/**
 * Stand-in for Minecraft's PlayerManager: finds an online player by uuid.
 */
public class class_3324 {
    private final List<class_3222> players;

    public class_3324(List<class_3222> players) {
        this.players = players;
    }

    public class_3222 method_14602(UUID uuid) {
        for (class_3222 player : players) {
            if (player.method_5667().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
