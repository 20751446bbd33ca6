package com.example.gatestest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Changes nothing: enough to turn palette growth and block runs off. */
@Mixin(targets = "net.minecraft.util.ZeroBitStorage")
abstract class PaletteMixin {
    @Inject(method = "get", at = @At("HEAD"))
    private void gatesTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
