// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.DensityFunction.
package net.minecraft.world.level.levelgen;

import static net.minecraft.world.level.levelgen.DensityFunctions.map;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunctions.Mapped;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public interface DensityFunction {
  double compute(FunctionContext context);
  void fillArray(double[] values, ContextProvider provider);
  DensityFunction mapAll(Visitor visitor);
  double minValue();
  double maxValue();
  KeyDispatchDataCodec<? extends DensityFunction> codec();
  default DensityFunction clamp(double min, double max) { return new DensityFunctions.Clamp(this, min, max); }
  default DensityFunction abs() { return map(this, Mapped.Type.ABS); }
  default DensityFunction square() { return map(this, Mapped.Type.SQUARE); }
  default DensityFunction cube() { return map(this, Mapped.Type.CUBE); }
  default DensityFunction halfNegative() { return map(this, Mapped.Type.HALF_NEGATIVE); }
  default DensityFunction quarterNegative() { return map(this, Mapped.Type.QUARTER_NEGATIVE); }
  default DensityFunction squeeze() { return map(this, Mapped.Type.SQUEEZE); }
  interface FunctionContext {
    int blockX();
    int blockY();
    int blockZ();
    default Blender getBlender() { return Blender.empty(); }
  }
  interface ContextProvider {
    FunctionContext forIndex(int index);
    void fillAllDirectly(double[] values, DensityFunction function);
  }
  interface Visitor {
    DensityFunction apply(DensityFunction function);
    default NoiseHolder visitNoise(NoiseHolder noise) { return noise; }
  }
  interface SimpleFunction extends DensityFunction {
    default void fillArray(double[] values, ContextProvider provider) { provider.fillAllDirectly(values, this); }
    default DensityFunction mapAll(Visitor visitor) { return visitor.apply(this); }
  }
  record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {}
  /**
   * The noise data is a plain string here, where Minecraft holds a holder of noise parameters.
   */
  record NoiseHolder(String noiseData, NormalNoise noise) {
    public NoiseHolder(String noiseData) { this(noiseData, null); }
    public double getValue(double x, double y, double z) { return noise == null ? 0.0 : noise.getValue(x, y, z); }
    public double maxValue() { return noise == null ? 2.0 : noise.maxValue(); }
  }
}
