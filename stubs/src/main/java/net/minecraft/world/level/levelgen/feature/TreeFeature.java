// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.feature.TreeFeature.
package net.minecraft.world.level.levelgen.feature;

import java.util.Random;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class TreeFeature {
    public boolean place(WorldGenLevel level, Random random, BlockPos origin) {
        BlockState ground = level.getBlockState(origin.below());
        int height = 4 + random.nextInt(3);
        if (!ground.is(Blocks.GRASS_BLOCK) && !ground.is(Blocks.DIRT) || level.isOutsideBuildHeight(origin.getY() + height + 1)) {
            return false;
        }
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dy = height - 2; dy <= height + 1; dy++) {
            int radius = dy > height - 1 ? 1 : 2;
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.abs(dx) == radius && Math.abs(dz) == radius && (dy > height || random.nextBoolean())) {
                        continue;
                    }
                    pos.set(origin.getX() + dx, origin.getY() + dy, origin.getZ() + dz);
                    if (level.getBlockState(pos).isAir()) {
                        level.setBlock(pos, Blocks.OAK_LEAVES.defaultBlockState(), 2);
                    }
                }
            }
        }
        level.setBlock(origin.below(), Blocks.DIRT.defaultBlockState(), 2);
        for (int dy = 0; dy < height; dy++) {
            level.setBlock(origin.above(dy), Blocks.OAK_LOG.defaultBlockState(), 2);
        }
        return true;
    }
}
