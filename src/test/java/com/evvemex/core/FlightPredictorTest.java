/*
 * Calls FlightPredictor.processPlayer directly on gliders in chunk (0, 0) and reads back ticket
 * counts, debug info and tracked state. The tests cover lookahead against MSPT and speed, cone
 * narrowing on straight flight, the bounds set by memory, lite mode and expiry, the query methods,
 * and the TicketManagerHandler calls. processPlayer's result is compared with the tickets newly
 * added.
 */
package com.evvemex.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.ServerHarness;
import com.evvemex.mixin.ChunkTicketManagerAccessor;
import com.evvemex.mixin.ServerChunkManagerAccessor;

import java.util.Arrays;
import java.util.Set;

import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_3204;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3228;

import org.junit.jupiter.api.Test;

class FlightPredictorTest extends ServerHarness {

    /** Tickets for a new glider in chunk (0, 0) heading +x. */
    private int ticketsAhead(double speed, double mspt) {
        return FlightPredictor.processPlayer(glider("Steve", 8, 8, speed, 0), world, mspt);
    }

    private static class_243 heading(double degrees) {
        // Builds a velocity of 1.5 blocks a tick turned the given degrees from +x towards +z, so 0
        // degrees points along +x.
        return new class_243(1.5 * Math.cos(Math.toRadians(degrees)), 0, 1.5 * Math.sin(Math.toRadians(degrees)));
    }

    private static double tracked(class_3222 player) {
        return FlightPredictor.getDebugInfo().get(player.uuid)[2];
    }

    @Test
    void lookaheadShrinksWithMsptAndGrowsWithSpeed() {
        CONFIG.coneAngleDegrees = 0;  // a line of chunks, one per chunk of lookahead
        assertEquals(12, ticketsAhead(1.5, 0));
        // The counts fit a lookahead cut linearly between the 40 ms reduce and 50 ms disable
        // thresholds. At 45 ms, 12 × (50 − 45) / 10 = 6. At 49.9 ms the same sum gives 0.12, so
        // the floor of 4 applies instead.
        assertEquals(6, ticketsAhead(1.5, 45));
        assertEquals(4, ticketsAhead(1.5, 49.9), "never below the minimum");
        assertEquals(0, ticketsAhead(1.5, 50.1));
        // Speed raises the lookahead: 18 = 12 × 1.5, and at 2.5 blocks a tick 27 = 18 × 1.5. At
        // 0.4 the glider gets nothing.
        assertEquals(18, ticketsAhead(1.8, 0), "gliding above 1.5 blocks a tick looks 1.5 times as far");
        assertEquals(27, ticketsAhead(2.5, 0), "above the high-speed threshold, 1.5 times more");
        assertEquals(0, ticketsAhead(0.4, 0));
    }

    @Test
    void coneNarrowsOnStraightFlightAndTurnsReset() {
        ticks(1);  // world time 0 would mark the straight segment as not yet started
        class_3222 steve = glider("Steve", 8, 8, 1.5, 0);
        // Each call moves Steve 32 blocks, two chunks, along +x, and the first call only starts
        // the segment. Six calls therefore give 5 × 32 = 160 blocks, with the cone down from 45 to
        // 25 degrees.
        for (int call = 0; call < 6; call++) {
            FlightPredictor.processPlayer(steve, world, 0);
            steve.x += 32;
        }
        assertEquals(160, FlightPredictor.getStraightFlightDistance(steve.uuid));
        assertEquals(25, FlightPredictor.getDebugInfo().get(steve.uuid)[1]);
        steve.velocity = heading(3);  // within the tolerance of the straight course
        for (int call = 0; call < 3; call++) {
            FlightPredictor.processPlayer(steve, world, 0);
            steve.x += 32;
        }
        // Three more calls within the tolerance extend the same segment to 8 × 32 = 256 blocks,
        // and the cone falls to 5 degrees.
        assertEquals(256, FlightPredictor.getStraightFlightDistance(steve.uuid));
        assertEquals(5, FlightPredictor.getDebugInfo().get(steve.uuid)[1]);

        steve.velocity = heading(30);  // a new course, but no sharp turn: tracked chunks stay tracked
        int drift = FlightPredictor.processPlayer(steve, world, 0);
        assertEquals(0, FlightPredictor.getStraightFlightDistance(steve.uuid));
        // Only chunks not yet tracked are ticketed, so this call adds fewer than the tracked
        // total.
        assertTrue(drift < tracked(steve), drift + " of " + tracked(steve));
        steve.velocity = heading(80);  // a sharp turn drops the tracked set, so all are ticketed anew
        assertEquals(tracked(steve), FlightPredictor.processPlayer(steve, world, 0));
    }

