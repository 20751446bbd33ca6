/*
 * Reads every file in a world's region folder directly, parsing each stored chunk's NBT into a map
 * keyed by ChunkPos.asLong. status, block and withStatus then answer from that map. A world with
 * no region folder gives an empty map. The tests build it only after the server has stopped.
 */
package com.example.pregen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

/** The chunks a world folder's region files hold, read straight from the files. */
final class StoredWorld {
    /**
     * Filled only by the constructor.
     */
    final Map<Long, CompoundTag> chunks = new HashMap<>();

    StoredWorld(Path world) throws IOException {
        Path folder = world.resolve("region");
        // A world that never saved a chunk has no region folder and gives no chunks, not an
        // exception.
        if (!Files.isDirectory(folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(folder)) {
            for (Path file : files.toList()) {
                // A name such as r.-7.9.mca splits into "r", "-7", "9", "mca", so name[1] and
                // name[2] are the region X and Z.
                String[] name = file.getFileName().toString().split("\\.");
                ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file));
                // The header holds 1024 four-byte entries. The top three bytes are the chunk's
                // sector offset and the low byte its sector count, so >>> 8 keeps the offset.
                // Offset 0 means the chunk is not stored.
                for (int i = 0; i < 1024; i++) {
                    int sector = data.getInt(i * 4) >>> 8;
                    if (sector == 0) {
                        continue;
                    }
                    // Sectors are 4096 bytes. At the offset comes a four-byte length that includes
                    // the compression byte, then that byte, then the compressed NBT. Hence the
                    // payload starts at +5 with length - 1.
                    int at = sector * 4096;
                    RegionFileVersion version = RegionFileVersion.fromId(data.get(at + 4));
                    ByteArrayInputStream payload = new ByteArrayInputStream(data.array(), at + 5, data.getInt(at) - 1);
                    // Entry i is local chunk (i % 32, i / 32). For example, i = 33 in r.-7.9.mca
                    // gives chunk (-7*32 + 1, 9*32 + 1) = (-223, 289).
                    chunks.put(ChunkPos.asLong(Integer.parseInt(name[1]) * 32 + i % 32, Integer.parseInt(name[2]) * 32 + i / 32),
                            NbtIo.read(new DataInputStream(version.wrap(payload))));
                }
            }
        }
    }

    /**
     * Gives null when the chunk is not stored, and "" when it has no Status tag.
     */
    String status(int chunkX, int chunkZ) {
        CompoundTag chunk = chunks.get(ChunkPos.asLong(chunkX, chunkZ));
        return chunk == null ? null : chunk.getStringOr("Status", "");
    }

    /** The block's name, or null when its chunk or section is not stored. */
    String block(int x, int y, int z) {
        // The >> 4 floors for negatives, so block x = -1 falls in chunk -1, not 0.
        CompoundTag chunk = chunks.get(ChunkPos.asLong(x >> 4, z >> 4));
        if (chunk == null) {
            return null;
        }
        for (Tag entry : chunk.getListOrEmpty("sections")) {
            CompoundTag section = (CompoundTag) entry;
            // Skips sections at other heights and sections without block_states. If none is left,
            // the method ends with null.
            if (section.getByteOr("Y", (byte) 0) != y >> 4 || !section.contains("block_states")) {
                continue;
            }
            CompoundTag states = section.getCompoundOrEmpty("block_states");
            ListTag palette = states.getListOrEmpty("palette");
            // Without a data array the section uses only its first palette entry, so value stays
            // 0.
            long[] data = states.getLongArray("data").orElse(null);
            int value = 0;
            if (data != null) {
                // Entries do not span longs: as many as fit in each.
                int perLong = (4095 + data.length) / data.length;
                int bits = 64 / perLong;
                // Entries are ordered by y, then z, then x within the 16×16×16 section.
                int index = ((y & 15) * 16 + (z & 15)) * 16 + (x & 15);
                // Shifts to the entry's slot within its long, then masks its bits to get the
                // palette index.
                value = (int) (data[index / perLong] >>> (index % perLong * bits) & ((1L << bits) - 1));
            }
            return ((CompoundTag) palette.get(value)).getStringOr("Name", "");
        }
        return null;
    }

    /**
     * Collects the positions whose Status equals the given text. A chunk without a Status counts
     * only when the text is "".
     */
    List<Long> withStatus(String status) {
        return chunks.keySet().stream().filter(pos -> status.equals(chunks.get(pos).getStringOr("Status", ""))).toList();
    }
}
