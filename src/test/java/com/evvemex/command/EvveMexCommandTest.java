/*
 * Runs the mod's commands through the harness dispatcher and checks their exact feedback. It
 * covers the stats report and its low-resource hint, toggling, the per-player debug list, and
 * which nodes exist under evvemex and eo at which permission level.
 */
package com.evvemex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.ServerHarness;
import com.evvemex.core.FlightPredictor;

import java.util.Arrays;
import java.util.List;

import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

class EvveMexCommandTest extends ServerHarness {

    @Test
    void statsAnswerUnderBothNames() {
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        assertTrue(FlightPredictor.getTotalActiveTickets() > 0);
        for (String command : List.of("evvemex", "evvemex stats", "eo", "eo stats")) {
            String stats = run(command);
            // With every tick time at zero, the report reads 20.0 TPS at 0.0 ms a tick. Memory
            // depends on the JVM, so only the prefix is compared.
            assertTrue(stats.startsWith("═══ EvveMex Stats ═══\nTPS: 20.0 (0.0ms/tick)\nMemory: "), stats);
            assertTrue(stats.contains("[pause@75%]\nStatus: ENABLED [PREDICT]\nFlying Players: 1\nActive Tickets: "
                    + FlightPredictor.getTotalActiveTickets() + "\n"), stats);
            assertFalse(stats.contains("Low resources"), stats);
        }
    }

    @Test
    void lowTpsWarnsAndHintsToggleOnlyWhileEnabled() {
        // 100 ms a tick gives 1000 / 100 = 10.0 TPS, which is low enough for the warning.
        Arrays.fill(SERVER.tickTimes, 100_000_000L);
        ticks(5);
        String stats = run("eo");
        assertTrue(stats.contains("TPS: 10.0 (100.0ms/tick)\n"), stats);
        assertTrue(stats.endsWith("Active Tickets: 0\n⚠ Low resources detected!\n  Consider: /eo toggle\n"), stats);
        // Once the mod is disabled, the warning stays but the hint to toggle is gone.
        run("eo toggle");
        assertTrue(run("eo").endsWith("Active Tickets: 0\n⚠ Low resources detected!\n"));
    }

    @Test
    void toggleFlipsTheModAndClearsFlightState() {
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        assertEquals(1, FlightPredictor.getActivePlayerCount());
        assertEquals("EvveMex: DISABLED\n", run("eo toggle"));
        assertTrue(run("eo").contains("Status: DISABLED [PREDICT]\nFlying Players: 0\nActive Tickets: 0\n"));
        // Ten ticks span two runs, and neither run tracks the glider while the mod is disabled.
        ticks(10);
        assertEquals(0, FlightPredictor.getActivePlayerCount());
        assertEquals("EvveMex: ENABLED\n", run("evvemex toggle"));
        ticks(5);
        assertEquals(1, FlightPredictor.getActivePlayerCount());
    }

    @Test
    void debugNamesEachFlyerFromThePlayerList() {
        assertTrue(run("eo debug").endsWith("Detected Mods: 0\nNo players currently flying.\n"));
        class_3222 steve = online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        String debug = run("eo debug");
        assertTrue(debug.contains("  Cone Angle: 45° | Lookahead: 12 chunks\n  MSPT Thresholds: Reduce@40, Disable@50\n"), debug);
        assertTrue(debug.endsWith("Flying Players:\n  Steve: 0 blocks straight, 45° cone, "
                + FlightPredictor.getTotalActiveTickets() + " tickets\n"), debug);
        // With Steve removed from the player list, his flight state is still listed, but under the
        // name Unknown.
        PLAYERS.remove(steve);
        assertTrue(run("evvemex debug").contains("\n  Unknown: 0 blocks straight, 45° cone"));
    }

    @Test
    void reloadOnlyUnderEvvemexAndEveryNodeNeedsLevelTwo() {
        assertEquals("EvveMex: Compatibility reloaded\n", run("evvemex reload"));
        assertEquals("Unknown or incomplete command: eo reload", run("eo reload"));
        // At level 1 the source fails the node's requirement, and the dispatcher reports that like
        // an unknown command. Level 2 passes.
        assertEquals("Unknown or incomplete command: evvemex stats", run(1, "evvemex stats"));
        assertTrue(run(2, "eo").contains("Status: ENABLED"));
    }
}
