// Stand-in for Minecraft 1.21.10's net.minecraft.world.entity.EntitySpawnReason.
package net.minecraft.world.entity;
public enum EntitySpawnReason {
  NATURAL,
  CHUNK_GENERATION,
  STRUCTURE,
  COMMAND,
  LOAD
}
