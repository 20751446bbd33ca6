// Stand-in for Minecraft 1.21.10's ChunkStatusTasks.
package net.minecraft.world.level.chunk.status;
import static java.util.concurrent.CompletableFuture.completedFuture;
import java.util.concurrent.*;
import net.minecraft.server.level.*;
import net.minecraft.util.*;
import net.minecraft.world.entity.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.blending.*;
import net.minecraft.world.level.storage.*;
public class ChunkStatusTasks {
  private static boolean isLighted(ChunkAccess chunk) { return chunk.getPersistedStatus().isOrAfter(ChunkStatus.LIGHT) && chunk.isLightCorrect(); }
  private static StructureManager structures(WorldGenRegion region) { return region.getLevel().structureManager().forWorldGenRegion(region); }
  public static CompletableFuture<ChunkAccess> generateStructureStarts(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    ServerLevel level = ctx.level();
    if (level.getServer().getWorldData().worldGenOptions().generateStructures()) {
      // This passes null where Minecraft passes the level's structure template manager, and it
      // never calls the level's onStructureStartsAvailable afterwards as Minecraft does.
      ctx.generator().createStructures(level.registryAccess(), level.getChunkSource().getGeneratorState(), level.structureManager(), chunk, null, level.dimension());
    }
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> generateStructureReferences(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    var region = new WorldGenRegion(ctx.level(), cache, step, chunk);
    ctx.generator().createReferences(region, structures(region), chunk);
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> generateBiomes(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    var region = new WorldGenRegion(ctx.level(), cache, step, chunk);
    return ctx.generator().createBiomes(ctx.level().getChunkSource().randomState(), Blender.of(region), structures(region), chunk);
  }
  public static CompletableFuture<ChunkAccess> generateNoise(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    var region = new WorldGenRegion(ctx.level(), cache, step, chunk);
    // No below-zero retrogen pass follows the noise fill here, though Minecraft's task replaces
    // old bedrock on such chunks.
    return ctx.generator().fillFromNoise(Blender.of(region), ctx.level().getChunkSource().randomState(), structures(region), chunk);
  }
  public static CompletableFuture<ChunkAccess> generateSurface(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    var region = new WorldGenRegion(ctx.level(), cache, step, chunk);
    ctx.generator().buildSurface(region, structures(region), ctx.level().getChunkSource().randomState(), chunk);
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> generateCarvers(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    ServerLevel level = ctx.level();
    var region = new WorldGenRegion(level, cache, step, chunk);
    // Minecraft first adds a carving mask filter around old chunks for blending, while this stub
    // carves directly.
    ctx.generator().applyCarvers(region, level.getSeed(), level.getChunkSource().randomState(), level.getBiomeManager(), structures(region), chunk);
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> generateFeatures(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    Heightmap.primeHeightmaps(chunk, step.heightmapsAfter());
    var region = new WorldGenRegion(ctx.level(), cache, step, chunk);
    ctx.generator().applyBiomeDecoration(region, chunk, structures(region));
    Blender.generateBorderTicks(region, chunk);
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> initializeLight(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    chunk.initializeLightSources();
    if (chunk instanceof ProtoChunk proto) proto.setLightEngine(ctx.lightEngine());
    return ctx.lightEngine().initializeLight(chunk, isLighted(chunk));
  }
  public static CompletableFuture<ChunkAccess> light(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    return ctx.lightEngine().lightChunk(chunk, isLighted(chunk));
  }
  public static CompletableFuture<ChunkAccess> generateSpawn(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    ctx.generator().spawnOriginalMobs(new WorldGenRegion(ctx.level(), cache, step, chunk));
    return completedFuture(chunk);
  }
  public static CompletableFuture<ChunkAccess> full(WorldGenContext ctx, ChunkStatus step, StaticCache2D<ChunkAccess> cache, ChunkAccess chunk) {
    ServerLevel level = ctx.level();
    LevelChunk full = chunk instanceof ImposterProtoChunk imposter ? imposter.getWrapped()
        : new LevelChunk(level, (ProtoChunk) chunk, loaded -> level.addWorldGenChunkEntities(EntityType.loadEntitiesRecursive(
            TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), ((ProtoChunk) chunk).getEntities()), level, EntitySpawnReason.LOAD)));
    // Unlike Minecraft, the holder keeps its proto chunk rather than an imposter, and the chunk is
    // neither marked loaded nor has its block entities and ticks registered.
    full.runPostLoad();
    return completedFuture(full);
  }
}
