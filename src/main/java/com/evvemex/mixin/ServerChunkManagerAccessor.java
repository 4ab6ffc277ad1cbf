/*
 * Gives access to the ticketManager field of class_3215, so callers can reach its class_3204 by
 * casting.
 */
package com.evvemex.mixin;

import net.minecraft.class_3204;
import net.minecraft.class_3215;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for ServerChunkManager to access the TicketManager.
 */
@Mixin(class_3215.class)
public interface ServerChunkManagerAccessor {

    /**
     * Mixin generates this getter, which returns the field's current value.
     */
    @Accessor("ticketManager")
    class_3204 getTicketManager();
}
