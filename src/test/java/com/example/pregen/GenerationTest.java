/*
 * Runs whole pre-generations on a server process and reads the region files back to check what was
 * saved. prepare writes a fixed seed and the mod's config lines into a fresh folder; each test
 * starts the server on it, issues pregen commands, waits for log lines, stops it and then compares
 * StoredWorld's chunks with the ChunkBatchPlan the command implies.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /pregen start in a new world, through the server and the stand-in loader. */
class GenerationTest {
    /** A server folder with a fixed seed and the given settings. */
    static Path prepare(Path dir, String... settings) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("server.properties"), "level-seed=20261216\n");
        // Settings are joined one per line; calling prepare again overwrites the config, as the
        // depth test does between runs.
        Files.writeString(dir.resolve("config").resolve(PreGenConfig.FILE_NAME), String.join("\n", settings) + "\n");
        return dir;
    }

    @Test
    void squareOfSeveralBatchesIsSavedWholeWithFeaturesAcrossEdges(@TempDir Path dir) throws Exception {
        try (ServerProcess server = ServerProcess.start(prepare(dir, "batch_size=64"))) {
            server.command("pregen start square 128 1024 1024");
            server.command("pregen status");
            server.await("minecraft:overworld: .*% \\| [0-9.]+ chunks/s \\| ETA");
            // 128 blocks at 1024 are blocks 960..1087, chunks 60..67: 64 chunks in 2×2 batches of
            // 4 chunks.
            server.await("All 4 batches \\(64 Chunks\\) completed successfully");
            assertEquals(0, server.stop());
        }
        StoredWorld world = new StoredWorld(dir.resolve("world"));
        ChunkBatchPlan plan = new ChunkBatchPlan(128, 64, 1024, 1024, ChunkBatchPlan.Shape.SQUARE);
        int withMobs = 0;
        for (long pos : world.chunks.keySet()) {
            int x = ChunkPos.getX(pos);
            int z = ChunkPos.getZ(pos);
            // Chunks with x more than 20 from 64 are skipped, so only the neighbourhood of the
            // area on x is checked.
            if (Math.abs(x - 64) > 20) {
                continue;
            }
            CompoundTag chunk = world.chunks.get(pos);
                // The area is saved whole; around it only the ring, with its features, and the chunks
            // the ring's features wrote into, part-generated.
            assertEquals(plan.containsChunk(x, z), "minecraft:full".equals(world.status(x, z)), "chunk " + x + " " + z);
            // Positive when x or z lies outside 58..69: the ring is 59..68, and features placed
            // from it may write one chunk further.
            assertTrue(Math.max(Math.max(58 - x, x - 69), Math.max(58 - z, z - 69)) <= 0, "written outside: " + x + " " + z);
            if (plan.containsChunk(x, z)) {
                assertTrue(chunk.getBooleanOr("isLightOn", false));
                withMobs += chunk.getListOrEmpty("entities").isEmpty() ? 0 : 1;
            }
        }
        assertTrue(withMobs > 0, "no mobs saved");
        // Blocks 960..1087 are exactly the area's chunks 60..67.
        assertEquals(0, cutTreeCrowns(world, 60 * 16, 68 * 16), "tree crowns cut at the edges");
    }

    /**
     * Trunk tops whose crown misses a block beside them. A tree always puts leaves on the four
     * sides of its top log where there was air, so an air block there means the leaves were lost.
     */
    static int cutTreeCrowns(StoredWorld world, int from, int to) {
        int cut = 0;
        for (int x = from; x < to; x++) {
            for (int z = from; z < to; z++) {
                // A top log is an oak log with anything but oak log above; each of its four
                // horizontal neighbours that is air counts once.
                for (int y = 50; y < 140; y++) {
                    if ("minecraft:oak_log".equals(world.block(x, y, z))
                            && !"minecraft:oak_log".equals(world.block(x, y + 1, z))) {
                        for (int[] side : new int[][] {{1, 0}, {-1, 0}, {0, 1}, {0, -1}}) {
                            if ("minecraft:air".equals(world.block(x + side[0], y, z + side[1]))) {
                                cut++;
                            }
                        }
                    }
                }
            }
        }
        return cut;
    }

    @Test
    void circleWritesExactlyTheChunksItHolds(@TempDir Path dir) throws Exception {
        try (ServerProcess server = ServerProcess.start(prepare(dir, "batch_size=64"))) {
            // Radius 80 around chunk (-128, 128); the loops below cover chunks -140..-117 by
            // 116..139, wider than its extent.
            server.command("pregen start circle 160 -2048 2048");
            server.await("completed successfully");
            assertEquals(0, server.stop());
        }
        ChunkBatchPlan plan = new ChunkBatchPlan(160, 64, -2048, 2048, ChunkBatchPlan.Shape.CIRCLE);
        Set<Long> expected = new HashSet<>();
        for (int x = -140; x < -116; x++) {
            for (int z = 116; z < 140; z++) {
                if (plan.containsChunk(x, z)) {
                    expected.add(ChunkPos.asLong(x, z));
                }
            }
        }
        // x < -100 drops full chunks elsewhere in the world, so the saved set must equal the
        // circle's chunks exactly.
        assertEquals(expected, new HashSet<>(new StoredWorld(dir.resolve("world")).withStatus("minecraft:full")
                .stream().filter(pos -> ChunkPos.getX(pos) < -100).toList()));
    }

    @Test
    void featuresAndTerrainDepthsSaveChunksPartGenerated(@TempDir Path dir) throws Exception {
        try (ServerProcess server = ServerProcess.start(prepare(dir, "batch_size=64", "depth=features"))) {
            server.command("pregen start square 64 1024 -1024");
            // Waits for the first run to end before rewriting the config, so the second start runs
            // with depth=terrain.
            server.awaitIdle();
            prepare(dir, "batch_size=64", "depth=terrain");
            server.command("pregen start square 64 -1024 -1024");
            server.await("completed successfully");
            assertEquals(0, server.stop());
        }
        StoredWorld world = new StoredWorld(dir.resolve("world"));
        for (int x = 0; x < 4; x++) {
            for (int z = 0; z < 4; z++) {
                // Chunks 62..65 by -66..-63 hold the first area, -66..-63 on both axes the second;
                // depth=terrain leaves chunks at carvers.
                assertEquals("minecraft:features", world.status(62 + x, -66 + z));
                assertEquals("minecraft:carvers", world.status(-66 + x, -66 + z));
            }
        }
    }
}
