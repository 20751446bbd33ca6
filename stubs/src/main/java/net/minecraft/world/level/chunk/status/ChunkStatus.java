// Stand-in for Minecraft 1.21.10's ChunkStatus.
package net.minecraft.world.level.chunk.status;
import java.util.*;
import net.minecraft.world.level.levelgen.Heightmap.*;
public class ChunkStatus {
  private static final List<ChunkStatus> STATUSES = new ArrayList<>();
  private static final EnumSet<Types> WORLDGEN = EnumSet.of(Types.OCEAN_FLOOR_WG, Types.WORLD_SURFACE_WG),
      FINAL = EnumSet.of(Types.OCEAN_FLOOR, Types.WORLD_SURFACE, Types.MOTION_BLOCKING, Types.MOTION_BLOCKING_NO_LEAVES);
  public static final ChunkStatus EMPTY = new ChunkStatus("empty", WORLDGEN), STRUCTURE_STARTS = new ChunkStatus("structure_starts", WORLDGEN),
      STRUCTURE_REFERENCES = new ChunkStatus("structure_references", WORLDGEN),
      BIOMES = new ChunkStatus("biomes", WORLDGEN), NOISE = new ChunkStatus("noise", WORLDGEN),
      SURFACE = new ChunkStatus("surface", WORLDGEN), CARVERS = new ChunkStatus("carvers", FINAL),
      FEATURES = new ChunkStatus("features", FINAL), INITIALIZE_LIGHT = new ChunkStatus("initialize_light", FINAL),
      LIGHT = new ChunkStatus("light", FINAL), SPAWN = new ChunkStatus("spawn", FINAL),
      FULL = new ChunkStatus("full", FINAL);
  private final String name;
  private final int index;
  private final EnumSet<Types> heightmapsAfter;
  private ChunkStatus(String name, EnumSet<Types> heightmapsAfter) {
    this.name = name;
    index = STATUSES.size();
    this.heightmapsAfter = heightmapsAfter;
    STATUSES.add(this);
  }
  public static List<ChunkStatus> getStatusList() { return List.copyOf(STATUSES); }
  public static ChunkStatus byName(String name) {
    String plain = name.startsWith("minecraft:") ? name.substring(10) : name;
    return STATUSES.stream().filter(status -> status.name.equals(plain)).findFirst().orElse(EMPTY);
  }
  public int getIndex() { return index; }
  public String getName() { return name; }
  public EnumSet<Types> heightmapsAfter() { return heightmapsAfter; }
  public boolean isOrAfter(ChunkStatus status) { return index >= status.index; }
  public String toString() { return "minecraft:" + name; }
}
