// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.feature.OreFeature.
package net.minecraft.world.level.levelgen.feature;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class OreFeature {
    public boolean place(WorldGenLevel level, Random random, BlockPos origin, BlockState ore, int size) {
        boolean placed = false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        double x = origin.getX();
        double y = origin.getY();
        double z = origin.getZ();
        for (int i = 0; i < size; i++) {
            x += random.nextInt(3) - 1;
            y += random.nextInt(3) - 1;
            z += random.nextInt(3) - 1;
            pos.set((int) x, (int) y, (int) z);
            if (level.isOutsideBuildHeight(pos.getY())) {
                continue;
            }
            BlockState state = level.getBlockState(pos);
            if (state.is(Blocks.STONE) || state.is(Blocks.DEEPSLATE)) {
                level.setBlock(pos, ore, 2);
                placed = true;
            }
        }
        return placed;
    }
}
