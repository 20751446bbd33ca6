package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Marks the noise chunk's flat cache, told apart by instanceof. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$FlatCache")
public interface FlatCacheAccessor {
}
