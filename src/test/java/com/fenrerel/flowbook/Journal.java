package com.fenrerel.flowbook;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.zip.GZIPOutputStream;

/** Writes a session journal in the add-on's row format, for tests. */
public final class Journal {
    public static final long S = 1_000_000_000L;
    /** 2026-03-03 15:00 UTC, trading day 20260303. */
    public static final long T0 = Instant.parse("2026-03-03T15:00:00Z").getEpochSecond() * S;
    public static final long DAY = 86_400 * S;

    private final StringBuilder rows = new StringBuilder();

    /** Starts with the I-row header of an uncalibrated AUTO session. */
    public Journal(String alias) {
        row("I", 0, alias, "AUTO", 1, 1, 1, 1, 0, "test");
    }

    public Journal send(long t, String id, boolean bid, int price, int size) {
        return row("S", t, id, bid ? 1 : 0, price, size);
    }

    public Journal trade(long t, int price, int size, boolean buyer, String aggId) {
        return row("T", t, price, size, buyer ? 1 : 0, aggId == null ? "" : aggId, "");
    }

    public Journal row(Object... cells) {
        StringJoiner j = new StringJoiner("\t");
        for (Object c : cells) j.add(String.valueOf(c));
        rows.append(j).append('\n');
        return this;
    }

    /** Writes the rows, gzipped when the name ends in .gz. */
    public Path write(Path file) throws IOException {
        try (OutputStream out = file.toString().endsWith(".gz")
                ? new GZIPOutputStream(Files.newOutputStream(file)) : Files.newOutputStream(file)) {
            out.write(rows.toString().getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    /** What {@code run} prints to standard output. */
    public static String printed(Callable<?> run) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true, StandardCharsets.UTF_8));
        try {
            run.call();
        } finally {
            System.setOut(old);
        }
        return buf.toString(StandardCharsets.UTF_8);
    }
}
