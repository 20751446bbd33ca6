package com.example.pregen.mixin;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFileStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** The IO worker's region storage, its queue of pending saves and its task thread. */
@Mixin(IOWorker.class)
public interface IOWorkerAccessor {
    @Accessor("storage")
    RegionFileStorage pregen$getStorage();

    /** Values are IOWorker.PendingStore, reached through {@link PendingStoreAccessor}. */
    @Accessor("pendingWrites")
    Map<ChunkPos, Object> pregen$getPendingWrites();

    @Invoker("submitTask")
    <T> CompletableFuture<T> pregen$submitTask(Supplier<T> task);
}
