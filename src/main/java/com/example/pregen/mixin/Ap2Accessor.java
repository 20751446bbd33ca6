/*
 * Gives read access to the two private input functions of a two-argument density function node,
 * which cannot otherwise be reached from outside.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** A two-function add, mul, min or max. */
@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$Ap2")
public interface Ap2Accessor {
    @Accessor("argument1")
    DensityFunction pregen$getArgument1();

    @Accessor("argument2")
    DensityFunction pregen$getArgument2();
}
