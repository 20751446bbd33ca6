package com.example.gatestest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Changes nothing: enough to turn the ore height shortcut off. */
@Mixin(targets = "net.minecraft.world.level.levelgen.feature.OreFeature")
abstract class OreMixin {
    @Inject(method = "place", at = @At("HEAD"))
    private void gatesTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
