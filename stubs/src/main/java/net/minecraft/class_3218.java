package net.minecraft;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

/**
 * Stand-in for Minecraft's ServerWorld: its time, its players and its chunk manager.
 */
public class class_3218 {
    private final MinecraftServer server;
    private final List<class_3222> players;
    private final class_3215 chunkManager = new class_3215();
    private long time;

    public class_3218(MinecraftServer server, List<class_3222> players) {
        this.server = server;
        this.players = players;
    }

    /** Advances the time, moves each player by its velocity and lets the chunk manager tick. */
    public void tick(BooleanSupplier shouldKeepTicking) {
        time++;
        for (class_3222 player : players) {
            player.x += player.velocity.field_1352;
            player.z += player.velocity.field_1350;
        }
        chunkManager.tick(time);
    }

    /** The world keeps nothing on disk, so there is nothing to save or release. */
    public void close() {
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public List<class_3222> method_18456() {
        return players;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public long method_8510() {
        return time;
    }
}
