package com.example.pregen;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * The stand-in dedicated server with the mod, started through the stand-in loader as the README's
 * start command does, in a folder of the test's; commands are typed at its console.
 */
final class ServerProcess implements AutoCloseable {
    private final Process process;
    private final Writer console;
    private final List<String> lines = new ArrayList<>();
    /** Lines up to here were matched or passed by an earlier {@link #await}. */
    private int seen;

    private ServerProcess(Process process) {
        this.process = process;
        this.console = process.outputWriter(StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (BufferedReader out = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    System.out.println("[server] " + line);
                    synchronized (lines) {
                        lines.add(line);
                        lines.notifyAll();
                    }
                }
            } catch (IOException ended) {
                // The process is gone.
            }
        }, "server-output");
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * Starts the server in {@code dir} with the given system properties and waits until it is up;
     * the first {@link #await} then reads the output from its start.
     */
    static ServerProcess start(Path dir, String... properties) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path")));
        command.addAll(List.of(properties));
        command.addAll(List.of("net.fabricmc.loader.impl.launch.knot.KnotServer", "nogui"));
        ServerProcess server = new ServerProcess(
                new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start());
        server.await("Done \\(");
        server.seen = 0;
        return server;
    }

    void command(String line) throws IOException {
        console.write(line + "\n");
        console.flush();
    }

    /**
     * Waits for a line after the last one awaited that matches {@code regex} (found anywhere in
     * it), and returns it.
     */
    String await(String regex) throws InterruptedException {
        return await(regex, 120);
    }

    String await(String regex, int seconds) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        synchronized (lines) {
            for (;;) {
                for (; seen < lines.size(); seen++) {
                    if (pattern.matcher(lines.get(seen)).find()) {
                        return lines.get(seen++);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0 || !process.isAlive() && seen == lines.size()) {
                    throw new AssertionError("No line matching " + regex + " in the server output");
                }
                lines.wait(Math.min(left, 500));
            }
        }
    }

    /** Waits until no run is going, asking /pregen status once a second. */
    void awaitIdle() throws IOException, InterruptedException {
        for (;;) {
            command("pregen status");
            if (await("No pre-generation is running|\\| ETA ").contains("No pre-generation")) {
                return;
            }
            Thread.sleep(1000);
        }
    }

    /** Types stop and returns the exit code. */
    int stop() throws IOException, InterruptedException {
        command("stop");
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            throw new AssertionError("The server did not stop");
        }
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
