// Stand-in for Minecraft 1.21.10's net.minecraft.world.level.levelgen.Heightmap.
package net.minecraft.world.level.levelgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.util.SimpleBitStorage;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;

public class Heightmap {
    private final SimpleBitStorage data;
    private final Predicate<BlockState> isOpaque;
    private final ChunkAccess chunk;

    public Heightmap(ChunkAccess chunk, Types type) {
        isOpaque = type.isOpaque();
        this.chunk = chunk;
        data = new SimpleBitStorage(32 - Integer.numberOfLeadingZeros(chunk.getHeight()), 256);
    }

    static boolean isFluid(BlockState state) { return state.is(Blocks.WATER) || state.is(Blocks.LAVA); }
    static boolean blocksMotion(BlockState state) { return !state.isAir() && !isFluid(state) && !state.is(Blocks.TORCH); }

    /** Computes the given types' heightmaps from the chunk's blocks, scanning each column down once. */
    public static void primeHeightmaps(ChunkAccess chunk, Set<Types> types) {
        List<Heightmap> maps = new ArrayList<>();
        for (Types type : types) maps.add(chunk.getOrCreateHeightmapUnprimed(type));
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        List<Heightmap> left = new ArrayList<>();
        for (int i = 0; i < 256; i++) {
            int x = i & 15, z = i >> 4;
            left.addAll(maps);
            for (Heightmap map : maps) map.setHeight(x, z, chunk.getMinY());
            for (int y = chunk.getMaxY(); y >= chunk.getMinY() && !left.isEmpty(); y--) {
                BlockState state = chunk.getBlockState(pos.set(x, y, z));
                for (int k = left.size() - 1; k >= 0 && !state.isAir(); k--) {
                    if (left.get(k).isOpaque.test(state)) left.remove(k).setHeight(x, z, y + 1);
                }
            }
            left.clear();
        }
    }

    /** Updates the column (local x, z) after the block at y became state; true if its height changed. */
    public boolean update(int x, int y, int z, BlockState state) {
        int first = getFirstAvailable(x, z);
        if (y <= first - 2) return false;
        if (isOpaque.test(state)) {
            if (y < first) return false;
            setHeight(x, z, y + 1);
            return true;
        }
        if (first - 1 != y) return false;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int k = y - 1;
        while (k >= chunk.getMinY() && !isOpaque.test(chunk.getBlockState(pos.set(x, k, z)))) k--;
        setHeight(x, z, k + 1);
        return true;
    }

    public int getFirstAvailable(int x, int z) { return data.get(x + z * 16) + chunk.getMinY(); }
    private void setHeight(int x, int z, int height) { data.set(x + z * 16, height - chunk.getMinY()); }
    public long[] getRawData() { return data.getRaw(); }

    public void setRawData(ChunkAccess chunk, Types type, long[] raw) {
        long[] own = data.getRaw();
        if (raw.length == own.length) System.arraycopy(raw, 0, own, 0, raw.length);
        else primeHeightmaps(chunk, Set.of(type));
    }

    public enum Types {
        WORLD_SURFACE_WG(state -> !state.isAir()),
        WORLD_SURFACE(state -> !state.isAir()),
        OCEAN_FLOOR_WG(Heightmap::blocksMotion),
        OCEAN_FLOOR(Heightmap::blocksMotion),
        MOTION_BLOCKING(state -> blocksMotion(state) || isFluid(state)),
        MOTION_BLOCKING_NO_LEAVES(state -> (blocksMotion(state) || isFluid(state)) && !state.is(Blocks.OAK_LEAVES));

        private final Predicate<BlockState> isOpaque;

        Types(Predicate<BlockState> isOpaque) {
            this.isOpaque = isOpaque;
        }

        public String getSerializationKey() { return name(); }
        public Predicate<BlockState> isOpaque() { return isOpaque; }
    }
}
