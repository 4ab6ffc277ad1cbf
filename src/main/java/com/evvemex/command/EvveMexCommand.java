/*
 * Registers two Brigadier command trees, /evvemex and /eo, and implements the handlers they share.
 * Each handler reads live state from EvveMexMod's static Config, FlightPredictor and ModCompat,
 * then sends colored chat lines back to the command source. Toggle writes the shared enabled flag
 * that the rest of the mod reads, and calls FlightPredictor.cleanupAll when switching off. Reload
 * reruns ModCompat.initialize, but it is only reachable through /evvemex. Every handler returns 1.
 */
package com.evvemex.command;

import com.evvemex.EvveMexMod;
import com.evvemex.compat.ModCompat;
import com.evvemex.core.FlightPredictor;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/**
 * Commands for EvveMex
 */
public class EvveMexCommand {

    /**
     * Both roots are gated by the same source check with argument 2, and running the bare root
     * shows stats. The /eo tree repeats the subcommands except reload, so a new subcommand must be
     * added to both trees to work under both names.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // /evvemex (or /eo)
        dispatcher.register(
                class_2170.method_9247("evvemex")
                        .requires(source -> source.method_9259(2))
                        .executes(EvveMexCommand::showStats)
                        .then(class_2170.method_9247("stats")
                                .executes(EvveMexCommand::showStats))
                        .then(class_2170.method_9247("toggle")
                                .executes(EvveMexCommand::toggleMod))
                        .then(class_2170.method_9247("debug")
                                .executes(EvveMexCommand::showDebug))
                        .then(class_2170.method_9247("reload")
                                .executes(EvveMexCommand::reloadCompat))
        );

        // Short alias
        dispatcher.register(
                class_2170.method_9247("eo")
                        .requires(source -> source.method_9259(2))
                        .executes(EvveMexCommand::showStats)
                        .then(class_2170.method_9247("stats")
                                .executes(EvveMexCommand::showStats))
                        .then(class_2170.method_9247("toggle")
                                .executes(EvveMexCommand::toggleMod))
                        .then(class_2170.method_9247("debug")
                                .executes(EvveMexCommand::showDebug))
        );
    }

    private static int showStats(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        double mspt = FlightPredictor.getCurrentMspt();
        // A non-positive MSPT reading counts as 20 TPS, which also avoids dividing by zero.
        // Otherwise 1000/mspt is capped at 20: 40 ms gives 25, shown as 20.0, and 80 ms gives
        // 12.5.
        double tps = mspt > 0 ? Math.min(20.0, 1000.0 / mspt) : 20.0;

        Runtime runtime = Runtime.getRuntime();
        // Used heap is total minus free, and maxMemory is the same ceiling that onInitializeServer
        // used to pick the mode. Integer division truncates to whole megabytes.
        long usedMB = (runtime.totalMemory() - runtime.freeMemory()) / 1024 / 1024;
        long maxMB = runtime.maxMemory() / 1024 / 1024;
        // The product is computed in long before the cast, so usedMB*100 cannot overflow int. For
        // example, 1536 of 3072 MB gives 50.
        int memPercent = (int) (usedMB * 100 / maxMB);

        var config = EvveMexMod.getConfig();
        int flyingPlayers = FlightPredictor.getActivePlayerCount();
        int activeTickets = FlightPredictor.getTotalActiveTickets();
        boolean enabled = config.enabled;
        boolean conservative = ModCompat.shouldUseConservativeTickets();
        var mode = config.operatingMode;
        int memThreshold = config.memoryThresholdPercent;

        source.method_9226(() -> class_2561.method_43470("═══ EvveMex Stats ═══")
                .method_27692(class_124.field_1065), false);

        // TPS bands are 19 and above, 15 up to 19, and below 15. The 15 cutoff matches the
        // low-resource warning further down.
        class_124 tpsColor = tps >= 19.0 ? class_124.field_1060
                : tps >= 15.0 ? class_124.field_1054
                : class_124.field_1061;

        source.method_9226(() -> class_2561.method_43470("TPS: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format("%.1f", tps)).method_27692(tpsColor))
                .method_10852(class_2561.method_43470(String.format(" (%.1fms/tick)", mspt)).method_27692(class_124.field_1063)), false);

        // Bands are below 70 and the pause threshold, below the pause threshold, and the rest.
        // With SMOOTH's 65 or PASSIVE's 50 the middle band is empty, so everything from the
        // threshold up gets the last color.
        class_124 memColor = memPercent < Math.min(70, memThreshold) ? class_124.field_1060
                : memPercent < memThreshold ? class_124.field_1054
                : class_124.field_1061;

        source.method_9226(() -> class_2561.method_43470("Memory: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.format("%dMB/%dMB (%d%%)", usedMB, maxMB, memPercent))
                        .method_27692(memColor))
                .method_10852(class_2561.method_43470(String.format(" [pause@%d%%]", memThreshold)).method_27692(class_124.field_1063)), false);

        class_124 statusColor = enabled ? class_124.field_1060 : class_124.field_1061;
        String statusText = enabled ? "ENABLED" : "DISABLED";

        // The color follows the three Config.Mode values, so any new mode falls into the last
        // branch.
        class_124 modeColor = mode == EvveMexMod.Config.Mode.PREDICT ? class_124.field_1060
                : mode == EvveMexMod.Config.Mode.SMOOTH ? class_124.field_1075
                : class_124.field_1076;

        // The Conservative tag is appended only when ModCompat asks for conservative tickets;
        // otherwise a separate component is appended in its place.
        source.method_9226(() -> class_2561.method_43470("Status: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(statusText).method_27692(statusColor))
                .method_10852(class_2561.method_43470(" [" + mode.name() + "]").method_27692(modeColor))
                .method_10852(conservative ? class_2561.method_43470(" [Conservative]").method_27692(class_124.field_1054) : class_2561.method_43473()), false);

        source.method_9226(() -> class_2561.method_43470("Flying Players: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.valueOf(flyingPlayers)).method_27692(class_124.field_1075)), false);

        source.method_9226(() -> class_2561.method_43470("Active Tickets: ").method_27692(class_124.field_1080)
                .method_10852(class_2561.method_43470(String.valueOf(activeTickets)).method_27692(class_124.field_1075)), false);

        // Low resource warning
        if (memPercent > 80 || tps < 15.0) {
            // The memory trigger is a fixed 80 percent, independent of the per-mode pause
            // threshold shown above. With SMOOTH's 65, usage between 65 and 80 is shown in the
            // last color but raises no warning.
            source.method_9226(() -> class_2561.method_43470("⚠ Low resources detected!")
                    .method_27692(class_124.field_1061), false);
            // The toggle hint appears only for low TPS while the mod is enabled. High memory alone
            // produces the warning without the hint.
            if (tps < 15.0 && enabled) {
                source.method_9226(() -> class_2561.method_43470("  Consider: /eo toggle")
                        .method_27692(class_124.field_1080), false);
            }
        }

        return 1;
    }

    private static int toggleMod(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        var config = EvveMexMod.getConfig();

        // Flipping the flag re-enables the mod even after onInitializeServer cleared it because
        // setup validation failed.
        config.enabled = !config.enabled;

        if (config.enabled) {
            source.method_9226(() -> class_2561.method_43470("EvveMex: ")
                    .method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("ENABLED").method_27692(class_124.field_1060)), true);
        } else {
            // Only the disable path calls cleanupAll, and it runs before the feedback message. The
            // enable path just reports the new state.
            FlightPredictor.cleanupAll();
            source.method_9226(() -> class_2561.method_43470("EvveMex: ")
                    .method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470("DISABLED").method_27692(class_124.field_1061)), true);
        }

        return 1;
    }

    private static int showDebug(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        // The server is needed only to resolve player UUIDs into names for the flying-player list.
        var server = source.method_9211();

        source.method_9226(() -> class_2561.method_43470("═══ EvveMex Debug ═══")
                .method_27692(class_124.field_1065), false);

        // Config info
        var config = EvveMexMod.getConfig();
        source.method_9226(() -> class_2561.method_43470("Config:")
                .method_27692(class_124.field_1054), false);
        // This line prints the base cone and lookahead values. It prints them even when liteMode
        // is on, so it does not show the lite values.
        source.method_9226(() -> class_2561.method_43470(String.format("  Cone Angle: %d° | Lookahead: %d chunks",
                config.coneAngleDegrees, config.maxLookaheadChunks))
                .method_27692(class_124.field_1080), false);
        source.method_9226(() -> class_2561.method_43470(String.format("  MSPT Thresholds: Reduce@%.0f, Disable@%.0f",
                config.msptReduceThreshold, config.msptDisableThreshold))
                .method_27692(class_124.field_1080), false);

        // Detected mods
        var detectedMods = ModCompat.getDetectedMods();
        // Only the size of the detected-mod collection is printed, not its entries.
        source.method_9226(() -> class_2561.method_43470("Detected Mods: ")
                .method_27692(class_124.field_1054)
                .method_10852(class_2561.method_43470(String.valueOf(detectedMods.size()))
                        .method_27692(class_124.field_1075)), false);

        // Flying players debug info
        var debugInfo = FlightPredictor.getDebugInfo();

        if (debugInfo.isEmpty()) {
            source.method_9226(() -> class_2561.method_43470("No players currently flying.")
                    .method_27692(class_124.field_1080), false);
        } else {
            source.method_9226(() -> class_2561.method_43470("Flying Players:")
                    .method_27692(class_124.field_1054), false);

            // Each value array is read by position: 0 is blocks flown straight, 1 is the cone in
            // degrees, and 2 is the ticket count. Index 0 is rounded by %.0f, so 37.8 prints 38,
            // while indexes 1 and 2 are truncated by the int cast, so 44.9 prints 44.
            for (var entry : debugInfo.entrySet()) {
                UUID playerId = entry.getKey();
                double[] data = entry.getValue();

                String playerName = "Unknown";
                // A player who has left still gets a line, with the name left as "Unknown".
                class_3222 player = server.method_3760().method_14602(playerId);
                if (player != null) {
                    playerName = player.method_5477().getString();
                }

                // The name is copied into a local that is never reassigned so the message lambda
                // can capture it.
                String name = playerName;
                source.method_9226(() -> class_2561.method_43470(
                        String.format("  %s: %.0f blocks straight, %d° cone, %d tickets",
                                name, data[0], (int)data[1], (int)data[2]))
                        .method_27692(class_124.field_1080), false);
            }
        }

        return 1;
    }

    private static int reloadCompat(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();

        // Only the compatibility detection is rerun. The operating mode, memory threshold and lite
        // settings chosen at startup stay as they are.
        ModCompat.initialize();

        source.method_9226(() -> class_2561.method_43470("EvveMex: ")
                .method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470("Compatibility reloaded").method_27692(class_124.field_1060)), true);

        return 1;
    }
}
