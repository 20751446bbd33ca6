package com.example.pregen.mixin;

import net.minecraft.nbt.CompoundTag;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** One chunk save waiting in the IO worker's queue. */
@Mixin(targets = "net.minecraft.world.level.chunk.storage.IOWorker$PendingStore")
public interface PendingStoreAccessor {
    @Accessor("data")
    CompoundTag pregen$getData();

    @Accessor("data")
    void pregen$setData(CompoundTag data);
}
