// Stand-in for Minecraft 1.21.10's LevelResource.
package net.minecraft.world.level.storage;
public class LevelResource {
  public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat"), ROOT = new LevelResource(".");
  private final String id;
  private LevelResource(String id) { this.id = id; }
  public String getId() { return id; }
}
