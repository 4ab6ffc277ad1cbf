package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/**
 * Stand-in for a Fabric dedicated server's start. Each argument is a player:
 * name,x,z,velocityX,velocityZ,gliding (true or false). The overworld ticks 20 times a second; each
 * line of standard input runs as a console command at op level 4, and stop or the end of input
 * closes the world.
 */
public final class Main {
    private Main() {}

    /** Calls each mod's server entrypoint, makes the server and fires command registration. */
    public static MinecraftServer start(List<class_3222> players) {
        FabricLoader.getInstance().getEntrypoints("server", DedicatedServerModInitializer.class)
                .forEach(DedicatedServerModInitializer::onInitializeServer);
        MinecraftServer server = new MinecraftServer(players);
        CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, null, null);
        return server;
    }

    public static void main(String[] args) throws Exception {
        List<class_3222> players = new ArrayList<>();
        for (String arg : args) {
            String[] field = arg.split(",");
            class_3222 player = new class_3222(field[0]);
            player.x = Double.parseDouble(field[1]);
            player.z = Double.parseDouble(field[2]);
            player.velocity = new class_243(Double.parseDouble(field[3]), 0, Double.parseDouble(field[4]));
            player.gliding = Boolean.parseBoolean(field[5]);
            player.onGround = !player.gliding;
            players.add(player);
        }
        MinecraftServer server = start(players);
        class_2168 console = new class_2168(server, 4, text -> System.out.println(text.getString()));
        // Ticks and commands share one thread, as on the real server thread.
        ScheduledExecutorService serverThread = Executors.newSingleThreadScheduledExecutor();
        serverThread.scheduleAtFixedRate(server::tick, 0, 50, TimeUnit.MILLISECONDS);
        System.out.println("Done! " + players.size() + " player(s) online; type a command, or stop");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null; ) {
            String command = line.strip().replaceFirst("^/", "");
            if (command.equals("stop")) {
                break;
            }
            if (!command.isEmpty()) {
                serverThread.submit(() -> {
                    try {
                        server.dispatcher.execute(command, console);
                    } catch (CommandSyntaxException e) {
                        System.out.println(e.getMessage());
                    }
                }).get();
            }
        }
        serverThread.submit(server.overworld::close).get();
        System.out.println("World closed");
        System.exit(0);
    }
}
