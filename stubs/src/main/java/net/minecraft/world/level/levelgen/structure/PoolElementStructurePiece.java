// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class PoolElementStructurePiece extends StructurePiece {
    private final int groundLevelDelta;
    private final List<JigsawJunction> junctions;
    private final BlockState block;

    public PoolElementStructurePiece(BoundingBox box, int groundLevelDelta, List<JigsawJunction> junctions, BlockState block) {
        super(box);
        this.groundLevelDelta = groundLevelDelta;
        this.junctions = junctions;
        this.block = block;
    }

    public int getGroundLevelDelta() { return groundLevelDelta; }
    public List<JigsawJunction> getJunctions() { return junctions; }

    public void postProcess(WorldGenLevel level, BoundingBox chunkBox) {
        BoundingBox b = boundingBox;
        for (int x = Math.max(b.minX(), chunkBox.minX()); x <= Math.min(b.maxX(), chunkBox.maxX()); x++) {
            for (int z = Math.max(b.minZ(), chunkBox.minZ()); z <= Math.min(b.maxZ(), chunkBox.maxZ()); z++) {
                for (int y = Math.max(b.minY(), chunkBox.minY()); y <= Math.min(b.maxY(), chunkBox.maxY()); y++) {
                    level.setBlock(new BlockPos(x, y, z), block, 2);
                }
            }
        }
    }
}
