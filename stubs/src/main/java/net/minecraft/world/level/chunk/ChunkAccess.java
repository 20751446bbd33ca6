// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.ChunkAccess: a chunk's sections,
// heightmaps, biomes, post-processing marks and light state.
package net.minecraft.world.level.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortList;

import java.util.*;
import java.util.function.Function;

import net.minecraft.core.*;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.blending.BlendingData;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.lighting.ChunkSkyLightSources;

public abstract class ChunkAccess implements BlockGetter {
  protected final ChunkPos chunkPos;
  protected final UpgradeData upgradeData;
  protected final LevelHeightAccessor levelHeightAccessor;
  protected final LevelChunkSection[] sections;
  protected final ShortList[] postProcessing;
  protected final Map<Heightmap.Types, Heightmap> heightmaps = new EnumMap<>(Heightmap.Types.class);
  protected final ChunkSkyLightSources skyLightSources;
  private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
  private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
  protected volatile boolean unsaved;
  private volatile boolean isLightCorrect;
  protected BlendingData blendingData;
  private NoiseChunk noiseChunk;

  protected ChunkAccess(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heights,
      PalettedContainerFactory factory, LevelChunkSection[] sections, BlendingData blendingData) {
    this.chunkPos = pos;
    this.upgradeData = upgradeData;
    this.levelHeightAccessor = heights;
    this.sections = new LevelChunkSection[heights.getSectionsCount()];
    this.postProcessing = new ShortList[this.sections.length];
    this.blendingData = blendingData;
    this.skyLightSources = new ChunkSkyLightSources(heights);
    if (sections != null && sections.length != this.sections.length) {
      throw new IllegalArgumentException("Chunk section count " + sections.length + " != " + this.sections.length);
    }
    for (int i = 0; i < this.sections.length; i++) {
      this.sections[i] = sections != null && sections[i] != null ? sections[i] : new LevelChunkSection(factory);
    }
  }

  public ChunkPos getPos() {
    return chunkPos;
  }

  public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);

  public abstract ChunkStatus getPersistedStatus();

  public LevelChunkSection[] getSections() {
    return sections;
  }

  public LevelChunkSection getSection(int index) {
    return sections[index];
  }

  public int getHeight() {
    return levelHeightAccessor.getHeight();
  }

  public int getMinY() {
    return levelHeightAccessor.getMinY();
  }

  public LevelHeightAccessor getHeightAccessorForGeneration() {
    return this;
  }

  public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() {
    return heightmaps.entrySet();
  }

  public void setHeightmap(Heightmap.Types type, long[] data) {
    getOrCreateHeightmapUnprimed(type).setRawData(this, type, data);
  }

  public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) {
    return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t));
  }

  public int getHeight(Heightmap.Types type, int x, int z) {
    Heightmap heightmap = heightmaps.get(type);
    if (heightmap == null) {
      Heightmap.primeHeightmaps(this, java.util.EnumSet.of(type));
      heightmap = heightmaps.get(type);
    }
    return heightmap.getFirstAvailable(x & 15, z & 15) - 1;
  }

  public void markUnsaved() {
    unsaved = true;
  }

  public boolean tryMarkSaved() {
    boolean was = unsaved;
    unsaved = false;
    return was;
  }

  public ShortList[] getPostProcessing() {
    return postProcessing;
  }

  public void markPosForPostprocessing(BlockPos pos) {
    if (!isOutsideBuildHeight(pos.getY())) {
      addPackedPostProcess(getOrCreateOffsetList(postProcessing, getSectionIndex(pos.getY())), packOffsetCoordinates(pos));
    }
  }

  public void addPackedPostProcess(ShortList list, int index) {
    if (!list.contains((short) index)) list.add((short) index);
  }

  public static ShortList getOrCreateOffsetList(ShortList[] lists, int index) {
    if (lists[index] == null) lists[index] = new ShortArrayList();
    return lists[index];
  }

  public static short packOffsetCoordinates(BlockPos pos) {
    return (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
  }

  public UpgradeData getUpgradeData() {
    return upgradeData;
  }

  public BlendingData getBlendingData() {
    return blendingData;
  }

  public boolean isLightCorrect() {
    return isLightCorrect;
  }

  public void setLightCorrect(boolean lightCorrect) {
    isLightCorrect = lightCorrect;
    markUnsaved();
  }

  public void initializeLightSources() {
    skyLightSources.fillFrom(this);
  }

  public NoiseChunk getOrCreateNoiseChunk(Function<ChunkAccess, NoiseChunk> factory) {
    if (noiseChunk == null) noiseChunk = factory.apply(this);
    return noiseChunk;
  }

  public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
    int minQuart = QuartPos.fromBlock(getMinY());
    int y = Math.max(minQuart, Math.min(quartY, minQuart + QuartPos.fromBlock(getHeight()) - 1)) - minQuart;
    return sections[y >> 2].getNoiseBiome(quartX & 3, y & 3, quartZ & 3);
  }

  public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
    int quartX = QuartPos.fromBlock(chunkPos.getMinBlockX());
    int quartZ = QuartPos.fromBlock(chunkPos.getMinBlockZ());
    for (int i = 0; i < sections.length; i++) {
      sections[i].fillBiomesFromNoise(resolver, sampler, quartX, QuartPos.fromSection(getSectionYFromSectionIndex(i)), quartZ);
    }
  }

  public StructureStart getStartForStructure(Structure structure) {
    return structureStarts.get(structure);
  }

  public void setStartForStructure(Structure structure, StructureStart start) {
    structureStarts.put(structure, start);
    unsaved = true;
  }

  public Map<Structure, StructureStart> getAllStarts() {
    return java.util.Collections.unmodifiableMap(structureStarts);
  }

  public void addReferenceForStructure(Structure structure, long reference) {
    structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    unsaved = true;
  }

  public Map<Structure, LongSet> getAllReferences() {
    return java.util.Collections.unmodifiableMap(structuresRefences);
  }

  public ProblemReporter.PathElement problemPath() {
    return () -> "chunk@" + chunkPos;
  }
}
