// Stand-in for Fabric API's ServerLifecycleEvents.
package net.fabricmc.fabric.api.event.lifecycle.v1;
import net.fabricmc.fabric.api.event.*;
import net.minecraft.server.*;
/**
 * Only the four start and stop events exist here, while Fabric API also has data pack reload
 * events.
 */
public final class ServerLifecycleEvents {
  public static final Event<ServerStarting> SERVER_STARTING = EventFactory.createArrayBacked(ServerStarting.class,
      callbacks -> server -> { for (var callback : callbacks) callback.onServerStarting(server); });
  public static final Event<ServerStarted> SERVER_STARTED = EventFactory.createArrayBacked(ServerStarted.class,
      callbacks -> server -> { for (var callback : callbacks) callback.onServerStarted(server); });
  public static final Event<ServerStopping> SERVER_STOPPING = EventFactory.createArrayBacked(ServerStopping.class,
      callbacks -> server -> { for (var callback : callbacks) callback.onServerStopping(server); });
  public static final Event<ServerStopped> SERVER_STOPPED = EventFactory.createArrayBacked(ServerStopped.class,
      callbacks -> server -> { for (var callback : callbacks) callback.onServerStopped(server); });
  public interface ServerStarting { void onServerStarting(MinecraftServer server); }
  public interface ServerStarted { void onServerStarted(MinecraftServer server); }
  public interface ServerStopping { void onServerStopping(MinecraftServer server); }
  public interface ServerStopped { void onServerStopped(MinecraftServer server); }
}
