package com.evvemex.compat;

import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_3222;

/**
 * Flight state detector that works with elytra-like mods.
 * Goes beyond simple elytra equipment check to detect actual flight state.
 *
 * Supported detection scenarios:
 * - Original vanilla elytra
 * - Colytra (chest piece carrying an elytra marker)
 * - Origins (airborne movement heuristic)
 * - Create (contraption flight)
 */
public final class FlightDetector {

    private FlightDetector() {}

    /**
     * Check if player should be considered "flying" for optimization purposes.
     * This is more comprehensive than just "has elytra equipped".
     */
    public static boolean isInPredictableFlightState(class_3222 player) {
        // Standard check: actually gliding with elytra
        if (player.method_6128()) {
            return true;
        }

        // If alternative flight mods are present, use extended detection
        if (!ModCompat.hasAlternativeFlightMods()) {
            // Without any flight or elytra mod, only gliding counts. This skips the Origins and
            // Create heuristics entirely.
            return false;
        }

        // Origins: player is airborne and moving fast
        if (ModCompat.isModLoaded(ModCompat.KnownMod.ORIGINS)) {
            if (isOriginsFlying(player)) {
                return true;
            }
        }

        // Create: player is on a contraption moving through air
        if (ModCompat.isModLoaded(ModCompat.KnownMod.CREATE)) {
            if (isCreateFlying(player)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Check if player has elytra equipped in the chest slot.
     * Compatible with Colytra.
     */
    public static boolean hasElytraEquipped(class_3222 player) {
        // Only the chest slot is examined. An elytra held in any other slot is not seen here.
        class_1799 chestItem = player.method_6118(class_1304.field_6174);

        // Standard elytra in chest
        if (isElytraItem(chestItem)) {
            return true;
        }

        // Colytra: chest item carries a "colytra" NBT entry
        if (ModCompat.isModLoaded(ModCompat.KnownMod.COLYTRA)) {
            // The empty check comes first so the NBT lookup is only made on a real item.
            if (!chestItem.method_7960()) {
                if (chestItem.method_7985() && chestItem.method_7969().method_10545("colytra")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Determine if an ItemStack is recognized as an elytra or elytra-like item.
     */
    private static boolean isElytraItem(class_1799 stack) {
        if (stack.method_7960()) return false;

        // Standard elytra
        if (stack.method_31574(class_1802.field_8833)) {
            return true;
        }

        // Matching is a case-insensitive substring test on the item's string form. Any id
        // containing "elytra" or "wing" counts.
        String idPath = stack.method_7909().toString().toLowerCase();

        // Common patterns for elytra-like items from various mods
        if (idPath.contains("elytra") || idPath.contains("wing")) {
            return true;
        }

        return false;
    }

    /**
     * Detect Origins-based flight.
     */
    private static boolean isOriginsFlying(class_3222 player) {
        // Player is in the air (not in water or lava) and moving fast
        if (!player.method_24828() && !player.method_5799() && !player.method_5771()) {
            // For example, components 0.4 and 0.3 give 0.5. That is not above the 0.5 threshold,
            // so it does not count as flight.
            double horizontalSpeed = Math.sqrt(
                player.method_18798().field_1352 * player.method_18798().field_1352 +
                player.method_18798().field_1350 * player.method_18798().field_1350
            );
            double verticalSpeed = player.method_18798().field_1351;

            // High horizontal speed, low/no vertical drop
            if (horizontalSpeed > 0.5 && verticalSpeed > -0.5) {
                return true;
            }
        }
        return false;
    }

    /**
     * Detect Create contraption flight.
     */
    private static boolean isCreateFlying(class_3222 player) {
        // Check if player is riding a contraption that is moving through the air
        if (player.method_5765()) {
            class_1297 vehicle = player.method_5854();
            if (vehicle != null) {
                // Contraption entities are recognized by their type name
                String entityType = vehicle.method_5864().toString().toLowerCase();
                if (entityType.contains("create") || entityType.contains("contraption")) {
                    // Check if the contraption is moving (flying)
                    if (!vehicle.method_24828()) {
                        double speed = vehicle.method_18798().method_37267();
                        if (speed > 0.3) {
                            return true;
                        }
                    }
                }
            }
        }

        // Riding and airborne without gliding: horizontal speed with only a slow descent
        if (player.method_5765() && !player.method_24828() && !player.method_6128()) {
            double horizontalSpeed = player.method_18798().method_37267();
            double fallSpeed = -player.method_18798().field_1351; // positive when falling
            if (horizontalSpeed > 0.3 && fallSpeed > 0 && fallSpeed < 0.2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get the flight speed multiplier used for adaptive optimization scaling.
     */
    public static double getFlightSpeedMultiplier(class_3222 player) {
        if (player.method_6128()) {
            double baseSpeed = player.method_18798().method_37267();
            // While gliding, the result is only ever 1.0 or 1.5: 1.5 above a speed of 1.5,
            // otherwise 1.0.
            if (baseSpeed > 1.5) {
                return 1.5;
            }
            return 1.0;
        }

        // When mods with flight are present, scale conservatively
        if (ModCompat.hasAlternativeFlightMods()) {
            // Applies to every non-gliding player once a flight mod is loaded, whether or not they
            // are flying.
            return 0.8;
        }

        return 1.0;
    }
}
