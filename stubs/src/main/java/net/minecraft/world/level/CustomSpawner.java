// Stand-in for Minecraft 1.21.10's CustomSpawner.
package net.minecraft.world.level;
import net.minecraft.server.level.*;
public interface CustomSpawner { void tick(ServerLevel level, boolean spawnEnemies, boolean spawnFriendlies); }
