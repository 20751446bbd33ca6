/*
 * Gives access to the private input of a mapped density node, the function its one-argument
 * mapping is applied to.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** abs, square, cube, halfNegative, quarterNegative and squeeze. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Mapped")
public interface MappedAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();
}
