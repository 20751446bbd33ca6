package com.example.filltest;

import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks into fillFromNoise and changes nothing: enough for auto to leave the fused path. */
@Mixin(NoiseBasedChunkGenerator.class)
abstract class FillFromNoiseMixin {
    @Inject(method = "fillFromNoise", at = @At("HEAD"))
    private void fillTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
