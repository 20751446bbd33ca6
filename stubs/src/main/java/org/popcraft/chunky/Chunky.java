// Stand-in for Chunky's Chunky: its tasks by world (a paused one stays until continued) and its API.
package org.popcraft.chunky;
import java.util.*;
import java.util.concurrent.*;
import org.popcraft.chunky.api.*;
import org.slf4j.*;
public class Chunky {
  static final Logger LOGGER = LoggerFactory.getLogger("Chunky");
  private final Map<String, GenerationTask> generationTasks = new ConcurrentHashMap<>();
  private volatile boolean enabled = true;
  private final ChunkyAPI api = new ChunkyAPI() {
    public boolean isRunning(String world) { return generationTasks.containsKey(world) && generationTasks.get(world).running(); }
    public boolean pauseTask(String world) { return isRunning(world) && generationTasks.get(world).stop("paused"); }
    public boolean continueTask(String world) {
      return enabled && generationTasks.containsKey(world) && !isRunning(world) && generationTasks.get(world).start("continued");
    }
  };
  public Chunky() { ChunkyProvider.instance = this; }
  public Map<String, GenerationTask> getGenerationTasks() { return generationTasks; }
  public ChunkyAPI getApi() { return api; }
  public void disable() { enabled = false; generationTasks.values().stream().filter(GenerationTask::running).forEach(task -> task.stop("stopped")); }
}
