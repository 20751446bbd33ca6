package com.example.pregen;

/**
 * The light of an {@link InMemoryChunkGrid}'s chunks.
 */
final class GridLight {
    /**
     * A chunk's block and sky light, one 2048-byte nibble array per light section from the world's
     * bottom light section up; null where a section has none.
     */
    record ChunkLight(byte[][] block, byte[][] sky) {
    }
}
