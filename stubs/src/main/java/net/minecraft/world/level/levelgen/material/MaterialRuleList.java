// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.material.MaterialRuleList.
package net.minecraft.world.level.levelgen.material;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.*;

public record MaterialRuleList(NoiseChunk.BlockStateFiller[] materialRuleList) implements NoiseChunk.BlockStateFiller {
  public BlockState calculate(DensityFunction.FunctionContext context) {
    for (NoiseChunk.BlockStateFiller rule : materialRuleList) {
      BlockState state = rule.calculate(context);
      if (state != null) return state;
    }
    return null;
  }
}
