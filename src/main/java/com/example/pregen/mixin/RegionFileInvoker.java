/*
 * Calls the region file's private write with a chunk payload already framed in a ByteBuffer, which
 * places it in the file's sectors and may throw IOException.
 */
package com.example.pregen.mixin;

import java.io.IOException;
import java.nio.ByteBuffer;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Writes an already framed chunk into its sectors. */
@Mixin(RegionFile.class)
public interface RegionFileInvoker {
    @Invoker("write")
    void pregen$write(ChunkPos pos, ByteBuffer frame) throws IOException;
}
