// Stand-in for Minecraft 1.21.10's net.minecraft.server.MinecraftServer: the server thread, which runs
// submitted tasks; it creates the overworld on start and saves it on stop, firing Fabric's lifecycle events.
package net.minecraft.server;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Supplier;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.level.storage.WorldData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class MinecraftServer implements CommandSource, Executor {
  private static final Logger LOGGER = LoggerFactory.getLogger("MinecraftServer");
  protected final LevelStorageSource.LevelStorageAccess storageSource;
  protected final PrimaryLevelData worldData;
  private final Thread serverThread;
  private final LinkedBlockingQueue<Runnable> pendingRunnables = new LinkedBlockingQueue<>();
  private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
  private final ExecutorService executor = Executors.newWorkStealingPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));
  private final PlayerList playerList = new PlayerList(this);
  private final Commands commands;
  private volatile boolean running = true;
  private volatile boolean stopped;
  private volatile boolean crashed;

  public MinecraftServer(Thread serverThread, LevelStorageSource.LevelStorageAccess storageSource, PrimaryLevelData worldData) {
    this.serverThread = serverThread;
    this.storageSource = storageSource;
    this.worldData = worldData;
    this.commands = new Commands(Commands.CommandSelection.DEDICATED, CommandBuildContext.simple(registryAccess()));
  }

  public static <S extends MinecraftServer> S spin(Function<Thread, S> factory) {
    AtomicReference<S> server = new AtomicReference<>();
    Thread thread = new Thread(() -> server.get().runServer(), "Server thread");
    thread.setUncaughtExceptionHandler((t, e) -> LOGGER.error("Uncaught exception in server thread", e));
    server.set(factory.apply(thread));
    thread.start();
    return server.get();
  }

  /** Sets up the server before the levels exist; false stops it. */
  protected abstract boolean initServer() throws IOException;

  protected void runServer() {
    try {
      long started = System.nanoTime();
      ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
      if (!initServer()) {
        throw new IllegalStateException("Failed to initialize server");
      }
      createLevels();
      prepareLevels();
      ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
      LOGGER.info("Done ({})! For help, type \"help\"",
          String.format(Locale.ROOT, "%.3fs", (System.nanoTime() - started) / 1.0E9));
      while (running) {
        Runnable task = pendingRunnables.poll(50L, TimeUnit.MILLISECONDS);
        if (task != null) {
          doRunTask(task);
        }
      }
    } catch (Throwable t) {
      crashed = true;
      LOGGER.error("Encountered an unexpected exception", t);
    } finally {
      running = false;
      try {
        stopServer();
      } catch (Throwable t) {
        crashed = true;
        LOGGER.error("Exception stopping the server", t);
      } finally {
        stopped = true;
        for (Runnable task; (task = pendingRunnables.poll()) != null; ) {
          doRunTask(task);
        }
        executor.shutdown();
      }
    }
  }

  private void doRunTask(Runnable task) {
    try {
      task.run();
    } catch (Exception e) {
      LOGGER.error("Error executing task on Server", e);
    }
  }

  private void createLevels() throws IOException {
    boolean fresh = !worldData.isInitialized();
    long seed = worldData.worldGenOptions().seed();
    ServerLevel overworld = new ServerLevel(this, executor, storageSource, worldData, Level.OVERWORLD,
        new LevelStem(new NoiseBasedChunkGenerator()), false, seed, List.of(), true, null);
    levels.put(Level.OVERWORLD, overworld);
    if (fresh) {
      int y = Math.max(overworld.getChunkSource().getGenerator().getSeaLevel(), overworld.getChunkSource().getGenerator()
          .getBaseHeight(0, 0, Heightmap.Types.MOTION_BLOCKING, overworld, overworld.getChunkSource().randomState()));
      worldData.setSpawn(LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, y, 0), 0.0F, 0.0F));
      worldData.setInitialized(true);
    }
    storageSource.saveDataTag(registryAccess(), worldData);
  }

  private void prepareLevels() {
    LOGGER.info("Preparing start region for dimension {}", Level.OVERWORLD.location());
    overworld().getChunkSource().chunkMap.loadSpawnChunks();
  }

  protected void stopServer() {
    LOGGER.info("Stopping server");
    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
    LOGGER.info("Saving worlds");
    for (ServerLevel level : getAllLevels()) {
      LOGGER.info("Saving chunks for level '{}'/{}", level, level.dimension().location());
      try {
        level.save(null, true, false);
      } catch (RuntimeException e) {
        LOGGER.error("Exception saving the level", e);
      }
      try {
        level.close();
      } catch (Exception e) {
        LOGGER.error("Exception closing the level", e);
      }
    }
    try {
      if (!levels.isEmpty()) {
        storageSource.saveDataTag(registryAccess(), worldData);
      }
      storageSource.close();
    } catch (IOException e) {
      LOGGER.error("Failed to save level data", e);
    }
    ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
  }

  public void halt(boolean waitForShutdown) {
    running = false;
    if (waitForShutdown && Thread.currentThread() != serverThread) {
      try {
        serverThread.join();
      } catch (InterruptedException e) {
        LOGGER.error("Error while shutting down", e);
        Thread.currentThread().interrupt();
      }
    }
  }

  /** Runs queued tasks (on the server thread) until {@code isDone} holds. */
  public void managedBlock(BooleanSupplier isDone) {
    while (!isDone.getAsBoolean()) {
      try {
        Runnable task = isSameThread() ? pendingRunnables.poll(1L, TimeUnit.MILLISECONDS) : null;
        if (task != null) {
          doRunTask(task);
        } else if (!isSameThread()) {
          Thread.sleep(1L);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  public boolean isSameThread() {
    return Thread.currentThread() == serverThread;
  }

  public Thread getRunningThread() {
    return serverThread;
  }

  @Override
  public void execute(Runnable task) {
    if (isSameThread() || stopped) {
      task.run();
    } else {
      pendingRunnables.add(task);
    }
  }

  public <V> CompletableFuture<V> submit(Supplier<V> task) {
    return isSameThread() || stopped ? CompletableFuture.completedFuture(task.get()) : CompletableFuture.supplyAsync(task, this);
  }

  public boolean isRunning() {
    return running;
  }

  public boolean isStopped() {
    return stopped;
  }

  public boolean hasCrashed() {
    return crashed;
  }

  public Path getServerDirectory() {
    return Paths.get("").toAbsolutePath();
  }

  public Path getWorldPath(LevelResource resource) {
    return storageSource.getLevelPath(resource);
  }

  public ServerLevel overworld() {
    return levels.get(Level.OVERWORLD);
  }

  public ServerLevel getLevel(ResourceKey<Level> dimension) {
    return levels.get(dimension);
  }

  public Iterable<ServerLevel> getAllLevels() {
    return levels.values();
  }

  public PlayerList getPlayerList() {
    return playerList;
  }

  public WorldData getWorldData() {
    return worldData;
  }

  public RegistryAccess.Frozen registryAccess() {
    return RegistryAccess.EMPTY;
  }

  public Commands getCommands() {
    return commands;
  }

  public CommandSourceStack createCommandSourceStack() {
    return new CommandSourceStack(this, overworld(), 4, "Server", this, null);
  }

  /** A dedicated server has no singleplayer owner. */
  public boolean isSingleplayerOwner(NameAndId profile) {
    return false;
  }

  public int getProfilePermissions(NameAndId profile) {
    return isSingleplayerOwner(profile) ? 4 : 0;
  }

  @Override
  public void sendSystemMessage(Component message) {
    LOGGER.info(message.getString());
  }
}
