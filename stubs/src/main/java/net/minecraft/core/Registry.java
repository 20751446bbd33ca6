// Stand-in for Minecraft 1.21.10's Registry: only its role as a registry key type.
package net.minecraft.core;
public interface Registry<T> {
}
