// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.OreVeinifier: coal veins above Y 0,
// iron below.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class OreVeinifier {
    private OreVeinifier() {
    }

    public static NoiseChunk.BlockStateFiller create(DensityFunction veinToggle, DensityFunction veinRidged,
                                                     DensityFunction veinGap, long seed) {
        return context -> {
            int y = context.blockY();
            double toggle = veinToggle.compute(context);
            boolean coal = toggle > 0.0D;
            if ((coal ? y < 0 || y > 50 : y < -60 || y >= 0) || Math.abs(toggle) < 0.4D
                    || veinRidged.compute(context) >= 0.0D) {
                return null;
            }
            float r = RandomState.at(seed, context.blockX(), y, context.blockZ());
            if (r > 0.7F) {
                return null;
            }
            BlockState ore = (coal ? Blocks.COAL_ORE : Blocks.IRON_ORE).defaultBlockState();
            return r < 0.2F && veinGap.compute(context) > -0.3D ? ore
                    : (coal ? Blocks.ANDESITE : Blocks.GRANITE).defaultBlockState();
        };
    }
}
