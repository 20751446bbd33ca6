/*
 * Samples the run's own worker threads while a pre-generation run is active and reports where
 * their time went. start() launches a daemon sampler thread. Every round it records the innermost
 * method of each runnable thread whose name starts with "PreGen-", along with that thread's latest
 * CPU time. The sampler and finish() share the counters under this object's monitor. finish()
 * stops the loop, formats the figures and writes them to a timestamped text file in the server
 * folder.
 */
package com.example.pregen;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Samples what the run's threads execute while it runs: which methods they are in, and how much
 * CPU time each thread used. The stage log says how long each stage took; this says where the time
 * went inside them. {@link #finish} writes the figures to a file in the server folder.
 */
final class PreGenProfiler {
    /**
     * Pause between sampling rounds; the round's own work comes on top, so rounds are a little
     * more than 20 ms apart.
     */
    private static final long SAMPLE_MILLIS = 20;
    /**
     * Only the 40 most-sampled methods are written out.
     */
    private static final int TOP_METHODS = 40;

    private final Path serverDir;
    private final long startedAt = System.currentTimeMillis();
    /**
     * Keyed by "class.method" of the top stack frame only, so it counts time spent in a method
     * itself, not in what it calls.
     */
    private final Map<String, Integer> selfSamples = new HashMap<>();
    /**
     * Cumulative CPU nanoseconds per thread name, overwritten each round, so the file shows the
     * last reading taken while the thread was runnable.
     */
    private final Map<String, Long> threadCpu = new ConcurrentHashMap<>();
    private final Thread sampler;
    /**
     * Volatile so the sampler loop sees finish() clearing it.
     */
    private volatile boolean running = true;
    /**
     * Counts thread samples, not rounds: a round with three runnable PreGen threads adds three.
     */
    private int samples;

    private PreGenProfiler(Path serverDir) {
        this.serverDir = serverDir;
        this.sampler = new Thread(this::sample, "PreGen-Profiler");
        // Daemon, so the sampler cannot keep the JVM alive if finish() is never called.
        sampler.setDaemon(true);
    }

    static PreGenProfiler start(Path serverDir, Consumer<String> log) {
        PreGenProfiler profiler = new PreGenProfiler(serverDir);
        profiler.sampler.start();
        log.accept("[PreGen] Profiling this run (profiling=true in the config).");
        return profiler;
    }

    private void sample() {
        ThreadMXBean threads = ManagementFactory.getThreadMXBean();
        while (running) {
            synchronized (this) {
                // Held for the whole round so finish() never formats a half-updated round.
                for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
                    StackTraceElement[] stack = thread.getValue();
                    if (!thread.getKey().getName().startsWith("PreGen-") || thread.getKey() == sampler
                            || stack.length == 0 || thread.getKey().getState() != Thread.State.RUNNABLE) {
                        continue;
                    }
                    selfSamples.merge(stack[0].getClassName() + "." + stack[0].getMethodName(), 1, Integer::sum);
                    samples++;
                    // getThreadCpuTime gives -1 for a thread that has ended or when CPU timing is
                    // disabled; such readings are skipped.
                    long cpu = threads.isThreadCpuTimeSupported() ? threads.getThreadCpuTime(thread.getKey().getId()) : -1;
                    if (cpu >= 0) {
                        threadCpu.put(thread.getKey().getName(), cpu);
                    }
                }
            }
            try {
                Thread.sleep(SAMPLE_MILLIS);
            } catch (InterruptedException stopped) {
                return;
            }
        }
    }

    /** Stops sampling, writes the profile and logs where it is. A write failure is only logged. */
    void finish(Consumer<String> log) {
        running = false;
        // Wakes the sampler from its sleep so it returns at once; if it is mid-round, finish()
        // waits below for the monitor.
        sampler.interrupt();
        List<String> lines = new ArrayList<>();
        synchronized (this) {
            lines.add(String.format(Locale.ROOT, "Pre-generation profile: %.1fs, %d samples every %dms of the PreGen threads",
                    (System.currentTimeMillis() - startedAt) / 1000.0, samples, SAMPLE_MILLIS));
            lines.add("");
            lines.add("CPU time per thread (s):");
            threadCpu.entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(e -> lines.add(String.format(Locale.ROOT, "  %-24s %8.2f", e.getKey(), e.getValue() / 1e9)));
            lines.add("");
            lines.add("Methods the threads were in (share of samples):");
            selfSamples.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .limit(TOP_METHODS)
                    .forEach(e -> lines.add(String.format(Locale.ROOT, "  %5.1f%% %6d  %s",
                            100.0 * e.getValue() / Math.max(1, samples), e.getValue(), e.getKey())));
        }
        // The name has one-second resolution, and Files.write replaces an existing file with the
        // same name.
        Path file = serverDir.resolve("pregen-profile-"
                + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")) + ".txt");
        try {
            Files.write(file, lines);
            log.accept("[PreGen] Profile written to " + file.toAbsolutePath());
        } catch (IOException failure) {
            // The failure is logged with its exception and not rethrown, so the run's shutdown
            // goes on.
            PreGenMod.LOGGER.warn("[PreGen] Could not write the profile {}", file, failure);
        }
    }
}
