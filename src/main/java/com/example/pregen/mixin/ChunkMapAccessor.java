/*
 * Opens the chunk map's private holder lookups by packed long chunk position, in the updating or
 * the visible table, and the linked map of holders waiting to unload.
 */
package com.example.pregen.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import net.minecraft.server.level.ChunkHolder;
import net.minecraft.server.level.ChunkMap;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The chunk map's holders: updating, visible and waiting to unload. */
@Mixin(ChunkMap.class)
public interface ChunkMapAccessor {
    /**
     * Invokes the private lookup in the updating table; the visible lookup below reads the other
     * table.
     */
    @Invoker("getUpdatingChunkIfPresent")
    ChunkHolder pregen$getUpdatingChunk(long pos);

    @Invoker("getVisibleChunkIfPresent")
    ChunkHolder pregen$getVisibleChunk(long pos);

    @Accessor("pendingUnloads")
    Long2ObjectLinkedOpenHashMap<ChunkHolder> pregen$getPendingUnloads();
}
