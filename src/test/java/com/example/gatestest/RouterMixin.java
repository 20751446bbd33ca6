/*
 * An injection into DensityFunctions$HolderHolder.mapAll that does no work of its own.
 */
package com.example.gatestest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Changes nothing: enough to turn the faster router building off. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$HolderHolder")
abstract class RouterMixin {
    /**
     * The empty body leaves mapAll's result untouched; the handler only has to exist at its head.
     */
    @Inject(method = "mapAll", at = @At("HEAD"))
    private void gatesTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
