/*
 * Exposes the addTicket and removeTicket methods of class_3204 as callable methods, reached by
 * casting a class_3204 instance to this interface.
 */
package com.evvemex.mixin;

import net.minecraft.class_3204;
import net.minecraft.class_3228;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Accessor for ChunkTicketManager to invoke its addTicket/removeTicket methods.
 */
@Mixin(class_3204.class)
public interface ChunkTicketManagerAccessor {

    /**
     * Mixin generates the body, which forwards both arguments unchanged to addTicket.
     */
    @Invoker("addTicket")
    <T> void invokeAddTicket(long chunkPos, class_3228<T> ticket);

    @Invoker("removeTicket")
    <T> void invokeRemoveTicket(long chunkPos, class_3228<T> ticket);
}
