/*
 * Runs servers with level-seed 12345 to compare the mod's terrain pipelines. generate creates two
 * 32-wide squares under one terrain_pipeline setting, checks the statistics lines the fused path
 * logs, and reads the saved world with StoredWorld. Other tests add mods with mixins into
 * generation steps and check which path and shortcuts are chosen. The last test checks that a
 * batch whose tail is made to fail is generated again to the same blocks as a run without the
 * failure.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.ChunkPos;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fused terrain path against Minecraft's, the mixin checks (path and shortcuts), the redo of a failed tail. */
class TerrainPathTest {
    /**
     * The fixed seed lets servers in separate folders generate comparable worlds.
     */
    private static ServerProcess server(Path dir, String config, String... properties) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("server.properties"), "level-seed=12345\n");
        Files.writeString(dir.resolve("config/ultrafastpregen.properties"), "batch_size=32\n" + config);
        return ServerProcess.start(dir, properties);
    }

    /** Around -6000 5000 lies ocean, so the aquifer's water is in the fill; at 2944 2944 a ruin. */
    private static StoredWorld generate(Path dir, String pipeline, String expected) throws Exception {
        // One server generates both areas, one after the other, in the same world.
        try (ServerProcess server = server(dir, "terrain_pipeline=" + pipeline + "\n")) {
            for (String area : new String[] {"-6000 5000", "2944 2944"}) {
                server.command("pregen start square 32 " + area);
                server.await("Terrain pipeline: " + expected);
                if (pipeline.equals("fused")) {
                    String cells = server.await("Cell-skipping fill: \\d+% ");
                    // For the fused path, the fill's air, solid and per-block counts must each be
                    // a number without leading zero, so at least 1.
                    assertTrue(cells.matches(".*air [1-9]\\d*, solid [1-9]\\d*, .*per block [1-9]\\d*\\)"), cells);
                    String perBlock = server.await("Cells per block: ");
                    // The area starting with "-", -6000 5000, must report cells never above zero
                    // and cells above the terrain. The other area must report structure cells.
                    assertTrue(perBlock.matches(area.startsWith("-")
                            ? ".*: [1-9]\\d* never above zero.*above the terrain [1-9].*"
                            : ".*structure cells: none near [1-9]\\d*, some [1-9].*"), perBlock);
                    assertTrue(perBlock.matches(".*marked once [1-9].*sky: [1-9]\\d* cells decided beforehand.*"),
                            perBlock);
                    // The surface shortcut below the ground must match Minecraft's result, with 0
                    // differences.
                    server.await("Surface below the ground: [1-9]\\d* blocks .*, 0 differences\\)");
                }
                server.await("completed successfully");
                // Waits for the run to be reported over before the second area is started.
                server.awaitIdle();
            }
            assertEquals(0, server.stop());
        }
        return new StoredWorld(dir.resolve("world"));
    }

    @Test
    void fusedAndVanillaGiveTheSameBlocks(@TempDir Path dir) throws Exception {
        StoredWorld fused = generate(dir.resolve("fused"), "fused", "fused fast path");
        StoredWorld vanilla = generate(dir.resolve("vanilla"), "vanilla", "Minecraft per-status path");
        // Both pipelines must have stored exactly the same chunk positions.
        assertEquals(vanilla.chunks.keySet(), fused.chunks.keySet());
        for (long pos : vanilla.chunks.keySet()) {
            // Chunks with equal encodings are skipped. Only differing chunks are checked block by
            // block, so a failure names the first differing block.
            if (blockStates(vanilla, pos).equals(blockStates(fused, pos))) {
                continue;
            }
            int x0 = ChunkPos.getX(pos) * 16;
            int z0 = ChunkPos.getZ(pos) * 16;
            // Covers heights -64..319 and all 256 columns of the chunk. The message gives the
            // block's x y z.
            for (int y = -64; y < 320; y++) {
                for (int i = 0; i < 256; i++) {
                    int x = x0 + (i & 15);
                    int z = z0 + (i >> 4);
                    assertEquals(vanilla.block(x, y, z), fused.block(x, y, z), x + " " + y + " " + z);
                }
            }
        }
    }

    /** The sections' Y and block states, encoded: equal encodings hold equal blocks. */
    private static String blockStates(StoredWorld world, long pos) throws IOException {
        // For each section, in list order, writes its Y byte followed by its block_states NBT.
        // ISO_8859_1 maps each byte to one char, so string equality is byte equality.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (Tag section : world.chunks.get(pos).getListOrEmpty("sections")) {
            bytes.write(((CompoundTag) section).getByteOr("Y", (byte) 0));
            NbtIo.write(((CompoundTag) section).getCompoundOrEmpty("block_states"), new DataOutputStream(bytes));
        }
        return bytes.toString(StandardCharsets.ISO_8859_1);
    }

    private static final String MOD = Path.of("src/test/mods/fill_mixin_test").toAbsolutePath().toString();
    private static final String GATES = Path.of("src/test/mods/gates_mixin_test").toAbsolutePath().toString();

    /** One mod's mixin into fillFromNoise, the other's into the surface step. */
    @Test
    void autoTakesMinecraftsPathWhenModsChangeTheStepsItReplaces(@TempDir Path dir) throws Exception {
        // The config adds no terrain_pipeline line, so the default setting decides. Both test mods
        // are on one fabric.addMods list.
        try (ServerProcess server = server(dir, "", "-Dfabric.addMods=" + MOD + java.io.File.pathSeparator + GATES)) {
            server.command("pregen start square 32 -6000 5000");
            // The line must name both mixin config files and show both the cell-skipping fill and
            // the surface shortcuts off.
            server.await("Terrain pipeline: Minecraft per-status path \\(other mods modify terrain generation "
                    + "\\[fill_mixin_test\\.mixins\\.json, gates_mixin_test\\.mixins\\.json\\]\\) "
                    + "\\| Cell-skipping noise fill: off "
                    + "\\| Surface rule shortcuts: off");
            server.await("completed successfully");
            assertEquals(0, server.stop());
        }
    }

    /** The test mod's mixins into fillFromNoise and getSurfaceDepth turn the fill and the deep surface off. */
    @Test
    void eachGateTurnsItsShortcutOff(@TempDir Path dir) throws Exception {
        // Forces the fused path with only the fill test mod, so the fused path is kept but its
        // gated shortcuts drop out.
        try (ServerProcess server = server(dir, "terrain_pipeline=fused\n", "-Dfabric.addMods=" + MOD)) {
            server.command("pregen start square 32 -6000 5000");
            server.await("Cell-skipping terrain fill disabled: .*fill_mixin_test");
            server.await("Terrain pipeline: fused fast path .* noise fill: off \\| Surface rule shortcuts: on");
            server.await("Surface shortcut below the ground disabled: .*fill_mixin_test");
            // The first of these three lines to appear must be the completion line, so neither
            // fill statistics nor a surface comparison were logged.
            assertTrue(server.await("Cell-skipping fill|Surface below|completed successfully").contains("completed"));
            assertEquals(0, server.stop());
        }
    }

    /** With the fill on, mixins into a surface rule, a bit storage, the router and the ore feature. */
    @Test
    void theOtherGatesTurnTheirShortcutsOff(@TempDir Path dir) throws Exception {
        // Fused path with only the gates test mod. Here the fill stays on, but the four other
        // shortcuts must report themselves disabled.
        try (ServerProcess server = server(dir, "terrain_pipeline=fused\n", "-Dfabric.addMods=" + GATES)) {
            server.command("pregen start square 32 -6000 5000");
            server.await("Surface rule shortcuts disabled: .*gates_mixin_test\\.mixins\\.json");
            server.await("Terrain pipeline: fused fast path .* noise fill: on \\| Surface rule shortcuts: off");
            server.await("Palette growth shortcut disabled: .*gates_mixin_test\\.mixins\\.json");
            server.await("Faster noise router building disabled: .*gates_mixin_test\\.mixins\\.json");
            server.await("Ore height shortcut disabled: .*gates_mixin_test\\.mixins\\.json");
            // With their shortcuts off, the run must count 0 fill runs, 0 grown palettes and 0
            // cells above the terrain.
            server.await("Cells per block: .*in runs: fill 0, .*palettes grown 0 .*above the terrain 0 ");
            // Completion must come before any "Surface below" line, so that comparison didn't run.
            assertTrue(server.await("Surface below|completed successfully").contains("completed"));
            assertEquals(0, server.stop());
        }
    }

    /** The area comes out as a run without the failure saves it, edge writes into earlier batches included. */
    @Test
    void aFailedTailIsGeneratedAgainTheWayMinecraftDoes(@TempDir Path dir) throws Exception {
        // The same square is generated in two folders: "plain" without failure, and "redo" with
        // the property that makes batch 2's tail fail.
        for (String run : new String[] {"plain", "redo"}) {
            try (ServerProcess server = server(dir.resolve(run), "",
                    run.equals("redo") ? new String[] {"-Dultrafastpregen.test.failTail=2"} : new String[0])) {
                server.command("pregen start square 48 -6000 5000");
                server.await("Terrain pipeline: fused fast path \\(vanilla noise generator, no other mod");
                if (run.equals("redo")) {
                    // The redo run must log that batch 2's lighting or saving failed by injection
                    // and is being generated again.
                    server.await("\\[2/\\d+\\] Lighting or saving the batch failed: .*injected by "
                            + "-Dultrafastpregen\\.test\\.failTail=2\\. Generating it again the way Minecraft does");
                }
                // Both runs must still finish all 4 batches, 12 chunks in total.
                server.await("All 4 batches \\(12 Chunks\\) completed successfully");
                assertEquals(0, server.stop());
            }
        }
        StoredWorld plain = new StoredWorld(dir.resolve("plain/world"));
        StoredWorld redo = new StoredWorld(dir.resolve("redo/world"));
        // Only chunks the plain run saved as minecraft:full are compared. Each must hold the same
        // block states in the redo run.
        for (long pos : plain.withStatus("minecraft:full")) {
            assertTrue(blockStates(plain, pos).equals(blockStates(redo, pos)), "chunk " + new ChunkPos(pos));
        }
    }
}
