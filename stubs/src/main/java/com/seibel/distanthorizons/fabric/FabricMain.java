// Stand-in for Distant Horizons' server entrypoint: keeps each chunk given to its API as one LOD point per level.
package com.seibel.distanthorizons.fabric;
import com.seibel.distanthorizons.api.*;
import com.seibel.distanthorizons.api.interfaces.world.*;
import com.seibel.distanthorizons.api.objects.*;
import java.util.*;
import java.util.concurrent.*;
import net.fabricmc.api.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.minecraft.server.level.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.chunk.*;
import org.slf4j.*;
public class FabricMain implements ModInitializer {
  private final List<LevelWrapper> levels = new CopyOnWriteArrayList<>();
  record LevelWrapper(ServerLevel level, Map<Long, Integer> lods) implements IDhApiLevelWrapper {
    public Object getWrappedMcObject() { return level; }
  }
  public void onInitialize() {
    DhApi.Delayed.worldProxy = new IDhApiWorldProxy() {
      public boolean worldLoaded() { return !levels.isEmpty(); }
      public Iterable<IDhApiLevelWrapper> getAllLoadedLevelWrappers() { return List.copyOf(levels); }
    };
    DhApi.Delayed.terrainRepo = (wrapper, objects) -> {
      if (!levels.contains(wrapper) || objects[1] != wrapper.getWrappedMcObject()) return DhApiResult.createFail("Not a loaded level's chunk.");
      ChunkAccess chunk = (ChunkAccess) objects[0];
      ((LevelWrapper) wrapper).lods.put(chunk.getPos().toLong(), topBlock(chunk));
      return DhApiResult.createSuccess();
    };
    ServerLifecycleEvents.SERVER_STARTED.register(server -> server.getAllLevels().forEach(l -> levels.add(new LevelWrapper(l, new ConcurrentHashMap<>()))));
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
      for (LevelWrapper level : levels) {
        IntSummaryStatistics x = level.lods.keySet().stream().mapToInt(ChunkPos::getX).summaryStatistics(),
            z = level.lods.keySet().stream().mapToInt(ChunkPos::getZ).summaryStatistics();
        LoggerFactory.getLogger("DistantHorizons").info("LOD data of {}: {} chunks taken over the API{}", level.level.dimension().location(),
            x.getCount(), x.getCount() == 0 ? "" : String.format(" (chunks x %d..%d, z %d..%d)", x.getMin(), x.getMax(), z.getMin(), z.getMax()));
      }
      levels.clear();
    });
  }
  /**
   * Keeps only the height of the highest non-air block, or minY - 1 for an all-air chunk, where
   * Distant Horizons builds full LOD data from the chunk's blocks.
   */
  private static int topBlock(ChunkAccess chunk) {
    LevelChunkSection[] sections = chunk.getSections();
    for (int i = sections.length - 1; i >= 0; i--)
      for (int y = 15; y >= 0 && !sections[i].hasOnlyAir(); y--)
        for (int xz = 0; xz < 256; xz++)
          if (!sections[i].getBlockState(xz & 15, y, xz >> 4).isAir()) return chunk.getMinY() + i * 16 + y;
    return chunk.getMinY() - 1;
  }
}
