// Stand-in for Minecraft 1.21.10's PrimaryLevelData.
package net.minecraft.world.level.storage;
import net.minecraft.*;
import net.minecraft.core.*;
import net.minecraft.core.registries.*;
import net.minecraft.nbt.*;
import net.minecraft.resources.*;
import net.minecraft.world.*;
import net.minecraft.world.level.levelgen.*;
public class PrimaryLevelData implements ServerLevelData, WorldData {
  private final String levelName;
  private final WorldOptions worldOptions;
  private final Difficulty difficulty;
  private RespawnData spawn = RespawnData.of(net.minecraft.world.level.Level.OVERWORLD, BlockPos.ZERO, 0.0F, 0.0F);
  private long dayTime;
  private boolean initialized;
  public PrimaryLevelData(String levelName, Difficulty difficulty, WorldOptions worldOptions) {
    this.levelName = levelName;
    this.difficulty = difficulty;
    this.worldOptions = worldOptions;
  }
  /**
   * Reads only a few fields with defaults; Minecraft's parse takes level settings, world options
   * and lifecycle from the caller instead of reading the options here.
   */
  public static PrimaryLevelData parse(CompoundTag data) {
    CompoundTag gen = data.getCompoundOrEmpty("WorldGenSettings"), spawn = data.getCompoundOrEmpty("spawn");
    PrimaryLevelData level = new PrimaryLevelData(data.getStringOr("LevelName", "world"), Difficulty.values()[data.getByteOr("Difficulty", (byte) 1) & 3],
        new WorldOptions(gen.getLongOr("seed", 0L), gen.getBooleanOr("generate_features", true), gen.getBooleanOr("bonus_chest", false)));
    int[] pos = spawn.getIntArray("pos").filter(p -> p.length == 3).orElse(new int[3]);
    level.spawn = RespawnData.of(ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(spawn.getStringOr("dimension", "minecraft:overworld"))),
        new BlockPos(pos[0], pos[1], pos[2]), spawn.getFloatOr("yaw", 0.0F), spawn.getFloatOr("pitch", 0.0F));
    level.dayTime = data.getLongOr("DayTime", 0L);
    level.initialized = data.getBooleanOr("initialized", true);
    return level;
  }
  /**
   * Writes only these fields and ignores hostPlayer; Minecraft's version also stores the player,
   * game type, time, weather, game rules, data packs and the dimension list.
   */
  public CompoundTag createTag(RegistryAccess registries, CompoundTag hostPlayer) {
    CompoundTag data = new CompoundTag(), gen = new CompoundTag(), spawnTag = new CompoundTag();
    data.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
    data.putString("LevelName", levelName);
    gen.putLong("seed", worldOptions.seed());
    gen.putBoolean("generate_features", worldOptions.generateStructures());
    gen.putBoolean("bonus_chest", worldOptions.generateBonusChest());
    data.put("WorldGenSettings", gen);
    spawnTag.putString("dimension", spawn.dimension().location().toString());
    spawnTag.putIntArray("pos", new int[] {spawn.pos().getX(), spawn.pos().getY(), spawn.pos().getZ()});
    spawnTag.putFloat("yaw", spawn.yaw());
    spawnTag.putFloat("pitch", spawn.pitch());
    data.put("spawn", spawnTag);
    data.putLong("DayTime", dayTime);
    data.putByte("Difficulty", (byte) difficulty.ordinal());
    data.putBoolean("initialized", initialized);
    return data;
  }
  public String getLevelName() { return levelName; }
  public WorldOptions worldGenOptions() { return worldOptions; }
  public RespawnData getRespawnData() { return spawn; }
  public void setSpawn(RespawnData spawn) { this.spawn = spawn; }
  public long getDayTime() { return dayTime; }
  public Difficulty getDifficulty() { return difficulty; }
  public boolean isInitialized() { return initialized; }
  public void setInitialized(boolean initialized) { this.initialized = initialized; }
}
