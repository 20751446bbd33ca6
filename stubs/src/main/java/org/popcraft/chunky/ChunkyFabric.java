// Stand-in for Chunky's Fabric entrypoint: `chunky start` runs a task over radius 500 around 0, 0.
package org.popcraft.chunky;
import net.fabricmc.api.*;
import net.fabricmc.fabric.api.command.v2.*;
import net.fabricmc.fabric.api.event.lifecycle.v1.*;
import net.minecraft.commands.*;
public class ChunkyFabric implements ModInitializer {
  public void onInitialize() {
    ServerLifecycleEvents.SERVER_STARTED.register(server -> new Chunky());
    ServerLifecycleEvents.SERVER_STOPPING.register(server -> ChunkyProvider.get().disable());
    CommandRegistrationCallback.EVENT.register((dispatcher, context, selection) -> dispatcher.register(Commands.literal("chunky")
        .requires(source -> source.hasPermission(2)).then(Commands.literal("start").executes(c -> {
          // Accepts no arguments, whereas Chunky's start also takes world, shape, centre and
          // radius.
          GenerationTask task = new GenerationTask(c.getSource().getLevel(), 0, 0, 500);
          return ChunkyProvider.get().getGenerationTasks().putIfAbsent(c.getSource().getLevel().dimension().location().toString(), task) == null
              && task.start("started") ? 1 : 0;
        }))));
  }
}
