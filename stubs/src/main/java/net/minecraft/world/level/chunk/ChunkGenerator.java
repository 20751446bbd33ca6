// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.ChunkGenerator: the generation steps;
// features are ores and oaks.
package net.minecraft.world.level.chunk;

import java.util.concurrent.CompletableFuture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.levelgen.feature.TreeFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager templateManager, ResourceKey<Level> level) {
        if (!structureManager.shouldGenerateStructures()) return;
        StructureStart start = Structure.RUIN.generate(this, structureState.randomState(), structureState.getLevelSeed(),
                chunk.getPos(), chunk.getHeightAccessorForGeneration());
        if (start.isValid()) structureManager.setStartForStructure(null, Structure.RUIN, start, chunk);
    }

    /** Records in the chunk every start within 8 chunks whose box reaches it. */
    public void createReferences(WorldGenLevel level, StructureManager structureManager, ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        for (int x = pos.x - 8; x <= pos.x + 8; x++) {
            for (int z = pos.z - 8; z <= pos.z + 8; z++) {
                ChunkAccess other = level.getChunk(x, z, ChunkStatus.STRUCTURE_STARTS, false);
                if (other == null) continue;
                for (StructureStart start : other.getAllStarts().values()) {
                    if (start.isValid() && start.getBoundingBox().intersects(pos.getMinBlockX(), pos.getMinBlockZ(),
                            pos.getMaxBlockX(), pos.getMaxBlockZ())) {
                        structureManager.addReferenceForStructure(null, start.getStructure(), ChunkPos.asLong(x, z), chunk);
                    }
                }
            }
        }
    }

    public CompletableFuture<ChunkAccess> createBiomes(RandomState randomState, Blender blender,
                                                       StructureManager structureManager, ChunkAccess chunk) {
        chunk.fillBiomesFromNoise(biomeSource, randomState.sampler());
        return CompletableFuture.completedFuture(chunk);
    }

    /** Places the chunk's part of the structures, then ores and oaks, seeded like Minecraft's decoration. */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager) {
        ChunkPos pos = chunk.getPos();
        int minX = pos.getMinBlockX();
        int minZ = pos.getMinBlockZ();
        WorldgenRandom random = new WorldgenRandom(0L);
        long seed = random.setDecorationSeed(level.getSeed(), minX, minZ);
        BoundingBox box = new BoundingBox(minX, level.getMinY(), minZ, minX + 15, level.getMaxY(), minZ + 15);
        for (StructureStart start : structureManager.startsForStructure(pos, s -> true)) start.placeInChunk(level, box);
        random.setFeatureSeed(seed, 0, 6);
        OreFeature ores = new OreFeature();
        for (int i = 0; i < 12; i++) {
            BlockPos origin = new BlockPos(minX + random.nextInt(16), random.nextInt(128) - 64, minZ + random.nextInt(16));
            ores.place(level, random, origin, (i < 8 ? Blocks.COAL_ORE : Blocks.IRON_ORE).defaultBlockState(), 8);
        }
        random.setFeatureSeed(seed, 1, 9);
        TreeFeature trees = new TreeFeature();
        for (int i = 0; i < 8; i++) {
            int x = minX + random.nextInt(16);
            int z = minZ + random.nextInt(16);
            int y = level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z);
            boolean forest = chunk.getNoiseBiome(x >> 2, y >> 2, z >> 2).is(Biomes.FOREST);
            if (random.nextInt(forest ? 2 : 24) == 0) trees.place(level, random, new BlockPos(x, y, z));
        }
    }

    public abstract void applyCarvers(WorldGenRegion region, long seed, RandomState randomState, BiomeManager biomeManager,
                                      StructureManager structureManager, ChunkAccess chunk);

    public abstract void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
                                      ChunkAccess chunk);

    public abstract void spawnOriginalMobs(WorldGenRegion region);

    public abstract CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
                                                                 StructureManager structureManager, ChunkAccess chunk);

    public abstract int getGenDepth();

    public abstract int getSeaLevel();

    public abstract int getMinY();

    public abstract int getBaseHeight(int x, int z, Heightmap.Types type, LevelHeightAccessor heightAccessor,
                                      RandomState randomState);
}
