package com.example.pregen;

/**
 * The steps {@link InMemoryChunkGrid} runs over its chunks, in order.
 */
enum ChunkLayer {
    STRUCTURES,
    TERRAIN_PIPELINE,
    CARVERS,
    FEATURES,
    LIGHTING
}
