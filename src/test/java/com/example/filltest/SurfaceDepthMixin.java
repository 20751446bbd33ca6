package com.example.filltest;

import net.minecraft.world.level.levelgen.SurfaceSystem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks into the surface depth and changes nothing: enough to turn the deep surface shortcut off. */
@Mixin(SurfaceSystem.class)
abstract class SurfaceDepthMixin {
    @Inject(method = "getSurfaceDepth", at = @At("HEAD"))
    private void fillTest$atHead(CallbackInfoReturnable<Integer> callback) {
    }
}
