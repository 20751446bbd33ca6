// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Aquifer; open places well below the
// surface get a local fluid level per 16x12x16 cell.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    static Aquifer create(NoiseChunk noiseChunk, ChunkPos pos, NoiseRouter router, long seed, int minY, int height,
                          FluidPicker globalFluidPicker) {
        return new NoiseBasedAquifer(noiseChunk, router, seed, globalFluidPicker);
    }

    static Aquifer createDisabled(FluidPicker fluidPicker) {
        return new Aquifer() {
            public BlockState computeSubstance(DensityFunction.FunctionContext c, double density) {
                return density > 0.0 ? null : fluidPicker.computeFluid(c.blockX(), c.blockY(), c.blockZ()).at(c.blockY());
            }

            public boolean shouldScheduleFluidUpdate() { return false; }
        };
    }

    /** The block for a place of the given density: null for the default block. */
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    boolean shouldScheduleFluidUpdate();

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        public BlockState at(int y) { return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState(); }
    }

    class NoiseBasedAquifer implements Aquifer {
        private final NoiseChunk noiseChunk;
        private final DensityFunction floodedness;
        private final long seed;
        private final FluidPicker globalFluidPicker;

        NoiseBasedAquifer(NoiseChunk noiseChunk, NoiseRouter router, long seed, FluidPicker globalFluidPicker) {
            this.noiseChunk = noiseChunk;
            this.floodedness = router.fluidLevelFloodednessNoise();
            this.seed = seed;
            this.globalFluidPicker = globalFluidPicker;
        }

        public BlockState computeSubstance(DensityFunction.FunctionContext context, double density) {
            if (density > 0.0) return null;
            int x = context.blockX(), y = context.blockY(), z = context.blockZ();
            FluidStatus global = globalFluidPicker.computeFluid(x, y, z);
            if (y >= noiseChunk.preliminarySurfaceLevel(x, z) - 12) return global.at(y);
            int cx = x >> 4, cy = Math.floorDiv(y, 12), cz = z >> 4;
            if (floodedness.compute(new DensityFunction.SinglePointContext(cx * 16 + 8, cy * 12 + 6, cz * 16 + 8)) <= 0.3) {
                return Blocks.AIR.defaultBlockState();
            }
            int level = cy * 12 + (int) (RandomState.at(seed, cx, cy, cz) * 12.0F);
            return new FluidStatus(level, level < -54 ? Blocks.LAVA.defaultBlockState() : global.fluidType()).at(y);
        }

        public boolean shouldScheduleFluidUpdate() { return false; }
    }
}
