package com.fenrerel.flowbook.core.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.zip.GZIPOutputStream;

/**
 * A bounded queue (262 144) drained by one background thread into
 * a .jsonl / .jsonl.gz file, created exclusively (CREATE_NEW — never appends to
 * or overwrites an existing file). A queue that stays full for a second drops
 * the line and counts it rather than blocking the source indefinitely.
 */
public final class LineWriter implements AutoCloseable {

    /**
     * The worker checks this sentinel with ==, that is, by reference.
     */
    private static final String END = "\0END";

    private final Path path;
    private final BlockingQueue<String> queue = new ArrayBlockingQueue<>(262_144);
    private final Thread worker;
    private final Consumer<String> error;
    private final AtomicLong written = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    /**
     * Volatile so producer threads in write() see close and worker failure.
     */
    private volatile boolean closed;
    private volatile boolean failed;

    /** Starts the writer thread; if the file already exists the writer fails and reports via {@code error}. */
    public LineWriter(Path path, boolean gzip, Consumer<String> error) {
        this.path = path;
        this.error = error;
        this.worker = new Thread(() -> run(gzip), "AK-FB-writer-" + path.getFileName());
        // Daemon: JVM exit does not wait, and lines still queued without close() are lost.
        worker.setDaemon(true);
        worker.start();
    }

    public Path path() {
        return path;
    }

    public long written() {
        return written.get();
    }

    public long dropped() {
        return dropped.get();
    }

    public boolean failed() {
        return failed;
    }

    /** Enqueue one JSONL line. Waits at most one second for space; otherwise drops and counts. */
    public void write(String line) {
        // After close or failure, lines are counted as dropped instead of queued.
        if (closed || failed) {
            dropped.incrementAndGet();
            return;
        }
        try {
            if (!queue.offer(line, 1, TimeUnit.SECONDS)) dropped.incrementAndGet();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            dropped.incrementAndGet();
        }
    }

    private void run(boolean gzip) {
        try {
            Files.createDirectories(path.getParent());
            // CREATE_NEW throws if the file exists. The catch below then marks the writer failed.
            var outStream = Files.newOutputStream(path, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE);
            OutputStream out = gzip
                    ? new GZIPOutputStream(outStream, 65536, true) : outStream;
            try (var w = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8), 65536)) {
                long lastFlush = System.nanoTime();
                for (;;) {
                    // The 200 ms timeout lets the flush timer run while the queue is idle.
                    String line = queue.poll(200, TimeUnit.MILLISECONDS);
                    if (line == END) break;
                    if (line != null) {
                        w.write(line);
                        w.write('\n');
                        written.incrementAndGet();
                    }
                    // Flushes every 2 s for gzip and every 0.5 s for plain text. Because this is
                    // checked after each poll, an idle flush comes at most about 200 ms late.
                    if (System.nanoTime() - lastFlush > (gzip ? 2_000_000_000L : 500_000_000L)) {
                        w.flush();
                        lastFlush = System.nanoTime();
                    }
                }
            }
        } catch (Exception e) {
            // Once failed, lines left in the queue are never written and new writes are dropped.
            failed = true;
            error.accept("AK FB writer failed (" + path.getFileName() + "): " + e);
        }
    }

    @Override
    public void close() {
        // A second close() returns here.
        if (closed) return;
        closed = true;
        try {
            // Bounded wait for the terminator: a single wedged gzip write plus a
            // full queue must not block close() forever.
            if (queue.offer(END, 10, TimeUnit.SECONDS)) worker.join(10_000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Writes a marker beside the output when any line was lost or the worker failed. Errors
        // writing the marker are ignored.
        if (dropped.get() > 0 || failed) {
            try {
                Files.writeString(path.resolveSibling(path.getFileName() + ".INCOMPLETE"),
                        "dropped=" + dropped.get() + " failed=" + failed + System.lineSeparator());
            } catch (IOException ignored) {
            }
        }
    }
}
