/*
 * Gathers the mod's Minecraft calls into static one-liners, so the rest of the code touches game
 * APIs in one place. Most pass straight through. A few fill in fixed arguments: an empty spawner
 * list when opening a level, air as the default state of section containers, and zero inhabited
 * time for difficulty. Positions convert between ChunkPos and a packed long, the key form the
 * storage cache uses.
 */
package com.example.pregen;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.concurrent.Executor;

import net.minecraft.SharedConstants;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.Strategy;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.storage.SerializableChunkData;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.ServerLevelData;
import net.minecraft.world.level.storage.TagValueInput;

/**
 * Thin wrappers over the Minecraft calls the mod uses.
 */
public final class Mc {
  private Mc() {}

  public static int x(ChunkPos pos) {
    return pos.x;
  }

  public static int z(ChunkPos pos) {
    return pos.z;
  }

  public static long pack(ChunkPos pos) {
    return pos.toLong();
  }

  /**
   * Packs x into the low 32 bits and z into the high 32 bits. Chunk (1, 2) becomes 2 << 32 | 1 =
   * 8589934593, and unpack turns that back into (1, 2).
   */
  public static long pack(int chunkX, int chunkZ) {
    return ChunkPos.asLong(chunkX, chunkZ);
  }

  public static ChunkPos unpack(long packed) {
    return new ChunkPos(packed);
  }

  public static ServerBossEvent bossBar(
      Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
    return new ServerBossEvent(name, color, overlay);
  }

  // Inhabited time is taken as zero.
  public static DifficultyInstance regionDifficulty(ServerLevel level, BlockPos pos) {
    return new DifficultyInstance(
        level.getDifficulty(),
        level.getDayTime(),
        0L,
        level.getMoonBrightness());
  }

  public static ServerLevel openLevel(
      MinecraftServer server,
      Executor executor,
      LevelStorageSource.LevelStorageAccess storage,
      ServerLevelData data,
      ResourceKey<Level> key,
      LevelStem stem,
      boolean debug,
      long biomeSeed) {
    // Passes no special spawners and tick time off, and shares the overworld's random sequences,
    // so the overworld must already be loaded.
    return new ServerLevel(
        server,
        executor,
        storage,
        data,
        key,
        stem,
        debug,
        biomeSeed,
        List.of(),
        false,
        server.overworld().getRandomSequences());
  }

  /**
   * Inverse of dimension for level keys, giving the namespace:path form.
   */
  public static String id(ResourceKey<?> key) {
    return key.location().toString();
  }

  public static ResourceKey<Level> dimension(String id) {
    // An id with no namespace takes minecraft's, so "the_nether" names minecraft:the_nether; a
    // malformed id makes parse throw.
    return ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(id));
  }

  public static boolean gamemaster(CommandSourceStack source) {
    // Permission level 2 or above passes, so owners pass too.
    return source.hasPermission(2);
  }

  public static boolean owner(CommandSourceStack source) {
    // Only permission level 4 or above passes.
    return source.hasPermission(4);
  }

  public static boolean gamemaster(ServerPlayer player) {
    return player.hasPermissions(2);
  }

  public static SerializableChunkData parseStored(ServerLevel level, CompoundTag tag) {
    return SerializableChunkData.parse(level, level.palettedContainerFactory(), tag);
  }

  public static ProtoChunk newProtoChunk(
      ServerLevel level, ChunkPos pos, LevelHeightAccessor heights) {
    // The chunk starts with no upgrade data and no blending data.
    return new ProtoChunk(pos, UpgradeData.EMPTY, heights, level.palettedContainerFactory(), null);
  }

  /**
   * Shared by the codec and by empty containers, so both build block-state palettes the same way.
   */
  private static final Strategy<BlockState> SECTION_STATES =
      Strategy.createForBlockStates(Block.BLOCK_STATE_REGISTRY);

  public static Codec<PalettedContainer<BlockState>> blockStatesCodec() {
    // Read-write codec for one section's block states, with air given as its default state.
    return PalettedContainer.codecRW(
        BlockState.CODEC, SECTION_STATES, Blocks.AIR.defaultBlockState());
  }

  public static PalettedContainer<BlockState> emptyBlockStates() {
    // A fresh section container holding only air.
    return new PalettedContainer<>(Blocks.AIR.defaultBlockState(), SECTION_STATES);
  }

  public static boolean singleplayerOwner(MinecraftServer server, ServerPlayer player) {
    return server.isSingleplayerOwner(player.nameAndId());
  }

  public static BlockPos spawn(ServerLevel level) {
    return level.getRespawnData().pos();
  }

  public static String versionName() {
    return SharedConstants.getCurrentVersion().name();
  }

  public static int dataVersion() {
    return SharedConstants.getCurrentVersion().dataVersion().version();
  }

  public static void addGeneratedEntities(
      ServerLevel level, ChunkAccess chunk, List<CompoundTag> entities) {
    // Problems met while reading the entity tags are collected under the chunk's problem path and
    // reported through the mod logger.
    try (var reporter = new ProblemReporter.ScopedCollector(chunk.problemPath(), PreGenMod.LOGGER)) {
      // Passengers are loaded along with their vehicles, and every entity comes in with the LOAD
      // spawn reason.
      level.addWorldGenChunkEntities(
          EntityType.loadEntitiesRecursive(
              TagValueInput.create(reporter, level.registryAccess(), entities),
              level,
              EntitySpawnReason.LOAD));
    }
  }
}
