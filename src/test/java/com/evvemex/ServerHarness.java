package com.evvemex;

import com.evvemex.core.FlightPredictor;
import com.evvemex.mixin.ServerChunkManagerAccessor;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3228;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.BeforeEach;

/**
 * Starts the stand-in server once per test JVM, as the start does (entrypoint from fabric.mod.json,
 * mixins woven by the agent, commands registered), and gives each test a new overworld with no
 * players, the config as it stood after start, no flight state and zero tick times.
 */
public abstract class ServerHarness {
    protected static final List<class_3222> PLAYERS = new ArrayList<>();
    protected static final MinecraftServer SERVER = Main.start(PLAYERS);
    protected static final EvveMexMod.Config CONFIG = EvveMexMod.getConfig();
    private static final EvveMexMod.Config AFTER_START = copy(CONFIG, new EvveMexMod.Config());

    protected class_3218 world;

    @BeforeEach
    void freshWorld() {
        copy(AFTER_START, CONFIG);
        PLAYERS.clear();
        Arrays.fill(SERVER.tickTimes, 0);
        FlightPredictor.cleanupAll();
        world = new class_3218(SERVER, PLAYERS);
    }

    private static EvveMexMod.Config copy(EvveMexMod.Config from, EvveMexMod.Config to) {
        try {
            for (Field field : EvveMexMod.Config.class.getFields()) {
                field.set(to, field.get(from));
            }
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
        return to;
    }

    /** A gliding player, not yet online. */
    protected static class_3222 glider(String name, double x, double z, double velX, double velZ) {
        class_3222 player = new class_3222(name);
        player.x = x;
        player.z = z;
        player.velocity = new class_243(velX, 0, velZ);
        player.gliding = true;
        return player;
    }

    protected static class_3222 online(class_3222 player) {
        PLAYERS.add(player);
        return player;
    }

    protected void ticks(int count) {
        for (int i = 0; i < count; i++) {
            world.tick(() -> true);
        }
    }

    /** The world's tickets by packed chunk position, read through the accessor mixin. */
    protected static Map<Long, Set<class_3228<?>>> tickets(class_3218 world) {
        return ((ServerChunkManagerAccessor) world.method_14178()).getTicketManager().tickets;
    }

    /** The feedback of a command run at this permission level, or the dispatcher's error. */
    protected static String run(int level, String command) {
        StringBuilder out = new StringBuilder();
        try {
            SERVER.dispatcher.execute(command, new class_2168(SERVER, level, text -> out.append(text.getString()).append('\n')));
        } catch (CommandSyntaxException e) {
            out.append(e.getMessage());
        }
        return out.toString();
    }

    protected static String run(String command) {
        return run(4, command);
    }
}
