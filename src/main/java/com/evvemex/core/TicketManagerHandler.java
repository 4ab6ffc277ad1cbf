/*
 * Thin static wrappers that add or remove chunk tickets through the chunk manager returned by
 * world.method_14178().
 */
package com.evvemex.core;

import com.evvemex.EvveMexMod;

import net.minecraft.class_1923;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3230;

public final class TicketManagerHandler {
    private TicketManagerHandler() {}

    private static volatile boolean hasFailedOnce = false;

    /**
     * Only logs and reports success.
     */
    public static boolean validateSetup() {
        EvveMexMod.LOGGER.info("TicketManagerHandler initialized (using public API)");
        return true;
    }

    /**
     * Always returns true; FlightPredictor tracks a chunk only when this returns true.
     */
    public static <T> boolean addTicket(class_3218 world, class_3230<T> type,
                                        class_1923 pos, int level, T argument) {

        world.method_14178().method_17297(type, pos, level, argument);
        return true;
    }

    /**
     * Takes the chunk manager directly for callers that already hold it, skipping the per-call
     * lookup from the world.
     */
    public static <T> void addTicketFast(class_3215 chunkManager,
                                         class_3230<T> type, class_1923 pos, int level, T argument) {
        chunkManager.method_17297(type, pos, level, argument);
    }

    public static <T> void removeTicket(class_3218 world, class_3230<T> type,
                                        class_1923 pos, int level, T argument) {

        world.method_14178().method_17300(type, pos, level, argument);
    }

    public static boolean hasFailedOnce() {
        return hasFailedOnce;
    }
}
