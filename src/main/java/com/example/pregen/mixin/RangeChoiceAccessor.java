/*
 * Exposes a range-choice node's input, its two bounds and its two branch functions, so both
 * outcomes of the choice can be reached.
 */
package com.example.pregen.mixin;

import net.minecraft.world.level.levelgen.DensityFunction;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.level.levelgen.DensityFunctions$RangeChoice")
public interface RangeChoiceAccessor {
    @Accessor("input")
    DensityFunction pregen$getInput();

    /**
     * With bounds 0 and 1, an input of 0 selects whenInRange, while an input of exactly 1 falls
     * out of range.
     */
    @Accessor("minInclusive")
    double pregen$getMinInclusive();

    @Accessor("maxExclusive")
    double pregen$getMaxExclusive();

    @Accessor("whenInRange")
    DensityFunction pregen$getWhenInRange();

    @Accessor("whenOutOfRange")
    DensityFunction pregen$getWhenOutOfRange();
}
