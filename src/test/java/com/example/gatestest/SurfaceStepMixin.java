package com.example.gatestest;

import net.minecraft.world.level.chunk.status.ChunkStatusTasks;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks into the surface step, which the fused path replaces, and changes nothing. */
@Mixin(ChunkStatusTasks.class)
abstract class SurfaceStepMixin {
    @Inject(method = "generateSurface", at = @At("HEAD"))
    private static void gatesTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
