// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.StructurePiece.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;

public abstract class StructurePiece {
    protected BoundingBox boundingBox;

    protected StructurePiece(BoundingBox boundingBox) { this.boundingBox = boundingBox; }

    public BoundingBox getBoundingBox() { return boundingBox; }

    public boolean isCloseToChunk(ChunkPos pos, int distance) {
        int x = pos.getMinBlockX();
        int z = pos.getMinBlockZ();
        return boundingBox.intersects(x - distance, z - distance, x + 15 + distance, z + 15 + distance);
    }

    /** Places the piece's blocks that lie inside chunkBox. */
    public abstract void postProcess(WorldGenLevel level, BoundingBox chunkBox);
}
