/*
 * An injection into SurfaceRules$StateRule.tryApply that does no work of its own.
 */
package com.example.gatestest;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Changes nothing: enough to turn the surface rule shortcuts off. */
@Mixin(targets = "net.minecraft.world.level.levelgen.SurfaceRules$StateRule")
abstract class SurfaceRuleMixin {
    /**
     * The empty body leaves tryApply's result untouched; the handler only has to exist at its
     * head.
     */
    @Inject(method = "tryApply", at = @At("HEAD"))
    private void gatesTest$atHead(CallbackInfoReturnable<?> callback) {
    }
}
