package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;

/** Marks the noise chunk's 2D cache, told apart by instanceof. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$Cache2D")
public interface Cache2DMarker {
}
