// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.pools.JigsawJunction.
package net.minecraft.world.level.levelgen.structure.pools;

public record JigsawJunction(int getSourceX, int getSourceGroundY, int getSourceZ) {
}
