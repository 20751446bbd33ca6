package com.example.pregen;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ThreadedLevelLightEngine;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LightChunkGetter;

/**
 * The light of an {@link InMemoryChunkGrid}'s chunks: Minecraft's light engine over the grid's
 * chunks (and the blocks of chunks around it given for context) instead of the level's.
 */
final class GridLight implements LightChunkGetter {
    /**
     * A chunk's block and sky light, one 2048-byte nibble array per light section from the world's
     * bottom light section up; null where a section has none.
     */
    record ChunkLight(byte[][] block, byte[][] sky) {
    }

    private final ServerLevel level;
    private final Long2ObjectMap<ChunkAccess> chunks = new Long2ObjectOpenHashMap<>();
    final ThreadedLevelLightEngine engine;

    GridLight(ServerLevel level) {
        this.level = level;
        // The Nether and the End have no sky light.
        this.engine = new ThreadedLevelLightEngine(this,
                !level.dimension().equals(Level.NETHER) && !level.dimension().equals(Level.END));
    }

    /** A chunk whose blocks light spreads through; they must not change while chunks are lit. */
    synchronized void add(long pos, ChunkAccess chunk) {
        chunks.put(pos, chunk);
    }

    @Override
    public synchronized ChunkAccess getChunkForLighting(int chunkX, int chunkZ) {
        return chunks.get(ChunkPos.asLong(chunkX, chunkZ));
    }

    @Override
    public BlockGetter getLevel() {
        return level;
    }

    /** Lights one chunk from its own and its neighbours' blocks. */
    void light(long pos) {
        engine.propagateLightSources(new ChunkPos(pos));
    }

    /** The chunk's light as computed, one entry per light section. */
    ChunkLight lightOf(long pos) {
        int sections = engine.getLightSectionCount();
        byte[][] block = new byte[sections][];
        byte[][] sky = new byte[sections][];
        for (int i = 0; i < sections; i++) {
            block[i] = data(LightLayer.BLOCK, pos, engine.getMinLightSection() + i);
            sky[i] = data(LightLayer.SKY, pos, engine.getMinLightSection() + i);
        }
        return new ChunkLight(block, sky);
    }

    DataLayer layer(LightLayer layer, long pos, int sectionY) {
        return engine.getLayerListener(layer).getDataLayerData(SectionPos.of(ChunkPos.getX(pos), sectionY, ChunkPos.getZ(pos)));
    }

    private byte[] data(LightLayer layer, long pos, int sectionY) {
        DataLayer data = layer(layer, pos, sectionY);
        return data == null ? null : data.getData().clone();
    }

    /** Drops the light of every chunk the grid lit. */
    void release(Iterable<Long> lit) {
        for (long pos : lit) {
            engine.retainData(new ChunkPos(pos), false);
        }
    }
}
