// Stand-in for Minecraft 1.21.10's CommandBuildContext.
package net.minecraft.commands;
import net.minecraft.core.*;
public interface CommandBuildContext extends HolderLookup.Provider {
  /**
   * Here registries is ignored.
   */
  static CommandBuildContext simple(HolderLookup.Provider registries) { return new CommandBuildContext() {}; }
}
