package com.example.pregen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** The two noise slices an interpolator reads its cell corners from. */
@Mixin(targets = "net.minecraft.world.level.levelgen.NoiseChunk$NoiseInterpolator")
public interface NoiseInterpolatorAccessor {
    @Accessor("slice0")
    double[][] pregen$getSlice0();

    @Accessor("slice1")
    double[][] pregen$getSlice1();
}
