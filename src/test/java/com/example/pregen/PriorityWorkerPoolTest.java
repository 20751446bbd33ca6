/*
 * With one worker thread, the first task blocks it on a latch, so the next four tasks queue up.
 * Once the latch opens, the recorded order must show the two urgent tasks, though queued last, ran
 * before the ordinary ones.
 */
package com.example.pregen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class PriorityWorkerPoolTest {
    @Test
    void urgentTasksRunBeforeQueuedOrdinaryOnes() throws Exception {
        // A single thread makes the order strictly sequential, and all tasks run on the thread
        // named test-worker.
        PriorityWorkerPool pool = new PriorityWorkerPool(1, r -> new Thread(r, "test-worker"));
        CountDownLatch busy = new CountDownLatch(1);
        List<String> order = new CopyOnWriteArrayList<>();
        pool.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pool.execute(() -> order.add("a"));
        pool.execute(() -> order.add("b"));
        pool.urgent().execute(() -> order.add("u1"));
        // This task records its thread's name, so the expected "test-worker" shows urgent tasks
        // run on the pool's own worker.
        pool.urgent().submit(() -> order.add(Thread.currentThread().getName()));
        busy.countDown();
        pool.shutdown();
        assertTrue(pool.urgent().awaitTermination(10, TimeUnit.SECONDS));
        // Only the tasks after the blocker record anything: u1, the urgent thread name, then a and
        // b in their queue order.
        assertEquals(List.of("u1", "test-worker", "a", "b"), order);
    }
}
