/*
 * Tests the file writers. LineWriter creates missing parent directories and writes plain or gzip
 * lines; given a file that already exists it writes nothing, reports through its error consumer
 * and leaves an .INCOMPLETE file marked failed=true. CalibrationStore keeps one Scale per root in
 * a JSON file, tags loaded ones with the note and save time, and returns null for a missing file,
 * an unknown root or a broken file.
 */
package com.fenrerel.flowbook.core.io;

import com.fenrerel.flowbook.core.Instruments;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the add-on writes to disk: journals, event logs and the calibration store. */
class RecordingTest {
    @TempDir Path dir;

    @Test
    void lineWriterWritesPlainOrGzipAndNeverOverwrites() throws Exception {
        List<String> errors = new ArrayList<>();
        Path plain = dir.resolve("events").resolve("GCJ6.jsonl");
        // false selects plain text; the journal below passes true for gzip.
        LineWriter log = new LineWriter(plain, false, errors::add);
        log.write("{\"a\":1}");
        log.write("{\"b\":2}");
        log.close();
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), Files.readAllLines(plain));
        Path gz = dir.resolve("sessions").resolve("GCJ6.tsv.gz");
        LineWriter journal = new LineWriter(gz, true, errors::add);
        journal.write("I\t0\tGCJ6");
        journal.close();
        // The journal is read back through GZIPInputStream, so it must be a complete gzip stream
        // once close returns.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(Files.newInputStream(gz)), StandardCharsets.UTF_8))) {
            assertEquals("I\t0\tGCJ6", r.readLine());
        }
        assertTrue(errors.isEmpty(), errors.toString());
        // A writer that closed without error leaves no .INCOMPLETE file behind.
        assertFalse(Files.exists(dir.resolve("events").resolve("GCJ6.jsonl.INCOMPLETE")));

        // The same path again: the existing file must stay as it was.
        LineWriter again = new LineWriter(plain, false, errors::add);
        again.write("{\"c\":3}");
        again.close();
        // The failure shows only through failed(), the error consumer and the marker file; write
        // and close throw nothing.
        assertTrue(again.failed());
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), Files.readAllLines(plain));
        assertTrue(errors.get(0).startsWith("AK FB writer failed (GCJ6.jsonl)"), errors.toString());
        assertTrue(Files.readString(dir.resolve("events").resolve("GCJ6.jsonl.INCOMPLETE")).contains("failed=true"));
    }

    @Test
    void calibrationStoreRoundTripsAScale() throws Exception {
        Path file = dir.resolve("AK_FlowBook").resolve("calibration.json");
        // Before any save the file does not exist, and load returns null.
        assertNull(CalibrationStore.load(file, "ES"));
        CalibrationStore.save(file, "ES", new Instruments.Scale(2.6, 1.06, 3.1, 0.5, "auto: first 6 hours of data"), "2026-03-03T21:00:00Z");
        // A second root saved to the same file must not replace the first.
        CalibrationStore.save(file, "NQ", new Instruments.Scale(0.77, 2.06, 1.75, 2.4, "auto"), "2026-03-04T21:00:00Z");
        // Loading prefixes the note with saved: and appends @ and the save time.
        assertEquals(new Instruments.Scale(2.6, 1.06, 3.1, 0.5, "saved: auto: first 6 hours of data @ 2026-03-03T21:00:00Z"),
                CalibrationStore.load(file, "ES"));
        assertEquals(2.4, CalibrationStore.load(file, "NQ").dist());
        assertNull(CalibrationStore.load(file, "CL"));
        // A truncated file makes load return null instead of throwing.
        Files.writeString(file, "{\"ES\": {\"agg\": ");
        assertNull(CalibrationStore.load(file, "ES"));
    }
}
