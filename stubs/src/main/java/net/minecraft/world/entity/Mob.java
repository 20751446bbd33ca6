// Stand-in for Minecraft 1.21.10's Mob: a living, moving creature.
package net.minecraft.world.entity;
import net.minecraft.world.level.*;
public abstract class Mob extends Entity {
  protected Mob(EntityType<? extends Mob> type, Level level) { super(type, level); }
}
