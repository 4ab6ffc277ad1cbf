/*
 * Checks flight detection with no flight mods loaded. Only gliding counts as predictable flight,
 * and the speed multiplier follows gliding speed. In the chest slot, either the elytra item or an
 * item whose id the detector accepts, here dragons:Dragon_Wings, counts as an elytra.
 */
package com.evvemex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evvemex.ServerHarness;

import net.minecraft.class_1304;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_243;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;

/** With no flight or elytra mod loaded; FlightModsTest covers them. */
class FlightDetectorTest extends ServerHarness {

    @Test
    void onlyGlidingIsFlightWithoutFlightMods() {
        class_3222 player = glider("Steve", 0, 0, 2.0, 0);
        assertTrue(FlightDetector.isInPredictableFlightState(player));
        // Gliding at 2.0 blocks a tick gives 1.5, and gliding at 1.0 gives 1.0.
        assertEquals(1.5, FlightDetector.getFlightSpeedMultiplier(player));
        player.velocity = new class_243(1.0, 0, 0);
        assertEquals(1.0, FlightDetector.getFlightSpeedMultiplier(player));
        player.gliding = false;
        player.velocity = new class_243(2.0, 0, 0);  // airborne and fast, as Origins flight would be
        // Fast movement without gliding is not flight here, and its multiplier falls back to 1.0.
        assertFalse(FlightDetector.isInPredictableFlightState(player));
        assertEquals(1.0, FlightDetector.getFlightSpeedMultiplier(player));
    }

    @Test
    void elytraIsTheItemOrAnIdNamingOneInTheChestSlot() {
        class_3222 player = new class_3222("Steve");
        assertFalse(FlightDetector.hasElytraEquipped(player));
        player.equipment.put(class_1304.field_6174, new class_1799(class_1802.field_8833));
        assertTrue(FlightDetector.hasElytraEquipped(player));
        player.equipment.put(class_1304.field_6174, new class_1799(new class_1792("dragons:Dragon_Wings")));
        assertTrue(FlightDetector.hasElytraEquipped(player));
        // A chestplate marked colytra counts only while Colytra is loaded; FlightModsTest checks
        // that case.
        player.equipment.put(class_1304.field_6174, new class_1799(new class_1792("minecraft:diamond_chestplate"), "colytra"));
        assertFalse(FlightDetector.hasElytraEquipped(player), "Colytra is not loaded");
    }
}
