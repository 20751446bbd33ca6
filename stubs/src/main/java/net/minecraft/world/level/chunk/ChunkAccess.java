// Stand-in for Minecraft 1.21.10's ChunkAccess.
package net.minecraft.world.level.chunk;
import it.unimi.dsi.fastutil.longs.*;
import it.unimi.dsi.fastutil.shorts.*;
import java.util.*;
import java.util.function.*;
import net.minecraft.core.*;
import net.minecraft.util.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.block.*;
import net.minecraft.world.level.block.state.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.levelgen.blending.*;
import net.minecraft.world.level.levelgen.structure.*;
import net.minecraft.world.level.lighting.*;
/**
 * Holds only sections, heightmaps, post-processing lists, sky-light sources, biomes and structure
 * data; Minecraft's ChunkAccess also keeps block entities and more.
 */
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
    chunkPos = pos;
    this.upgradeData = upgradeData;
    levelHeightAccessor = heights;
    this.sections = new LevelChunkSection[heights.getSectionsCount()];
    postProcessing = new ShortList[this.sections.length];
    this.blendingData = blendingData;
    skyLightSources = new ChunkSkyLightSources(heights);
    // Reads sections[i] at every index without comparing the given array's length to this chunk's
    // section count; Minecraft copies the given sections only when the lengths match and logs a
    // warning otherwise.
    for (int i = 0; i < this.sections.length; i++) this.sections[i] = sections != null && sections[i] != null ? sections[i] : new LevelChunkSection(factory);
  }
  public ChunkPos getPos() { return chunkPos; }
  public BlockState getBlockState(BlockPos pos) {
    int y = pos.getY();
    return isOutsideBuildHeight(y) ? Blocks.VOID_AIR.defaultBlockState() : sections[getSectionIndex(y)].getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
  }
  public abstract BlockState setBlockState(BlockPos pos, BlockState state, int flags);
  public abstract ChunkStatus getPersistedStatus();
  public LevelChunkSection[] getSections() { return sections; }
  public LevelChunkSection getSection(int index) { return sections[index]; }
  public int getHeight() { return levelHeightAccessor.getHeight(); }
  public int getMinY() { return levelHeightAccessor.getMinY(); }
  public LevelHeightAccessor getHeightAccessorForGeneration() { return this; }
  public Collection<Map.Entry<Heightmap.Types, Heightmap>> getHeightmaps() { return heightmaps.entrySet(); }
  public void setHeightmap(Heightmap.Types type, long[] data) { getOrCreateHeightmapUnprimed(type).setRawData(this, type, data); }
  public Heightmap getOrCreateHeightmapUnprimed(Heightmap.Types type) { return heightmaps.computeIfAbsent(type, t -> new Heightmap(this, t)); }
  public int getHeight(Heightmap.Types type, int x, int z) {
    if (!heightmaps.containsKey(type)) Heightmap.primeHeightmaps(this, EnumSet.of(type));
    return heightmaps.get(type).getFirstAvailable(x & 15, z & 15) - 1;
  }
  public void markUnsaved() { unsaved = true; }
  public boolean tryMarkSaved() { boolean was = unsaved; unsaved = false; return was; }
  public ShortList[] getPostProcessing() { return postProcessing; }
  public void markPosForPostprocessing(BlockPos pos) {
    if (isOutsideBuildHeight(pos.getY())) return;
    ShortList list = postProcessing[getSectionIndex(pos.getY())];
    if (list == null) list = postProcessing[getSectionIndex(pos.getY())] = new ShortArrayList();
    short packed = (short) (pos.getX() & 15 | (pos.getY() & 15) << 4 | (pos.getZ() & 15) << 8);
    if (!list.contains(packed)) list.add(packed);
  }
  public UpgradeData getUpgradeData() { return upgradeData; }
  public BlendingData getBlendingData() { return blendingData; }
  public boolean isLightCorrect() { return isLightCorrect; }
  public void setLightCorrect(boolean lightCorrect) { isLightCorrect = lightCorrect; markUnsaved(); }
  public void initializeLightSources() { skyLightSources.fillFrom(this); }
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
    for (int i = 0; i < sections.length; i++)
      sections[i].fillBiomesFromNoise(resolver, sampler, QuartPos.fromBlock(chunkPos.getMinBlockX()), QuartPos.fromSection(getSectionYFromSectionIndex(i)), QuartPos.fromBlock(chunkPos.getMinBlockZ()));
  }
  public StructureStart getStartForStructure(Structure structure) { return structureStarts.get(structure); }
  public void setStartForStructure(Structure structure, StructureStart start) { structureStarts.put(structure, start); markUnsaved(); }
  public Map<Structure, StructureStart> getAllStarts() { return structureStarts; }
  public void addReferenceForStructure(Structure structure, long reference) {
    structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
    unsaved = true;
  }
  public Map<Structure, LongSet> getAllReferences() { return structuresRefences; }
  public ProblemReporter.PathElement problemPath() { return () -> "chunk@" + chunkPos; }
}
