// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Beardifier.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectListIterator;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.PoolElementStructurePiece;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.TerrainAdjustment;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
    private static final int SIZE = 24;
    private static final float[] BEARD_KERNEL = new float[SIZE * SIZE * SIZE];
    private final ObjectListIterator<Rigid> pieceIterator;
    private final ObjectListIterator<JigsawJunction> junctionIterator;

    static {
        for (int i = 0; i < BEARD_KERNEL.length; i++) {
            int z = i / (SIZE * SIZE), x = i / SIZE % SIZE, y = i % SIZE;
            double d = Mth.lengthSquared(x - 12, y - 12 + 0.5, z - 12);
            BEARD_KERNEL[i] = (float) Math.pow(Math.E, -d / 16.0);
        }
    }

    public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
        this.pieceIterator = pieceIterator;
        this.junctionIterator = junctionIterator;
    }

    /** The pieces (and their junctions) of the adjusting structures that reach within 12 blocks of the chunk. */
    public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
        ObjectArrayList<Rigid> rigids = new ObjectArrayList<>();
        ObjectArrayList<JigsawJunction> junctions = new ObjectArrayList<>();
        int minX = chunkPos.getMinBlockX();
        int minZ = chunkPos.getMinBlockZ();
        for (StructureStart start : structureManager.startsForStructure(chunkPos, s -> s.terrainAdaptation() != TerrainAdjustment.NONE)) {
            TerrainAdjustment adjustment = start.getStructure().terrainAdaptation();
            for (StructurePiece piece : start.getPieces()) {
                if (!piece.isCloseToChunk(chunkPos, 12)) continue;
                if (!(piece instanceof PoolElementStructurePiece pool)) {
                    rigids.add(new Rigid(piece.getBoundingBox(), adjustment, 0));
                    continue;
                }
                rigids.add(new Rigid(pool.getBoundingBox(), adjustment, pool.getGroundLevelDelta()));
                for (JigsawJunction j : pool.getJunctions()) {
                    if (j.getSourceX() > minX - 12 && j.getSourceZ() > minZ - 12 && j.getSourceX() < minX + 27 && j.getSourceZ() < minZ + 27) {
                        junctions.add(j);
                    }
                }
            }
        }
        return new Beardifier(rigids.listIterator(), junctions.listIterator());
    }

    public double compute(FunctionContext context) {
        int x = context.blockX();
        int y = context.blockY();
        int z = context.blockZ();
        double density = 0.0;
        while (pieceIterator.hasNext()) {
            Rigid rigid = pieceIterator.next();
            BoundingBox box = rigid.box();
            int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX()));
            int dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
            int ground = box.minY() + rigid.groundLevelDelta();
            int toGround = y - ground;
            density += switch (rigid.terrainAdjustment()) {
                case NONE -> 0.0;
                case BURY -> getBuryContribution(dx, toGround / 2.0, dz);
                case BEARD_THIN -> getBeardContribution(dx, toGround, dz, toGround) * 0.8;
                case BEARD_BOX -> getBeardContribution(dx, Math.max(0, Math.max(ground - y, y - box.maxY())), dz, toGround) * 0.8;
                case ENCAPSULATE -> getBuryContribution(dx / 2.0, Math.max(0, Math.max(box.minY() - y, y - box.maxY())) / 2.0, dz / 2.0) * 0.8;
            };
        }
        pieceIterator.back(Integer.MAX_VALUE);
        while (junctionIterator.hasNext()) {
            JigsawJunction junction = junctionIterator.next();
            int dy = y - junction.getSourceGroundY();
            density += getBeardContribution(x - junction.getSourceX(), dy, z - junction.getSourceZ(), dy) * 0.4;
        }
        junctionIterator.back(Integer.MAX_VALUE);
        return density;
    }

    public double minValue() { return Double.NEGATIVE_INFINITY; }
    public double maxValue() { return Double.POSITIVE_INFINITY; }

    private static double getBuryContribution(double x, double y, double z) {
        return Mth.clampedMap(Mth.length(x, y, z), 0.0, 6.0, 1.0, 0.0);
    }

    private static double getBeardContribution(int x, int y, int z, int yToGround) {
        int i = x + 12, j = y + 12, k = z + 12;
        if (i < 0 || i >= SIZE || j < 0 || j >= SIZE || k < 0 || k >= SIZE) return 0.0;
        double d = yToGround + 0.5;
        double f = -d / Math.sqrt(Mth.lengthSquared(x, d, z) / 2.0) / 2.0;
        return f * BEARD_KERNEL[k * SIZE * SIZE + i * SIZE + j];
    }

    public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {
    }
}
