/*
 * Routes the ore feature's block lookups through FastNoiseFill.oreTarget. While the fused feature
 * step sets its thread-local flag, that call returns air at or above the world-surface heightmap;
 * otherwise it reads the level as before.
 */
package com.example.pregen.mixin;

import com.example.pregen.terrain.FastNoiseFill;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Lets the fused path skip ore placement tries above the terrain. */
@Mixin(OreFeature.class)
public abstract class OreFeatureMixin {
    /**
     * Replaces each getBlockState call inside place, so every position an ore tries goes through
     * the shortcut.
     */
    @Redirect(method = "place", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/WorldGenLevel;"
            + "getBlockState(Lnet/minecraft/core/BlockPos;)Lnet/minecraft/world/level/block/state/BlockState;"))
    private BlockState pregen$oreTarget(WorldGenLevel level, BlockPos pos) {
        // Outside the fused feature step the flag is false, and this is a plain getBlockState on
        // the level.
        return FastNoiseFill.oreTarget(level, pos);
    }
}
