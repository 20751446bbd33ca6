/*
 * Starts the server with no extra properties and checks the mod's start-up and mixin lines. Then
 * /pregen status and /pregen cancel must give their "nothing running" answers.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server starts with the mod through the stand-in loader and answers /pregen. */
class ServerStartTest {
    @Test
    void startsWithTheModAndAnswersPregen(@TempDir Path dir) throws Exception {
        try (ServerProcess server = ServerProcess.start(dir)) {
            server.await("Ultra Fast Pregen\\] Initialised");
            server.await("Mixin applied .*ChunkMapAccessor");
            server.command("pregen status");
            server.await("No pre-generation is running");
            // Typed with a leading slash, unlike the status command above, so the console must
            // accept both forms.
            server.command("/pregen cancel");
            server.await("Nothing to cancel");
            assertEquals(0, server.stop());
        }
    }
}
