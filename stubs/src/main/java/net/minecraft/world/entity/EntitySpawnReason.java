// Stand-in for Minecraft 1.21.10's EntitySpawnReason.
package net.minecraft.world.entity;
public enum EntitySpawnReason {
  NATURAL,
  CHUNK_GENERATION,
  STRUCTURE,
  COMMAND,
  LOAD
}
