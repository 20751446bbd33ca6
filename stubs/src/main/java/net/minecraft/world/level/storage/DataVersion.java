// Stand-in for Minecraft 1.21.10's DataVersion.
package net.minecraft.world.level.storage;
public record DataVersion(int version, String series) {
}
