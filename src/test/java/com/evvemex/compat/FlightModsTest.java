/*
 * Runs with Origins, Create, Colytra and Immersive Portals loaded. It checks that fast level
 * movement, a slow descent while riding, and riding a moving Create contraption count as flight.
 * It also checks that these mods make a marked chestplate an elytra and lower the tickets a glider
 * gets.
 */
package com.evvemex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.ServerHarness;
import com.evvemex.core.FlightPredictor;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** Runs only in the flight-mods execution: Origins, Create, Colytra and Immersive Portals loaded. */
class FlightModsTest extends ServerHarness {

    @Test
    void originsAndCreateCountAirborneMovementAsFlight() {
        class_3222 player = new class_3222("Steve");
        player.velocity = new class_243(0.6, 0, 0);  // fast and level: Origins
        assertTrue(FlightDetector.isInPredictableFlightState(player));
        // Level Origins flight at 0.6 blocks a tick gets a speed multiplier of 0.8.
        assertEquals(0.8, FlightDetector.getFlightSpeedMultiplier(player));
        player.inWater = true;
        assertFalse(FlightDetector.isInPredictableFlightState(player));
        player.inWater = false;
        player.velocity = new class_243(0.4, -0.1, 0.1);  // too slow for Origins: the top of a sprint-jump
        assertFalse(FlightDetector.isInPredictableFlightState(player), "not riding, so no contraption flight");
        player.vehicle = new class_1297(new class_1299("minecraft:minecart"));
        assertTrue(FlightDetector.isInPredictableFlightState(player));  // a slow descent while riding
        player.velocity = new class_243(0.4, -0.3, 0.1);
        // A steeper fall of 0.3 blocks a tick does not count, even while riding.
        assertFalse(FlightDetector.isInPredictableFlightState(player));

        player.onGround = true;
        class_1297 contraption = new class_1297(new class_1299("create:contraption"));
        contraption.velocity = new class_243(0.4, 0, 0);
        player.vehicle = contraption;
        // The player standing on the ground does not stop this, because the moving contraption
        // they ride decides. Once the contraption is on the ground as well, it is no flight.
        assertTrue(FlightDetector.isInPredictableFlightState(player));
        contraption.onGround = true;
        assertFalse(FlightDetector.isInPredictableFlightState(player));
    }

    @Test
    void colytraMarksAChestplateAsElytraAndPortalsCapAndShortenTickets() {
        class_3222 player = new class_3222("Steve");
        player.equipment.put(class_1304.field_6174, new class_1799(new class_1792("minecraft:diamond_chestplate"), "colytra"));
        assertTrue(FlightDetector.hasElytraEquipped(player));
        // The glider gets 48 tickets here, against 64 for the same glider in FlightPredictorTest
        // without these mods.
        assertEquals(48, FlightPredictor.processPlayer(glider("Bea", 8, 8, 1.5, 0), world, 0));
        ticks(60);
        assertTrue(tickets(world).isEmpty(), "conservative tickets expire after 60 ticks, not 100");
    }
}
