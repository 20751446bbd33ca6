// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.storage.LevelStorageSource: the folder of
// worlds, and access to one world's files (level.dat, dimension folders).
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class LevelStorageSource {
  private final Path baseDir;

  public LevelStorageSource(Path baseDir) {
    this.baseDir = baseDir;
  }

  public static LevelStorageSource createDefault(Path path) {
    return new LevelStorageSource(path);
  }

  public LevelStorageAccess createAccess(String levelId) throws IOException {
    return new LevelStorageAccess(levelId, baseDir.resolve(levelId));
  }

  public class LevelStorageAccess implements AutoCloseable {
    private final String levelId;
    private final Path path;

    LevelStorageAccess(String levelId, Path path) throws IOException {
      this.levelId = levelId;
      this.path = Files.createDirectories(path);
    }

    public String getLevelId() {
      return levelId;
    }

    public Path getLevelPath(LevelResource resource) {
      return path.resolve(resource.getId()).normalize();
    }

    /** The overworld uses the world folder; the nether DIM-1, the end DIM1, others dimensions/ns/path. */
    public Path getDimensionPath(ResourceKey<Level> dimension) {
      ResourceLocation id = dimension.location();
      return dimension == Level.OVERWORLD ? path
          : id.toString().equals("minecraft:the_nether") ? path.resolve("DIM-1")
          : id.toString().equals("minecraft:the_end") ? path.resolve("DIM1")
          : path.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath());
    }

    /** The "Data" compound of level.dat, or null when the world has none yet. */
    public CompoundTag getDataTag() throws IOException {
      Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
      return Files.exists(file) ? NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Data") : null;
    }

    /** Writes level.dat through a temporary file, keeping the previous one as level.dat_old. */
    public void saveDataTag(RegistryAccess registries, PrimaryLevelData data) throws IOException {
      CompoundTag root = new CompoundTag();
      root.put("Data", data.createTag(registries, null));
      Path file = getLevelPath(LevelResource.LEVEL_DATA_FILE);
      Path temp = path.resolve("level.dat_new");
      NbtIo.writeCompressed(root, temp);
      if (Files.exists(file)) {
        Files.copy(file, path.resolve("level.dat_old"), StandardCopyOption.REPLACE_EXISTING);
      }
      Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() {
    }
  }
}
