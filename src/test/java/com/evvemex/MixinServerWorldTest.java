/*
 * Drives the world tick through ServerHarness and checks what the mod does inside it. In predict
 * mode, gliders get chunk tickets ahead of them on the fifth tick. A run visits a capped number of
 * players in turn, high MSPT stops it, and smooth mode drains its queue at a fixed rate. Closing
 * the world drops flight state.
 */
package com.evvemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.core.ChunkLoadSmoother;
import com.evvemex.core.FlightPredictor;

import java.util.Arrays;

import net.minecraft.class_1923;
import net.minecraft.class_243;
import net.minecraft.class_3222;
import net.minecraft.class_3228;

import org.junit.jupiter.api.Test;

class MixinServerWorldTest extends ServerHarness {

    @Test
    void predictTicksTicketUnloadedChunksAheadOfGliders() {
        online(glider("Steve", 8, 8, 1.5, 0));
        // This walker moves as fast as the glider but does not glide, and the active count below
        // stays at 1, so speed alone does not get a player tracked.
        class_3222 walker = online(new class_3222("Alex"));
        walker.velocity = new class_243(1.5, 0, 0);
        // Four ticks of a fresh world leave no tickets and the fifth adds them, so the prediction
        // run falls on the fifth tick.
        ticks(4);
        assertTrue(tickets(world).isEmpty());
        ticks(1);
        assertSame(SERVER, EvveMexMod.getServer());
        assertEquals(1, FlightPredictor.getActivePlayerCount());
        assertEquals(FlightPredictor.getTotalActiveTickets(), tickets(world).size());
        tickets(world).forEach((pos, held) -> {
            assertTrue(class_1923.method_8325(pos) > 0, "ahead of the player");
            class_3228<?> ticket = held.iterator().next();
            assertEquals("evvemex 33 " + new class_1923(pos), ticket.type + " " + ticket.level + " " + ticket.argument);
        });
        ticks(1);
        // The ticketed chunks are loaded now, so a glider on the same course needs no ticket.
        assertEquals(0, FlightPredictor.processPlayer(glider("Bea", 8, 8, 1.5, 0), world, 0));
    }

    @Test
    void eachRunVisitsUpToMaxPlayersRoundRobin() {
        CONFIG.maxPlayersPerTick = 2;
        online(new class_3222("Alex"));
        online(glider("Steve", 8, 8, 1.5, 0));
        online(glider("Bea", 8, 800, 1.5, 0));
        // Alex is first in the list and the cap is two, so the first run reaches Alex and Steve,
        // of whom only Steve glides. The next run reaches Bea, which makes the count 2.
        ticks(5);
        assertEquals(1, FlightPredictor.getActivePlayerCount());
        ticks(5);
        assertEquals(2, FlightPredictor.getActivePlayerCount());
    }

    @Test
    void msptAboveTheDisableThresholdStopsTheRun() {
        // 51 ms per tick is above the 50 ms disable threshold, so the run registers the server but
        // tracks no one and adds no tickets.
        Arrays.fill(SERVER.tickTimes, 51_000_000L);
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        assertSame(SERVER, EvveMexMod.getServer());
        assertEquals(0, FlightPredictor.getActivePlayerCount());
        assertTrue(tickets(world).isEmpty());
    }

    @Test
    void smoothTickTakesQueuedChunksAtTheConfiguredRate() {
        CONFIG.operatingMode = EvveMexMod.Config.Mode.SMOOTH;
        ChunkLoadSmoother.clearQueue();
        ChunkLoadSmoother.resetStats();
        for (int x = 0; x < 40; x++) {
            ChunkLoadSmoother.queueChunk(x, 0);
        }
        // Of the 40 chunks offered, 8 are dropped, so the queue holds at most 32.
        assertEquals("Queued: 40, Processed: 0, Dropped: 8, Pending: 32", ChunkLoadSmoother.getStats());
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        // One run takes 2 chunks, which leaves 30. SMOOTH mode adds no tickets.
        assertEquals(30, ChunkLoadSmoother.getQueueSize());
        ChunkLoadSmoother.onTick(world);
        assertEquals(30, ChunkLoadSmoother.getQueueSize(), "the same world time shares one budget");
        ticks(5);
        assertEquals(28, ChunkLoadSmoother.getQueueSize());
        assertTrue(tickets(world).isEmpty());
        ChunkLoadSmoother.resetStats();
        assertEquals("Queued: 0, Processed: 0, Dropped: 0, Pending: 28", ChunkLoadSmoother.getStats());
        ChunkLoadSmoother.clearQueue();
        assertEquals(0, ChunkLoadSmoother.getQueueSize());
    }

    @Test
    void closeClearsFlightStateAndTheServerIsRegisteredAgain() {
        online(glider("Steve", 8, 8, 1.5, 0));
        ticks(5);
        // The cleared server stays cleared over the next five ticks, and Steve's flight state
        // stays as well. Only world.close drops that state, and after it the next ticks register
        // the server again.
        EvveMexMod.setServer(null);
        ticks(5);
        assertNull(EvveMexMod.getServer());
        assertEquals(1, FlightPredictor.getActivePlayerCount());
        world.close();
        assertEquals(0, FlightPredictor.getActivePlayerCount());
        ticks(5);
        assertSame(SERVER, EvveMexMod.getServer());
    }
}
