package com.example.pregen;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A fixed set of worker threads with two kinds of task. Queued urgent tasks (the previous batch's
 * lighting and saving) run before queued ordinary ones (the next batch's generation), so an
 * overlapped tail is not starved. Each kind runs in submission order.
 */
final class PriorityWorkerPool implements Executor {
    private final AtomicLong submitted = new AtomicLong();
    private final ThreadPoolExecutor pool;
    private final ExecutorService urgent = new AbstractExecutorService() {
        @Override
        public void execute(Runnable task) {
            enqueue(task, true);
        }

        // The view's lifecycle is the pool's.
        @Override
        public void shutdown() {
            pool.shutdown();
        }

        @Override
        public List<Runnable> shutdownNow() {
            return pool.shutdownNow();
        }

        @Override
        public boolean isShutdown() {
            return pool.isShutdown();
        }

        @Override
        public boolean isTerminated() {
            return pool.isTerminated();
        }

        @Override
        public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
            return pool.awaitTermination(timeout, unit);
        }
    };

    PriorityWorkerPool(int threads, ThreadFactory factory) {
        this.pool = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new PriorityBlockingQueue<>(), factory);
    }

    /** Runs the task as ordinary work. */
    @Override
    public void execute(Runnable task) {
        enqueue(task, false);
    }

    /** The same threads, taking tasks ahead of ordinary ones. */
    ExecutorService urgent() {
        return urgent;
    }

    /** Queued tasks still run; new ones are refused. */
    void shutdown() {
        pool.shutdown();
    }

    private void enqueue(Runnable task, boolean isUrgent) {
        pool.execute(new Task(task, isUrgent, submitted.getAndIncrement()));
    }

    private record Task(Runnable task, boolean urgent, long order) implements Runnable, Comparable<Task> {
        @Override
        public void run() {
            task.run();
        }

        @Override
        public int compareTo(Task other) {
            return urgent != other.urgent ? (urgent ? -1 : 1) : Long.compare(order, other.order);
        }
    }
}
