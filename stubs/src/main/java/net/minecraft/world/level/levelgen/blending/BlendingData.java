// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.blending.BlendingData (no old chunks to
// blend).
package net.minecraft.world.level.levelgen.blending;

public class BlendingData {
}
