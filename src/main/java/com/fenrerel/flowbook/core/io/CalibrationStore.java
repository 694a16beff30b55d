package com.fenrerel.flowbook.core.io;

import com.fenrerel.flowbook.core.Instruments;
import com.fenrerel.flowbook.core.rules.MiniJson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Persists scale profiles by instrument key.
 * Updates are serialized, written to a tmp file and then moved over the target,
 * so a partial JSON document is not left in place.
 */
public final class CalibrationStore {

    /** Utility class — load and save operate on instrument keys in the calibration file. */
    private CalibrationStore() {
    }

    /**
     * Read the saved scale for {@code instrumentKey}.
     * Returns {@code null} when the file or instrument entry is missing or invalid.
     */
    public static synchronized Instruments.Scale load(Path path, String instrumentKey) {
        try {
            if (!Files.exists(path)) {
                return null;
            }
            // A parse error, a root that is not an object, or a missing or non-object entry all
            // yield null through the return or the catch.
            if (!(((Map<?, ?>) MiniJson.parse(Files.readString(path, StandardCharsets.UTF_8)))
                    .get(instrumentKey) instanceof Map m)) {
                return null;
            }
            // A missing field reaches d(null), which fails on "null"; the catch turns that into
            // null for the whole entry.
            return new Instruments.Scale(d(m.get("agg")), d(m.get("passive")),
                    d(m.get("volume")), d(m.get("dist")),
                    "saved: " + m.getOrDefault("source", "?"));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Store a scale for {@code instrumentKey}, tagging its source with {@code at}.
     * Writes the complete calibration document to a tmp file and replaces the target.
     */
    @SuppressWarnings("unchecked")
    public static synchronized void save(Path path, String instrumentKey, Instruments.Scale s, String at) {
        try {
            // An existing file that cannot be parsed makes save throw before anything is written,
            // so the old file stays in place.
            Map<String, Object> all = Files.exists(path)
                    ? (Map<String, Object>) MiniJson.parse(Files.readString(path, StandardCharsets.UTF_8))
                    : new TreeMap<>();
            LinkedHashMap<String, Object> entry = new LinkedHashMap<>();
            entry.put("agg", s.agg());
            entry.put("passive", s.passive());
            entry.put("volume", s.volume());
            entry.put("dist", s.dist());
            entry.put("source", s.source() + " @ " + at);
            all.put(instrumentKey, entry);
            Files.createDirectories(path.getParent());
            // The tmp file sits in the target's directory, so the move stays on the same file
            // system.
            Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
            Files.writeString(tmp, MiniJson.write(all), StandardCharsets.UTF_8);
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            throw new IllegalStateException("calibration not saved to " + path + ": " + e, e);
        }
    }

    /**
     * Converts a JSON number-like value to double.
     * Supports values stored as Number or as their string representation.
     */
    private static double d(Object v) {
        // Numbers pass through, and strings such as "1.5" are parsed. Anything else throws to the
        // caller's catch.
        return v instanceof Number n ? n.doubleValue() : Double.parseDouble(String.valueOf(v));
    }
}