    @Test
    void memoryThresholdCapsAndExpiryBoundTheTickets() {
        // A threshold of -1 percent is below any memory reading, so the predictor pauses and keeps
        // no state.
        CONFIG.memoryThresholdPercent = -1;
        assertEquals(0, ticketsAhead(1.5, 0));
        assertEquals(0, FlightPredictor.getActivePlayerCount());
        CONFIG.memoryThresholdPercent = 75;
        assertEquals(64, ticketsAhead(1.5, 0));
        ticks(60);
        assertEquals(64, tickets(world).size(), "held for the configured 100 ticks without conservative mods");
        // After 100 ticks in all, every ticket has expired, which matches the TTL of 100.
        ticks(40);
        assertTrue(tickets(world).isEmpty());

        CONFIG.liteMode = true;
        class_3218 lite = new class_3218(SERVER, PLAYERS);
        // In lite mode, at most 32 tickets are issued, each 1 to 6 chunks ahead and within 30
        // degrees of the +x heading. A fresh world keeps these tickets apart from the first
        // world's.
        int issued = FlightPredictor.processPlayer(glider("Bea", 8, 8, 1.5, 0), lite, 0);
        assertTrue(issued > 0 && issued <= 32, "lite cap: " + issued);
        assertEquals(issued, tickets(lite).size());
        for (long pos : tickets(lite).keySet()) {
            int x = class_1923.method_8325(pos);
            int z = class_1923.method_8332(pos);
            assertTrue(x >= 1 && x <= 6 && Math.abs(Math.toDegrees(Math.atan2(z, x))) <= 30, x + "," + z);
        }
    }

    @Test
    void queriesReportMsptAndEachPlayersState() {
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        // The first 20 entries are 30 ms and the other 80 are 900 ms. The reported MSPT is 30.0,
        // the mean of the first 20 alone.
        Arrays.fill(SERVER.tickTimes, 0, 20, 30_000_000L);
        Arrays.fill(SERVER.tickTimes, 20, 100, 900_000_000L);
        FlightPredictor.cleanupAll();
        assertEquals(30.0, FlightPredictor.getCurrentMspt(), "the first 20 tick times only");
        int memory = FlightPredictor.getMemoryPercent();
        assertTrue(memory >= 0 && memory <= 100);

        class_3222 bea = glider("Bea", 8, 8, 1.5, 0);
        FlightPredictor.processPlayer(bea, world, 0);
        assertEquals(1, FlightPredictor.getActivePlayerCount());
        assertEquals(64, FlightPredictor.getTotalActiveTickets());
        assertEquals(0, FlightPredictor.getStraightFlightDistance(bea.uuid));
        // After cleanup, getStraightFlightDistance gives -1 for a player with no state. A tracked
        // player at the start of a segment gives 0.
        FlightPredictor.cleanupPlayerTickets(bea.uuid);
        assertEquals(-1, FlightPredictor.getStraightFlightDistance(bea.uuid));
        FlightPredictor.processPlayer(bea, world, 0);
        bea.gliding = false;
        assertEquals(0, FlightPredictor.processPlayer(bea, world, 0));
        assertEquals(0, FlightPredictor.getActivePlayerCount(), "leaving flight drops the state");
    }

    @Test
    void ticketCallsReachTheWorldsTicketManager() {
        class_3215 chunkManager = world.method_14178();
        class_3204 ticketManager = ((ServerChunkManagerAccessor) chunkManager).getTicketManager();
        class_1923 pos = new class_1923(-3, 7);
        class_3228<class_1923> ticket = new class_3228<>(FlightPredictor.ELYTRA_TICKET, 33, pos);
        // addTicket reports success and leaves exactly this ticket (type, level 33 and argument)
        // under the chunk's packed key.
        assertTrue(TicketManagerHandler.addTicket(world, FlightPredictor.ELYTRA_TICKET, pos, 33, pos));
        assertEquals(Set.of(ticket), ticketManager.tickets.get(pos.method_8324()));
        TicketManagerHandler.removeTicket(world, FlightPredictor.ELYTRA_TICKET, pos, 33, pos);
        assertTrue(ticketManager.tickets.isEmpty());
        TicketManagerHandler.addTicketFast(chunkManager, FlightPredictor.ELYTRA_TICKET, pos, 33, pos);
        ((ChunkTicketManagerAccessor) ticketManager).invokeRemoveTicket(pos.method_8324(), ticket);
        assertTrue(ticketManager.tickets.isEmpty());
        ((ChunkTicketManagerAccessor) ticketManager).invokeAddTicket(pos.method_8324(), ticket);
        ticks(1);
        assertTrue(chunkManager.method_12123(-3, 7));
    }
}
