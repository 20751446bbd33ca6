// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.StructureStart.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.WorldGenLevel;

public final class StructureStart {
    public static final StructureStart INVALID_START = new StructureStart(null, List.of());
    private final Structure structure;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, List<StructurePiece> pieces) {
        this.structure = structure;
        this.pieces = pieces;
    }

    public Structure getStructure() { return structure; }
    public List<StructurePiece> getPieces() { return pieces; }
    public boolean isValid() { return !pieces.isEmpty(); }

    /** The box around all pieces. */
    public BoundingBox getBoundingBox() {
        int[] b = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        for (StructurePiece piece : pieces) {
            BoundingBox p = piece.getBoundingBox();
            int[] v = {p.minX(), p.minY(), p.minZ(), p.maxX(), p.maxY(), p.maxZ()};
            for (int i = 0; i < 6; i++) b[i] = i < 3 ? Math.min(b[i], v[i]) : Math.max(b[i], v[i]);
        }
        return new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
    }

    /** Places the pieces' blocks that lie inside the chunk's box. */
    public void placeInChunk(WorldGenLevel level, BoundingBox chunkBox) {
        for (StructurePiece piece : pieces) {
            if (piece.getBoundingBox().intersects(chunkBox)) piece.postProcess(level, chunkBox);
        }
    }
}
