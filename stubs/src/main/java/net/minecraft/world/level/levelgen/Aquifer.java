// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Aquifer: fluid at sea level only.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
  static Aquifer create(FluidPicker globalFluidPicker) { return new NoiseBasedAquifer(globalFluidPicker); }
  BlockState computeSubstance(DensityFunction.FunctionContext context, double density);
  boolean shouldScheduleFluidUpdate();
  interface FluidPicker {
    FluidStatus computeFluid(int x, int y, int z);
  }
  record FluidStatus(int fluidLevel, BlockState fluidType) {
    public BlockState at(int y) { return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState(); }
  }
  record NoiseBasedAquifer(FluidPicker globalFluidPicker) implements Aquifer {
    public BlockState computeSubstance(DensityFunction.FunctionContext c, double density) {
      return density > 0.0 ? null : globalFluidPicker.computeFluid(c.blockX(), c.blockY(), c.blockZ()).at(c.blockY());
    }
    /**
     * Always false here; Minecraft's aquifer reports true after it places fluid that should get a
     * scheduled update.
     */
    public boolean shouldScheduleFluidUpdate() { return false; }
  }
}
