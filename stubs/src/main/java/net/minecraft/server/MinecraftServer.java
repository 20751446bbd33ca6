// Stand-in for Minecraft 1.21.10's MinecraftServer.
package net.minecraft.server;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.minecraft.commands.*;
import net.minecraft.core.*;
import net.minecraft.network.chat.*;
import net.minecraft.resources.*;
import net.minecraft.server.level.*;
import net.minecraft.server.players.*;
import net.minecraft.world.level.*;
import net.minecraft.world.level.dimension.*;
import net.minecraft.world.level.levelgen.*;
import net.minecraft.world.level.storage.*;
import org.slf4j.*;
/**
 * Unlike Minecraft's server, this thread never ticks the world. It loads the overworld alone, then
 * only runs queued tasks until it is halted.
 */
public abstract class MinecraftServer implements CommandSource, Executor {
  private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
  protected final LevelStorageSource.LevelStorageAccess storageSource;
  protected final PrimaryLevelData worldData;
  private final Thread serverThread = new Thread(this::runServer, "Server thread");
  private final LinkedBlockingQueue<Runnable> pendingRunnables = new LinkedBlockingQueue<>();
  private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
  private final ExecutorService executor = Executors.newWorkStealingPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
  private final PlayerList playerList = new PlayerList();
  private final Commands commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess()));
  private volatile boolean running = true, stopped, crashed;
  public MinecraftServer(LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData) {
    this.storageSource = storageSource;
    this.worldData = worldData;
  }
  protected abstract boolean initServer() throws IOException;
  protected void runServer() {
    try {
      long started = System.nanoTime();
      ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
      if (!initServer()) throw new IllegalStateException("Failed to initialize server");
      ServerLevel overworld = new ServerLevel(this, executor, storageSource, worldData, Level.OVERWORLD,
          new LevelStem(new NoiseBasedChunkGenerator()), false, worldData.worldGenOptions().seed(), List.of(), true, null);
      levels.put(Level.OVERWORLD, overworld);
      var source = overworld.getChunkSource();
      if (!worldData.isInitialized()) {
        // The first spawn is placed at x 0, z 0, at the higher of sea level and the generator's
        // surface height there. Minecraft instead searches the world for a suitable spawn spot.
        worldData.setSpawn(LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, Math.max(source.getGenerator().getSeaLevel(),
            source.getGenerator().getBaseHeight(0, 0, Heightmap.Types.MOTION_BLOCKING, overworld, source.randomState())), 0), 0.0F, 0.0F));
        worldData.setInitialized(true);
      }
      storageSource.saveDataTag(registryAccess(), worldData);
      source.chunkMap.loadSpawnChunks();
      ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
      LOGGER.info("Done ({})! For help, type \"help\"", String.format(Locale.ROOT, "%.3fs", (System.nanoTime() - started) / 1.0E9));
      while (running) runTask(pendingRunnables.poll(50L, TimeUnit.MILLISECONDS));
    } catch (Throwable t) {
      crashed = true;
      LOGGER.error("Encountered an unexpected exception", t);
    }
    running = false;
    try {
      stopServer();
    } catch (Throwable t) {
      crashed = true;
      LOGGER.error("Exception stopping the server", t);
    }
    stopped = true;
    for (Runnable task; (task = pendingRunnables.poll()) != null; ) runTask(task);
    executor.shutdown();
  }
  private void runTask(Runnable task) {
    try {
      if (task != null) task.run();
    } catch (Exception e) {
      LOGGER.error("Error executing task", e);
    }
  }
  protected void stopServer() throws IOException {
    LOGGER.info("Stopping server");
    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    for (ServerLevel level : getAllLevels()) try {
      level.save(null, true, false);
    } catch (RuntimeException e) {
      LOGGER.error("Exception saving the level", e);
    } finally {
      level.close();
    }
    if (!levels.isEmpty()) storageSource.saveDataTag(registryAccess(), worldData);
    ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
  }
  public void halt(boolean waitForShutdown) { running = false; if (waitForShutdown && !isSameThread()) managedBlock(() -> stopped); }
  public void managedBlock(BooleanSupplier isDone) {
    try {
      while (!isDone.getAsBoolean()) {
        if (isSameThread()) runTask(pendingRunnables.poll(1L, TimeUnit.MILLISECONDS));
        else Thread.sleep(1L);
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }
  public boolean isSameThread() { return Thread.currentThread() == serverThread; }
  public Thread getRunningThread() { return serverThread; }
  public void execute(Runnable task) { if (isSameThread() || stopped) task.run(); else pendingRunnables.add(task); }
  public <V> CompletableFuture<V> submit(Supplier<V> task) {
    return isSameThread() || stopped ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this);
  }
  public boolean isRunning() { return running; }
  public boolean hasCrashed() { return crashed; }
  public Path getServerDirectory() { return Paths.get("").toAbsolutePath(); }
  public Path getWorldPath(LevelResource resource) { return storageSource.getLevelPath(resource); }
  public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }
  public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }
  public Iterable<ServerLevel> getAllLevels() { return levels.values(); }
  public PlayerList getPlayerList() { return playerList; }
  public WorldData getWorldData() { return worldData; }
  /**
   * This always gives the empty registry access, not the server's loaded registries.
   */
  public RegistryAccess.Frozen registryAccess() { return RegistryAccess.EMPTY; }
  public Commands getCommands() { return commands; }
  public CommandSourceStack createCommandSourceStack() { return new CommandSourceStack(this, overworld(), 4, this, null); }
  public boolean isSingleplayerOwner(NameAndId profile) { return false; }
  public void sendSystemMessage(Component message) { LOGGER.info(message.getString()); }
}
