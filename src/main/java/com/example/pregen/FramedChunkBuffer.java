package com.example.pregen;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Collects a chunk's compressed NBT and hands it out framed as a region file stores it: a 4-byte
 * length counting the compression byte, the compression id, then the payload.
 */
final class FramedChunkBuffer extends ByteArrayOutputStream {
    private final int compressionId;

    FramedChunkBuffer(int compressionId) {
        this.compressionId = compressionId;
    }

    /** The frame of what was written so far, positioned at 0. */
    ByteBuffer frame() {
        ByteBuffer frame = ByteBuffer.allocate(5 + count);
        frame.putInt(1 + count).put((byte) compressionId).put(buf, 0, count).flip();
        return frame;
    }
}
