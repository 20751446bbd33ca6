// Stand-in for Minecraft 1.21.10's SerializableChunkData.
package net.minecraft.world.level.chunk.storage;
import it.unimi.dsi.fastutil.shorts.*;
import java.util.*;
import java.util.concurrent.*;
import net.minecraft.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.resources.*;
import net.minecraft.server.level.*;
import net.minecraft.util.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.biome.*;
import net.minecraft.world.level.chunk.*;
import net.minecraft.world.level.chunk.status.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.lighting.*;
import net.minecraft.world.level.storage.*;
import net.minecraft.world.entity.*;
public record SerializableChunkData(PalettedContainerFactory containerFactory, ChunkPos chunkPos, int minSectionY,
    long lastUpdateTime, ChunkStatus chunkStatus, Map<Heightmap.Types, long[]> heightmaps, ShortList[] postProcessingSections,
    boolean lightCorrect, List<SectionData> sectionData, List<CompoundTag> entities) {
  private static final Map<String, Holder<Biome>> BIOMES = new ConcurrentHashMap<>();
  public record SectionData(int y, LevelChunkSection chunkSection, DataLayer blockLight, DataLayer skyLight) {}
  public static SerializableChunkData copyOf(ServerLevel level, ChunkAccess chunk) {
    ChunkPos pos = chunk.getPos();
    LevelLightEngine light = level.getLightEngine();
    ShortList[] post = chunk.getPostProcessing().clone();
    List<SectionData> sections = new ArrayList<>();
    for (int y = light.getMinLightSection(); y < light.getMaxLightSection(); y++) {
      int i = chunk.getSectionIndexFromSectionY(y);
      LevelChunkSection section = i >= 0 && i < chunk.getSectionsCount() ? chunk.getSection(i).copy() : null;
      DataLayer block = light.getLayerListener(LightLayer.BLOCK).getDataLayerData(SectionPos.of(pos, y));
      DataLayer sky = light.getLayerListener(LightLayer.SKY).getDataLayerData(SectionPos.of(pos, y));
      if (section != null || block != null || sky != null) sections.add(new SectionData(y, section, block == null ? null : block.copy(), sky == null ? null : sky.copy()));
    }
    Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
    for (var e : chunk.getHeightmaps()) if (chunk.getPersistedStatus().heightmapsAfter().contains(e.getKey())) heightmaps.put(e.getKey(), e.getValue().getRawData().clone());
    for (int i = 0; i < post.length; i++) if (post[i] != null) post[i] = new ShortArrayList(post[i]);
    List<CompoundTag> entities = chunk instanceof ProtoChunk proto && !(chunk instanceof ImposterProtoChunk)
        ? proto.getEntities().stream().map(CompoundTag::copy).toList() : List.of();
    return new SerializableChunkData(level.palettedContainerFactory(), pos, chunk.getMinSectionY(), level.getDayTime(),
        chunk.getPersistedStatus(), heightmaps, post, chunk.isLightCorrect(), sections, entities);
  }
  public static SerializableChunkData parse(LevelHeightAccessor heights, PalettedContainerFactory factory, CompoundTag tag) {
    ChunkStatus status = ChunkStatus.byName(tag.getStringOr("Status", ""));
    Map<Heightmap.Types, long[]> heightmaps = new EnumMap<>(Heightmap.Types.class);
    for (var type : status.heightmapsAfter()) tag.getCompoundOrEmpty("Heightmaps").getLongArray(type.getSerializationKey()).ifPresent(data -> heightmaps.put(type, data));
    ListTag postTag = tag.getListOrEmpty("PostProcessing");
    ShortList[] post = new ShortList[heights.getSectionsCount()];
    for (int i = 0; i < Math.min(postTag.size(), post.length); i++) if (postTag.get(i) instanceof ListTag list && !list.isEmpty()) {
      post[i] = new ShortArrayList();
      for (Tag value : list) post[i].add(((NumericTag) value).box().shortValue());
    }
    List<SectionData> sections = new ArrayList<>();
    for (CompoundTag section : compounds(tag.getListOrEmpty("sections"))) {
      int y = section.getByteOr("Y", (byte) 0);
      LevelChunkSection states = null;
      if (y >= heights.getMinSectionY() && y <= heights.getMaxSectionY()) {
        states = new LevelChunkSection(section.read("block_states", factory.blockStatesContainerCodec()).orElseGet(factory::createForBlockStates));
        readBiomes(section.getCompoundOrEmpty("biomes"), states);
      }
      sections.add(new SectionData(y, states, section.getByteArray("BlockLight").map(DataLayer::new).orElse(null),
          section.getByteArray("SkyLight").map(DataLayer::new).orElse(null)));
    }
    return new SerializableChunkData(factory, new ChunkPos(tag.getIntOr("xPos", 0), tag.getIntOr("zPos", 0)),
        tag.getIntOr("yPos", heights.getMinSectionY()), tag.getLongOr("LastUpdate", 0L), status, heightmaps, post,
        tag.getBooleanOr("isLightOn", false), sections, compounds(tag.getListOrEmpty("entities")));
  }
  private static List<CompoundTag> compounds(ListTag list) { return list.stream().filter(CompoundTag.class::isInstance).map(CompoundTag.class::cast).toList(); }
  public ProtoChunk read(ServerLevel level, ChunkPos expected) {
    // A mismatched position throws here, whereas Minecraft logs the misplaced chunk and goes on
    // loading it.
    if (!chunkPos.equals(expected)) throw new IllegalStateException("Chunk file at " + expected + " is in the wrong location (" + chunkPos + ")");
    LevelChunkSection[] sections = new LevelChunkSection[level.getSectionsCount()];
    for (SectionData data : sectionData) {
      int i = level.getSectionIndexFromSectionY(data.y);
      if (data.chunkSection != null && i >= 0 && i < sections.length) sections[i] = data.chunkSection;
      if (lightCorrect) {
        level.getLightEngine().queueSectionData(LightLayer.BLOCK, SectionPos.of(chunkPos, data.y), data.blockLight);
        level.getLightEngine().queueSectionData(LightLayer.SKY, SectionPos.of(chunkPos, data.y), data.skyLight);
      }
    }
    ProtoChunk proto = new ProtoChunk(chunkPos, UpgradeData.EMPTY, sections, level, containerFactory, null);
    proto.setPersistedStatus(chunkStatus);
    heightmaps.forEach(proto::setHeightmap);
    for (int i = 0; i < postProcessingSections.length; i++) if (postProcessingSections[i] != null) proto.getPostProcessing()[i] = new ShortArrayList(postProcessingSections[i]);
    proto.setLightCorrect(lightCorrect);
    if (chunkStatus.isOrAfter(ChunkStatus.INITIALIZE_LIGHT)) proto.initializeLightSources();
    if (chunkStatus == ChunkStatus.FULL) return new ImposterProtoChunk(new LevelChunk(level, proto, entities.isEmpty() ? null : chunk -> level.addWorldGenChunkEntities(
        EntityType.loadEntitiesRecursive(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), entities), level, EntitySpawnReason.LOAD))), true);
    entities.forEach(proto::addEntity);
    return proto;
  }
  /**
   * Only position, status, sections, light, entities, post-processing and heightmaps round-trip.
   * Minecraft's chunk data also holds block entities, block and fluid ticks, structures, inhabited
   * time, upgrade and blending data, and this stub neither reads nor writes any of them.
   */
  public CompoundTag write() {
    CompoundTag tag = new CompoundTag();
    tag.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
    tag.putInt("xPos", chunkPos.x);
    tag.putInt("yPos", minSectionY);
    tag.putInt("zPos", chunkPos.z);
    tag.putLong("LastUpdate", lastUpdateTime);
    tag.putString("Status", chunkStatus.toString());
    ListTag sections = new ListTag();
    for (SectionData data : sectionData) {
      CompoundTag section = new CompoundTag();
      if (data.chunkSection != null) {
        section.store("block_states", containerFactory.blockStatesContainerCodec(), data.chunkSection.getStates());
        writeBiomes(data.chunkSection, section);
      }
      if (data.blockLight != null && !data.blockLight.isEmpty()) section.putByteArray("BlockLight", data.blockLight.getData());
      // Sky light is written even when empty, while Minecraft skips an empty sky layer as it does
      // for block light.
      if (data.skyLight != null) section.putByteArray("SkyLight", data.skyLight.getData());
      if (!section.isEmpty()) { section.putByte("Y", (byte) data.y); sections.add(section); }
    }
    tag.put("sections", sections);
    if (lightCorrect) tag.putBoolean("isLightOn", true);
    if (!entities.isEmpty()) { ListTag list = new ListTag(); list.addAll(entities); tag.put("entities", list); }
    ListTag post = new ListTag();
    for (ShortList list : postProcessingSections) {
      ListTag packed = new ListTag();
      if (list != null) list.forEach(value -> packed.add(ShortTag.valueOf(value)));
      post.add(packed);
    }
    tag.put("PostProcessing", post);
    CompoundTag heightmapsTag = new CompoundTag();
    heightmaps.forEach((type, data) -> heightmapsTag.put(type.getSerializationKey(), new LongArrayTag(data)));
    tag.put("Heightmaps", heightmapsTag);
    return tag;
  }
  /**
   * Biome indices take one byte each here. Minecraft stores biomes through its paletted-container
   * codec, packing indices into a long array and leaving data out for a one-biome palette.
   */
  private static void writeBiomes(LevelChunkSection section, CompoundTag tag) {
    ListTag names = new ListTag();
    byte[] ids = new byte[64];
    for (int i = 0; i < 64; i++) {
      Holder<Biome> biome = section.getNoiseBiome(i & 3, i >> 4, i >> 2 & 3);
      if (biome == null || biome.unwrapKey().isEmpty()) return;
      StringTag name = StringTag.valueOf(biome.unwrapKey().get().location().toString());
      if (!names.contains(name)) names.add(name);
      ids[i] = (byte) names.indexOf(name);
    }
    CompoundTag biomes = new CompoundTag();
    biomes.put("palette", names);
    biomes.putByteArray("data", ids);
    tag.put("biomes", biomes);
  }
  private static void readBiomes(CompoundTag tag, LevelChunkSection section) {
    // Biome names become stand-alone holders wrapping empty biomes, not entries looked up in the
    // level's biome registry as in Minecraft.
    List<Holder<Biome>> palette = tag.getListOrEmpty("palette").stream().map(name -> BIOMES.computeIfAbsent(((StringTag) name).value(), id -> Holder.Reference.createStandAlone(ResourceKey.create(
        ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("worldgen/biome")), ResourceLocation.parse(id)), new Biome()))).toList();
    byte[] data = tag.getByteArray("data").orElse(new byte[64]);
    if (!palette.isEmpty()) section.fillBiomesFromNoise((x, y, z, sampler) -> palette.get(data[y << 4 | z << 2 | x]), null, 0, 0, 0);
  }
}
