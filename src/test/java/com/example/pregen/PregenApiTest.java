/*
 * These tests start the server with the test mod from src/test/mods/pregen_api_test, whose log
 * lines begin "ApiTest - ", and check what it reports through the public API. Some tests read
 * region files back with Minecraft's RegionFile once the server has stopped. writeWithEachRule
 * types the mod's apitest command and requires, for each of three rules, that the predicted
 * written/replaced/kept counts equal those of the actual write. One test adds the c2me folder from
 * stubs/mods, so chunks are saved through C2MEStorageThread. Another checks the message
 * C2meStorage.of throws for an IOWorker subclass it doesn't recognise.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.IOWorker;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.chunk.storage.RegionFileVersion;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public API as a mod beside it uses it (src/test/mods), and storage under C2ME's stand-in. */
class PregenApiTest {
    private static final String MOD = "-Dfabric.addMods=" + Path.of("src/test/mods/pregen_api_test").toAbsolutePath();
    /**
     * 4112 / 16 = 257, and the 32-wide square there spans blocks 4096..4127, so chunks 256..257 on
     * each axis: 4 chunks, matching "4/4".
     */
    private static final String FINISHED = "ApiTest - finish completed=true failed=false chunks 4/4";

    @Test
    void listenerLogsTheRunAndItsSavedChunks(@TempDir Path dir) throws Exception {
        try (ServerProcess server = start(dir, MOD)) {
            server.command("pregen start square 32 4112 4112");
            server.await("ApiTest - start minecraft:overworld size 32 at 4112 4112");
            // \d accepts any progress count out of 4.
            server.await("ApiTest - progress \\d/4");
            // The saved-chunks line must list chunk [256, 256], the square's lowest corner.
            server.await("ApiTest - saved 4 chunks .*\\[256, 256\\]");
            server.await(FINISHED);
            assertEquals(0, server.stop());
        }
    }

    @Test
    void dryRunPredictsEachRuleAndTheRegionHoldsWhatItAllowed(@TempDir Path dir) throws Exception {
        try (ServerProcess server = start(dir, MOD)) {
            // The region files are read only after stop has returned exit code 0.
            writeWithEachRule(server);
            assertEquals(0, server.stop());
        }
        List<String> marks = new ArrayList<>();
        // Reads a 3 by 3 block of chunks, x -200..-198 and z 300..302, with z in the outer loop,
        // so the list runs row by row starting at z 300. A chunk without an "apitest" tag gives
        // "-".
        for (int z = 300; z < 303; z++) {
            for (int x = -200; x < -197; x++) {
                marks.add(McNbt.string(read(dir, x, z), "apitest", "-"));
            }
        }
        // Each rule's name appears as many times as its "wrote" count in writeWithEachRule: ABSENT
        // once, and each of the other two rules twice. The other four chunks hold "seed".
        assertEquals(List.of("ABSENT", "seed", "seed", "ABSENT_OR_PART_GENERATED", "seed", "ABSENT_OR_PART_GENERATED",
                "ABSENT_OR_UNCHANGED", "ABSENT_OR_UNCHANGED", "seed"), marks);
    }

    @Test
    void runUnderC2meSavesItsChunksIntoTheRegionFiles(@TempDir Path dir) throws Exception {
        // The test mod and the c2me folder are joined into one fabric.addMods list.
        try (ServerProcess server = start(dir, MOD + File.pathSeparator + Path.of("stubs/mods/c2me").toAbsolutePath())) {
            // Waits until the mixin into MixinVersionedChunkStorage is applied, before any chunk
            // is generated.
            server.await("Mixin applied .*MixinVersionedChunkStorage");
            server.command("pregen start square 32 4112 4112");
            server.await(FINISHED);
            writeWithEachRule(server);
            assertEquals(0, server.stop());
            // The storage thread logs this line after its loop ends and it closes its
            // RegionFileStorage, so the line shows the storage was shut down at stop.
            server.await("C2ME Storage - Storage thread .* stopped");
        }
        // Here i / 2 and i % 2 step through the square's chunks: 0→(256,256), 1→(256,257),
        // 2→(257,256), 3→(257,257). Each must be stored with status minecraft:full.
        for (int i = 0; i < 4; i++) {
            assertEquals("minecraft:full", McNbt.string(read(dir, 256 + i / 2, 256 + i % 2), "Status", "-"));
        }
    }

    @Test
    void unknownStorageIsNamedInTheFailure(@TempDir Path dir) {
        // A local IOWorker subclass. Its simple name, OtherStorage, must appear in the failure
        // message.
        class OtherStorage extends IOWorker {
            OtherStorage() {
                super(null, dir, false);
            }
        }
        Exception failure = assertThrows(IllegalStateException.class, () -> C2meStorage.of(new OtherStorage()));
        // The simple name is followed by ")" in the message, so the check includes that bracket.
        assertTrue(failure.getMessage().contains("OtherStorage) is not Minecraft's, and not a C2ME version"));
    }

    /**
     * Same config as OtherModsTest's helper, with no extra keys.
     */
    private static ServerProcess start(Path dir, String mods) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/ultrafastpregen.properties"), "batch_size=32\n");
        return ServerProcess.start(dir, mods);
    }

    /** ApiTestMod's rows at chunk -200 300: predicted written/replaced/kept, then the write's. */
    private static void writeWithEachRule(ServerProcess server) throws Exception {
        server.command("apitest -200 300");
        // Each expected line gives a rule, its predicted written/replaced/kept counts, and then
        // the counts the write reported. The three rules are expected in this order.
        for (String rule : List.of("ABSENT predicted 1/0/2 wrote 1/0/2", "ABSENT_OR_PART_GENERATED predicted 2/1/1 "
                + "wrote 2/1/1", "ABSENT_OR_UNCHANGED predicted 2/1/1 wrote 2/1/1")) {
            // \w+ matches any rule name. The text after "ApiTest - " (10 characters) must equal
            // the expected line exactly.
            String line = server.await("ApiTest - \\w+ predicted");
            assertEquals(rule, line.substring(line.indexOf("ApiTest - ") + 10));
        }
    }

    /**
     * Opens the region file named from the region coordinates (chunk >> 5). For example, chunk
     * -200 300 gives r.-7.9.mca.
     */
    private static CompoundTag read(Path dir, int x, int z) throws Exception {
        ChunkPos pos = new ChunkPos(x, z);
        Path folder = dir.resolve("world/region");
        Path file = folder.resolve("r." + pos.getRegionX() + "." + pos.getRegionZ() + ".mca");
        try (RegionFile region = new RegionFile(null, file, folder, RegionFileVersion.VERSION_DEFLATE, false);
                DataInputStream in = region.getChunkDataInputStream(pos)) {
            // A chunk not stored in the file gives a null stream, which is read as an empty tag.
            return in == null ? new CompoundTag() : NbtIo.read(in);
        }
    }
}
