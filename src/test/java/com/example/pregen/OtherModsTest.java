/*
 * Each test starts a server process in its own temporary folder with the named mod folders from
 * stubs/mods added, types /pregen commands at its console and waits for log lines. The server
 * helper writes the config before starting, with batch_size=32 followed by the test's extra lines.
 * The three tests cover three things: saved chunks handed to Distant Horizons, or held back when
 * lod_export=false; Chunky's task paused during a run and resumed after it ends or is cancelled;
 * and the file that profiling=true writes.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs next to the stand-ins of Distant Horizons and Chunky, and with profiling. */
class OtherModsTest {
    /**
     * A regex for the line a finished run logs. At batch_size 32, the 32-wide square at 2000 2000
     * covers chunks 124..125 on each axis (2000 / 16 = 125, 1984 / 16 = 124). That is 4 chunks in
     * one batch.
     */
    private static final String DONE = "All 1 batches \\(4 Chunks\\) completed successfully";

    /**
     * Mods are given as folder names under stubs/mods and turned into absolute paths, because the
     * server runs in another working directory. They are joined with the platform's path
     * separator, since fabric.addMods takes a list.
     */
    private static ServerProcess server(Path dir, String config, String... mods) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The config file is rewritten for each server, so a test that starts two servers uses two
        // folders.
        Files.writeString(dir.resolve("config/ultrafastpregen.properties"), "batch_size=32\n" + config);
        String[] installed = new String[mods.length];
        for (int i = 0; i < mods.length; i++) {
            installed[i] = Path.of("stubs/mods", mods[i]).toAbsolutePath().toString();
        }
        return ServerProcess.start(dir, "-Dfabric.addMods=" + String.join(java.io.File.pathSeparator, installed));
    }

    @Test
    void distantHorizonsTakesEverySavedChunkUnlessTurnedOff(@TempDir Path dir) throws Exception {
        // The "on" and "off" runs use separate subfolders, so each has its own world and config.
        try (ServerProcess server = server(dir.resolve("on"), "", "distanthorizons")) {
            server.command("pregen start square 32 2000 2000");
            server.await("LoD mods found: Distant Horizons\\. Each saved chunk is sent");
            server.await(DONE);
            server.await("Sent 4 saved chunks to Distant Horizons\\.");
            // The LOD summary is matched only after stop. The reader thread keeps every output
            // line, so await can still find it after the process has exited.
            assertEquals(0, server.stop());
            // The range 124..125 on both axes is the four chunks of the square, so all four saved
            // chunks reached the API.
            server.await("LOD data of minecraft:overworld: 4 chunks taken over the API \\(chunks x 124\\.\\.125, z 124\\.\\.125");
        }
        try (ServerProcess server = server(dir.resolve("off"), "lod_export=false\n", "distanthorizons")) {
            server.command("pregen start square 32 2000 2000");
            server.await("LoD mods found: Distant Horizons\\. lod_export=false: saved chunks are not sent");
            server.await(DONE);
            assertEquals(0, server.stop());
            // The $ anchor requires that nothing follows "API", meaning no chunk range is listed
            // when nothing was sent.
            server.await("LOD data of minecraft:overworld: 0 chunks taken over the API$");
        }
    }

    @Test
    void chunkysTaskPausesDuringARunAndAfterACancelRunsAgain(@TempDir Path dir) throws Exception {
        try (ServerProcess server = server(dir, "", "chunky")) {
            // Chunky's task must be running before the run starts, so the run has a task to pause.
            server.command("chunky start");
            server.await("\\[Chunky\\] Task running for minecraft:overworld");
            server.command("pregen start square 32 2000 2000");
            // The processed count at the moment of pausing is kept as a string, to compare with
            // the count when the task resumes.
            String paused = processed(server.await("\\[Chunky\\] Task paused for minecraft:overworld"));
            server.await("Paused while this runs: Chunky's task in minecraft:overworld\\.");
            server.await(DONE);
            // Nothing was generated during the run, and afterwards it goes on.
            assertEquals(paused, processed(server.await("\\[Chunky\\] Task continued for minecraft:overworld")));
            // A later "Task running" line must show a larger count than at the pause, proving
            // generation went on after the run.
            assertTrue(Integer.parseInt(processed(server.await("\\[Chunky\\] Task running"))) > Integer.parseInt(paused));
            // Waits until /pregen status reports no run, so the next start is a new run and not a
            // clash with the finished one.
            server.awaitIdle();
            // This square is 1024 blocks wide, 64 by 64 chunks, so cancel is typed while the run
            // is still going and Chunky's task is paused.
            server.command("pregen start square 1024 -5000 -5000");
            server.await("Paused while this runs: Chunky's task");
            server.command("pregen cancel");
            // Cancelling must resume Chunky's task just as finishing does.
            server.await("\\[Chunky\\] Task continued for minecraft:overworld");
            server.await("\\[Chunky\\] Task running");
            assertEquals(0, server.stop());
        }
    }

    @Test
    void profilingNamesAFileWithTheRunsFigures(@TempDir Path dir) throws Exception {
        // No mod folders are passed here; only profiling=true is added to the config.
        try (ServerProcess server = server(dir, "profiling=true\n")) {
            server.command("pregen start square 32 2000 2000");
            server.await(DONE);
            // Everything after "Profile written to " on that log line is taken as the file path.
            Path profile = Path.of(server.await("Profile written to ").replaceAll(".*Profile written to ", ""));
            // Both sides go through toRealPath, so symlinks or relative forms don't break the
            // comparison. The profile must sit directly in the server folder.
            assertEquals(dir.toRealPath(), profile.getParent().toRealPath());
            String text = Files.readString(profile);
            // (?s) lets .* cross line breaks. The file must hold a worker row: "PreGen-Worker-", a
            // number, spaces, then a figure with two decimals. On failure the whole text is shown.
            assertTrue(text.matches("(?s).*PreGen-Worker-\\d+ +\\d+\\.\\d\\d.*"), text);
            assertEquals(0, server.stop());
        }
    }

    private static String processed(String line) {
        Matcher m = Pattern.compile("Processed: (\\d+) chunks").matcher(line);
        assertTrue(m.find(), line);
        return m.group(1);
    }
}
