package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Marks the noise chunk's cache-once wrapper, told apart by instanceof. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$CacheOnce")
public interface CacheOnceMarker {
}
