/*
 * Exposes the private input function wrapped by a blend-density node, so the function beneath the
 * node can be read.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$BlendDensity")
public interface BlendDensityAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
