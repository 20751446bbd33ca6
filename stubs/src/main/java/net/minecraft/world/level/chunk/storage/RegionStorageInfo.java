// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.chunk.storage.RegionStorageInfo.
package net.minecraft.world.level.chunk.storage;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
public record RegionStorageInfo(String level, ResourceKey<Level> dimension, String type) {
}
