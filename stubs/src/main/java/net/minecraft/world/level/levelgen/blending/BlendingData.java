// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.blending.BlendingData: nothing to blend.
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
