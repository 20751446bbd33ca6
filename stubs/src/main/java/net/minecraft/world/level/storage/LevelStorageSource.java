// Stand-in for Minecraft 1.21.10's LevelStorageSource.
package net.minecraft.world.level.storage;
import java.io.*;
import java.nio.file.*;
import net.minecraft.core.*;
import net.minecraft.nbt.*;
import net.minecraft.resources.*;
import net.minecraft.world.level.*;
public class LevelStorageSource {
  private final Path baseDir;
  public LevelStorageSource(Path baseDir) { this.baseDir = baseDir; }
  public static LevelStorageSource createDefault(Path path) { return new LevelStorageSource(path); }
  public LevelStorageAccess createAccess(String levelId) throws IOException { return new LevelStorageAccess(levelId, baseDir.resolve(levelId)); }
  public class LevelStorageAccess {
    private final String levelId;
    private final Path path;
    LevelStorageAccess(String levelId, Path path) throws IOException {
      this.levelId = levelId;
      // Only makes the folder; Minecraft's version also locks it with session.lock.
      this.path = Files.createDirectories(path);
    }
    public String getLevelId() { return levelId; }
    public Path getLevelPath(LevelResource resource) { return path.resolve(resource.getId()).normalize(); }
    /**
     * Only the overworld uses the root; Minecraft stores the nether in DIM-1 and the end in DIM1.
     */
    public Path getDimensionPath(ResourceKey<Level> dimension) {
      ResourceLocation id = dimension.location();
      return dimension == Level.OVERWORLD ? path : path.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }
    public CompoundTag getDataTag() throws IOException {
      Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
      return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data") : null;
    }
    public void saveDataTag(RegistryAccess registries, PrimaryLevelData data) throws IOException {
      CompoundTag root = new CompoundTag();
      root.put("Data", data.createTag(registries, null));
      Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE), temp = path.resolve("level.dat_new");
      NbtIo.writeCompressed(root, temp);
      if (Files.exists(file)) Files.copy(file, path.resolve("level.dat_old"), StandardCopyOption.REPLACE_EXISTING);
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }
  }
}
