// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Beardifier.
package net.minecraft.world.level.levelgen;

import it.unimi.dsi.fastutil.objects.*;
import net.minecraft.util.Mth;
import net.minecraft.world.level.*;
import net.minecraft.world.level.levelgen.structure.*;
import net.minecraft.world.level.levelgen.structure.pools.JigsawJunction;

public class Beardifier implements DensityFunctions.BeardifierOrMarker {
  private static final float[] BEARD_KERNEL = new float[24 * 24 * 24];
  private final ObjectListIterator<Rigid> pieceIterator;
  private final ObjectListIterator<JigsawJunction> junctionIterator;

  static {
    for (int i = 0; i < BEARD_KERNEL.length; i++) BEARD_KERNEL[i] = (float) Math.exp(-Mth.lengthSquared(i / 24 % 24 - 12, i % 24 - 11.5, i / 576 - 12) / 16.0);
  }
  public Beardifier(ObjectListIterator<Rigid> pieceIterator, ObjectListIterator<JigsawJunction> junctionIterator) {
    this.pieceIterator = pieceIterator;
    this.junctionIterator = junctionIterator;
  }
  public static Beardifier forStructuresInChunk(StructureManager structureManager, ChunkPos chunkPos) {
    ObjectArrayList<Rigid> rigids = new ObjectArrayList<>();
    ObjectArrayList<JigsawJunction> junctions = new ObjectArrayList<>();
    int minX = chunkPos.getMinBlockX(), minZ = chunkPos.getMinBlockZ();
    for (StructureStart start : structureManager.startsForStructure(chunkPos, s -> s.terrainAdaptation() != TerrainAdjustment.NONE)) {
      for (StructurePiece piece : start.getPieces()) {
        if (!piece.isCloseToChunk(chunkPos, 12)) continue;
        // Every nearby piece becomes a Rigid with its own ground-level delta and offers its
        // junctions. In Minecraft only jigsaw pieces offer junctions, and only rigid-projection
        // jigsaw pieces use their delta. Other pieces get a delta of zero, and terrain-matching
        // jigsaw pieces get no Rigid.
        rigids.add(new Rigid(piece.getBoundingBox(), start.getStructure().terrainAdaptation(), piece.getGroundLevelDelta()));
        for (JigsawJunction j : piece.getJunctions()) {
          if (j.getSourceX() > minX - 12 && j.getSourceZ() > minZ - 12 && j.getSourceX() < minX + 27 && j.getSourceZ() < minZ + 27) junctions.add(j);
        }
      }
    }
    return new Beardifier(rigids.listIterator(), junctions.listIterator());
  }
  public double compute(FunctionContext context) {
    int x = context.blockX(), y = context.blockY(), z = context.blockZ();
    double density = 0.0;
    while (pieceIterator.hasNext()) {
      Rigid rigid = pieceIterator.next();
      BoundingBox box = rigid.box();
      int dx = Math.max(0, Math.max(box.minX() - x, x - box.maxX())), dz = Math.max(0, Math.max(box.minZ() - z, z - box.maxZ()));
      int ground = box.minY() + rigid.groundLevelDelta(), toGround = y - ground;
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
  private static double getBuryContribution(double x, double y, double z) { return Mth.clampedMap(Mth.length(x, y, z), 0.0, 6.0, 1.0, 0.0); }
  private static double getBeardContribution(int x, int y, int z, int yToGround) {
    int i = x + 12, j = y + 12, k = z + 12;
    if (i < 0 || i >= 24 || j < 0 || j >= 24 || k < 0 || k >= 24) return 0.0;
    double d = yToGround + 0.5;
    return -d / Math.sqrt(Mth.lengthSquared(x, d, z) / 2.0) / 2.0 * BEARD_KERNEL[k * 576 + i * 24 + j];
  }
  public record Rigid(BoundingBox box, TerrainAdjustment terrainAdjustment, int groundLevelDelta) {}
}
