// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.structure.pools.JigsawJunction.
package net.minecraft.world.level.levelgen.structure.pools;

public class JigsawJunction {
    private final int sourceX;
    private final int sourceGroundY;
    private final int sourceZ;

    public JigsawJunction(int sourceX, int sourceGroundY, int sourceZ) {
        this.sourceX = sourceX;
        this.sourceGroundY = sourceGroundY;
        this.sourceZ = sourceZ;
    }

    public int getSourceX() { return sourceX; }
    public int getSourceGroundY() { return sourceGroundY; }
    public int getSourceZ() { return sourceZ; }
}
