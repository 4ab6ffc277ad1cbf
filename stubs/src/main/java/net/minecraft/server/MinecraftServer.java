package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.util.List;

import net.minecraft.class_2168;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3324;

/**
 * Stand-in for Minecraft's MinecraftServer: one overworld, its players, the command dispatcher and
 * the time each recent tick took.
 */
public class MinecraftServer {
    public final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    public final class_3218 overworld;
    /** Nanoseconds per tick for the last 100 ticks, written round the ring. */
    public final long[] tickTimes = new long[100];
    private final class_3324 playerManager;
    private int ticks;

    public MinecraftServer(List<class_3222> players) {
        playerManager = new class_3324(players);
        overworld = new class_3218(this, players);
    }

    public void tick() {
        long start = System.nanoTime();
        overworld.tick(() -> true);
        tickTimes[ticks++ % tickTimes.length] = System.nanoTime() - start;
    }

    public long[] method_54835() {
        return tickTimes;
    }

    public class_3324 method_3760() {
        return playerManager;
    }
}
